/*
 * Supplies the paver's geometry, texture and animation file to GeckoLib.
 */
package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** GeckoLib model for the paver. */
public class PaverModel extends GeoModel<DrillVehicleEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "drillvehicle", "geo/paver.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "drillvehicle", "textures/entity/paver.png");
    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath(
            "drillvehicle", "animations/paver.animation.json");

    /**
     * Each getter ignores the entity and returns a fixed path, so every paver shares one look;
     * with no setCustomAnimations override, bones move only as the animation file directs.
     */
    @Override
    public ResourceLocation getModelResource(DrillVehicleEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(DrillVehicleEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(DrillVehicleEntity entity) {
        return ANIMATIONS;
    }

}
