// Stand-in for Minecraft 1.21.1's ItemRenderer: draws an item's model (a cube for block items, a thin plate otherwise) on the block atlas.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private static final BakedModel BLOCK = SimpleBakedModel.box(0, 0, 0, 1, 1, 1, -1, true);
    private static final BakedModel FLAT = SimpleBakedModel.box(0, 0, 7.5F / 16, 1, 1, 8.5F / 16, -1, false);
    private final ModelBlockRenderer quads = new ModelBlockRenderer();

    /**
     * Only the item's class counts here, and level, entity and seed are ignored, unlike Minecraft,
     * which returns the item's own model with overrides resolved.
     */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return stack.getItem() instanceof BlockItem ? BLOCK : FLAT;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource buffer, Level level, int seed) {
        render(stack, context, false, poseStack, buffer, packedLight, packedOverlay, getModel(stack, level, null, seed));
    }

    // The model's 0..1 space is centred on the current pose.
    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay, BakedModel model) {
        if (stack.isEmpty()) return;
        // Here context and leftHand go unused; Minecraft applies the display transform, picks a
        // render type per item and adds glint.
        poseStack.pushPose();
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        quads.renderModel(poseStack.last(), buffer.getBuffer(Sheets.cutoutBlockSheet()), null, model, 1, 1, 1,
                packedLight, packedOverlay);
        poseStack.popPose();
    }
}
