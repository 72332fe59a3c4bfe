package com.garvafen.drillvehicle.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.garvafen.drillvehicle.client.RemoteHandRender;
import com.garvafen.drillvehicle.item.DrillRemoteItem;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the remote in first person the way a held map is rendered: both map checks in
 * renderArmWithItem also accept the remote, and renderMap draws the remote's own view instead.
 * The wraps use require = 0, so a missing target does not fail the mixin.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class RemoteHandsMixin {
    /** Treat the remote as a MapItem in instanceof checks. */
    @WrapOperation(method = "renderArmWithItem",
            constant = @Constant(classValue = MapItem.class),
            require = 0)
    private boolean drillvehicle$remoteIsMapItem(Object item, Operation<Boolean> original) {
        // The vanilla check runs first, so real maps behave unchanged. The remote is only added as
        // an extra match.
        return original.call(item) || item instanceof DrillRemoteItem;
    }

    /** Treat the remote as a filled map in ItemStack.is checks. */
    @WrapOperation(method = "renderArmWithItem",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;is(Lnet/minecraft/world/item/Item;)Z"),
            require = 0)
    private boolean drillvehicle$remoteIsFilledMap(ItemStack stack, Item item, Operation<Boolean> original) {
        // Only comparisons against FILLED_MAP are widened. Other is() checks on the remote keep
        // their normal result.
        return original.call(stack, item)
                || (item == Items.FILLED_MAP && stack.getItem() instanceof DrillRemoteItem);
    }

    /**
     * Cancels only for the remote, so real maps still go through vanilla map drawing.
     */
    @Inject(method = "renderMap", at = @At("HEAD"), cancellable = true)
    private void drillvehicle$drawRemote(PoseStack poseStack, MultiBufferSource bufferSource, int light,
                                         ItemStack stack, CallbackInfo ci) {
        if (stack.getItem() instanceof DrillRemoteItem) {
            RemoteHandRender.render(poseStack, bufferSource, light, stack);
            ci.cancel();
        }
    }
}
