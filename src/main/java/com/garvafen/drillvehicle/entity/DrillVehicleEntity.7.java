package com.garvafen.drillvehicle.entity;
import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.DrillVehicleMod;
import com.garvafen.drillvehicle.item.UpgradeType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;

public class DrillVehicleEntity extends Entity implements GeoEntity, HasCustomInventoryScreen, Container {

  /** Synched slope mode: 0 level, 1 descend, 2 ascend. */
  private static final EntityDataAccessor<Integer> DATA_SLOPE = SynchedEntityData.defineId(
      DrillVehicleEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Boolean> DATA_ROAD_WIDE = SynchedEntityData.defineId(
      DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
  /**
   * Index into this table is depthIndex, which cycleSlope wraps with modulo so it always stays
   * within 0 to 3. The default index 1 picks the second entry.
   */
  private static final int[] DIG_DEPTHS = {2, 4, 8, 16};
  private final boolean bulldozer;
  private final boolean excavator;
  private final boolean paver;
  private final boolean tractor;
  private final boolean feller;

  private final SimpleContainer fuelInventory = new SimpleContainer(118);
  private boolean clearing;
  private boolean slopeAnchored;
  private double slopeAnchorX;
  private double slopeAnchorZ;
  private int slopeAnchorY;
  private float slopeAnchorYaw;
  /**
   * Starting these ticks at -1000 puts the first warning or placement past its cooldown at once,
   * since tickCount minus -1000 is already at least 1000.
   */
  private int lastFillerWarning = -1000;
  private int lastTorchWarning = -1000;
  private int lastTorchTick = -1000;
  private UUID trailerId;
  private int depthIndex = 1;
  @Nullable
  private Item lastPaveItem;
  @Nullable
  private Item lastSeedItem;
  private boolean planting = true;
  private boolean replanting = true;

  /** Cycles the mode switch of this vehicle type: replanting, sowing, road width, dig depth or slope. */
  public void cycleSlope(Player player) {
    // Only the first matching type flag takes effect, so the checks run in this order: feller,
    // tractor, paver, excavator, then slope.
    if (feller) {
      replanting = !replanting;
      player.displayClientMessage(Component.translatable(replanting ? "message.drillvehicle.replanting_on"
          : "message.drillvehicle.replanting_off"), true);
      level().playSound(null, getX(), getY(), getZ(),
          replanting ? SoundEvents.GRASS_PLACE : SoundEvents.GRASS_BREAK, SoundSource.NEUTRAL, 0.8f, 1.0f);
      return;
    }
    if (tractor) {
      planting = !planting;
      player.displayClientMessage(Component.translatable(planting ? "message.drillvehicle.sowing_on"
          : "message.drillvehicle.sowing_off"), true);
      level().playSound(null, getX(), getY(), getZ(),
          planting ? SoundEvents.CROP_PLANTED : SoundEvents.CROP_BREAK, SoundSource.NEUTRAL, 0.8f, 1.0f);
      return;
    }
    if (paver) {
      boolean wide = !isRoadWide();
      entityData.set(DATA_ROAD_WIDE, wide);
      player.displayClientMessage(Component.translatable("message.drillvehicle.road_width",
          wide ? 5 : 3), true);
      level().playSound(null, getX(), getY(), getZ(),
          wide ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT, SoundSource.NEUTRAL, 0.6f, 1.2f);
      return;
    }
    if (excavator) {
      // Cycles 0, 1, 2, 3, 0. The click pitch below falls from 1.3 at index 0 to 0.85 at index 3.
      depthIndex = (depthIndex + 1) % DIG_DEPTHS.length;
      player.displayClientMessage(Component.translatable("message.drillvehicle.dig_depth",
          getDigDepth()), true);
      level().playSound(null, getX(), getY(), getZ(), SoundEvents.LEVER_CLICK, SoundSource.NEUTRAL, 0.6f,
          1.3f - 0.15f * depthIndex);
      return;
    }
    if (isShaftMode()) {
      player.displayClientMessage(Component.translatable("message.drillvehicle.slope_shaft"), true);
      return;
    }
    // Cycles 0 level, 1 descend, 2 ascend, then back to 0.
    int next = (getSlope() + 1) % 3;
    entityData.set(DATA_SLOPE, next);
    // Dropping the anchor makes the next slope update start the ramp at wherever the vehicle is
    // then.
    slopeAnchored = false;
    String key = next == 1 ? "message.drillvehicle.slope_down"
        : next == 2 ? "message.drillvehicle.slope_up" : "message.drillvehicle.slope_level";
    player.displayClientMessage(Component.translatable(key), true);
    level().playSound(null, getX(), getY(), getZ(), SoundEvents.LEVER_CLICK, SoundSource.NEUTRAL, 0.6f,
        next == 2 ? 1.3f : next == 1 ? 0.8f : 1.0f);
  }

  private boolean slopeActive() {
    return getSlope() != 0 && isDrillOn() && !isShaftMode() && !isAutopilot() && !clearing;
  }

  /** Re-anchors the slope line whenever the heading changes or the machine is found off the
   *  current ramp, so the grade continues from where it now stands. */
  private void updateSlopeAnchor(int baseY) {
    if (!slopeActive()) {
      slopeAnchored = false;
      return;
    }
    Vec3 fwd = forward(slopeAnchorYaw);
    double dx = getX() - slopeAnchorX;
    double dz = getZ() - slopeAnchorZ;
    // Distance travelled along the anchored heading. It is negative when the vehicle is behind the
    // anchor.
    double along = dx * fwd.x + dz * fwd.z;
    // Sideways offset from the anchored line, taken as a 2D cross product with the heading.
    double side = dz * fwd.x - dx * fwd.z;
    // The anchor resets on a turn of more than 3 degrees, on backing up more than half a block, on
    // drifting more than 1.5 blocks sideways, or when the ground is more than one block off the
    // expected grade.
    if (!slopeAnchored || Math.abs(Mth.wrapDegrees(getYRot() - slopeAnchorYaw)) > 3.0f || along < -0.5
        || Math.abs(side) > 1.5 || Math.abs(baseY - expectedSlopeBase(along)) > 1) {
      slopeAnchored = true;
      slopeAnchorX = getX();
      slopeAnchorZ = getZ();
      slopeAnchorY = baseY;
      slopeAnchorYaw = getYRot();
    }
  }

  private int expectedSlopeBase(double along) {
    // The 1.375 offset shifts where the hull is expected to stand on the ramp. Descending with
    // along 4 gives stepsAt(2.625) = 1, so anchorY - 1. Ascending gives stepsAt(5.375) = 2, so
    // anchorY + 2.
    return getSlope() == 1 ? slopeAnchorY - stepsAt(along - 1.375) : slopeAnchorY + stepsAt(along + 1.375);
  }

  /** One block of height per two blocks travelled along the anchor line. */
  private static int stepsAt(double along) {
    // along 3.9 gives 1 step and along 4.0 gives 2 steps. Anything at or behind the anchor gives
    // 0.
    return along <= 0.0 ? 0 : Mth.floor(along / 2.0);
  }

  private int slopeFloor(int x, int z, int baseY) {
    if (slopeAnchored && slopeActive()) {
      Vec3 fwd = forward(slopeAnchorYaw);
      double along = (x + 0.5 - slopeAnchorX) * fwd.x + (z + 0.5 - slopeAnchorZ) * fwd.z;
      int steps = stepsAt(along);
      // Each column is measured from its own cell centre. Descending from anchorY 64, a cell 5
      // blocks ahead gets floor 62.
      return getSlope() == 1 ? slopeAnchorY - steps : slopeAnchorY + steps;
    }
    return baseY;
  }

  private void addDigColumn(List<BlockPos> targets, int x, int z, int baseY) {
    int floor = slopeFloor(x, z, baseY);
    // Measuring from the higher of floor and baseY keeps full headroom. A column that dips below
    // the hull also clears from the dip up to the normal height.
    int top = Math.max(floor, baseY) + digHeight() - 1;
    for (int y = top; y >= floor; y--) {
      targets.add(new BlockPos(x, y, z));
    }
  }

  /** Fills holes in the floor ahead of the hull with filler blocks from storage. The bulldozer
   *  does this while its drill runs; other plain drills need the bridge upgrade. */
  private void tickBridge() {
    // The bulldozer fills only while its drill runs. The other special types never bridge, and a
    // plain drill bridges whenever it has the upgrade, drill on or off.
    boolean dozer = bulldozer ? isDrillOn()
        : (!excavator && !paver && !tractor && !feller && upgradeTier(UpgradeType.BRIDGE) != 0);
    if (!dozer || isShaftMode() || isTransforming() || isSinking() || !(level() instanceof ServerLevel sl)) {
      return;
    }
    // only every other tick
    if (tickCount % 2 != 0) {
      return;
    }
    // A player is needed for the protection check and the place event. Without a driver or an
    // autopilot actor nothing is filled.
    Player actor = getControllingPassenger() instanceof Player p ? p
        : (isAutopilot() ? autopilotActor() : null);
    if (actor == null) {
      return;
    }
    // while drilling every replaceable floor cell is filled; otherwise only those without a
    // sturdy block beneath
    boolean dig = isDrillOn();
    // The 0.05 nudge keeps a hull sitting a hair below a block top on that block's level.
    int baseY = Mth.floor(getY() + 0.05);
    Vec3 fwd = forward(getYRot());
    // Horizontal perpendicular to the heading, used to measure lateral offset.
    Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
    double half = digHalfWidth();
    // A square of this half-size bounds every cell the along/lateral test below can accept.
    int reach = Mth.ceil(digFar() + half + 1);
    int cx = Mth.floor(getX());
    int cz = Mth.floor(getZ());
    List<BlockPos> cells = new ArrayList<>();
    for (int dx = cx - reach; dx <= cx + reach; dx++) {
      for (int dz = cz - reach; dz <= cz + reach; dz++) {
        double a = (dx + 0.5 - getX());
        double b = (dz + 0.5 - getZ());
        double along = a * fwd.x + b * fwd.z;
        double lat = a * right.x + b * right.z;
        // only cells within the dig area, from just behind the hull to the dig reach
        if (along < -2.6 || along > digFar() || Math.abs(lat) > half + 0.05) {
          continue;
        }
        // The cell under the drive level, which follows the ramp when a slope is anchored.
        BlockPos floor = new BlockPos(dx, slopeFloor(dx, dz, baseY) - 1, dz);
        if (!sl.getBlockState(floor).canBeReplaced()) {
          continue;
        }
        BlockPos below = floor.below();
        if (dig || !sl.getBlockState(below).isFaceSturdy(sl, below, Direction.UP)) {
          cells.add(floor);
        }
      }
    }
    if (cells.isEmpty()) {
      return;
    }
    // nearest to the hull first
    double ox = getX();
    double oz = getZ();
    cells.sort(Comparator.comparingDouble(
        c -> (c.getX() + 0.5 - ox) * (c.getX() + 0.5 - ox) + (c.getZ() + 0.5 - oz) * (c.getZ() + 0.5 - oz)));
    // at most three blocks per tick
    int budget = 3;
    for (BlockPos cell : cells) {
      if (budget <= 0) {
        break;
      }
      // Looked up again for each cell, because the previous slot may have just run empty.
      int slot = findFiller();
      if (slot < 0) {
        warnNoFiller(actor);
        return;
      }
      BlockState fill = Block.byItem(fuelInventory.getItem(slot).getItem()).defaultBlockState();
      // All three checks must pass before one filler is taken, so a rejected placement costs
      // nothing.
      if (sl.isUnobstructed(fill, cell, CollisionContext.empty())
          && mayPlaceBridge(sl, cell, actor) && sl.setBlock(cell, fill, 3)) {
        fuelInventory.removeItem(slot, 1);
        // Budget drops only on a successful placement, so failed cells don't use it up. Only the
        // first block placed in a tick plays a sound.
        if (budget-- == 3) {
          SoundType sound = fill.getSoundType();
          sl.playSound(null, cell, sound.getPlaceSound(), SoundSource.BLOCKS,
              (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        }
      }
    }
  }

  private int findFiller() {
    // Storage runs from slot 2 for getStorageCapacity() slots, and the first matching stack is
    // used.
    int end = 2 + getStorageCapacity();
    for (int i = 2; i < end; i++) {
      if (FILLERS.contains(fuelInventory.getItem(i).getItem())) {
        return i;
      }
    }
    return -1;
  }

  /** Protection checks and block place events stay authoritative. */
  private boolean mayPlaceBridge(ServerLevel server, BlockPos pos, Player driver) {
    // EventHooks.onBlockPlace returns true when the event was cancelled, hence the negation.
    return server.mayInteract(driver, pos)
        && !EventHooks.onBlockPlace(driver, BlockSnapshot.create(server.dimension(), server, pos), Direction.UP);
  }

  private void warnNoFiller(Player driver) {
    // At most one message per 100 ticks.
    if (tickCount - lastFillerWarning < 100) {
      return;
    }
    lastFillerWarning = tickCount;
    driver.displayClientMessage(Component.translatable(bulldozer ? "message.drillvehicle.no_filler_dozer"
        : "message.drillvehicle.no_filler"), true);
  }

  public Vec3 hitchPos() {
    return position().add(forward(getYRot()).scale(-hitchBack()));
  }

  /** Distance from the vehicle's position back to the hitch point along the line of travel. */
  public double hitchBack() {
    if (paver) return 3.77;
    if (tractor) return 3.76;
    return 2.34;
  }

  public boolean isTowing(TrailerEntity trailer) {
    return trailer.getUUID().equals(trailerId);
  }

  public void clearTrailer() {
    trailerId = null;
  }

  /** Server side only: the linked trailer if it is alive and hitched to this vehicle, else null. */
  private TrailerEntity getTrailer() {
    if (trailerId != null && level() instanceof ServerLevel server) {
      // A stored id only counts when the trailer also links back to this vehicle. A stale id
      // yields null but stays stored.
      return server.getEntity(trailerId) instanceof TrailerEntity trailer
          && (trailer.isAlive() && trailer.isTowedBy(this)) ? trailer : null;
    }
    return null;
  }

  /** Releases the towed trailer, or hitches the nearest free trailer close to the hitch point. */
  public void toggleHitch(Player player) {
    // The link is cleared even when the trailer can no longer be found.
    if (trailerId != null) {
      TrailerEntity current = getTrailer();
      if (current != null) {
        current.unhitch();
      }
      trailerId = null;
      player.displayClientMessage(Component.translatable("message.drillvehicle.trailer_off"), true);
      level().playSound(null, getX(), getY(), getZ(), SoundEvents.CHAIN_BREAK, SoundSource.NEUTRAL, 0.8f, 1.0f);
      return;
    }
    if (isShaftMode()) {
      player.displayClientMessage(Component.translatable("message.drillvehicle.trailer_shaft"), true);
      return;
    }
    Vec3 hitch = hitchPos();
    TrailerEntity nearest = null;
    // squared horizontal distance limit (2.5 blocks)
    double best = 6.25;
    for (TrailerEntity trailer : level().getEntitiesOfClass(TrailerEntity.class, getBoundingBox().inflate(8.0))) {
      Vec3 eye = trailer.eyePos();
      double dx = eye.x - hitch.x;
      double dz = eye.z - hitch.z;
      double distance = dx * dx + dz * dz;
      // A trailer must be free, within 1.5 blocks of the hitch vertically and strictly closer
      // horizontally than the best so far. A trailer exactly 2.5 blocks away is not taken.
      if (!trailer.isHitched() && Math.abs(eye.y - hitch.y) < 1.5 && distance < best) {
        nearest = trailer;
        best = distance;
      }
    }
    if (nearest == null) {
      player.displayClientMessage(Component.translatable("message.drillvehicle.trailer_none"), true);
      return;
    }
    nearest.hitchTo(this);
    trailerId = nearest.getUUID();
    player.displayClientMessage(Component.translatable("message.drillvehicle.trailer_on"), true);
    level().playSound(null, getX(), getY(), getZ(), SoundEvents.CHAIN_PLACE, SoundSource.NEUTRAL, 0.9f, 0.9f);
  }

  /** Lets go of a towed trailer and tells the driver. */
  public void dropTrailer(TrailerEntity trailer) {
    clearTrailer();
    trailer.unhitch();
    if (getControllingPassenger() instanceof Player p) {
      p.displayClientMessage(Component.translatable("message.drillvehicle.trailer_left"), true);
    }
  }

  /** Stows the stack in the towed trailer and returns what did not fit; unchanged when none is towed. */
  private ItemStack storeInTrailer(ItemStack stack) {
    // An empty stack skips the entity lookup.
    TrailerEntity trailer = stack.isEmpty() ? null : getTrailer();
    return trailer == null ? stack : trailer.store(stack);
  }

  /** Every 20 ticks, restocks fuel, torches, seeds, paving blocks and filler from the towed
   *  trailer; whatever does not fit into storage goes back into the trailer. */
  private void restockFromTrailer() {
    if (tickCount % 20 != 0 || trailerId == null) {
      return;
    }
    TrailerEntity trailer = getTrailer();
    if (trailer == null) {
      return;
    }
    // Fuel is only pulled into an empty fuel slot, so an existing fuel stack is never replaced.
    if (fuelInventory.getItem(0).isEmpty()) {
      ItemStack fill = trailer.take(s -> fuelValue(s) > 0);
      if (!fill.isEmpty()) {
        fuelInventory.setItem(0, fill);
      }
    }
    if (upgradeTier(UpgradeType.TORCH) > 0 && findTorch() < 0) {
      Set<Item> lights = torchItems();
      trailer.store(storeItem(trailer.take(s -> lights.contains(s.getItem()))));
    }
    // prefer the seed sown last, then any seed
    if (tractor && planting && findSeedSlot(null) < 0) {
      // Copied into a local because the lambda needs an effectively final value.
      Item seed = lastSeedItem;
      ItemStack fill = trailer.take(s -> isSeed(s) && (seed == null || s.getItem() == seed));
      if (fill.isEmpty()) {
        fill = trailer.take(DrillVehicleEntity::isSeed);
      }
      trailer.store(storeItem(fill));
    }
    // prefer the block paved last, then any pavable block
    if (paver && findPaveSlot() < 0) {
      Item lastPave = lastPaveItem;
      ItemStack fill = trailer.take(s -> isPavable(s)
          && (lastPave == null || s.getItem() == lastPave));
      if (fill.isEmpty()) {
        fill = trailer.take(DrillVehicleEntity::isPavable);
      }
      trailer.store(storeItem(fill));
    }
    if ((bulldozer || upgradeTier(UpgradeType.BRIDGE) > 0) && findFiller() < 0) {
      trailer.store(storeItem(trailer.take(s -> FILLERS.contains(s.getItem()))));
    }
  }

  /** Places a torch when the spot behind the hull (or above it in shaft mode) is too dark. */
  private void tickTorches() {
    // Checks every 10 ticks, with at least 20 ticks between successful placements.
    if (tickCount % 10 != 0 || tickCount - lastTorchTick < 20
        || upgradeTier(UpgradeType.TORCH) == 0 || isTransforming() || isSinking()
        || !(level() instanceof ServerLevel sl)) {
      return;
    }
    Player actor = getControllingPassenger() instanceof Player p ? p
        : (isAutopilot() ? autopilotActor() : null);
    if (actor == null) {
      return;
    }
    Vec3 fwd = forward(getYRot());
    // The spot is 5 blocks above in shaft mode. Otherwise it is 3.2 blocks behind the hull and 1.2
    // up.
    BlockPos at = isShaftMode()
        ? BlockPos.containing(getX(), getY() + 5, getZ())
        : BlockPos.containing(getX() - fwd.x * 3.2, getY() + 1.2, getZ() - fwd.z * 3.2);
    // If the spot is occupied, one cell higher is tried before giving up.
    if (!sl.getBlockState(at).isAir()) {
      at = at.above();
      if (!sl.getBlockState(at).isAir()) {
        return;
      }
    }
    // needs block light below the configured level and, outside shaft mode, sky light of 7 or less
    if (sl.getBrightness(LightLayer.BLOCK, at) >= DrillVehicleConfig.TORCH_LIGHT.get()
        || (!isShaftMode() && sl.getBrightness(LightLayer.SKY, at) > 7)) {
      return;
    }
    int slot = findTorch();
    if (slot < 0) {
      warnNoTorches(actor);
      return;
    }
    if (placeTorch(sl, at, fwd, slot, actor)) {
      lastTorchTick = tickCount;
    }
  }

  /** Item ids the Torch Module accepts, parsed off the config on each call. Unparseable or
   *  unknown entries are ignored. */
  private static Set<Item> torchItems() {
    Set<Item> out = new HashSet<>();
    for (String s : DrillVehicleConfig.TORCH_ITEMS.get()) {
      ResourceLocation id = ResourceLocation.tryParse(s.trim());
      if (id != null) {
        BuiltInRegistries.ITEM.getOptional(id).ifPresent(out::add);
      }
    }
    return out;
  }

  private int findTorch() {
    Set<Item> lights = torchItems();
    for (int i = 2, n = 2 + getStorageCapacity(); i < n; i++) {
      ItemStack st = fuelInventory.getItem(i);
      // Placement goes through BlockItem.place, so configured items that are not block items are
      // skipped.
      if (!st.isEmpty() && st.getItem() instanceof BlockItem && lights.contains(st.getItem())) {
        return i;
      }
    }
    return -1;
  }

  /** Mounts the torch on the nearest sturdy wall within four blocks to the side, or else on a
   *  sturdy floor up to three blocks below. */
  private boolean placeTorch(ServerLevel sl, BlockPos at, Vec3 fwd, int slot, Player actor) {
    ItemStack st = fuelInventory.getItem(slot);
    if (!(st.getItem() instanceof BlockItem item)) {
      return false;
    }
    // shaft mode tries all four horizontal sides; otherwise the right-hand side, then the left
    List<Direction> sides = new ArrayList<>();
    if (isShaftMode()) {
      sides.addAll(List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST));
    } else {
      Direction rightSide = Direction.getNearest(-fwd.z, 0, fwd.x);
      sides.add(rightSide);
      sides.add(rightSide.getOpposite());
    }
    BlockPos bestPos = null;
    Direction bestSide = null;
    int bestSteps = Integer.MAX_VALUE;
    for (Direction side : sides) {
      BlockPos cur = at;
      // Steps through up to four cells sideways. i counts the air cells crossed before the wall.
      for (int i = 0; i < 4; i++) {
        BlockPos next = cur.relative(side);
        if (!sl.getBlockState(next).isAir()) {
          // the first non-air block ends the scan on this side; it counts only if sturdy and nearer
          if (i < bestSteps && sl.getBlockState(next).isFaceSturdy(sl, next, side.getOpposite())) {
            bestSteps = i;
            bestPos = next;
            bestSide = side;
          }
          break;
        }
        cur = next;
      }
    }
    if (bestPos != null && placeAgainst(sl, item, slot, bestPos, bestSide.getOpposite(), actor)) {
      return true;
    }
    // no wall placement: look for a floor below the wall's neighbour cell or the spot itself
    BlockPos floor = (bestPos != null ? bestPos.relative(bestSide.getOpposite()) : at).below();
    int depth = 0;
    // Passes over at most three air blocks, so the torch lands no more than three blocks below its
    // starting cell.
    while (depth < 3 && sl.getBlockState(floor).isAir()) {
      floor = floor.below();
      depth++;
    }
    return sl.getBlockState(floor).isFaceSturdy(sl, floor, Direction.UP)
        && placeAgainst(sl, item, slot, floor, Direction.UP, actor);
  }

  private boolean placeAgainst(ServerLevel sl, BlockItem item, int slot, BlockPos against,
      Direction face, Player actor) {
    BlockPos target = against.relative(face);
    if (!sl.getBlockState(target).isAir() || !mayPlaceBridge(sl, target, actor)) {
      return false;
    }
    // A one-item copy is handed to placement, so the stored stack changes only through the
    // explicit removal below.
    ItemStack place = fuelInventory.getItem(slot).copy();
    place.setCount(1);
    Vec3 hit = Vec3.atCenterOf(against).add(face.getStepX() * 0.5, face.getStepY() * 0.5,
        face.getStepZ() * 0.5);
    InteractionResult result;
    try {
      result = item.place(new BlockPlaceContext(sl, actor, InteractionHand.MAIN_HAND, place,
          new BlockHitResult(hit, face, against, false)));
    } catch (RuntimeException e) {
      // a failing placement must not break the vehicle's tick
      if (tickCount - lastTorchWarning >= 200) {
        DrillVehicleMod.LOGGER.warn("Torch Module could not place {}", place, e);
      }
      return false;
    }
    // The torch is consumed only when placement reports success and a block really appeared.
    if (result.consumesAction() && !sl.getBlockState(target).isAir()) {
      fuelInventory.removeItem(slot, 1);
      actor.playNotifySound(sl.getBlockState(target).getSoundType().getPlaceSound(),
          SoundSource.BLOCKS, 0.7f, 1.0f);
      return true;
    }
    return false;
  }

}
