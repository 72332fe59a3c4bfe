/*
 * Points GeckoLib at the same fixed model, texture and animation files for every trailer. Each
 * frame it turns the wheel bones about X from the entity's interpolated wheel spin.
 */
package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.entity.TrailerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Trailer model; the wheels are turned from the entity's wheel spin.
 */
public class TrailerModel extends GeoModel<TrailerEntity> {

    /**
     * Names absent from the loaded geometry are skipped by the null check below, so no wheel bone
     * is required to exist.
     */
    private static final String[] WHEELS = {
            "wheel_left_0", "wheel_left_1", "wheel_left_2",
            "wheel_right_0", "wheel_right_1", "wheel_right_2"
    };

    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("drillvehicle", "geo/trailer.geo.json");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("drillvehicle", "textures/entity/trailer.png");
    private static final ResourceLocation ANIMATIONS =
            ResourceLocation.fromNamespaceAndPath("drillvehicle", "animations/trailer.animation.json");

    @Override
    public ResourceLocation getModelResource(TrailerEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(TrailerEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(TrailerEntity animatable) {
        return ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(TrailerEntity animatable, long instanceId, AnimationState<TrailerEntity> animationState) {
        // Rotate from the initial pose, not the bone's current rotation, so the spin does not accumulate
        float spin = (float) Math.toRadians(animatable.getWheelSpin(animationState.getPartialTick()));
        for (String name : WHEELS) {
            // Looked up by name every frame from the animation processor.
            GeoBone wheel = getAnimationProcessor().getBone(name);
            if (wheel != null) {
                // getWheelSpin gives degrees, which are converted to radians and subtracted from
                // the initial rotation. For example, 90 degrees of spin sets rotX to the initial
                // value minus about 1.571.
                wheel.setRotX(wheel.getInitialSnapshot().getRotX() - spin);
            }
        }
    }
}
