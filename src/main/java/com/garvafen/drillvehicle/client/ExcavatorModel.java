/*
 * Tells GeckoLib which model, texture and animation files the drill vehicle entity uses. Each
 * getter ignores its entity argument and returns a fixed drillvehicle-namespace location, so every
 * vehicle gets the same three resources.
 */
package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib wiring for the excavator: where to find its model, texture and animations.
 */
public class ExcavatorModel extends GeoModel<DrillVehicleEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("drillvehicle", "geo/excavator.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("drillvehicle", "textures/entity/excavator.png");
    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("drillvehicle", "animations/excavator.animation.json");

    @Override
    public ResourceLocation getModelResource(DrillVehicleEntity animatable) {
        // The argument is unused, so per-entity variation such as a different texture has to come
        // from the renderer.
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(DrillVehicleEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(DrillVehicleEntity animatable) {
        return ANIMATIONS;
    }
}
