package com.garvafen.drillvehicle.entity;

import com.mojang.authlib.GameProfile;
import com.garvafen.drillvehicle.DrillVehicleConfig;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;

public class DrillVehicleEntity extends Entity implements GeoEntity, HasCustomInventoryScreen, Container {

    private static final EntityDataAccessor<Boolean> DATA_HEADLIGHTS =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    /** drill switch */
    private static final EntityDataAccessor<Boolean> DATA_DRILL =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    /** whether the drill head has blocks to break just ahead */
    private static final EntityDataAccessor<Boolean> DATA_DRILL_BUSY =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    /** autopilot state, synced to clients */
    private static final EntityDataAccessor<Integer> DATA_AUTO_STATE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    /** autopilot route, Compound{X,Z:int[],Index,TargetY,StartX,StartZ} */
    private static final EntityDataAccessor<net.minecraft.nbt.CompoundTag> DATA_PLAN =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Boolean> DATA_ROAD_WIDE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    /** item currently loaded in the paving hopper */
    private static final EntityDataAccessor<ItemStack> DATA_PAVE_LOAD =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.ITEM_STACK);

    /** items never used for paving */
    private static final Set<Item> NOT_PAVING = Set.of(Items.TNT, Items.COAL_BLOCK);
    private static final List<net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block>>
            NOT_PAVING_TAGS = List.of(BlockTags.BEACON_BASE_BLOCKS,
                    blockTag("forge", "storage_blocks"), blockTag("c", "storage_blocks"),
                    blockTag("forge", "ores"), blockTag("c", "ores"));
    /** cache: whether a block has a plain full-cube model shape */
    private static final java.util.Map<net.minecraft.world.level.block.Block, Boolean>
            PAVABLE_SHAPE = new java.util.HashMap<>();
    /** cache: full block → its slab variant, if any */
    private static final java.util.Map<net.minecraft.world.level.block.Block, java.util.Optional<net.minecraft.world.level.block.Block>>
            SLABS = new java.util.HashMap<>();

    /**
     * tickDrill checks feller first, then excavator, paver and tractor. The first set flag takes
     * the tick, and with none set the plain drill runs.
     */
    private final boolean excavator, paver, tractor, feller;

    private final SimpleContainer fuelInventory = new SimpleContainer(118);

    private float speed;
    /** accumulated breaking strength of the drill */
    private float digBudget;
    /** autopilot route target columns, in order */
    @Nullable private int[] planX, planZ;
    private int planIndex;
    /** target floor Y and the column the route started from */
    private int planTargetY, planStartX, planStartZ;
    /** player who started the plan */
    @Nullable private java.util.UUID planOwner;
    /** tick of the last movement or turn; used to detect a stall */
    private int lastActivity;
    /** clearance mode after a stall; only one attempt per stall */
    private boolean clearing, clearedOnce;
    /** drill has blocks left to break just ahead this tick */
    private boolean drillBusy;
    /** headlights were switched on automatically */
    private boolean lightsAuto;
    /**
     * Cleared when a route starts; while true, tickAutoLights leaves the headlights alone.
     */
    private boolean lightsManual;
    private boolean slopeAnchored;
    private int armTicks;

    private final java.util.Set<BlockPos> refusedBlocks = new java.util.HashSet<>();
    /** recently driven columns → floor Y, oldest first */
    private final java.util.Map<Long, Integer> pathFloor = new java.util.LinkedHashMap<>();
    /** item last used for paving; preferred when picking a slot */
    @Nullable private Item lastPaveItem;

    public net.minecraft.nbt.CompoundTag getPlanTag() { return entityData.get(DATA_PLAN); }

    /** @param depth blocks below the current floor to dig down to
    	@param owner the player starting the plan */
    public void startPlan(Player owner, int depth, int[] xs, int[] zs) {
        if (isShaftMode()) {
            owner.displayClientMessage(Component.translatable("message.drillvehicle.route_shaft_mode"), true);
            return;
        }
        // The route arrays are copied so later changes by the caller cannot alter it. zs must be
        // at least as long as xs, since planIndex runs up to planX.length.
        planX = xs.clone();
        planZ = zs.clone();
        planIndex = 0;
        planStartX = Mth.floor(getX());
        planStartZ = Mth.floor(getZ());
        // The +0.05 absorbs a position just below a block top: Y 63.98 floors to 64, so with depth
        // 5 the target floor is 59.
        planTargetY = Mth.floor(getY() + 0.05) - depth;
        planOwner = owner.getUUID();
        lastActivity = tickCount;
        clearing = false;
        clearedOnce = false;
        drillBusy = false;
        lightsManual = false;

        entityData.set(DATA_AUTO_STATE, 1);
        entityData.set(DATA_DRILL, true);
        syncPlan();
        level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.7f, 1.4f);
    }

    /** Ends the route, switches the drill off and reports the given state to the owner.
    	@param state the final autopilot state */
    public void stopPlan(int state) {
        // Read before the state is overwritten, so stopping an idle vehicle sends no message and
        // plays no sound.
        boolean wasRunning = isAutopilot();
        planX = null;
        planZ = null;
        planIndex = 0;
        speed = 0;
        entityData.set(DATA_AUTO_STATE, state);
        entityData.set(DATA_DRILL, false);
        syncPlan();
        if (wasRunning && level() instanceof ServerLevel sl && planOwner != null) {
            net.minecraft.server.level.ServerPlayer owner =
                    sl.getServer().getPlayerList().getPlayer(planOwner);
            if (owner != null)
                owner.displayClientMessage(
                        Component.translatable(statusKey(state)), true);
            // The chime plays only for a finished route (state 2); every other ending plays the
            // bass note.
            level().playSound(null, getX(), getY(), getZ(),
                    state == 2 ? net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value()
                            : net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(),
                    net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 1f);
        }
    }

    /** translation key for an autopilot state */
    private static String statusKey(int state) {
        // State 1 (running) and 0 both fall through to the idle key.
        return switch (state) {
            case 2 -> "status.drillvehicle.done";
            case 3 -> "status.drillvehicle.no_fuel";
            case 4 -> "status.drillvehicle.storage_full";
            case 5 -> "status.drillvehicle.lava";
            case 6 -> "status.drillvehicle.stuck";
            case 7 -> "status.drillvehicle.stopped";
            default -> "status.drillvehicle.idle";
        };
    }

    /**
     * Clients see the route only through DATA_PLAN. This must run after every change to the route
     * or to planIndex.
     */
    private void syncPlan() {
        // empty tag when there is no plan
        CompoundTag tag = new CompoundTag();
        if (planX != null && planZ != null) {
            tag.putIntArray("X", planX);
            tag.putIntArray("Z", planZ);
            tag.putInt("Index", planIndex);
            tag.putInt("TargetY", planTargetY);
            tag.putInt("StartX", planStartX);
            tag.putInt("StartZ", planStartZ);
        }
        entityData.set(DATA_PLAN, tag);
    }

    /**
     * Hysteresis: lights go on below level 6 and off above 10, and levels 6 to 10 keep the current
     * state. Only lights this method switched on (lightsAuto) are switched off again.
     */
    private void tickAutoLights() {
        if (!isDrillOn() || lightsManual) return;
        // once a second, sample the light 2.5 blocks ahead of the vehicle
        if (tickCount % 20 != 0) return;
        Vec3 f = forward(getYRot());
        int light = level().getMaxLocalRawBrightness(BlockPos.containing(
                getX() + f.x * 2.5, getY() + 1.5, getZ() + f.z * 2.5));
        if (!isHeadlightsOn() && light < 6) {
            entityData.set(DATA_HEADLIGHTS, true);
            lightsAuto = true;
            level().playSound(null, getX(), getY(), getZ(),
                    net.minecraft.sounds.SoundEvents.LEVER_CLICK,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.6f, 1.4f);
        } else if (isHeadlightsOn() && lightsAuto && light > 10) {
            entityData.set(DATA_HEADLIGHTS, false);
            lightsAuto = false;
            level().playSound(null, getX(), getY(), getZ(),
                    net.minecraft.sounds.SoundEvents.LEVER_CLICK,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.6f, 1.1f);
        }
    }

    private void tickAutopilotGuard() {
        if (!isAutopilot()) return;
        if (isVehicle()) {   // boarded — the driver takes over
            stopPlan(7);
            return;
        }
        // Moving more than 0.01 blocks (X plus Z) in a tick counts as progress and re-arms the
        // single clearance attempt.
        if (Math.abs(getX() - xo) + Math.abs(getZ() - zo) > 0.01) {
            lastActivity = tickCount;
            clearing = false;
            clearedOnce = false;
        } else if (Math.abs(Mth.wrapDegrees(getYRot() - yRotO)) > 0.1f) {
            // Turning refreshes the stall timer but does not re-arm clearance.
            lastActivity = tickCount;   // turning in place also counts as progress
        }
    }

    /** Autopilot inputs as the driver's keys would produce them: {throttle, steer}. */
    private float[] autopilotInput() {
        if (planX == null || planZ == null) {
            stopPlan(0);
            return new float[]{0, 0};
        }
        // creative owners don't need fuel
        if (getFuel() <= 0 && !ownerCreative()) {
            stopPlan(3);
            return new float[]{0, 0};
        }
        if (isSinking()) {
            // wait while sinking; give up after a long stall
            if (tickCount - lastActivity > 240) stopPlan(6);
            return new float[]{0, 0};
        }
        // skip targets that are reached, or close and well behind the vehicle
        while (planIndex < planX.length) {
            double dx = planX[planIndex] + 0.5 - getX(), dz = planZ[planIndex] + 0.5 - getZ();
            double distSq = dx * dx + dz * dz;
            // Minecraft yaw: 0 faces +Z and 90 faces -X. A target at dx = -1, dz = 0 gives
            // atan2(1, 0) = 90 degrees.
            float desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float d = Math.abs(Mth.wrapDegrees(desired - getYRot()));
            // A target counts as passed within about 1.22 blocks (distSq 1.5), or within 3 blocks
            // when it lies more than 100 degrees off the heading, so the vehicle never turns round
            // for a point it has just overrun. Several targets can be skipped in one tick.
            if (distSq <= 1.5 || (distSq < 9 && d > 100)) {
                planIndex++;
                syncPlan();
            } else break;
        }
        if (planIndex >= planX.length) {
            stopPlan(2);
            return new float[]{0, 0};
        }
        // 120 ticks without progress triggers one clearance pass with a fresh timer. While
        // clearing, a further stall does nothing here; tickDrill ends clearing once it breaks
        // nothing. The next stall after that stops the route as stuck.
        if (tickCount - lastActivity > 120) {
            // after a stall, try one clearance pass; a second stall stops the plan
            if (!clearing && !clearedOnce) {
                clearing = true;
                clearedOnce = true;
                lastActivity = tickCount;
            } else if (!clearing) {
                stopPlan(6);
                return new float[]{0, 0};
            }
        }
        double tx = planX[planIndex] + 0.5 - getX(), tz = planZ[planIndex] + 0.5 - getZ();
        float desired = (float) Math.toDegrees(Math.atan2(-tx, tz));
        float steerErr = Mth.wrapDegrees(desired - getYRot());
        float steer = 0;
        // Within 2.5 degrees the heading snaps exactly and no steer is sent, so full-strength
        // steer steps cannot overshoot back and forth around the target.
        if (Math.abs(steerErr) <= 2.5f) {
            setYRot(desired);   // nearly aligned: snap onto the heading
        } else {
            steer = steerErr > 0 ? -1 : 1;
        }
        // only drive forward when roughly facing the target
        float forward = Math.abs(steerErr) < 20 ? 1 : 0;
        return new float[]{forward, steer};
    }

    private boolean ownerCreative() {
        if (level() instanceof ServerLevel sl && planOwner != null) {
            net.minecraft.server.level.ServerPlayer owner =
                    sl.getServer().getPlayerList().getPlayer(planOwner);
            return owner != null && owner.getAbilities().instabuild;
        }
        return false;
    }

    /**
     * Player the autopilot acts as: the owner if online, else a fake player
     * with the owner's profile. Null off the server or without an owner.
     */
    @Nullable
    private Player autopilotActor() {
        if (!(level() instanceof ServerLevel sl) || planOwner == null) return null;
        net.minecraft.server.level.ServerPlayer owner =
                sl.getServer().getPlayerList().getPlayer(planOwner);
        if (owner != null) return owner;
        // With the owner offline, blocks are broken by a fake player carrying the owner's UUID.
        return FakePlayerFactory.get(sl,
                new GameProfile(planOwner, "[Drill Vehicle]"));
    }

    /** Runs the drill for this tick: digs ahead or below, or hands off to the mode's own tick. */
    private void tickDrill() {
        if (feller) {
            // a feller's drill only stays on while ridden
            if (isDrillOn() && !isVehicle()) entityData.set(DATA_DRILL, false);
            tickFeller(getControllingPassenger() instanceof Player dr ? dr : null);
            return;
        }
        if (paver) {
            recordPath();
            updateHopperLoad();
        }
        // A riding player takes precedence over the autopilot.
        Player driver = getControllingPassenger() instanceof Player p ? p
                : isAutopilot() ? autopilotActor() : null;
        if (driver == null || !isDrillOn()) {
            // drill off or nobody to act for it: reset the drill state
            if (isDrillOn() && !isVehicle() && !isAutopilot())
                entityData.set(DATA_DRILL, false);
            digBudget = 0;
            drillBusy = false;
            slopeAnchored = false;
            armTicks = 0;
            refusedBlocks.clear();
            if (entityData.get(DATA_DRILL_BUSY)) entityData.set(DATA_DRILL_BUSY, false);
            return;
        }
        // A creative owner's autopilot route runs without fuel.
        if (!hasFuel(driver) && !(isAutopilot() && ownerCreative())) {
            entityData.set(DATA_DRILL, false);
            digBudget = 0;
            return;
        }
        // no digging while transforming
        if (isTransforming()) {
            digBudget = 0;
            return;
        }
        if (excavator) {
            tickExcavator(driver);
            return;
        }
        if (paver) {
            tickPaver(driver);
            return;
        }
        if (tractor) {
            tickTractor(driver);
            return;
        }

        // the budget grows each tick with the dig speed, capped at 64
        digBudget = Math.min(digBudget + ((Double) DrillVehicleConfig.DIG_SPEED.get()).floatValue() * drillSpeedMultiplier(), 64f);
        double maxHardness = (Double) DrillVehicleConfig.MAX_HARDNESS.get();
        int broken = 0;
        boolean pending = false, busy = false;
        Vec3 f = forward(getYRot());
        // Sinking or shaft mode digs downward targets; otherwise clearance targets are used while
        // clearing, else the normal targets ahead.
        for (BlockPos pos : (isSinking() || isShaftMode() ? collectSinkTargets()
                : clearing ? collectClearanceTargets() : collectDigTargets())) {
            BlockState state = level().getBlockState(pos);
            // the autopilot stops at lava unless plated
            if ((isAutopilot() && !isPlated())
                    && state.getFluidState().is(FluidTags.LAVA)) {
                stopPlan(5);
                return;
            }
            // shaft mode: stop drilling at lava unless plated
            if (isShaftMode() && !isPlated() && state.getFluidState().is(FluidTags.LAVA)) {
                entityData.set(DATA_DRILL, false);
                driver.displayClientMessage(Component.translatable("message.drillvehicle.lava_below"), true);
                return;
            }
            // air and fluids are skipped
            if (state.isAir()
                    || state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock) continue;
            float hardness = state.getDestroySpeed(level(), pos);
            // Negative hardness marks unbreakable blocks. Blocks above the configured maximum are
            // skipped too.
            if (hardness < 0 || hardness > maxHardness) continue;

            // The 0.15 floor makes zero-hardness blocks still use budget. With a budget of 1 per
            // tick, stone at hardness 1.5 breaks every 1.5 ticks on average and dirt at 0.5 breaks
            // twice a tick.
            float cost = Math.max(0.15f, hardness);
            // Digging stops at the first block it cannot afford, so blocks later in the target
            // order wait even if they are cheaper. At most 8 blocks break per tick.
            if (digBudget < cost || broken >= 8) {
                // out of budget or at the per-tick limit; busy if the waiting block is close ahead
                pending = true;
                // Distance of the waiting block along the heading. Under 3.2 blocks, the drill
                // counts as busy.
                double ahead = (pos.getX() + 0.5 - getX()) * f.x + (pos.getZ() + 0.5 - getZ()) * f.z;
                busy = ahead < 3.2;
                break;
            }
            // Budget is charged only when the break succeeds. A refused block costs nothing.
            if (breakBlock(pos, state, driver)) {
                digBudget -= cost;
                broken++;
            }
        }
        drillBusy = busy;
        if (entityData.get(DATA_DRILL_BUSY) != busy)
            entityData.set(DATA_DRILL_BUSY, busy);
        if (broken > 0 && tickCount % 8 == 0) {
            // grinding sound at the drill tip
            Vec3 tip = position().add(f.scale(3.5)).add(0, 1.2, 0);
            level().playSound(null, tip.x, tip.y, tip.z,
                    net.minecraft.sounds.SoundEvents.GRINDSTONE_USE,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.55f, 0.6f + random.nextFloat() * 0.2f);
        }
        if (!pending) {
            // nothing left to break: cap the stored budget
            digBudget = Math.min(digBudget, 4f);
            // clearance found nothing to break: end it
            if (clearing && broken == 0) clearing = false;
        }
    }

    public boolean isRoadWide() {
        return this.entityData.get(DATA_ROAD_WIDE);
    }

    /** item currently loaded in the paving hopper */
    public ItemStack getHopperLoad() {
        return this.entityData.get(DATA_PAVE_LOAD);
    }

    /** Block items that are not excluded by item or tag and have a plain full-cube
    	model shape without a block entity. */
    private static boolean isPavable(ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem bi)
                || NOT_PAVING.contains(stack.getItem())) return false;
        net.minecraft.world.level.block.Block block = bi.getBlock();
        BlockState dfl = block.defaultBlockState();
        for (net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> t : NOT_PAVING_TAGS) {
            if (dfl.is(t)) return false;
        }
        // Cached per block. A shape query that throws counts as not pavable, and that result is
        // cached as well.
        return PAVABLE_SHAPE.computeIfAbsent(block, b -> {
            try {
                BlockState s = b.defaultBlockState();
                return !s.hasBlockEntity()
                        && s.getRenderShape() == RenderShape.MODEL
                        && s.isCollisionShapeFullBlock(
                        net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                        BlockPos.ZERO);
            } catch (RuntimeException ignored) {
                return false;
            }
        });
    }

    private static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> blockTag(
            String namespace, String path) {
        return net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                net.minecraft.resources.ResourceLocation.tryParse(namespace + ":" + path));
    }

    /** soft ground blocks */
    private static boolean pressedUnder(BlockState s) {
        return s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(BlockTags.SNOW)
                || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY) || s.is(Blocks.DIRT_PATH)
                || s.is(Blocks.FARMLAND);
    }

    /** first pavable storage slot, preferring one holding the last paved item; -1 if none */
    private int findPaveSlot() {
        // Paving scans storage from slot 2 onward, so slots 0 and 1 are never used.
        int n = 2 + getStorageCapacity();
        int first = -1;
        for (int i = 2; i < n; i++) {
            ItemStack stack = fuelInventory.getItem(i);
            if (!isPavable(stack)) continue;
            // The same material as last time is kept while any remains.
            if (stack.getItem() == lastPaveItem) return i;
            if (first < 0) first = i;
        }
        return first;
    }

    /** Looks up a block's slab by name in the same namespace: name_slab, or with a trailing
    	"s", "_planks" or "_block" dropped. Cached per block. */
    private static java.util.Optional<net.minecraft.world.level.block.Block> slabFor(
            net.minecraft.world.level.block.Block block) {
        return SLABS.computeIfAbsent(block, b -> {
            net.minecraft.resources.ResourceLocation id =
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b);
            String p = id.getPath();
            List<String> names = new java.util.ArrayList<>();
            names.add(p + "_slab");
            // Examples: "oak_planks" tries oak_planks_slab, oak_plank_slab and oak_slab in that
            // order; "quartz_block" ends with quartz_slab. The first SlabBlock found wins, and
            // misses are cached as empty.
            if (p.endsWith("s")) names.add(p.substring(0, p.length() - 1) + "_slab");
            if (p.endsWith("_planks")) names.add(p.substring(0, p.length() - 7) + "_slab");
            if (p.endsWith("_block")) names.add(p.substring(0, p.length() - 6) + "_slab");
            for (String name : names) {
                net.minecraft.resources.ResourceLocation candidate =
                        net.minecraft.resources.ResourceLocation.tryParse(
                                id.getNamespace() + ":" + name);
                if (candidate == null) continue;
                // An unknown id does not return a SlabBlock, so the instanceof check rejects it.
                Object found = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(candidate);
                if (found instanceof net.minecraft.world.level.block.SlabBlock s) return java.util.Optional.of(s);
            }
            return java.util.Optional.<net.minecraft.world.level.block.Block>empty();
        });
    }

    private void recordPath() {
        if (!onGround() || isTransforming()) return;
        // Y is fixed at 0 so columns are keyed by X and Z alone.
        long key = BlockPos.asLong(Mth.floor(getX()), 0, Mth.floor(getZ()));
        pathFloor.remove(key); // re-insert so this column becomes the newest
        // Stores the block under the vehicle: standing at Y 64.0 records 63.
        pathFloor.put(key, Mth.floor(getY() + 0.05) - 1);
        // Keeps the latest 48 columns. The first key is the oldest only because of the remove
        // before put above.
        if (pathFloor.size() > 48) {
            // drop the oldest column
            Iterator<Long> oldest = pathFloor.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
    }

    /** floor Y of the nearest recorded column within 3.2 blocks, else the fallback */
    private int roadLevel(double x, double z, int fallback) {
        int level = fallback;
        // Only columns strictly closer than 3.2 blocks count (10.24 squared); on a tie the older
        // column is kept.
        double best = 3.2 * 3.2;
        for (java.util.Map.Entry<Long, Integer> col : pathFloor.entrySet()) {
            long k = col.getKey();
            double dx = BlockPos.getX(k) + 0.5 - x, dz = BlockPos.getZ(k) + 0.5 - z;
            double d = dx * dx + dz * dz;
            if (d < best) {
                best = d;
                level = col.getValue();
            }
        }
        return level;
    }

    /** Columns to pave: 2.35 to 3.65 blocks behind the vehicle, one block (two when wide)
    	to either side. Near-cardinal headings use the block grid directly. */
    private List<int[]> roadColumns() {
        List<int[]> cols = new java.util.ArrayList<>();
        // k = 1 gives a 3-column road, k = 2 a 5-column one.
        int k = isRoadWide() ? 2 : 1;
        // snap to the grid when within 1.5 degrees of a cardinal direction
        float fallback = Mth.wrapDegrees(getYRot());
        // Yaw 91 rounds to 90 and is within 1.5 degrees, so it uses the grid; yaw 92 takes the
        // rotated path below.
        float f = Math.round(fallback / 90f) * 90f;
        if (Math.abs(Mth.wrapDegrees(fallback - f)) < 1.5f) {
            Direction dir = Direction.fromYRot(f);
            boolean zIsForward = dir.getStepZ() != 0;
            int flow = zIsForward ? dir.getStepZ() : dir.getStepX();
            double track = zIsForward ? getZ() : getX();
            int cross = Mth.floor(zIsForward ? getX() : getZ());
            // The scan is padded one block past ±3.65 so every cell whose centre can fall in the
            // band is tested.
            int first = Mth.floor(track - 3.65) - 1;
            int last = Mth.floor(track + 3.65) + 1;
            for (int a = first; a <= last; a++) {
                // Only cells whose centre lies 2.35 to 3.65 blocks behind are kept. Facing +Z at Z
                // 10.5, cell 7 (3.0 behind) is kept while cells 8 and 6 are not.
                double behind = -(a + 0.5 - track) * flow;
                if (behind < 2.35 || behind > 3.65) continue;
                for (int c = cross - k; c <= cross + k; c++) {
                    cols.add(zIsForward ? new int[]{c, a} : new int[]{a, c});
                }
            }
            return cols;
        }
        Vec3 forward = forward(getYRot());
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        // Covers 3.65 behind, plus k sideways, plus one block of slack: k = 1 gives 6.
        int radius = Mth.ceil(3.65 + k + 1.0);
        int minX = Mth.floor(getX()), minZ = Mth.floor(getZ());
        for (int x = minX - radius; x <= minX + radius; x++) {
            for (int z = minZ - radius; z <= minZ + radius; z++) {
                double dx = x + 0.5 - getX(), dz = z + 0.5 - getZ();
                double behind = -(dx * forward.x + dz * forward.z);
                double lane = dx * right.x + dz * right.z;
                if (behind < 2.35 || behind > 3.65) continue;
                // Half-width k + 0.5: cell centres within 1.5 blocks of the centre line for a
                // narrow road, 2.5 for a wide one.
                if (Math.abs(lane) > k + 0.5) continue;
                cols.add(new int[]{x, z});
            }
        }
        return cols;
    }

}
