// Stand-in for Minecraft 1.21.1's ItemBlockRenderTypes: the chunk layer a block state draws in (leaves cut out, the rest solid here).
package net.minecraft.client.renderer;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemBlockRenderTypes {
    private ItemBlockRenderTypes() {}

    public static RenderType getChunkRenderType(BlockState state) {
        // Real leaves turn solid with fast graphics.
        return state.is(BlockTags.LEAVES) ? RenderType.cutoutMipped() : RenderType.solid();
    }
}
