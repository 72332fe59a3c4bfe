package com.garvafen.drillvehicle.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;

public class DrillVehicleEntity extends Entity implements GeoEntity, HasCustomInventoryScreen, Container {
    /** Trunk feet that were rejected and are not tried again until the drill is switched off. */
    private final Set<BlockPos> refusedBlocks = new HashSet<>();
    private int fellTicks;
    private int lastFellWarning = -1000;

    private record Trunk(BlockPos foot, boolean big) {}

    /** Smoothed reach, pin height and pin distance in model pixels, and wrist angle in degrees;
     *  null while the arm is stowed. */
    @Nullable
    public float[] getFellReach(float partialTick) {
        float reach = Mth.lerp(partialTick, fellReachO, fellReach);
        BlockPos tree = fellShownTree;
        if (reach <= 0.0F || tree == null) {
            return null;
        }
        double x = Mth.lerp(partialTick, xOld, getX());
        double y = Mth.lerp(partialTick, yOld, getY());
        double z = Mth.lerp(partialTick, zOld, getZ());
        float yaw = Mth.rotLerp(partialTick, yRotO, getYRot());
        Vec3 fwd = forward(yaw);
        double ahead = (trunkX(tree, fellShownBig) - x) * fwd.x + (trunkZ(tree, fellShownBig) - z) * fwd.z;
        // The wrist angle is the trunk face's direction relative to the body. It is 0 when the
        // vehicle faces square to the trunk.
        float wrist = Mth.wrapDegrees(fellShownSquare * 90.0F - yaw);
        float pinAhead = (float) ((ahead - throat(fellShownBig) * Mth.cos(wrist * Mth.DEG_TO_RAD)) * 16.0);
        // These pixel offsets must match the ones in armFit, or the drawn arm and the reach test
        // disagree.
        float pinUp = (float) ((tree.getY() - y) * 16.0 + 29.6);
        // Smoothstep of the linear reach: 0.25 becomes 0.156 and 0.5 stays 0.5, so the arm eases
        // in and out.
        return new float[]{reach * reach * (3.0F - 2.0F * reach), pinUp, pinAhead, wrist};
    }

    private void tickFeller(@Nullable Player driver) {
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        int phase = fellPhase();
        // Any interruption aborts the felling. Refused trunks stay refused until the drill itself
        // is switched off.
        if (driver == null || !isDrillOn() || !hasFuel(driver) || isTransforming()) {
            if (phase != 0) {
                endFell();
            }
            if (!isDrillOn()) {
                refusedBlocks.clear();
            }
            fellTicks = 0;
            setFellBusy(false);
            return;
        }

        fellTicks++;
        BlockPos tree = fellTree();
        boolean big = fellBig();
        // Mid-felling with no tree stored: drop back to searching.
        if (phase != 0 && tree == null) {
            endFell();
            phase = 0;
        }
        switch (phase) {
            case 1 -> {
                // turn until square to the trunk, then start reaching in
                if (!looksLikeTreeFoot(server, tree) || !armFit(tree, fellSquare(), big)) {
                    endFell();
                    break;
                }
                float settle = Math.abs(Mth.wrapDegrees(fellYaw(tree, fellSquare(), big) - getYRot()));
                // Within 0.75 degrees of the felling yaw counts as square to the trunk. After 80
                // ticks without that, the trunk is given up.
                if (settle <= 0.75F) {
                    setFellPhase(2);
                } else if (fellTicks > 80) {
                    refusedBlocks.add(tree); // can't line up: don't pick this trunk again
                    endFell();
                }
            }
            case 2 -> {
                // reach in, clearing the leaves between the vehicle and the trunk
                if (!isTrunkLog(server, tree)) {
                    endFell();
                    break;
                }
                Vec3 fawd = forward(getYRot());
                double avs = (trunkX(tree, big) - getX()) * fawd.x + (trunkZ(tree, big) - getZ()) * fawd.z;
                double near = 2.0;
                double far = avs + (big ? 1.6 : 1.1);
                // The cut band grows linearly from 2.0 ahead to just past the trunk over 16 ticks.
                // At fellTicks 8 it reaches halfway.
                double aprong = near + (far - near) * fellTicks / 16.0;
                // At most 8 leaves are cut per tick, from the trunk's level up to 3 above it.
                cutLeaves(server, driver, 1.6, aprong, 0.375, big ? 2.0 : 1.4, tree.getY(), tree.getY() + 3, 8);
                if (fellTicks >= 16) {
                    setFellPhase(3);
                }
            }
            case 3 -> {
                // saw for a while, then fell the tree
                if (fellTicks >= 7 && fellTicks < 19) {
                    sawAt(server, tree, big);
                } else if (fellTicks == 19) {
                    cutTree(server, driver, tree);
                }
                if (fellTicks >= 32) {
                    setFellPhase(4);
                }
            }
            case 4 -> {
                if (fellTicks == 6) {
                    replant(server, driver);
                }
                if (fellTicks >= 16) {
                    endFell();
                }
            }
            default -> {
                // while driving, clear leaves in front of or behind the vehicle
                if (Math.abs(driver.zza) > 0.1F && tickCount % 2 == 0) {
                    int base = Mth.floor(getY() + 0.05);
                    if (driver.zza > 0) {
                        cutLeaves(server, driver, 0.9, 2.9, 0.0, 1.9, base, base + 2, 6);
                    } else {
                        cutLeaves(server, driver, -2.9, -0.9, 0.0, 1.9, base, base + 2, 6);
                    }
                }
                // Searching waits 6 ticks after the drill starts or a felling ends, then runs
                // every 5 ticks.
                if (fellTicks >= 6 && tickCount % 5 == 0) {
                    lookForTree(server, driver);
                }
            }
        }
        setFellBusy(fellPhase() != 0);
    }

    private void lookForTree(ServerLevel server, Player driver) {
        Vec3 fwd = forward(getYRot());
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        int baseY = Mth.floor(getY() + 0.05);
        // Ceil(6.4) + 3 gives a search radius of 10 blocks.
        int range = Mth.ceil(6.4) + 3;
        int cx = Mth.floor(getX());
        int cz = Mth.floor(getZ());
        List<Trunk> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        boolean tooClose = false;
        for (int x = cx - range; x <= cx + range; x++) {
            for (int z = cz - range; z <= cz + range; z++) {
                double dx = x + 0.5 - getX();
                double dz = z + 0.5 - getZ();
                double ahead = dx * fwd.x + dz * fwd.z;
                double side = dx * right.x + dz * right.z - 0.375;
                // A loose per-column bound. The exact test on the trunk centre follows, and for a
                // 2x2 trunk that centre is off the column.
                if (ahead < 1.0 || ahead > 7.4 || Math.abs(side) > 2.2) {
                    continue;
                }
                // the topmost trunk foot in this column, one block above to one below the vehicle
                for (int y = baseY + 1; y >= baseY - 1; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!looksLikeTreeFoot(server, pos)) {
                        continue;
                    }
                    BlockPos corner = bigTrunkCorner(server, pos);
                    Trunk trunk = new Trunk(corner != null ? corner : pos, corner != null);
                    // All four feet of a 2x2 trunk map to the same corner, so `seen` keeps one
                    // candidate per trunk.
                    if (seen.add(trunk.foot()) && !refusedBlocks.contains(trunk.foot())) {
                        double tx = trunkX(trunk.foot(), trunk.big()) - getX();
                        double tz = trunkZ(trunk.foot(), trunk.big()) - getZ();
                        double trunkAhead = tx * fwd.x + tz * fwd.z;
                        double trunkSide = tx * right.x + tz * right.z - 0.375;
                        if (!(Math.abs(trunkSide) > 1.2) && !(trunkAhead < 2.2)
                                && !(trunkAhead > (trunk.big() ? 6.4 : 5.9))) {
                            // A trunk inside the arm's minimum distance is never a candidate. It
                            // only triggers the warning, and only if no other trunk gets started.
                            if (trunkAhead < (trunk.big() ? 4.0 : 3.4)) {
                                tooClose = true;
                                break;
                            }
                            found.add(trunk);
                        }
                    }
                    // Only the topmost foot in a column is considered, whether it was accepted or
                    // not.
                    break;
                }
            }
        }
        double ox = getX();
        double oz = getZ();
        // Nearest trunk centre first, by squared distance.
        found.sort(Comparator.comparingDouble(candidate -> {
            double dx = trunkX(candidate.foot(), candidate.big()) - ox;
            double dz = trunkZ(candidate.foot(), candidate.big()) - oz;
            return dx * dx + dz * dz;
        }));
        int checked = 0;
        for (Trunk trunk : found) {
            int square = squareFor(trunk.foot(), trunk.big());
            if (!armFit(trunk.foot(), square, trunk.big())) {
                continue;
            }
            FelledTree tree = collectTree(server, trunk.foot());
            // Fewer than 4 leaves means a bare log pillar rather than a tree, so it is refused
            // like a too-big tree. Only candidates that pass armFit count toward the limit of 3.
            if (!tree.tooBig() && tree.leaves().size() >= 4) {
                startFell(trunk, square);
                return;
            }
            refusedBlocks.add(trunk.foot());
            if (tree.tooBig()) {
                warnFeller(driver, "message.drillvehicle.tree_too_big");
            }
            if (++checked >= 3) {
                break;
            }
        }
        if (tooClose) {
            warnFeller(driver, "message.drillvehicle.tree_too_close");
        }
    }

    /** The north-west corner of a 2x2 trunk that contains this foot, or null for a single trunk. */
    @Nullable
    private static BlockPos bigTrunkCorner(ServerLevel server, BlockPos foot) {
        // Every 2x2 square containing the foot is tried, and the first one whose four blocks are
        // all tree feet wins.
        for (int ox = -1; ox <= 0; ox++) {
            for (int oz = -1; oz <= 0; oz++) {
                BlockPos corner = foot.offset(ox, 0, oz);
                if (looksLikeTreeFoot(server, corner) && looksLikeTreeFoot(server, corner.offset(1, 0, 0))
                        && looksLikeTreeFoot(server, corner.offset(0, 0, 1))
                        && looksLikeTreeFoot(server, corner.offset(1, 0, 1))) {
                    return corner;
                }
            }
        }
        return null;
    }

    /** Whether the arm can reach the trunk when the vehicle faces it from this square. */
    private boolean armFit(BlockPos tree, int square, boolean big) {
        float yaw = fellYaw(tree, square, big);
        Vec3 fawd = forward(yaw);
        double avs = (trunkX(tree, big) - getX()) * fawd.x + (trunkZ(tree, big) - getZ()) * fawd.z;
        double cosA = Mth.cos(Mth.wrapDegrees(square * 90f - yaw) * Mth.DEG_TO_RAD);
        double px = (avs - throat(big) * cosA) * 16;
        double py = (tree.getY() - getY()) * 16 + 29.6;
        double dx = px, dy = py;
        // The pin, in model pixels, must lie between 30 and 62 from the point 19 ahead and 27 up,
        // and at least 42 ahead. For example, a pin 48 ahead on the vehicle's level (py 29.6)
        // gives r = hypot(2.6, 29), about 29.1, so the arm does not fit.
        double r = Math.hypot(dy - 27, dx - 19);
        return dx >= 42.0 && r >= 30.0 && r <= 62.0;
    }

    /** The trunk the arm is drawn at, kept while the arm retracts after the felling ends. */
    @Nullable
    private BlockPos fellShownTree;
    private int fellShownSquare;
    private boolean fellShownBig;
    private float fellReach, fellReachO;
    /** How far the arm has widened for a 2x2 trunk: 0 = normal, 1 = fully widened. */
    private float fellWide, fellWideO;

    private void updateFellReach() {
        fellReachO = fellReach;
        fellWideO = fellWide;
        int phase = fellPhase();
        BlockPos live = fellTree();
        // only switch to a new trunk once the arm has fully retracted
        boolean real = live != null && (phase == 2 || phase == 3 || phase == 4);
        // The shown trunk changes only when the arm is fully in. A new target meanwhile leaves the
        // arm retracting from the old trunk.
        if (real && (fellReach <= 0 || live.equals(fellShownTree))) {
            fellShownTree = live;
            fellShownSquare = fellSquare();
            fellShownBig = fellBig();
        }
        // the arm reaches out while reaching in and sawing, and retracts otherwise
        boolean armed = live != null && live.equals(fellShownTree) && (phase == 2 || phase == 3);
        // Full reach takes 16 ticks and full widening takes 10, each undone at the same rate.
        fellReach = armed ? Math.min(1F, fellReach + 1F / 16F) : Math.max(0F, fellReach - 1F / 16F);
        fellWide = armed && fellShownBig ? Math.min(1F, fellWide + 1F / 10F) : Math.max(0F, fellWide - 1F / 10F);
    }

    /** The smoothed widening of the arm. */
    public float getFellWide(float partialTick) {
        float t = Mth.lerp(partialTick, fellWideO, fellWide);
        return t * t * (3 - 2 * t);
    }

    private void cutLeaves(ServerLevel server, Player driver, double zNear, double zFar,
            double xOff, double halfX, int yMin, int yMax, int limit) {
        Vec3 forward = forward(getYRot());
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        // Half-width of a square that covers the band. For driving forward this is ceil(2.9 + 1.9)
        // + 1 = 6.
        int reach = Mth.ceil(Math.max(Math.abs(zNear), Math.abs(zFar)) + halfX + Math.abs(xOff)) + 1;
        int fcx = Mth.floor(getX()), fcz = Mth.floor(getZ());
        int cut = 0;

        for (int x = fcx - reach; x <= fcx + reach && cut < limit; x++) {
            for (int z = fcz - reach; z <= fcz + reach && cut < limit; z++) {
                double dx = x + 0.5 - getX(), dz = z + 0.5 - getZ();
                double px = dx * forward.x + dz * forward.z;
                double qx = dx * side.x + dz * side.z - xOff;
                if (px < zNear || px > zFar || Math.abs(qx) > halfX) {
                    continue;
                }
                for (int y = yMin; y <= yMax && cut < limit; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // The rest of an unloaded column is skipped rather than loaded.
                    if (!server.isLoaded(pos)) {
                        break;
                    }
                    BlockState state = server.getBlockState(pos);
                    // Distance 0 accepts any non-persistent leaves, so leaves placed by players
                    // are never cut.
                    if (grownLeaves(state, 0) && breakBlock(pos, state, driver)) {
                        cut++;
                    }
                }
            }
        }
    }

    /** True if something other than leaves collides with the box. */
    private boolean blockedByMoreThanLeaves(AABB box) {
        // No collision at all needs no further checks. Any entity in the way counts as blocking.
        if (level().noCollision(this, box)) {
            return false;
        }
        if (!level().getEntityCollisions(this, box).isEmpty()) {
            return true;
        }
        for (BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            BlockState state = level().getBlockState(pos);
            if (state.is(BlockTags.LEAVES)) {
                continue;
            }
            VoxelShape shape = state.getCollisionShape(level(), pos);
            // Each block's whole collision bounding box is tested, not its exact shape.
            if (!shape.isEmpty() && shape.bounds().move(pos).intersects(box)) {
                return true;
            }
        }
        return false;
    }

    /** Tells the driver why nothing is happening, but not every tick. */
    private void warnFeller(Player driver, String key, Object... args) {
        // With 100 ticks between warnings, the first warning shows at once because lastFellWarning
        // starts at -1000.
        if (tickCount - lastFellWarning < 100) {
            return;
        }
        lastFellWarning = tickCount;
        driver.displayClientMessage(Component.translatable(key, args), true);
    }

    /** An upright log in a loaded chunk. */
    private static boolean isTrunkLog(ServerLevel server, @Nullable BlockPos pos) {
        if (pos == null || !server.isLoaded(pos)) {
            return false;
        }
        BlockState state = server.getBlockState(pos);
        // Logs without an axis property count as upright.
        return state.is(BlockTags.LOGS) && (!state.hasProperty(RotatedPillarBlock.AXIS)
                || state.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.Y);
    }

    /** An upright log standing on solid non-log ground with a log or leaves above it. */
    private static boolean looksLikeTreeFoot(ServerLevel server, @Nullable BlockPos pos) {
        if (!isTrunkLog(server, pos)) {
            return false;
        }
        BlockPos below = pos.below();
        BlockState ground = server.getBlockState(below);
        // A non-log ground block makes this the lowest log of the trunk. A log above or leaves
        // above tell it apart from a lone placed log.
        if (ground.is(BlockTags.LOGS) || !ground.isFaceSturdy(server, below, Direction.UP)) {
            return false;
        }
        BlockState above = server.getBlockState(pos.above());
        return above.is(BlockTags.LOGS) || above.is(BlockTags.LEAVES);
    }

    private static boolean grownLeaves(BlockState state, int distance) {
        // natural leaves only, at least this far from a log
        return state.is(BlockTags.LEAVES)
                && !(state.hasProperty(LeavesBlock.PERSISTENT) && state.getValue(LeavesBlock.PERSISTENT))
                && (!state.hasProperty(LeavesBlock.DISTANCE)
                        || state.getValue(LeavesBlock.DISTANCE) >= distance);
    }

    private record FelledTree(List<BlockPos> logs, List<BlockPos> leaves, List<BlockPos> extras, List<BlockPos> roots,
            @Nullable Block leafKind, boolean tooBig) {}

    /** Gathers the logs, leaves and attached blocks of the tree standing on this foot. */
    private FelledTree collectTree(ServerLevel server, BlockPos foot) {
        List<BlockPos> logs = new ArrayList<>();
        List<BlockPos> roots = new ArrayList<>();
        Set<BlockPos> tree = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(foot);
        tree.add(foot);
        boolean tooBig = false;
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            logs.add(pos);
            // Logs at the foot's level are the trunk's base blocks.
            if (pos.getY() == foot.getY()) {
                roots.add(pos);
            }
            // Past 320 logs the tree is marked too big, and no leaves or extras are gathered.
            if (logs.size() > 320) {
                tooBig = true;
                break;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos next = pos.offset(dx, dy, dz);
                        int up = next.getY() - foot.getY();
                        int sx = Math.abs(next.getX() - foot.getX());
                        int sz = Math.abs(next.getZ() - foot.getZ());
                        // at the foot's level only the trunk itself counts, not neighbouring trees
                        if (up >= 0 && up <= 48 && sx <= 12 && sz <= 12 && (up != 0 || sx <= 1 && sz <= 1)
                                && !tree.contains(next) && server.isLoaded(next)
                                && server.getBlockState(next).is(BlockTags.LOGS)) {
                            tree.add(next);
                            queue.add(next);
                        }
                    }
                }
            }
        }
        List<BlockPos> leaves = new ArrayList<>();
        List<BlockPos> extras = new ArrayList<>();
        Map<Block, Integer> kinds = new HashMap<>();
        if (!tooBig) {
            // spread out from the logs one leaf distance per step
            List<BlockPos> frontier = logs;
            // A leaf reached on step n must have a DISTANCE of at least n. For example, a leaf
            // three steps out with DISTANCE 2 is nearer some other log, so it and anything past it
            // are left standing. The walk stops after 7 steps or 1200 leaves.
            for (int step = 1; step <= 7 && !frontier.isEmpty() && leaves.size() < 1200; step++) {
                List<BlockPos> reached = new ArrayList<>();
                for (BlockPos pos : frontier) {
                    for (Direction direction : Direction.values()) {
                        BlockPos near = pos.relative(direction);
                        if (!tree.contains(near) && leaves.size() < 1200 && server.isLoaded(near)) {
                            BlockState state = server.getBlockState(near);
                            if (grownLeaves(state, step)) {
                                tree.add(near);
                                leaves.add(near);
                                reached.add(near);
                                kinds.merge(state.getBlock(), 1, Integer::sum);
                            }
                        }
                    }
                }
                frontier = reached;
            }
            int count = logs.size() + leaves.size();
            // Vines cling to any side. Cocoa counts only on logs, snow only on top, and mangrove
            // propagules only underneath. At most 256 extras are collected.
            for (int i = 0; i < count && extras.size() < 256; i++) {
                boolean log = i < logs.size();
                BlockPos pos = log ? logs.get(i) : leaves.get(i - logs.size());
                for (Direction direction : Direction.values()) {
                    BlockPos near = pos.relative(direction);
                    if (!tree.contains(near) && server.isLoaded(near)) {
                        BlockState state = server.getBlockState(near);
                        if (state.is(Blocks.VINE) || log && state.is(Blocks.COCOA)
                                || direction == Direction.UP && state.is(Blocks.SNOW)
                                || direction == Direction.DOWN && state.is(Blocks.MANGROVE_PROPAGULE)) {
                            tree.add(near);
                            extras.add(near);
                            // vines hanging down below it
                            for (BlockPos below = near.below(); extras.size() < 256 && !tree.contains(below)
                                    && server.isLoaded(below) && server.getBlockState(below).is(Blocks.VINE);
                                    below = below.below()) {
                                tree.add(below);
                                extras.add(below);
                            }
                        }
                    }
                }
            }
        }
        // the most common leaf block
        Block leafKind = null;
        int most = 0;
        // On a tie, whichever block the map yields first is kept. With no leaves, leafKind stays
        // null.
        for (Map.Entry<Block, Integer> entry : kinds.entrySet()) {
            if (entry.getValue() > most) {
                most = entry.getValue();
                leafKind = entry.getKey();
            }
        }
        return new FelledTree(logs, leaves, extras, roots, leafKind, tooBig);
    }

    /** Sawdust particles and saw sounds at the trunk foot. */
    private void sawAt(ServerLevel server, BlockPos foot, boolean big) {
        BlockState log = server.getBlockState(foot);
        if (!log.is(BlockTags.LOGS)) {
            return;
        }
        double x = trunkX(foot, big);
        double z = trunkZ(foot, big);
        double spread = big ? 0.9 : 0.45;
        if (fellTicks % 2 == 0) {
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, log), x, foot.getY() + 0.12, z,
                    big ? 12 : 6, spread, 0.05, spread, 0.15);
        }
        // The sound plays on ticks 7, 13 and so on, and particles play on even ticks.
        if ((fellTicks - 7) % 6 == 0) {
            server.playSound(null, x, foot.getY() + 0.2, z, SoundEvents.UI_STONECUTTER_TAKE_RESULT, SoundSource.BLOCKS,
                    1.0F, (big ? 0.65F : 0.8F) + random.nextFloat() * 0.15F);
        }
    }
}
