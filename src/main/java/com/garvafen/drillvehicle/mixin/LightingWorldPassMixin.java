/*
 * Brackets LevelRenderer.renderLevel with the lighting pipeline's frame calls: beginFrame at the
 * head and render at the tail. render receives the camera, the projection and model-view matrices
 * the level was drawn with, and the partial tick. The lighting pass therefore uses the same frame
 * state as the world it lights.
 */
package com.garvafen.drillvehicle.mixin;

import com.garvafen.drillvehicle.lighting.DrillLightingPipeline;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Begins a lighting frame before the level renders and draws the vehicle lighting once it is done.
 */
@Mixin(value = LevelRenderer.class, priority = 700)
public abstract class LightingWorldPassMixin {
    /**
     * Head injection, so beginFrame runs before anything renderLevel draws this frame.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void drillvehicle$beginLighting(DeltaTracker deltaTracker, boolean renderOutline, Camera camera,
                                            GameRenderer gameRenderer, LightTexture lightTexture,
                                            Matrix4f modelView, Matrix4f projection, CallbackInfo ci) {
        DrillLightingPipeline.beginFrame();
    }

    /**
     * Tail injection, so render runs only after renderLevel has finished drawing the level.
     */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void drillvehicle$renderLighting(DeltaTracker deltaTracker, boolean renderOutline, Camera camera,
                                             GameRenderer gameRenderer, LightTexture lightTexture,
                                             Matrix4f modelView, Matrix4f projection, CallbackInfo ci) {
        // The argument order is camera, projection, then model-view, which differs from the order
        // renderLevel receives the two matrices.
        DrillLightingPipeline.render(
                camera,
                projection,
                modelView,
                deltaTracker.getGameTimeDeltaPartialTick(false));
    }
}
