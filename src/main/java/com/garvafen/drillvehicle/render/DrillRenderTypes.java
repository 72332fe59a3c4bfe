/*
 * Builds and caches a translucent entity render type per texture for the vehicle's glass. The
 * class extends RenderType only to reach its protected factory and state shards; it is abstract
 * with a private constructor, so it is never instantiated.
 */
package com.garvafen.drillvehicle.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render types for the vehicle's translucent glass pass: a translucent,
 * unculled entity type over the model's own texture, writing colour only.
 */
public abstract class DrillRenderTypes extends RenderType {

    /**
     * Util.memoize caches one RenderType per texture, so repeated calls with the same location
     * return the same instance. The type uses a 256-byte buffer, affects crumbling, and sorts
     * quads on upload so translucent faces blend in order; the colour-only write mask leaves depth
     * untouched, so glass does not hide anything drawn behind it later.
     */
    private static final Function<ResourceLocation, RenderType> GLASS = Util.memoize(texture -> create(
            "drillvehicle_glass", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new TextureStateShard(texture, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(true)));

    private DrillRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /** The translucent glass render type for the given texture. */
    public static RenderType glass(ResourceLocation texture) {
        return GLASS.apply(texture);
    }
}
