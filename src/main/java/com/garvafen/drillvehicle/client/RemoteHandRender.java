/*
 * Renders the given stack with no display transform, shifted slightly down and toward negative z
 * and shrunk to 0.43 scale, inside a push and pop so the caller's pose stack comes back unchanged.
 */
package com.garvafen.drillvehicle.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the remote item offset and scaled down for rendering it in a
 * player's hand.
 */
public final class RemoteHandRender {

    private RemoteHandRender() {}

    public static void render(PoseStack poseStack, MultiBufferSource buffer, int light,
                              ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        poseStack.pushPose();
        poseStack.translate(0.0F, -0.033F, -0.062F);
        poseStack.scale(0.43F, 0.43F, 0.43F);
        // ItemDisplayContext.NONE applies none of the model's own display transforms, so the
        // translate and scale above set the whole placement.
        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE, light,
                OverlayTexture.NO_OVERLAY, poseStack, buffer, mc.level, 0);
        poseStack.popPose();
    }
}
