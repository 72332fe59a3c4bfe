/*
 * Shifts the first-person camera of an entity riding a drill vehicle, after the vanilla setup has
 * placed it. The hook runs at the tail of Camera.setup. It reads the position already computed
 * through the shadowed getter and writes it back 0.15 along the interpolated heading and 0.25 up.
 */
package com.garvafen.drillvehicle.mixin;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves the first-person camera of a vehicle passenger slightly forward along the vehicle's
 * heading and up.
 */
@Mixin(Camera.class)
public abstract class CameraSeatMixin {
    @Shadow protected abstract void setPosition(double x, double y, double z);

    @Shadow public abstract Vec3 getPosition();

    @Inject(method = "setup", at = @At("TAIL"))
    private void drillvehicle$seatCamera(BlockGetter level, Entity entity, boolean detached,
                                         boolean mirrored, float partialTick, CallbackInfo ci) {
        // Detached (third-person) views, a null entity, and mounts that are not drill vehicles
        // leave the camera unchanged.
        if (detached || entity == null || !(entity.getVehicle() instanceof DrillVehicleEntity vehicle)) {
            return;
        }
        float yaw = Mth.rotLerp(partialTick, vehicle.yRotO, vehicle.getYRot());
        Vec3 fwd = DrillVehicleEntity.forward(yaw);
        Vec3 pos = getPosition();
        // Only the x and z parts of fwd are used, so the forward nudge stays horizontal whatever y
        // forward() returns.
        setPosition(pos.x + fwd.x * 0.15, pos.y + 0.25, pos.z + fwd.z * 0.15);
    }
}
