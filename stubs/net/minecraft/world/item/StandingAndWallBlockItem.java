// Stand-in for Minecraft 1.21.1's StandingAndWallBlockItem: places the wall form on a side face, else the standing form.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block wallBlock;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Properties properties, Direction attachmentDirection) {
        super(block, properties);
        this.wallBlock = wallBlock;
    }

    /** The wall form if it can hang there, else the standing form if it can stand there, else none. */
    @Override
    protected BlockState getPlacementState(BlockPlaceContext ctx) {
        // Always tries the wall form first and ignores attachmentDirection; the game tries forms
        // in the player's looking order, using the standing form for attachmentDirection.
        for (Block form : new Block[] {wallBlock, getBlock()}) {
            BlockState state = form.getStateForPlacement(ctx);
            if (state != null && state.canSurvive(ctx.getLevel(), ctx.getClickedPos())) return state;
        }
        return null;
    }
}
