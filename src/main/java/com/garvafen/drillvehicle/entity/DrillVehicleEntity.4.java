package com.garvafen.drillvehicle.entity;
import com.garvafen.drillvehicle.DrillVehicleConfig;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.Fallable;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;

public class DrillVehicleEntity extends Entity implements GeoEntity, HasCustomInventoryScreen, Container {

    private static final EntityDataAccessor<Boolean> DATA_DRILL_BUSY =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<ItemStack> DATA_PAVE_LOAD =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.ITEM_STACK);

    private static final EntityDataAccessor<Optional<BlockPos>> DATA_FELL_TREE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    // bits 0-3: fell phase, bits 4-5: square, bit 6: 2x2 trunk
    private static final EntityDataAccessor<Integer> DATA_FELL =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);

    private final boolean tractor;

    private final boolean feller;

    private final SimpleContainer fuelInventory = new SimpleContainer(118);

    private float speed;

    private float visualSpeed;

    private float visualTurn;

    /**
     * Starting far in the past lets the first warning show at once.
     */
    private int lastFillerWarning = -1000;

    @Nullable
    private Item lastPaveItem;

    /**
     * Starting far in the past means the vehicle isn't busy on its first ticks.
     */
    private int lastPaveTick = -1000;

    // itemstack is mutable, so the memory takes the item
    private final Map<Long, Item> harvestedCrops = new LinkedHashMap<>();

    @Nullable
    private Item lastSeedItem;

    private int lastFarmTick = -1000;

    private boolean planting = true;

    private float wheelRoll;

    private float wheelRollO;

    private float steering;

    private float steeringO;

    private int fellTicks;

    private List<BlockPos> replantSpots = List.of();

    @Nullable
    private Item replantSapling;

    private void tickPaver(Player driver) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // The 0.05 lifts a position resting exactly on a block top into that block's level.
        int groundY = Mth.floor(getY() + 0.05);

        double hardnessLimit = DrillVehicleConfig.MAX_HARDNESS.get();

        Vec3 forward = forward(getYRot());
        int placed = 0;
        boolean exhausted = false;
        BlockState laid = null;
        for (int[] cell : roadColumns()) {
            // The cap of 7 counts slabs as well as road blocks, so a tick never places more than
            // 7.
            if (placed >= 7) {
                break;
            }
            double cx = cell[0] + 0.5;
            double cz = cell[1] + 0.5;
            int roadY = roadLevel(cx, cz, groundY - 1);
            BlockPos top = new BlockPos(cell[0], roadY, cell[1]);
            // Unloaded columns are skipped before any block in them is read.
            if (!level.isLoaded(top) || !mayPlaceBridge(level, top, driver)) {
                continue;
            }
            // Checking for road blocks first means nothing is broken in a column that can't be
            // paved.
            int slot = findPaveSlot();
            if (slot < 0) {
                exhausted = true;
                break;
            }
            Block block = ((BlockItem) fuelInventory.getItem(slot).getItem()).getBlock();
            BlockState current = level.getBlockState(top);
            // a step up ahead or behind gets a slab on top of the road
            int higher = Math.max(roadLevel(cx + forward.x, cz + forward.z, roadY),
                    roadLevel(cx - forward.x, cz - forward.z, roadY));
            // A slab is planned only when the road ahead or behind sits exactly one block higher.
            Optional<Block> slab = higher == roadY + 1 ? slabFor(block) : Optional.empty();
            // clear two blocks of headroom over the road
            for (int up = 1; up <= 2; up++) {
                BlockPos above = top.above(up);
                BlockState state = level.getBlockState(above);
                if (!state.isAir() && !(state.getBlock() instanceof LiquidBlock) && !state.hasBlockEntity()
                        && (up != 1 || !slab.isPresent() || !state.is(slab.get()))) {
                    if (state.canBeReplaced()) {
                        level.destroyBlock(above, false, driver);
                    } else {
                        float hardness = state.getDestroySpeed(level, above);
                        // A negative hardness marks an unbreakable block, so it is never broken
                        // here.
                        if (hardness >= 0.0F && hardness <= hardnessLimit) {
                            breakBlock(above, state, driver);
                        }
                    }
                }
            }
            if (!current.is(block)) {
                if (current.hasBlockEntity()) {
                    continue;
                }
                if (!current.canBeReplaced()) {
                    float hardness = current.getDestroySpeed(level, top);
                    if (hardness < 0.0F || hardness > hardnessLimit
                            || !pressedUnder(current) && !breakBlock(top, current, driver)) {
                        continue;
                    }
                }
                // never lay a falling block over a free spot
                if (block instanceof Fallable && FallingBlock.isFree(level.getBlockState(top.below()))) {
                    continue;
                }
                // The slot is looked up again after the breaking above, so the block placed is the
                // one taken from the stack that is decremented.
                slot = findPaveSlot();
                if (slot < 0) {
                    exhausted = true;
                    break;
                }
                block = ((BlockItem) fuelInventory.getItem(slot).getItem()).getBlock();
                BlockState roadState = block.defaultBlockState();
                // Flag 3 updates neighbours and sends the change to clients. A refused placement
                // skips the column without using an item.
                if (!level.setBlock(top, roadState, 3)) {
                    continue;
                }
                lastPaveItem = fuelInventory.getItem(slot).getItem();
                fuelInventory.removeItem(slot, 1);
                laid = roadState;
                placed++;
            }
            if (slab.isPresent()) {
                BlockPos stepPos = top.above();
                BlockState there = level.getBlockState(stepPos);
                int slabSlot = findPaveSlot();
                if (!there.is(slab.get()) && there.canBeReplaced() && slabSlot >= 0
                        && fuelInventory.getItem(slabSlot).getItem() == block.asItem()) {
                    BlockState slabState = slab.get().defaultBlockState();
                    if (level.setBlock(stepPos, slabState, 3)) {
                        fuelInventory.removeItem(slabSlot, 1);
                        laid = slabState;
                        placed++;
                    }
                }
            }
        }
        if (placed > 0) {
            lastPaveTick = tickCount;
            // Sound plays on every 4th placing tick, three blocks behind the vehicle.
            if (tickCount % 4 == 0 && laid != null) {
                SoundType sound = laid.getSoundType();
                Vec3 screed = position().add(forward.scale(-3.0));
                level.playSound(null, screed.x, getY(), screed.z, sound.getPlaceSound(), SoundSource.BLOCKS,
                        (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
            }
        }

        // The vehicle stays busy for 20 ticks after the last placement. The data is written only
        // when the value changes.
        boolean busy = tickCount - lastPaveTick < 20;
        if (entityData.get(DATA_DRILL_BUSY) != busy) {
            entityData.set(DATA_DRILL_BUSY, busy);
        }
        // The warning repeats at most every 100 ticks.
        if (exhausted && tickCount - lastFillerWarning >= 100) {
            lastFillerWarning = tickCount;
            driver.displayClientMessage(Component.translatable("message.drillvehicle.no_pave_blocks"), true);
        }
    }

    private void updateHopperLoad() {
        if (tickCount % 10 != 0) return;
        // the cargo of the next paving item, shown as a stack of 1 to 11
        int slot = findPaveSlot();
        ItemStack load = ItemStack.EMPTY;
        if (slot >= 0) {
            Item type = fuelInventory.getItem(slot).getItem();
            int total = 0;
            int end = 2 + getStorageCapacity();
            for (int i = 2; i < end; i++) {
                ItemStack stack = fuelInventory.getItem(i);
                if (stack.getItem() == type) total += stack.getCount();
            }
            // Rounds total × 11 / 256 up, so one stack of 64 shows as 3 and 256 items or more fill
            // all 11. The clamp keeps a lone item visible as 1.
            load = new ItemStack(type, Mth.clamp((total * 11 + 255) / 256, 1, 11));
        }
        if (!ItemStack.matches(load, entityData.get(DATA_PAVE_LOAD))) {
            entityData.set(DATA_PAVE_LOAD, load);
        }
    }

    public boolean isTractor() {
        return tractor;
    }

    /**
     * Interpolated axle angle, so spokes roll smoothly across render frames.
     */
    public float getWheelRoll(float partialTick) {
        return Mth.lerp(partialTick, wheelRollO, wheelRoll);
    }

    public float getSteering(float partialTick) {
        return Mth.lerp(partialTick, steeringO, steering);
    }

    private void updateWheels() {
        wheelRollO = wheelRoll;
        steeringO = steering;
        wheelRoll += visualSpeed;
        // wrap at 240 full turns, keeping both frames in step
        if (Math.abs(wheelRoll) > 753.98224F) {
            // Both frames shift by the same amount, so the lerp in getWheelRoll never spans the
            // wrap and the spokes don't jump.
            float shift = Math.copySign(753.98224F, wheelRoll);
            wheelRoll -= shift;
            wheelRollO -= shift;
        }
        // the front wheels only settle toward the turn while rolling
        if (Math.abs(visualSpeed) > 0.002F) {
            // Multiplying by the sign of the speed turns the wheels the other way when reversing.
            // The 0.35 eases about a third of the way per tick.
            float target = Mth.clamp(visualTurn / 3.0F, -1.0F, 1.0F) * Math.signum(visualSpeed);
            steering += (target - steering) * 0.35F;
        }
    }

    private float tractorTurn(float maxForward) {
        // Full turning is reached at half of maxForward. The 0.01 floor avoids dividing by zero.
        // For example, maxForward 0.4 and speed 0.1 give a fraction of 0.5 and a turn of 1.5.
        float rolling = Mth.clamp(Math.abs(speed) / Math.max(0.01F, maxForward * 0.5F), 0.0F, 1.0F);
        return 3.0F * rolling * (speed < 0.0F ? -1.0F : 1.0F);
    }

    private static boolean isRipe(BlockState state) {
        return state.getBlock() instanceof CropBlock crop ? crop.isMaxAge(state)
                : state.is(Blocks.PUMPKIN) || state.is(Blocks.MELON);
    }

    private static boolean isSeed(ItemStack stack) {
        return stack.getItem() instanceof BlockItem blockItem
                && (blockItem.getBlock() instanceof CropBlock || blockItem.getBlock() instanceof StemBlock);
    }

    @Nullable
    private static BlockState tilled(BlockState state) {
        if (!state.is(Blocks.GRASS_BLOCK) && !state.is(Blocks.DIRT) && !state.is(Blocks.DIRT_PATH)) {
            if (!state.is(Blocks.COARSE_DIRT) && !state.is(Blocks.ROOTED_DIRT)) {
                return null;
            }
            // Coarse and rooted dirt become plain dirt first and farmland on a later pass.
            return Blocks.DIRT.defaultBlockState();
        }
        return Blocks.FARMLAND.defaultBlockState();
    }

    /**
     * The preferred seed first, then the last one sown, then any seed.
     */
    private int findSeedSlot(@Nullable Item preferred) {
        // Slots 0 and 1 are left out of every storage scan.
        int end = 2 + getStorageCapacity();
        int usual = -1;
        int first = -1;
        for (int i = 2; i < end; i++) {
            ItemStack stack = fuelInventory.getItem(i);
            if (isSeed(stack)) {
                if (preferred != null && stack.getItem() == preferred) {
                    return i;
                }
                if (usual < 0 && stack.getItem() == lastSeedItem) {
                    usual = i;
                }
                if (first < 0) {
                    first = i;
                }
            }
        }
        return usual >= 0 ? usual : first;
    }

    /**
     * The columns of a three-wide strip between {@code near} and {@code far}
     * along the driving direction; axis-aligned when the yaw is near a cardinal.
     */
    private List<int[]> stripColumns(double near, double far) {
        List<int[]> columns = new ArrayList<>();
        float yaw = Mth.wrapDegrees(getYRot());
        float snapped = Math.round(yaw / 90.0F) * 90.0F;
        // Within 1.5 degrees of a cardinal, the strip is laid on the block grid so it doesn't come
        // out jagged.
        if (Math.abs(Mth.wrapDegrees(yaw - snapped)) < 1.5F) {
            Direction facing = Direction.fromYRot(snapped);
            boolean alongZ = facing.getStepZ() != 0;
            int step = alongZ ? facing.getStepZ() : facing.getStepX();
            double along = alongZ ? getZ() : getX();
            int lateral = Mth.floor(alongZ ? getX() : getZ());
            double a = along + near * step;
            double c = along + far * step;
            // The range is widened by one on each side, and then each cell's centre decides
            // whether it falls inside.
            for (int b = Mth.floor(Math.min(a, c)) - 1; b <= Mth.floor(Math.max(a, c)) + 1; b++) {
                double ahead = (b + 0.5 - along) * step;
                if (!(ahead < near) && !(ahead > far)) {
                    for (int l = lateral - 1; l <= lateral + 1; l++) {
                        columns.add(alongZ ? new int[]{l, b} : new int[]{b, l});
                    }
                }
            }
            return columns;
        }
        Vec3 fwd = forward(getYRot());
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        // The extra 2 covers the 1.5 sideways half-width plus a cell.
        int reach = Mth.ceil(Math.max(Math.abs(near), Math.abs(far)) + 2.0);
        int cx = Mth.floor(getX());
        int cz = Mth.floor(getZ());
        for (int x = cx - reach; x <= cx + reach; x++) {
            for (int z = cz - reach; z <= cz + reach; z++) {
                double dx = x + 0.5 - getX();
                double dz = z + 0.5 - getZ();
                double ahead = dx * fwd.x + dz * fwd.z;
                double side = dx * right.x + dz * right.z;
                // A half-width of 1.5 from the centreline gives a strip three cells wide.
                if (ahead >= near && ahead <= far && Math.abs(side) <= 1.5) {
                    columns.add(new int[]{x, z});
                }
            }
        }
        return columns;
    }

    private void tickTractor(Player driver) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // The 0.1 drop puts the ground level in the block under the wheels.
        int groundY = Mth.floor(getY() - 0.1);
        int done = harvest(level, driver, groundY) + till(level, driver, groundY);
        if (planting) {
            done += sow(level, driver, groundY);
        }
        if (done > 0) {
            lastFarmTick = tickCount;
        }
        boolean busy = tickCount - lastFarmTick < 20;
        if (entityData.get(DATA_DRILL_BUSY) != busy) {
            entityData.set(DATA_DRILL_BUSY, busy);
        }
    }

    private int harvest(ServerLevel server, Player driver, int ground) {
        int done = 0;
        for (int[] column : stripColumns(4.2, 5.5)) {
            if (done >= 6) {
                break;
            }
            // Scans from two above the ground down to one below and harvests only the first ripe
            // block in each column.
            int y = ground + 2;
            while (y >= ground - 1) {
                BlockPos pos = new BlockPos(column[0], y, column[1]);
                if (!server.isLoaded(pos)) {
                    break;
                }
                BlockState state = server.getBlockState(pos);
                if (!isRipe(state)) {
                    y--;
                    continue;
                }
                Item seed = state.getBlock().asItem();
                if (breakBlock(pos, state, driver)) {
                    done++;
                    // remember what grew here so the same seed goes back in
                    if (isSeed(new ItemStack(seed))) {
                        long key = pos.asLong();
                        harvestedCrops.remove(key);
                        harvestedCrops.put(key, seed);
                        // At most 128 spots are remembered; the oldest is dropped first.
                        if (harvestedCrops.size() > 128) {
                            Iterator<Long> oldest = harvestedCrops.keySet().iterator();
                            oldest.next();
                            oldest.remove();
                        }
                    }
                }
                break;
            }
        }
        if (done > 0 && tickCount % 4 == 0) {
            Vec3 bar = position().add(forward(getYRot()).scale(5.0));
            server.playSound(null, bar.x, getY() + 0.5, bar.z, SoundEvents.CROP_BREAK, SoundSource.BLOCKS, 0.7F,
                    0.9F + random.nextFloat() * 0.2F);
        }
        return done;
    }

    private int till(ServerLevel server, Player driver, int ground) {
        int done = 0;
        for (int[] column : stripColumns(-3.3, -2.2)) {
            if (done >= 6) {
                break;
            }
            int y = ground + 1;
            while (y >= ground - 1) {
                BlockPos pos = new BlockPos(column[0], y, column[1]);
                if (!server.isLoaded(pos)) {
                    break;
                }
                BlockState state = server.getBlockState(pos);
                BlockState result = tilled(state);
                if (result == null) {
                    // Air and dry replaceable blocks are looked through. Anything solid or wet
                    // ends the column.
                    if (!state.isAir() && (!state.canBeReplaced() || !state.getFluidState().isEmpty())) {
                        break;
                    }
                    y--;
                    continue;
                }
                BlockPos above = pos.above();
                BlockState over = server.getBlockState(above);
                // The order matters. The block above is broken only when it is replaceable and
                // dry, and permission is checked before the soil changes.
                if (!over.isAir() && (!over.canBeReplaced() || !over.getFluidState().isEmpty()
                        || !breakBlock(above, over, driver)) || !mayPlaceBridge(server, pos, driver)
                        || !server.setBlock(pos, result, 3)) {
                    break;
                }
                done++;
                break;
            }
        }
        if (done > 0 && tickCount % 3 == 0) {
            Vec3 tiller = position().add(forward(getYRot()).scale(-2.75));
            server.playSound(null, tiller.x, getY(), tiller.z, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 0.8F,
                    0.8F + random.nextFloat() * 0.2F);
        }
        return done;
    }

    private int sow(ServerLevel server, Player driver, int ground) {
        int done = 0;
        boolean missing = false;
        for (int[] column : stripColumns(-3.9, -2.7)) {
            // One column with no seed ends the whole strip for this tick.
            if (done >= 6 || missing) {
                break;
            }
            int y = ground + 1;
            while (y >= ground - 1) {
                BlockPos soil = new BlockPos(column[0], y, column[1]);
                if (!server.isLoaded(soil)) {
                    break;
                }
                BlockState state = server.getBlockState(soil);
                if (!state.is(Blocks.FARMLAND)) {
                    if (state.isAir()) {
                        y--;
                        continue;
                    }
                    break;
                }
                BlockPos spot = soil.above();
                if (!server.getBlockState(spot).isAir()) {
                    break;
                }
                int slot = findSeedSlot(harvestedCrops.get(spot.asLong()));
                if (slot < 0) {
                    missing = true;
                    break;
                }
                ItemStack seeds = fuelInventory.getItem(slot);
                BlockState crop = ((BlockItem) seeds.getItem()).getBlock().defaultBlockState();
                // The seed is used up only after the crop is actually placed.
                if (crop.canSurvive(server, spot) && mayPlaceBridge(server, spot, driver)
                        && server.setBlock(spot, crop, 3)) {
                    lastSeedItem = seeds.getItem();
                    // The memory for a spot ends once it is replanted.
                    harvestedCrops.remove(spot.asLong());
                    fuelInventory.removeItem(slot, 1);
                    done++;
                }
                break;
            }
        }
        if (done > 0 && tickCount % 4 == 0) {
            Vec3 row = position().add(forward(getYRot()).scale(-3.3));
            server.playSound(null, row.x, getY(), row.z,
                    SoundEvents.CROP_PLANTED, SoundSource.BLOCKS,
                    0.7F, 0.9F + random.nextFloat() * 0.2F);
        }
        if (missing && tickCount - lastFillerWarning >= 200) {
            lastFillerWarning = tickCount;
            driver.displayClientMessage(Component.translatable("message.drillvehicle.no_seeds",
                    Component.keybind("key.drillvehicle.slope")), true);
        }
        return done;
    }

    public boolean isFeller() {
        return feller;
    }

    private int fellPhase() {
        return entityData.get(DATA_FELL) & 0xF;
    }

    private int fellSquare() {
        // The shift binds tighter than the mask, so this reads bits 4-5 as 0..3.
        return entityData.get(DATA_FELL) >> 4 & 3;
    }

    private boolean fellBig() {
        return (entityData.get(DATA_FELL) & 0x40) != 0;
    }

    @Nullable
    private BlockPos fellTree() {
        return entityData.get(DATA_FELL_TREE).orElse(null);
    }

    private void setFellPhase(int phase) {
        fellTicks = 0;
        // Only the low four bits are replaced, so the square and 2x2 bits survive. The phase must
        // stay within 0..15 or it spills into the square bits.
        entityData.set(DATA_FELL, phase | entityData.get(DATA_FELL) & ~0xF);
    }

    private void startFell(Trunk trunk, int square) {
        fellTicks = 0;
        entityData.set(DATA_FELL_TREE, Optional.of(trunk.foot()));
        // Packs the phase (1), the square into bits 4-5 and the 2x2 flag into bit 6. The square
        // must be 0..3.
        entityData.set(DATA_FELL, 1 | square << 4 | (trunk.big() ? 0x40 : 0));
    }

    private void endFell() {
        fellTicks = 0;
        // Ending a fell also drops the replant plan.
        replantSpots = List.of();
        replantSapling = null;
        entityData.set(DATA_FELL_TREE, Optional.empty());
        entityData.set(DATA_FELL, 0);
    }

    private void setFellBusy(boolean busy) {
        if (entityData.get(DATA_DRILL_BUSY) != busy) {
            entityData.set(DATA_DRILL_BUSY, busy);
        }
    }

    /**
     * The lowest block of a trunk; for a 2x2 trunk, its corner with the lowest x and z.
     */
    private record Trunk(BlockPos foot, boolean big) {}

    private static double trunkX(BlockPos foot, boolean big) {
        // A 2x2 trunk is centred on the corner its four logs share, one block in from the foot.
        return foot.getX() + (big ? 1.0 : 0.5);
    }

    private static double trunkZ(BlockPos foot, boolean big) {
        return foot.getZ() + (big ? 1.0 : 0.5);
    }

    /**
     * How far the saw reaches out to the trunk's near face.
     */
    private static double throat(boolean big) {
        // The 2x2 trunk is a block wider, so its near face is half a block farther out.
        return big ? 1.34375 : 0.84375;
    }

    private int squareFor(BlockPos tree, boolean big) {
        // The (-dx, dz) order gives a yaw where 0 points along +z and 90 toward -x.
        float toward = (float) Math.toDegrees(Math.atan2(
                -(trunkX(tree, big) - getX()), trunkZ(tree, big) - getZ()));
        // the nearest quarter turn toward the trunk
        return Math.floorMod(Math.round(toward / 90.0F), 4);
    }

    /**
     * The yaw that brings the saw, offset to the side of the axle, onto the
     * trunk; refined over a few iterations.
     */
    private float fellYaw(BlockPos tree, int square, boolean big) {
        double dx = trunkX(tree, big) - getX();
        double dz = trunkZ(tree, big) - getZ();
        double distance = Math.max(0.5, Math.sqrt(dx * dx + dz * dz));
        float toward = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float yaw = toward;
        // Each pass feeds the new yaw back into the angle, so the aim converges toward a yaw that
        // puts the saw on the trunk.
        for (int i = 0; i < 6; i++) {
            // degrees to radians
            float wrist = Mth.wrapDegrees(square * 90.0F - yaw) * 0.017453292F;
            // The saw sits 0.375 to the side of the axle, plus the throat's reach projected by the
            // angle between the chosen square and the current yaw.
            double side = 0.375 + throat(big) * Mth.sin(wrist);
            // The clamp keeps asin defined when the sideways offset exceeds the distance. The 0.5
            // floor on the distance keeps the ratio bounded when the axle sits on the trunk.
            yaw = toward - (float) Math.toDegrees(Math.asin(Mth.clamp(side / distance, -1.0, 1.0)));
        }
        return yaw;
    }

    private float fellAimOffset() {
        BlockPos tree = fellTree();
        // Only phase 1 steers toward the trunk. Every other phase adds no offset.
        if (fellPhase() != 1 || tree == null) return 0.0F;
        return Mth.wrapDegrees(fellYaw(tree, fellSquare(), fellBig()) - getYRot());
    }
}
