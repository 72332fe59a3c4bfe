// Stand-in for Minecraft 1.21.1's TorchBlock: a light that stands on a sturdy block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class TorchBlock extends Block {
    public TorchBlock(Properties properties) { super(properties.noCollission().lightLevel(s -> 14)); }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        // Needs a full sturdy top face here; vanilla asks only for support at the centre.
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }
}
