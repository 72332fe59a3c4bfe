// Stand-in for Minecraft 1.21.1's BlockRenderDispatcher: the block model of each state and the renderer that draws it.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    // Every block state's model is a full cube here, tint index 0 so registered block colours apply.
    private static final BakedModel CUBE = SimpleBakedModel.box(0, 0, 0, 1, 1, 1, 0, true);

    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }

    /**
     * The state argument is ignored here, unlike Minecraft, which looks up each state's own baked
     * model.
     */
    public BakedModel getBlockModel(BlockState state) { return CUBE; }
}
