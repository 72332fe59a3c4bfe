// Stand-in for Minecraft 1.21.1's BakedModel: a baked block or item model, as quads per culling side.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    // side null gives the quads no neighbour can hide.
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    boolean isGui3d();

    boolean isCustomRenderer();
}
