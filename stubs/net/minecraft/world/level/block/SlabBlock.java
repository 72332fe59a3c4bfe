// Stand-in for Minecraft 1.21.1's SlabBlock: a bottom half-block (top and double slabs are not modelled).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    /**
     * No type or waterlogged property here; vanilla slabs carry both.
     */
    private static final VoxelShape BOTTOM = Shapes.create(new AABB(0, 0, 0, 1, 0.5, 1));

    public SlabBlock(Properties properties) { super(properties); }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) { return BOTTOM; }

    @Override
    public boolean isFaceSturdy(BlockState state, BlockGetter level, BlockPos pos, Direction face) { return face == Direction.DOWN; }
}
