/*
 * Builds the per-frame list of spot lights for drill vehicles near the eye position, refilling a
 * list the caller owns. gather clears the list and walks the client level's rendered entities. It
 * skips vehicles beyond MAX_DISTANCE and vehicles with neither headlights nor reverse active, then
 * adds lamps for the active ones. Lamp positions and aim come from the partial-tick interpolated
 * position and yaw, so the lights follow the vehicle smoothly between ticks. Last, the list is
 * sorted by squared distance to the eye and cut to the configured light limit.
 */
package com.garvafen.drillvehicle.lighting;

import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Gathers the headlight, work-light and reverse-light sources of nearby vehicles into the per-frame
 * light list, nearest first and capped at the configured maximum. In shaft mode the headlights sit
 * at a fixed height and aim much lower.
 */
public final class VehicleLights {
    /**
     * Cone angles in degrees. Each is passed to VehicleLight as a cosine through cos(), and the
     * outer angle is also passed unchanged.
     */
    private static final float HEAD_INNER = 12.0f;
    private static final float HEAD_OUTER = 27.0f;
    private static final float WORK_INNER = 18.0f;
    private static final float WORK_OUTER = 38.0f;
    private static final float REVERSE_INNER = 25.0f;
    private static final float REVERSE_OUTER = 52.0f;
    /**
     * Radius in blocks around the eye. It is compared squared against distanceToSqr, so 160
     * becomes 25600 and no square root is taken.
     */
    private static final double MAX_DISTANCE = 160.0;

    private VehicleLights() { }

    public static void gather(Minecraft minecraft, Vec3 eye, float partialTick, List<VehicleLight> out) {
        // The list is reused across frames, so it is cleared first. With no level loaded it stays
        // empty.
        out.clear();
        if (minecraft.level == null) {
            return;
        }
        // One global multiplier, read once per call, scales the intensity factor of every lamp
        // (1.10, 0.85 and 0.80 below).
        float global = DrillVehicleConfig.BRIGHTNESS.get().floatValue();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof DrillVehicleEntity vehicle) || vehicle.isRemoved()
                    || vehicle.distanceToSqr(eye) > MAX_DISTANCE * MAX_DISTANCE) {
                continue;
            }
            boolean headlights = vehicle.isHeadlightsOn();
            boolean reversing = vehicle.isReversing();
            if (!headlights && !reversing) {
                continue;
            }

            Vec3 origin = vehicle.getPosition(partialTick);
            // Interpolates yaw between the last tick and the current one; rotLerp goes the short
            // way around the ±180° wrap.
            float yaw = Mth.rotLerp(partialTick, vehicle.yRotO, vehicle.getYRot());
            Vec3 fwd = DrillVehicleEntity.forward(yaw);
            // Horizontal perpendicular to fwd, made by mapping (x, z) to (-z, x). For example, fwd
            // (0, 0, 1) gives (-1, 0, 0). Paired lamps are offset sideways along it.
            Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
            boolean shaft = vehicle.isShaftMode();

            if (headlights) {
                // Twin headlights, angled downward; more dust while the drill runs.
                Vec3 beam = tilt(fwd, shaft ? -48.0f : -6.0f);
                int dust = vehicle.isDrillOn() ? 70 : 25;
                // side takes -1 and then 1, so one lamp sits on each side of the centreline, one
                // right-vector length out.
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 source = origin.add(fwd.scale(vehicle.lampForward()))
                            .add(right.scale(side))
                            .add(0.0, shaft ? 1.9 : vehicle.lampHeight(), 0.0);
                    out.add(new VehicleLight(source, beam,
                            1.00f, 0.95f, 0.82f,
                            26.0f, cos(HEAD_INNER), cos(HEAD_OUTER),
                            HEAD_OUTER, 1.10f * global, 0.55f, 16.0f,
                            0.14f, 0.12f, 3.0f, dust));
                }
                // Work light above the seat side, aimed backward and down.
                Vec3 mount = origin.add(fwd.scale(-0.42)).add(right.scale(vehicle.seatSide()))
                        .add(0.0, 2.7, 0.0);
                out.add(new VehicleLight(mount, tilt(fwd.scale(-1.0), -28.0f),
                        1.00f, 0.95f, 0.85f,
                        18.0f, cos(WORK_INNER), cos(WORK_OUTER),
                        WORK_OUTER, 0.85f * global, 0.35f, 10.0f,
                        0.12f, 0.10f, 2.5f, 15));
            }

            if (reversing) {
                // Red reverse lights at the rear, aimed backward and down.
                Vec3 aim = tilt(fwd.scale(-1.0), -14.0f);
                for (int side = -1; side <= 1; side += 2) {
                    // The rear lamps use fixed offsets: 2.38 behind the origin, 0.97 to each side
                    // and 1.5 up. They do not use the vehicle's lamp getters.
                    Vec3 source = origin.add(fwd.scale(-2.38))
                            .add(right.scale(side * 0.97))
                            .add(0.0, 1.5, 0.0);
                    out.add(new VehicleLight(source, aim,
                            1.00f, 0.12f, 0.07f,
                            9.0f, cos(REVERSE_INNER), cos(REVERSE_OUTER),
                            REVERSE_OUTER, 0.80f * global, 0.20f, 5.0f,
                            0.12f, 0.25f, 2.5f, 0));
                }
            }
        }
        // Sorting happens after every vehicle is gathered, so the cap keeps the lamps nearest the
        // eye across all vehicles, not per vehicle.
        out.sort(Comparator.comparingDouble(light -> light.origin().distanceToSqr(eye)));
        int max = DrillVehicleConfig.MAX_LIGHTS.get();
        // subList().clear() removes the tail in place. For example, 7 lamps with a maximum of 4
        // drops the three farthest, and a maximum of 0 empties the list.
        if (out.size() > max) {
            out.subList(max, out.size()).clear();
        }
    }

    /** Tilts a horizontal vector by the given pitch in degrees; negative values aim downward. */
    private static Vec3 tilt(Vec3 horizontal, float degrees) {
        // Pitches a vector up or down from the horizontal. The x and z parts are scaled by cos and
        // y is set to sin, so any y in the input is ignored. For example, -6° gives y ≈ -0.105 and
        // horizontal parts ×0.995.
        double radians = Math.toRadians(degrees);
        // Normalizing keeps the result unit length even when the horizontal input is not.
        return new Vec3(horizontal.x * Math.cos(radians), Math.sin(radians),
                horizontal.z * Math.cos(radians)).normalize();
    }

    private static float cos(float degrees) {
        // Turns a cone angle into its cosine; for example, 27° gives about 0.891.
        return (float) Math.cos(Math.toRadians(degrees));
    }
}
