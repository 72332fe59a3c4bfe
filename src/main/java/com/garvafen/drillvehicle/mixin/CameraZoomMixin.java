package com.garvafen.drillvehicle.mixin;

import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Camera tuning for the drill vehicle — zoom distance and eye position.
 * <p>
 * <b>Distance</b> ({@code drillvehicle$vehicleZoom}): while the followed entity
 * rides a drill vehicle, the third-person distance comes from the config.
 * <p>
 * <b>Position</b> ({@code drillvehicle$seatCamera}): in first person inside a
 * drill vehicle, the eye is moved slightly forward along the vehicle's heading
 * and up.
 */
@Mixin(class_4184.class)
public abstract class CameraZoomMixin {
    /** The entity the camera follows. */
    @Shadow
    private class_1297 field_18711;

    /** Sets the camera position. */
    @Shadow
    protected abstract void method_19327(double x, double y, double z);

    /** Returns the current camera eye position. */
    @Shadow
    public abstract class_243 method_19326();

    /** Uses the configured distance when the followed entity rides a drill vehicle. */
    @ModifyArg(
        method = "setup",
        at     = @At(
            value  = "INVOKE",
            target = "Lnet/minecraft/client/Camera;getMaxZoom(D)D"
        ),
        index  = 0
    )
    private double drillvehicle$vehicleZoom(double distance) {
        // The configured value replaces vanilla's distance outright, and getMaxZoom still runs on
        // it. The focused entity can be null before the camera has one.
        if (this.field_18711 != null && this.field_18711.method_5854() instanceof DrillVehicleEntity) {
            return DrillVehicleConfig.CAMERA_DISTANCE.get().doubleValue();
        }
        return distance;
    }

    /**
     * Shifts a first-person camera slightly forward and up while riding a drill
     * vehicle. Skipped in third person and when not riding one.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void drillvehicle$seatCamera(class_1922 level, class_1297 viewer, boolean detached,
                                         boolean reverse, float partialTick, CallbackInfo ci) {
        // detached is true in third person, where only the zoom change applies.
        if (detached || viewer == null || !(viewer.method_5854() instanceof DrillVehicleEntity vehicle)) {
            return;
        }
        // Same interpolation as the renderer's rotation, so the eye offset follows the drawn
        // heading.
        float yaw = class_3532.method_17821(partialTick, vehicle.field_5982, vehicle.method_36454());
        class_243 fwd = DrillVehicleEntity.forward(yaw);
        // Runs at TAIL, after setup placed the eye, so the offset adds to the final position. Only
        // fwd's x and z are used, scaled by 0.15. The 0.25 rise does not depend on heading.
        class_243 pos = this.method_19326();
        this.method_19327(
            pos.field_1352 + fwd.field_1352 * 0.15,
            pos.field_1351 + 0.25,
            pos.field_1350 + fwd.field_1350 * 0.15
        );
    }
}
