/*
 * Points GeckoLib at the vehicle's fixed geometry, texture and animation files; each getter
 * ignores the entity it is passed, so every vehicle shares the same three resources.
 */
package com.garvafen.drillvehicle.render;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DrillVehicleModel extends GeoModel<DrillVehicleEntity> {
    /**
     * Paths are resolved inside the mod's own drillvehicle namespace.
     */
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("drillvehicle", "geo/drill_vehicle.geo.json");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("drillvehicle", "textures/entity/drill_vehicle.png");
    private static final ResourceLocation ANIMATIONS =
            ResourceLocation.fromNamespaceAndPath("drillvehicle", "animations/drill_vehicle.animation.json");

    @Override
    public ResourceLocation getModelResource(DrillVehicleEntity animatable) {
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
