/*
 * Points GeckoLib at fixed resources in the drillvehicle namespace. Each getter ignores its
 * argument, so every vehicle shares one geometry, texture and animation file. DrillVehicleRenderer
 * constructs this model.
 */
package com.garvafen.drillvehicle.client.render;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import net.minecraft.class_2960;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the drill vehicle: one geometry, one texture and one animation file.
 */
public class DrillVehicleModel extends GeoModel<DrillVehicleEntity> {
    /**
     * Paths are relative to the namespace's asset root. Moving or renaming a file under assets
     * needs the matching constant changed.
     */
    private static final class_2960 MODEL =
            new class_2960("drillvehicle", "geo/drill_vehicle.geo.json");
    private static final class_2960 TEXTURE =
            new class_2960("drillvehicle", "textures/entity/drill_vehicle.png");
    private static final class_2960 ANIMATIONS =
            new class_2960("drillvehicle", "animations/drill_vehicle.animation.json");

    @Override
    public class_2960 getModelResource(DrillVehicleEntity animatable) {
        return MODEL;
    }

    @Override
    public class_2960 getTextureResource(DrillVehicleEntity animatable) {
        return TEXTURE;
    }

    @Override
    public class_2960 getAnimationResource(DrillVehicleEntity animatable) {
        return ANIMATIONS;
    }
}
