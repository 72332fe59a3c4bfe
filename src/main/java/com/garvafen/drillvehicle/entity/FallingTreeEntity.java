/*
 * Shows a felled tree as one entity that leans over and then vanishes. The create method packs
 * each block's offset from the stump, with its block state id, into a synced CompoundTag. Each
 * side lazily unpacks that tag into a cached Shape, which gives rotated block positions and a
 * resting angle. fallAngle gives the lean at any partial tick for drawing. Each tick, the server
 * plays landing sounds at FALL_TICKS and discards the entity at LIFE, while the client spawns
 * particles on landing and again one tick before removal.
 */
package com.garvafen.drillvehicle.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A felled tree that topples as one rigid object about a hinge at its
 * position, settles at a resting angle ({@link Shape#restAngle}), crumbles
 * into block particles and then disappears.
 */
public class FallingTreeEntity extends Entity {

    // X, Y, Z of the foot, DirX, DirZ, Height, "Blocks" packed offsets, "States" block state ids
    private static final EntityDataAccessor<CompoundTag> DATA_TREE =
            SynchedEntityData.defineId(FallingTreeEntity.class, EntityDataSerializers.COMPOUND_TAG);

    public static final int FALL_TICKS = 24;
    private static final int BOUNCE_TICKS = 5;
    /**
     * 24 + 5 + 9 = 38 ticks in all: the fall, the bounce, then a short rest before removal.
     */
    public static final int LIFE = FALL_TICKS + BOUNCE_TICKS + 9;

    private static final float MAX_ANGLE = 86F;
    /** How far a block may dip below the hinge level before it counts as touching down. */
    private static final double LOG_SINK = 0.6;
    /**
     * Leaves get a deeper allowance than logs, so the canopy can press into the ground before the
     * fall counts as landed.
     */
    private static final double LEAF_SINK = 2.5;

    /**
     * Each axis offset takes 10 bits, so three fit in bits 0 to 29 of one int; ZERO is 512, MASK
     * is 1023.
     */
    private static final int BITS = 10;
    private static final int MASK = (1 << BITS) - 1;
    private static final int ZERO = (1 << BITS) / 2;

    /** Cached geometry, rebuilt lazily after the synced tag changes. */
    private @Nullable Shape shape;

    public FallingTreeEntity(EntityType<? extends FallingTreeEntity> type, Level level) {
        super(type, level);
        // noPhysics keeps collision from moving it, and noCulling skips the frustum test against
        // the entity's small box, which the drawn tree extends far beyond.
        this.noPhysics = true;
        this.noCulling = true;
    }

    public static FallingTreeEntity create(EntityType<? extends FallingTreeEntity> type, Level level,
            Vec3 hinge, Vec3 direction, BlockPos stump, List<BlockPos> blocks, List<BlockState> states) {
        FallingTreeEntity entity = new FallingTreeEntity(type, level);
        // The entity sits at the hinge, while block offsets are taken from the stump; Shape later
        // measures absolute block positions from the entity position.
        entity.moveTo(hinge.x, hinge.y, hinge.z, 0F, 0F);

        int[] packed = new int[blocks.size()];
        int[] ids = new int[blocks.size()];
        // Height counts rows from the stump up to the highest block, so a top block 6 above the
        // stump gives 7, and it never drops below 1.
        int height = 1;
        for (int i = 0; i < packed.length; i++) {
            BlockPos pos = blocks.get(i);
            // Example: offset (2, -1, 0) packs as 514 | (511 << 10) | (512 << 20).
            packed[i] = pack(pos.getX() - stump.getX())
                    | (pack(pos.getY() - stump.getY()) << BITS)
                    | (pack(pos.getZ() - stump.getZ()) << (2 * BITS));
            ids[i] = Block.getId(states.get(i));
            height = Math.max(height, pos.getY() - stump.getY() + 1);
        }

        CompoundTag tag = new CompoundTag();
        tag.putInt("X", stump.getX());
        tag.putInt("Y", stump.getY());
        tag.putInt("Z", stump.getZ());
        tag.putFloat("DirX", (float) direction.x);
        tag.putFloat("DirZ", (float) direction.z);
        tag.putInt("Height", height);
        tag.putIntArray("Blocks", packed);
        tag.putIntArray("States", ids);
        entity.getEntityData().set(DATA_TREE, tag);
        return entity;
    }

    private static int pack(int delta) {
        // Offsets from -512 to 511 survive unchanged; anything farther is clamped to the edge of
        // that range.
        return Mth.clamp(delta + ZERO, 0, MASK);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_TREE, new CompoundTag());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (DATA_TREE.equals(accessor)) {
            // Drops the cache so the next shape() call rebuilds it from the new tag.
            shape = null;
        }
    }

    /** The geometry, or null until the tag has arrived from the server. */
    public @Nullable Shape shape() {
        if (shape == null) {
            CompoundTag tag = getEntityData().get(DATA_TREE);
            // The default tag has no "Blocks" key, so shape stays null and is retried on each call
            // until the real tag arrives.
            if (tag.contains("Blocks")) {
                shape = new Shape(tag, position());
            }
        }
        return shape;
    }

    /** Lean at a fractional time: accelerating as it falls, a small bounce as it lands. */
    public float fallAngle(float t) {
        Shape s = shape();
        // Without geometry it falls to MAX_ANGLE, 86 degrees.
        float rest = s == null ? MAX_ANGLE : s.rest;
        float age = tickCount + t;
        if (age < FALL_TICKS) {
            float p = age / FALL_TICKS;
            // Quadratic ease-in: at age 12, p is 0.5 and the lean is a quarter of rest.
            return rest * p * p;
        }
        float b = age - FALL_TICKS;
        if (b < BOUNCE_TICKS) {
            // Eases back by up to 3 degrees, the most at b = 2.5, and returns to rest at b = 5.
            return rest - 3F * Mth.sin(b / BOUNCE_TICKS * (float) Math.PI);
        }
        return rest;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            if (tickCount == FALL_TICKS) {
                // Dust when the tree lands at tick 24, then a heavier burst at tick 37, the last
                // client tick before the server discards at 38.
                crumble(40);
            } else if (tickCount == LIFE - 1) {
                crumble(140);
            }
            return;
        }
        if (tickCount == FALL_TICKS) {
            CompoundTag tag = getEntityData().get(DATA_TREE);
            // The sounds play part way out along the fall direction: with Height 10, 6 blocks from
            // the hinge.
            double reach = tag.getInt("Height") * LOG_SINK;
            double x = getX() + tag.getFloat("DirX") * reach;
            double z = getZ() + tag.getFloat("DirZ") * reach;
            level().playSound(null, x, getY() + 0.5, z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.BLOCKS, 0.9F, 0.5F);
            level().playSound(null, x, getY() + 0.5, z, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.BLOCKS, 1.4F, 0.7F);
        }
        if (tickCount >= LIFE) {
            discard();
        }
    }

    /** Spawns block particles at random blocks of the tree in its resting pose. */
    private void crumble(int count) {
        Shape s = shape();
        // nextInt would throw on a zero bound, so an empty tree spawns nothing.
        if (s == null || s.size == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int block = random.nextInt(s.size);
            // Particles come from the tree's resting pose, with Gaussian jitter of 0.3 on each
            // axis and no velocity.
            Vec3 local = s.turned(block, s.rest);
            Vec3 at = local.add(position());
            level().addParticle(
                    new BlockParticleOption(ParticleTypes.BLOCK, s.states[block]),
                    at.x + random.nextGaussian() * 0.3,
                    at.y + random.nextGaussian() * 0.3,
                    at.z + random.nextGaussian() * 0.3,
                    0.0, 0.0, 0.0);
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Draws within 160 blocks, compared squared against the squared distance it is given.
        return distance < 160.0 * 160.0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /** Pure geometry over the synced data; safe to share and to cache. */
    public static final class Shape {

        public final int size;
        /**
         * Offsets of each block's minimum corner from the given position, which shape() passes as
         * the entity position; turned adds 0.5 to reach the centre.
         */
        public final float[] x, y, z;
        public final BlockPos[] at;
        public final BlockState[] states;
        public final float dirX, dirZ;
        /** Strictly before hitting anything: the angle it lands at. */
        public final float rest;
        /** Optional per-block tints; left null here. */
        public @Nullable int[] tints;

        Shape(CompoundTag tag, Vec3 stump) {
            int[] packed = tag.getIntArray("Blocks");
            int[] ids = tag.getIntArray("States");
            // Taking the shorter array keeps indexing in range if the two arrays differ in length.
            size = Math.min(packed.length, ids.length);
            x = new float[size];
            y = new float[size];
            z = new float[size];
            at = new BlockPos[size];
            states = new BlockState[size];
            int stumpX = tag.getInt("X");
            int stumpY = tag.getInt("Y");
            int stumpZ = tag.getInt("Z");
            for (int i = 0; i < size; i++) {
                // Each 10-bit field is masked out, shifted back by ZERO and added to the stump
                // coordinate to restore the absolute block position.
                at[i] = new BlockPos(
                        stumpX + (packed[i] & MASK) - ZERO,
                        stumpY + ((packed[i] >> BITS) & MASK) - ZERO,
                        stumpZ + ((packed[i] >> (2 * BITS)) & MASK) - ZERO);
                x[i] = (float) (at[i].getX() - stump.x);
                y[i] = (float) (at[i].getY() - stump.y);
                z[i] = (float) (at[i].getZ() - stump.z);
                states[i] = Block.stateById(ids[i]);
            }
            float dx = tag.getFloat("DirX");
            float dz = tag.getFloat("DirZ");
            float length = Mth.sqrt(dx * dx + dz * dz);
            // The direction is normalised, so (3, 4) becomes (0.6, 0.8); a near-zero vector falls
            // back to +Z.
            this.dirX = length > 1.0e-4F ? dx / length : 0F;
            this.dirZ = length > 1.0e-4F ? dz / length : 1F;
            this.rest = restAngle();
        }

        /**
         * A block's centre relative to the hinge, after rotating about the
         * hinge until top-ward `y` is pitched `degrees` toward the fall.
         */
        public Vec3 turned(int i, float degrees) {
            double px = x[i] + 0.5;
            double py = y[i] + 0.5;
            double pz = z[i] + 0.5;
            // Splits the horizontal offset into a part along the fall direction and a part across
            // it; only the along part and height rotate, in the vertical plane of the fall, and
            // across is kept.
            double along = px * dirX + pz * dirZ;
            double across = -px * dirZ + pz * dirX;
            double angle = Math.toRadians(degrees);
            double up = py * Math.cos(angle) - along * Math.sin(angle);
            double out = py * Math.sin(angle) + along * Math.cos(angle);
            // At 0 degrees this returns the original centre; at 90 degrees a block 5 above the
            // hinge lies 5 out along the fall at hinge height.
            return new Vec3(out * dirX - across * dirZ, up, out * dirZ + across * dirX);
        }

        /** The last whole degree before a log or leaf block sinks too far below the hinge, capped at MAX_ANGLE. */
        private float restAngle() {
            double[] sink = new double[size];
            for (int i = 0; i < size; i++) {
                // Blocks that are neither logs nor leaves get -1 and never stop the fall.
                sink[i] = states[i].is(BlockTags.LOGS) ? LOG_SINK
                        : states[i].is(BlockTags.LEAVES) ? LEAF_SINK : -1.0;
            }
            for (int degrees = 1; degrees <= (int) MAX_ANGLE; degrees++) {
                double angle = Math.toRadians(degrees);
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                // 0.5 * (cos + sin) is how far the lowest corner of a unit cube tilted by this
                // angle lies below its centre.
                double reach = 0.5 * (cos + sin);
                for (int i = 0; i < size; i++) {
                    if (sink[i] < 0) {
                        continue;
                    }
                    double along = (x[i] + 0.5) * dirX + (z[i] + 0.5) * dirZ;
                    double fallen = (y[i] + 0.5) * cos - along * sin;
                    // Example: a log with centre 0.5 above the hinge and 0.5 along the fall gives
                    // fallen - reach = -sin; this first drops below -0.6 at 37 degrees, so the
                    // rest angle is 36.
                    if (fallen - reach < -sink[i]) {
                        // Going back one degree keeps the rest angle short of contact; failing at
                        // degree 1 gives 0.
                        return degrees - 1F;
                    }
                }
            }
            return MAX_ANGLE;
        }
    }
}
