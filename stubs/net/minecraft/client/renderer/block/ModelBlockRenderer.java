// Stand-in for Minecraft 1.21.1's ModelBlockRenderer: puts a block model's quads into a buffer, tinting the tinted ones.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    private static final Direction[] SIDES = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH,
            Direction.WEST, Direction.EAST, null};

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                            float red, float green, float blue, int packedLight, int packedOverlay) {
        RandomSource random = RandomSource.create(42L);
        for (Direction side : SIDES) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(state, side, random)) {
                boolean tinted = quad.isTinted();
                consumer.putBulkData(pose, quad, tinted ? clamp(red) : 1, tinted ? clamp(green) : 1, tinted ? clamp(blue) : 1,
                        1, packedLight, packedOverlay);
            }
        }
    }

    private static float clamp(float f) { return Math.max(0, Math.min(1, f)); }
}
