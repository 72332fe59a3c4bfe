package com.garvafen.drillvehicle.entity;
import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.ModEntities;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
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
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class DrillVehicleEntity extends Entity implements GeoEntity, HasCustomInventoryScreen, Container {
    /** Whether the drill is switched on. */
    private static final EntityDataAccessor<Boolean> DATA_DRILL =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    /** Whether the excavator found a diggable target this tick. */
    private static final EntityDataAccessor<Boolean> DATA_DRILL_BUSY =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    /** Synced slope value, read by {@link #getSlope()}. */
    private static final EntityDataAccessor<Integer> DATA_SLOPE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);

    /** The felling stroke animation. */
    private static final RawAnimation FELL_STROKE = RawAnimation.begin().thenPlay("animation.fell");
    /** The felling stroke animation for big trees. */
    private static final RawAnimation FELL_STROKE_BIG = RawAnimation.begin().thenPlay("animation.fell_big");

    private final boolean excavator;
    private final boolean paver;
    private final boolean tractor;
    private final boolean feller;

    /** The vehicle's inventory; slots from 2 up to the storage capacity hold stored items. */
    private final SimpleContainer fuelInventory = new SimpleContainer(118);

    /** Hardness points available for digging. Refilled every tick and capped. */
    private float digBudget;

    // Autopilot plan and its target Y.
    @Nullable
    private int[] planX;
    private int planTargetY;

    /** Visual pitch and its previous-tick value. */
    private float pitch;
    private float pitchO;

    /** Ticks the excavator arm has been running; times the dig strokes. */
    private int armTicks;

    /** Blocks that could not be broken; skipped by later digging. */
    private final Set<BlockPos> refusedBlocks = new HashSet<>();

    /**
     * Where the last felled tree's saplings go (its cut roots) and which sapling to use.
     * Empty means nothing pending.
     */
    private List<BlockPos> replantSpots = List.of();
    @Nullable
    private Item replantSapling;

    /** Whether felled trees are replanted. */
    private boolean replanting = true;

    /** Block-update flags for removals while a tree is cut; zero otherwise. */
    private int quietBreakFlags;

    /** Whether the current felling stroke has been started, so it is reset once per stroke. */
    private boolean fellStrokeShown;

    /** The blocks of one tree: logs, leaves, other blocks, root logs, leaf kind and whether it is too big to fell. */
    private record FelledTree(List<BlockPos> logs, List<BlockPos> leaves, List<BlockPos> extras,
                              List<BlockPos> roots, @Nullable Block leafKind, boolean tooBig) {
        @Nullable
        public Block leafKind() { return leafKind; }
    }

    /**
     * Fells the tree standing on foot: breaks the foot log, then leaves and extras, then the
     * remaining logs top-down, and spawns a {@link FallingTreeEntity} with everything removed,
     * tipping away from the vehicle. The cut roots and the matching sapling are kept for replanting.
     */
    private void cutTree(ServerLevel server, Player driver, BlockPos foot) {
        // Nothing is broken for a non-trunk block or for a tree marked too big.
        if (!isTrunkLog(server, foot)) return;
        FelledTree tree = collectTree(server, foot);
        if (tree.tooBig()) return;
        List<BlockPos> removed = new ArrayList<>();
        List<BlockState> removedStates = new ArrayList<>();
        List<BlockPos> stumps = new ArrayList<>();
        try {
            quietBreakFlags = Block.UPDATE_ALL;
            BlockState footState = server.getBlockState(foot);
            if (breakBlock(foot, footState, driver)) {
                removed.add(foot);
                removedStates.add(footState);
                stumps.add(foot);
            } else {
                // If the foot cannot be broken, nothing else of the tree is touched and the foot
                // is skipped from now on.
                refusedBlocks.add(foot);
                return;
            }
            // Leaves and extras go without neighbour updates.
            quietBreakFlags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
            for (List<BlockPos> part : List.of(tree.leaves(), tree.extras())) for (BlockPos pos : part) {
                BlockState state = server.getBlockState(pos);
                if (state.isAir()) continue;
                if (breakBlock(pos, state, driver)) {
                    removed.add(pos);
                    removedStates.add(state);
                }
            }
            // Trunk topmost-first.
            quietBreakFlags = Block.UPDATE_ALL;
            List<BlockPos> logs = new ArrayList<>(tree.logs());
            // Sorted by descending Y, so each log is broken while the logs below it still stand.
            logs.sort(Comparator.comparingInt((BlockPos pos) -> -pos.getY()));
            for (BlockPos pos : logs) {
                BlockState state = server.getBlockState(pos);
                // The foot is already broken, and positions that are no longer logs are left
                // alone.
                if (pos.equals(foot) || !state.is(BlockTags.LOGS)) continue;
                if (breakBlock(pos, state, driver)) {
                    removed.add(pos);
                    removedStates.add(state);
                    // Only root logs that were actually broken become replant spots.
                    if (tree.roots().contains(pos)) stumps.add(pos);
                }
            }
        } finally {
            // Reset in finally, so later breaks outside felling see zero even after the early
            // return.
            quietBreakFlags = 0;
        }
        // The tree falls away from the vehicle, from the centre of its cut roots.
        double cx = 0, cz = 0;
        for (BlockPos stump : stumps) {
            cx += stump.getX() + 0.5;
            cz += stump.getZ() + 0.5;
        }
        // Stumps always holds the foot log by now, because a refused foot returns early, so this
        // never divides by zero.
        cx /= stumps.size();
        cz /= stumps.size();
        Vec3 awayFrom = new Vec3(cx - getX(), 0, cz - getZ());
        // A squared length under 1.0E-4 means the root centre is within 0.01 blocks of the
        // vehicle, so no direction can be derived and the tree falls the way the vehicle faces.
        if (awayFrom.lengthSqr() < 1.0E-4) awayFrom = forward(getYRot());
        else awayFrom = awayFrom.normalize();

        // Spawn at the outer edge of the roots along the fall direction.
        double farthest = 0;
        for (BlockPos stump : stumps) {
            double along = (stump.getX() + 0.5 - cx) * awayFrom.x
                    + (stump.getZ() + 0.5 - cz) * awayFrom.z;
            farthest = Math.max(farthest, along);
        }
        // Adds half a block's extent along the fall direction so the spawn sits at the outer face
        // of the root blocks: 0.5 when axis-aligned, about 0.71 at 45 degrees.
        farthest += 0.5 * (Math.abs(awayFrom.x) + Math.abs(awayFrom.z));
        server.addFreshEntity(FallingTreeEntity.create((EntityType<FallingTreeEntity>) ModEntities.FALLING_TREE.get(), server,
                new Vec3(cx + awayFrom.x * farthest, foot.getY(), cz + awayFrom.z * farthest),
                awayFrom, foot, removed, removedStates));

        server.playSound(null, foot.getX() + 0.5, foot.getY() + 0.5, foot.getZ() + 0.5,
                SoundEvents.AXE_STRIP, SoundSource.BLOCKS, 1.0f, 0.7f);
        server.playSound(null, foot.getX() + 0.5, foot.getY() + 0.5, foot.getZ() + 0.5,
                SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.0f, 0.6f);
        // The foot is always among these spots.
        this.replantSpots = stumps;
        this.replantSapling = saplingFor(tree.leafKind());
    }

    /** The sapling for a leaf block: special cases for mangrove and azaleas, otherwise a
     *  "_sapling" or "_propagule" block item named after the leaves, or null if none exists. */
    @Nullable
    private static Item saplingFor(@Nullable Block leaves) {
        if (leaves == null) return null;
        if (leaves == Blocks.MANGROVE_LEAVES) return Items.MANGROVE_PROPAGULE;
        if (leaves == Blocks.AZALEA_LEAVES) return Items.AZALEA;
        if (leaves == Blocks.FLOWERING_AZALEA_LEAVES) return Items.FLOWERING_AZALEA;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(leaves);
        String path = id.getPath();
        if (!path.endsWith("_leaves")) return null;
        // For example, "oak_leaves" gives "oak", which is tried as "oak_sapling" and then
        // "oak_propagule" in the same namespace.
        String kind = path.substring(0, path.length() - "_leaves".length());
        for (String suffix : new String[] {"_sapling", "_propagule"}) {
            ResourceLocation candidate = ResourceLocation.tryParse(id.getNamespace() + ":" + kind + suffix);
            // An unregistered name yields air, which is not a BlockItem, so the next suffix is
            // tried.
            Item item = candidate == null ? Items.AIR
                    : BuiltInRegistries.ITEM.get(candidate);
            if (item instanceof BlockItem) return item;
        }
        return null;
    }

    /** Slot of the first stack of `item` in storage (slots from 2 up to the storage capacity),
     *  or -1 when there is none. */
    private int findStoredItem(Item item) {
        // Slots 0 and 1 are never searched. Storage starts at slot 2.
        int machineEnd = 2 + getStorageCapacity();
        for (int slot = 2; slot < machineEnd; slot++) {
            if (fuelInventory.getItem(slot).is(item)) return slot;
        }
        return -1;
    }

    /**
     * Plants the pending sapling on each free spot it can survive on, one from storage each,
     * topping storage up from the trailer when it runs out. Warns the driver when saplings
     * run out.
     */
    private void replant(ServerLevel server, Player driver) {
        Item sapling = replantSapling;
        if (!replanting || replantSpots.isEmpty()
                || !(sapling instanceof BlockItem saplingItem)) return;
        BlockState sapPlace = saplingItem.getBlock().defaultBlockState();
        BlockPos lastPlanted = null;
        boolean exhausted = false;
        for (BlockPos stump : replantSpots) {
            BlockState cur = server.getBlockState(stump);
            // Unplantable spots are skipped before storage is checked, so no saplings are pulled
            // from the trailer for them.
            if (!cur.canBeReplaced() || !cur.getFluidState().isEmpty()
                    || !sapPlace.canSurvive(server, stump)) continue;
            int slot = findStoredItem(sapling);
            if (slot < 0) { // storage empty: move saplings over from the trailer, then retry
                TrailerEntity trailer = getTrailer();
                if (trailer != null) {
                    // Matching stacks are taken from the trailer and stored, and whatever
                    // storeItem hands back is stored in the trailer again.
                    trailer.store(storeItem(trailer.take(stack -> stack.is(sapling))));
                    slot = findStoredItem(sapling);
                }
            }
            // Running out ends planting for all remaining spots and raises a single warning.
            if (slot < 0) { exhausted = true; break; }
            // A spot the driver may not build on is skipped without using a sapling.
            if (!mayPlaceBridge(server, stump, driver)) continue;
            // A sapling is taken from storage only when placement succeeds.
            if (server.setBlock(stump, sapPlace, 3)) {
                fuelInventory.removeItem(slot, 1);
                lastPlanted = stump;
            }
        }
        if (lastPlanted != null) {
            // One place sound for the whole planting.
            SoundType sound = sapPlace.getSoundType();
            server.playSound(null, lastPlanted.getX() + 0.5, lastPlanted.getY(), lastPlanted.getZ() + 0.5,
                    sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        }
        if (exhausted) warnFeller(driver, "message.drillvehicle.no_saplings",
                Component.keybind("key.drillvehicle.slope"));
    }

    /** Plays the felling stroke (big or normal) during felling phase 3, restarting it once when the phase begins. */
    private PlayState fellPredicate(AnimationState<DrillVehicleEntity> state) {
        // Leaving phase 3 clears the flag, so the next stroke restarts the animation from its
        // start.
        if (fellPhase() != 3) { fellStrokeShown = false; return PlayState.STOP; }
        if (!fellStrokeShown) {
            fellStrokeShown = true;
            state.getController().forceAnimationReset();
        }
        return state.setAndContinue(fellBig() ? FELL_STROKE_BIG : FELL_STROKE);
    }

    /** Dig animation speed: the square root of the drill speed multiplier, capped at 2. */
    public float digAnimationSpeed() {
        // A multiplier of 1 gives speed 1. A multiplier of 4 or more gives the cap of 2.
        return (float) Math.min(2.0, Math.sqrt(drillSpeedMultiplier()));
    }

    // ------------------------------------------------------------------
    // Excavator
    // ------------------------------------------------------------------

    /**
     * One excavator tick: refills the dig budget, updates the busy flag, stops the drill when
     * an unplated vehicle finds lava near the top of the pit, and once per arm cycle breaks as
     * many diggable pit blocks as the budget allows.
     */
    private void tickExcavator(Player driver) {
        float animSpeed = digAnimationSpeed();
        // With a speed multiplier of 1 the cycle is 60 ticks and the hit offset 24. With 4 the
        // animation speed caps at 2, giving a 30-tick cycle and an offset of 12.
        int cycle = Math.max(10, Math.round(60f / animSpeed));
        int hitOffset = Math.round(24f / animSpeed);
        float regen = ((Double) DrillVehicleConfig.DIG_SPEED.get()).floatValue() * drillSpeedMultiplier();
        // The cap holds one and a half cycles of regen, at least 64. With regen 2 and a 60-tick
        // cycle the cap is 180, so one stroke can spend a whole cycle's worth.
        digBudget = Math.min(digBudget + regen, Math.max(64f, regen * cycle * 1.5f));
        armTicks++;
        double maxHardness = ((Double) DrillVehicleConfig.MAX_HARDNESS.get()).doubleValue();
        // Busy when some pit target can be dug; the first one found is the highest.
        List<BlockPos> jobs = collectPitTargets();
        int topY = Integer.MIN_VALUE;
        for (BlockPos target : jobs) {
            // Jobs are sorted highest first, so the first diggable cell gives the top layer.
            if (diggable(target, level().getBlockState(target), maxHardness)) { topY = target.getY(); break; }
        }
        boolean busy = topY != Integer.MIN_VALUE;
        if (entityData.get(DATA_DRILL_BUSY) != busy) entityData.set(DATA_DRILL_BUSY, busy);
        if (!busy) {
            // While idle the budget is held at 4, so it cannot bank up and release one large burst
            // when a target appears.
            digBudget = Math.min(digBudget, 4f);
            return;
        }
        // Without plating, lava in the upper pit layers switches the drill off.
        if (!isPlated()) {
            boolean blocked = false;
            for (BlockPos cell : jobs) {
                // Jobs are sorted top-down, so once a cell is below topY-2 no later cell can be in
                // the checked layers.
                if (cell.getY() < topY - 2) break;
                if (level().getFluidState(cell).is(FluidTags.LAVA)) { blocked = true; break; }
            }
            if (blocked) {
                entityData.set(DATA_DRILL, false);
                driver.displayClientMessage(Component.translatable("message.drillvehicle.lava_pit")
                        .withStyle(ChatFormatting.RED), true);
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.NOTE_BLOCK_PLING.value(),
                        SoundSource.NEUTRAL, 0.9f, 1.9f);
                return;
            }
        }
        // A stroke fires when (armTicks - hitOffset) mod cycle equals half the cycle. With cycle
        // 60 and offset 24 that is ticks 54, 114, 174 and so on.
        if (armTicks < hitOffset || (armTicks - hitOffset) % cycle != cycle / 2) return;
        int broken = 0;
        for (BlockPos target : jobs) {
            // Only layers topY and topY-1 are dug. The lava check above also looks at topY-2.
            if (target.getY() <= topY - 2) break; // only the top layers are dug per stroke
            BlockState state = level().getBlockState(target);
            if (!diggable(target, state, maxHardness)) continue;
            // Blocks that break instantly still cost 0.15, which bounds the blocks broken per
            // stroke by budget / 0.15.
            float cost = Math.max(0.15f, state.getDestroySpeed(level(), target));
            // Stops at the first block it cannot afford rather than skipping it, so digging keeps
            // the top-down, farthest-first order.
            if (digBudget < cost) break;
            if (breakBlock(target, state, driver)) {
                digBudget -= cost;
                broken++;
            } else {
                // A refused block stays out of diggable() from now on, so the busy flag no longer
                // counts it.
                refusedBlocks.add(target.immutable());
            }
        }
        if (broken > 0) // one sound per stroke, at the bucket's reach
            level().playSound(null, position().add(forward(getYRot()).scale(4)).x,
                    topY, position().add(forward(getYRot()).scale(4)).z,
                    SoundEvents.GRAVEL_BREAK, SoundSource.NEUTRAL, 1.0f, 0.6f);
    }

    private boolean diggable(BlockPos pos, BlockState state, double maxHardness) {
        if (state.isAir() || state.getBlock() instanceof LiquidBlock || refusedBlocks.contains(pos)) return false;
        float h = state.getDestroySpeed(level(), pos);
        return h >= 0 && h <= maxHardness;
    }

    /**
     * The pit in front of the excavator: columns 2.3 to 5.6 blocks ahead, 3 or 5 wide
     * (wide bore), from 3 above the vehicle down to the dig depth. Sorted top-down, farthest
     * first within a layer.
     */
    private List<BlockPos> collectPitTargets() {
        List<BlockPos> out = new ArrayList<>();
        // The 0.05 lift means a vehicle resting a hair below a block top counts as standing on
        // that level.
        int baseY = Mth.floor(getY() + 0.05);
        int topY = baseY + 3;
        int floorY = baseY - getDigDepth();
        int frontHalf = wideBore() ? 2 : 1;

        List<int[]> cells = new ArrayList<>();
        // A yaw within 1.5 degrees of an axis is treated as axis-aligned.
        float actualYaw = Mth.wrapDegrees(getYRot());
        float alignedYaw = Math.round(actualYaw / 90.0f) * 90.0f;
        // Near an axis the pit follows whole grid rows, so its footprint stays rectangular instead
        // of depending on small yaw errors.
        if (Math.abs(Mth.wrapDegrees(actualYaw - alignedYaw)) < 1.5f) {
            Direction planFacing = Direction.fromYRot(alignedYaw);
            boolean planZ = planFacing.getStepZ() != 0;
            int planStep = planZ ? planFacing.getStepZ() : planFacing.getStepX();
            double carveAlong = planZ ? getZ() : getX();
            int planLateral = Mth.floor(planZ ? getX() : getZ());
            // Scans one block beyond the 5.6 reach on each side and keeps only cells whose centre
            // lies 2.3 to 5.6 ahead. Facing +Z at z = 10.5, this keeps z = 13, 14 and 15.
            int alongLow = Mth.floor(carveAlong - 5.6) - 1, alongHigh = Mth.floor(carveAlong + 5.6) + 1;
            for (int b = alongLow; b <= alongHigh; b++) {
                double ahead = (b + 0.5 - carveAlong) * planStep;
                if (ahead >= 2.3 && ahead <= 5.6) {
                    for (int l = planLateral - frontHalf; l <= planLateral + frontHalf; l++) {
                        cells.add(planZ ? new int[]{l, b} : new int[]{b, l});
                    }
                }
            }
        } else {
            Vec3 planFwd = forward(getYRot());
            Vec3 planSide = new Vec3(-planFwd.z, 0, planFwd.x);
            // The square scan must cover the full reach plus the half width plus a block of
            // margin. Cells outside the strip are filtered below.
            int bound = Mth.ceil(5.6 + frontHalf + 1.0);
            int cx = Mth.floor(getX()), cz = Mth.floor(getZ());
            for (int x = cx - bound; x <= cx + bound; x++) {
                for (int z = cz - bound; z <= cz + bound; z++) {
                    double dx = x + 0.5 - getX(), dz = z + 0.5 - getZ();
                    double ahead = dx * planFwd.x + dz * planFwd.z;
                    double side = dx * planSide.x + dz * planSide.z;
                    if (ahead >= 2.3 && ahead <= 5.6 && Math.abs(side) <= frontHalf + 0.5) {
                        cells.add(new int[]{x, z});
                    }
                }
            }
        }
        for (int[] cell : cells)
            for (int y = topY; y >= floorY; y--) out.add(new BlockPos(cell[0], y, cell[1]));
        // Top-down, farthest ahead first.
        Vec3 castFwd = forward(getYRot());
        double ox = getX(), oz = getZ();
        out.sort(Comparator.comparingInt((BlockPos p) -> -p.getY())
                .thenComparingDouble(p -> -((p.getX() + 0.5 - ox) * castFwd.x + (p.getZ() + 0.5 - oz) * castFwd.z)));
        return out;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Each mode draws parts beyond the hitbox, so the culling box is inflated by its reach.
        return excavator ? getBoundingBox().inflate(4.5, 1.5, 4.5)
                : paver ? getBoundingBox().inflate(2.5, 0.5, 2.5)
                : tractor ? getBoundingBox().inflate(4.3, 0.8, 4.3)
                : feller ? getBoundingBox().inflate(6.0, 2.0, 6.0)
                : super.getBoundingBoxForCulling();
    }

    /** True while autopilot has a plan and the vehicle is above the plan's target Y. */
    public boolean isSinking() {
        if (!isAutopilot()) return false;
        // The client has no planX, so it reads the synced plan tag instead.
        boolean exists = level().isClientSide ? getPlanTag().contains("X") : planX != null;
        int targetY = level().isClientSide ? getPlanTag().getInt("TargetY") : planTargetY;
        return exists && Mth.floor(getY() + 0.05) > targetY;
    }

    /**
     * The layer just below the vehicle, from 2.6 behind to 4.6 ahead and within the dig half
     * width to each side. Sorted farthest first.
     */
    private List<BlockPos> collectSinkTargets() {
        List<BlockPos> out = new ArrayList<>();
        int y = Mth.floor(getY() + 0.05) - 1;
        Vec3 fwd = forward(getYRot());
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        int cx = Mth.floor(getX()), cz = Mth.floor(getZ());
        for (int x = cx - 6; x <= cx + 6; x++) for (int z = cz - 6; z <= cz + 6; z++) {
            double dx = x + 0.5 - getX(), dz = z + 0.5 - getZ();
            double ahead = dx * fwd.x + dz * fwd.z, across = dx * side.x + dz * side.z;
            // The 0.05 tolerance keeps columns whose centre lies exactly on the half width.
            if (ahead < -2.6 || ahead > 4.6 || Math.abs(across) > digHalfWidth() + 0.05) continue;
            out.add(new BlockPos(x, y, z));
        }
        double ox = getX(), oz = getZ();
        // Ordered by squared distance from the vehicle, farthest first, not by distance ahead.
        out.sort(Comparator.comparingDouble(
                (BlockPos p) -> -((p.getX() + 0.5 - ox) * (p.getX() + 0.5 - ox)
                        + (p.getZ() + 0.5 - oz) * (p.getZ() + 0.5 - oz))));
        return out;
    }

    /**
     * Headroom around the vehicle: every column within 4.8 blocks, from the vehicle's level
     * up to the dig height, highest first in each column.
     */
    private List<BlockPos> collectClearanceTargets() {
        List<BlockPos> out = new ArrayList<>();
        int baseY = Mth.floor(getY() + 0.05);
        int cx = Mth.floor(getX()), cz = Mth.floor(getZ());
        for (int x = cx - 5; x <= cx + 5; x++) for (int z = cz - 5; z <= cz + 5; z++) {
            double dx = x + 0.5 - getX(), dz = z + 0.5 - getZ();
            // 23.04 is 4.8 squared.
            if (dx * dx + dz * dz > 23.04) continue;
            for (int h = digHeight() - 1; h >= 0; h--) out.add(new BlockPos(x, baseY + h, z));
        }
        return out;
    }

    /**
     * The dig zone: columns from 0.8 blocks ahead out to digFar, within the dig half width
     * to each side, each added through addDigColumn. Sorted nearest ahead first.
     */
    private List<BlockPos> collectDigTargets() {
        List<BlockPos> out = new ArrayList<>();
        int baseY = Mth.floor(getY() + 0.05);
        updateSlopeAnchor(baseY);
        float actualYaw = Mth.wrapDegrees(getYRot());
        float alignedYaw = Math.round(actualYaw / 90.0f) * 90.0f;
        if (Math.abs(Mth.wrapDegrees(actualYaw - alignedYaw)) < 1.5f) {
            Direction planFacing = Direction.fromYRot(alignedYaw);
            boolean planZ = planFacing.getStepZ() != 0;
            int planStep = planZ ? planFacing.getStepZ() : planFacing.getStepX();
            double carveAlong = planZ ? getZ() : getX();
            // Without wide bore the span is round - 2 to round + 1, four columns. With wide bore
            // it is floor - 2 to floor + 2, five columns.
            int planLateral = (int) Math.round(planZ ? getX() : getZ());
            int lateralMin = wideBore() ? Mth.floor(planZ ? getX() : getZ()) - 2 : planLateral - 2;
            int lateralMax = wideBore() ? lateralMin + 4 : planLateral + 1;
            int alongLow = Mth.floor(carveAlong - digFar()) - 1;
            int alongHigh = Mth.floor(carveAlong + digFar()) + 1;
            for (int b = alongLow; b <= alongHigh; b++) {
                double ahead = (b + 0.5 - carveAlong) * planStep;
                if (ahead >= 0.8 && ahead <= digFar()) {
                    for (int l = lateralMin; l <= lateralMax; l++) {
                        addDigColumn(out, planZ ? l : b, planZ ? b : l, baseY);
                    }
                }
            }
        } else {
            Vec3 planFwd = forward(getYRot());
            Vec3 planSide = new Vec3(-planFwd.z, 0, planFwd.x);
            int bound = Mth.ceil(digFar() + digHalfWidth() + 1.0);
            int cx = Mth.floor(getX()), cz = Mth.floor(getZ());
            for (int x = cx - bound; x <= cx + bound; x++) {
                for (int z = cz - bound; z <= cz + bound; z++) {
                    double dx = x + 0.5 - getX(), dz = z + 0.5 - getZ();
                    double ahead = dx * planFwd.x + dz * planFwd.z;
                    double side = dx * planSide.x + dz * planSide.z;
                    if (ahead >= 0.8 && ahead <= digFar() && Math.abs(side) <= digHalfWidth() + 0.05) {
                        addDigColumn(out, x, z, baseY);
                    }
                }
            }
        }
        Vec3 castFwd = forward(getYRot());
        double ox = getX(), oz = getZ();
        // Unlike the pit, dig targets are ordered nearest ahead first, with no ordering by height.
        out.sort(Comparator.comparingDouble(
                (BlockPos p) -> (p.getX() + 0.5 - ox) * castFwd.x + (p.getZ() + 0.5 - oz) * castFwd.z));
        return out;
    }

    public int getSlope() { return entityData.get(DATA_SLOPE); }

    public float getVisualPitch(float partialTick) { return Mth.lerp(partialTick, pitchO, pitch); }
}
