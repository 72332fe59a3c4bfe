/*
 * Hooks the start of ClientLevel.onChunkLoaded and clears the lighting pipeline's cached data for
 * the loaded chunk. The cleared box spans the full height, from the level's minimum to its maximum
 * build height.
 */
package com.garvafen.drillvehicle.mixin;

import com.garvafen.drillvehicle.lighting.DrillLightingPipeline;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Invalidates cached lighting data for a chunk, plus a one-block border, when it loads on the client.
 */
@Mixin(ClientLevel.class)
public abstract class LightingChunkLoadMixin {
    @Inject(method = "onChunkLoaded", at = @At("HEAD"))
    private void drillvehicle$chunkLoaded(ChunkPos pos, CallbackInfo ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        // The box reaches one block past the chunk on x and z, so the bordering blocks are cleared
        // too. For example, chunk 0,0 (blocks 0..15) clears -1..16 on both axes.
        DrillLightingPipeline.invalidateArea(
                pos.getMinBlockX() - 1,
                level.getMinBuildHeight(),
                pos.getMinBlockZ() - 1,
                pos.getMaxBlockX() + 1,
                level.getMaxBuildHeight(),
                pos.getMaxBlockZ() + 1);
    }
}
