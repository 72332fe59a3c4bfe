package com.garvafen.drillvehicle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.garvafen.drillvehicle.entity.FallingTreeEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the felled tree from its recorded block layout, each block with its own model,
 * rotated as a whole by the fall angle. Block colour tints are resolved on first draw
 * and stored on the shared Shape.
 */
public class FallingTreeRenderer extends EntityRenderer<FallingTreeEntity> {

    public FallingTreeRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Felled trees cast no shadow.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(FallingTreeEntity tree, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        FallingTreeEntity.Shape shape = tree.shape();
        // Nothing to draw without a shape, or once the tree is 38 ticks old.
        if (shape == null || shape.size == 0 || tree.tickCount >= FallingTreeEntity.LIFE) return;
        // Tints are resolved once and cached on the shape, so later frames reuse them even if
        // surrounding blocks change.
        if (shape.tints == null) shape.tints = tints(tree, shape);

        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        ModelBlockRenderer modelRenderer = dispatcher.getModelRenderer();
        VertexConsumer buffer = buffers.getBuffer(Sheets.cutoutBlockSheet());
        // Rotate the frame onto the fall direction, tip it by the fall angle about X,
        // and rotate back, so the blocks below keep their world layout.
        float turn = (float) Math.atan2(shape.dirX, shape.dirZ);
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotation(turn));
        poseStack.mulPose(Axis.XP.rotationDegrees(tree.fallAngle(partialTick)));
        poseStack.mulPose(Axis.YP.rotation(-turn));
        for (int i = 0; i < shape.size; i++) {
            BlockState state = shape.states[i];
            // Blocks that are not drawn as a plain model are skipped.
            if (state.getRenderShape() != RenderShape.MODEL) continue;
            int tint = shape.tints[i];
            poseStack.pushPose();
            poseStack.translate(shape.x[i], shape.y[i], shape.z[i]);
            // The 0xRRGGBB tint is split into 0..1 channel multipliers.
            modelRenderer.renderModel(poseStack.last(), buffer, state, dispatcher.getBlockModel(state),
                    ((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f,
                    packedLight, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    /**
     * Per-block tints as 0xRRGGBB, resolved against the tree's level. A colour of -1
     * (no tint) draws white.
     */
    private static int[] tints(FallingTreeEntity tree, FallingTreeEntity.Shape shape) {
        BlockColors colors = Minecraft.getInstance().getBlockColors();
        int[] result = new int[shape.size];
        for (int i = 0; i < shape.size; i++) {
            int raw = colors.getColor(shape.states[i], tree.level(), shape.at[i], 0);
            // -1 means the block has no tint, so white keeps its texture colours unchanged.
            result[i] = raw == -1 ? 0xFFFFFF : raw;
        }
        return result;
    }

    @Override
    public ResourceLocation getTextureLocation(FallingTreeEntity tree) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
