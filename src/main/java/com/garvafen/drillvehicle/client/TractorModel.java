/*
 * Supplies fixed GeckoLib model, texture and animation resources for the vehicle, and turns its
 * wheel and steering bones in code each frame. setCustomAnimations reads the partial-tick wheel
 * roll and steering from the entity, turns the roll into an angle for each wheel size, and scales
 * the steering by the full-lock angle. turn applies these as offsets from each bone's initial
 * snapshot, so the rest pose from the model is kept.
 */
package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class TractorModel extends GeoModel<DrillVehicleEntity> {
    /** Wheel radii in blocks, used to turn the rolled distance into a wheel angle. */
    private static final float REAR_RADIUS = 15f / 16f;
    /**
     * The angle is rolled distance over radius in radians, so one block of roll turns the rear
     * wheels about 1.07 rad and the smaller front wheels 1.6 rad.
     */
    private static final float FRONT_RADIUS = 10f / 16f;
    /** Steering angle of the steer groups at full lock. */
    private static final float FULL_LOCK = (float) Math.toRadians(28.0);

    private static final String[] REAR_WHEELS = {"wheel_rear_left", "wheel_rear_right"};
    private static final String[] FRONT_WHEELS = {"wheel_front_left", "wheel_front_right"};
    private static final String[] STEERING = {"steer_left", "steer_right"};

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "drillvehicle", "geo/tractor.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "drillvehicle", "textures/entity/tractor.png");
    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath(
            "drillvehicle", "animations/tractor.animation.json");

    @Override
    public ResourceLocation getModelResource(DrillVehicleEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(DrillVehicleEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(DrillVehicleEntity entity) {
        return ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(DrillVehicleEntity entity, long instanceId,
            AnimationState<DrillVehicleEntity> animationState) {
        float delta = animationState.getPartialTick();
        float roll = entity.getWheelRoll(delta);
        turn(REAR_WHEELS, roll / REAR_RADIUS, 0);
        turn(FRONT_WHEELS, roll / FRONT_RADIUS, 0);
        // Only yaw is passed for the steer groups, e.g. a steering value of 0.5 turns them 14
        // degrees.
        turn(STEERING, 0, entity.getSteering(delta) * FULL_LOCK);
    }

    /**
     * Sets each named bone's rotation as an offset from its initial snapshot, so the rest pose from
     * the model is kept. Missing bones are skipped.
     */
    private void turn(String[] bones, float pitch, float yaw) {
        for (String name : bones) {
            var bone = this.getAnimationProcessor().getBone(name);
            if (bone == null) continue;
            // Setting from the snapshot each frame replaces the rotation instead of adding to it,
            // so angles never pile up across frames.
            bone.setRotX(bone.getInitialSnapshot().getRotX() - pitch);
            bone.setRotY(bone.getInitialSnapshot().getRotY() - yaw);
        }
    }
}
