// Stand-in for Minecraft 1.21.1's ItemInHandRenderer: first-person hands; here only the paths the mod's mixin hooks (a held map).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;

public class ItemInHandRenderer {
    // Draws nothing but the map path: a filled map in hand is drawn by renderMap.
    private void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
                                   float swingProgress, ItemStack stack, float equippedProgress, PoseStack poseStack,
                                   MultiBufferSource buffer, int packedLight) {
        if (stack.getItem() instanceof MapItem && stack.is(Items.FILLED_MAP)) renderMap(poseStack, buffer, packedLight, stack);
    }

    /**
     * Empty here, while the real method draws the map backdrop and its contents.
     */
    private void renderMap(PoseStack poseStack, MultiBufferSource buffer, int packedLight, ItemStack stack) {}
}
