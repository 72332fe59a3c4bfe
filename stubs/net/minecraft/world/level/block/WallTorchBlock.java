// Stand-in for Minecraft 1.21.1's WallTorchBlock: a torch hung on the side of a sturdy block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class WallTorchBlock extends TorchBlock {
    /** The way the torch faces, away from the block it hangs on. */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);

    public WallTorchBlock(Properties properties) {
        super(properties);
        addProperty(FACING, Direction.NORTH);
    }

    /** Facing away from the clicked side face; none on a top or bottom face. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        // Only the clicked face is tried, with no survival check; vanilla tries the player's
        // nearest horizontal looking directions and keeps the first that survives.
        return face.getAxis() == Direction.Axis.Y ? null : defaultBlockState().setValue(FACING, face);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockPos behind = pos.relative(facing.getOpposite());
        return level.getBlockState(behind).isFaceSturdy(level, behind, facing);
    }
}
