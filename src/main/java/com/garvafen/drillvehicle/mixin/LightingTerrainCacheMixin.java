/*
 * Keeps the lighting pipeline's cache in step with the level renderer. Each blockChanged that
 * alters a visible block clears a 3×3×3 box centred on that block. allChanged and setLevel reset
 * the pipeline completely, at their start.
 */
package com.garvafen.drillvehicle.mixin;

import com.garvafen.drillvehicle.lighting.DrillLightingPipeline;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Invalidates cached lighting data around visible block changes and resets the lighting pipeline
 * when the level renderer reloads or switches level.
 */
@Mixin(value = LevelRenderer.class, priority = 1200)
public abstract class LightingTerrainCacheMixin {
    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void drillvehicle$blockChanged(BlockGetter level, BlockPos pos, BlockState oldState,
                                           BlockState newState, int flags, CallbackInfo ci) {
        // Block states are shared instances, so a reference comparison detects an unchanged state,
        // which needs no invalidation.
        if (oldState == newState) {
            return;
        }
        // A change where both states have the INVISIBLE render shape, such as air to cave air, is
        // skipped.
        if (oldState.getRenderShape() == RenderShape.INVISIBLE
                && newState.getRenderShape() == RenderShape.INVISIBLE) {
            return;
        }
        // Invalidate the changed block and its direct neighbours.
        DrillLightingPipeline.invalidateArea(
                pos.getX() - 1, pos.getY() - 1, pos.getZ() - 1,
                pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    /**
     * One handler serves both targets. It takes only the callback info, because it uses none of
     * the targets' arguments.
     */
    @Inject(method = {"allChanged", "setLevel"}, at = @At("HEAD"))
    private void drillvehicle$reload(CallbackInfo ci) {
        DrillLightingPipeline.reset();
    }
}
