/*
 * Builds the translucent render type used for the vehicle's glass. DrillVehicleRenderer's glass
 * layer calls glass with the entity texture on every pass, and a texture seen before reuses the
 * type built for it.
 */
package com.garvafen.drillvehicle.client.render;

import java.util.function.Function;

import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;

/**
 * The vehicle's see-through render type: the entity texture drawn with translucent blending,
 * without back-face culling, cached per texture.
 */
public abstract class DrillRenderTypes extends class_1921 {
    /**
     * Built lazily inside the cached function, so the first glass call for a texture creates the
     * type. The texture state is made from that call's argument, so each cached type binds its own
     * image.
     */
    private static final Function<class_2960, class_1921> GLASS =
            class_156.method_34866(texture -> method_24049(
                    "drillvehicle_glass", class_290.field_1580, class_293.class_5596.field_27382, 256, true, true,
                    class_1921.class_4688.method_23598()
                            .method_34578(field_29407)
                            .method_34577(new class_4668.class_4683(texture, false, false))
                            .method_23615(field_21370)
                            .method_23603(field_21345)
                            .method_23608(field_21383)
                            .method_23611(field_21385)
                            .method_23616(field_21350)
                            .method_23617(true)));

    /**
     * Subclassing class_1921 lets the initialiser above reach its inherited factory and state
     * fields unqualified. This constructor only forwards to super.
     */
    private DrillRenderTypes(String name, class_293 format, class_293.class_5596 mode,
                             int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                             Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    /**
     * Equal texture ids map to the same cached instance, so the glass pass can call this every
     * frame without building new types.
     */
    public static class_1921 glass(class_2960 texture) {
        return GLASS.apply(texture);
    }
}
