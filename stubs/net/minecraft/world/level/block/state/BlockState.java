// Stand-in for Minecraft 1.21.1's BlockState: a block with one combination of property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final int id;

    /** Made only by Block.stateFor, which interns states. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values, int id) { this.block = block; this.values = values; this.id = id; }

    public int getId() { return id; }
    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isInTag(tag, block); }
    public boolean isAir() { return block.isAir(); }
    public FluidState getFluidState() { return block.getFluidState(this); }
    public boolean liquid() { return !getFluidState().isEmpty(); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.destroyTime(); }
    /**
     * Always false here; vanilla returns true when the block is an EntityBlock.
     */
    public boolean hasBlockEntity() { return false; }
    public RenderShape getRenderShape() { return block.getRenderShape(this); }
    public boolean canBeReplaced() { return block.replaceable(); }
    public SoundType getSoundType() { return block.getSoundType(this); }
    public int getLightEmission() { return block.lightEmission(this); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return block.canSurvive(this, level, pos); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this, level, pos); }
    public boolean blocksMotion() { return !getCollisionShape(null, BlockPos.ZERO).isEmpty(); }
    public boolean canOcclude() { return block.canOcclude(); }
    /** Model offset inside the block (no stand-in block is offset). */
    public Vec3 getOffset(BlockGetter level, BlockPos pos) { return Vec3.ZERO; }
    /** Position-derived seed for picking model variants. */
    public long getSeed(BlockPos pos) { long h = pos.asLong() * 0x9E3779B97F4A7C15L; return h ^ (h >>> 29); }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.mapColor(); }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        VoxelShape s = getCollisionShape(level, pos);
        // Only the bounding box is tested here; vanilla compares the whole shape to a full cube,
        // so a shape with gaps but full bounds counts as full only here.
        return !s.isEmpty() && s.bounds().minX <= 0 && s.bounds().minY <= 0 && s.bounds().minZ <= 0
                && s.bounds().maxX >= 1 && s.bounds().maxY >= 1 && s.bounds().maxZ >= 1;
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return block.isFaceSturdy(this, level, pos, face); }

    /** Vanilla's after-break hook; nothing here leaves anything behind. */
    public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) {}

    public int getExpDrop(LevelAccessor level, BlockPos pos, BlockEntity be, Entity breaker, ItemStack tool) {
        return block.getExpDrop(this, level, pos, be, breaker, tool);
    }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(p, value);
        return block.stateFor(next);
    }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
