package com.garvafen.drillvehicle.lighting;

import net.minecraft.world.phys.Vec3;

/**
 * One spot light for a frame: world origin, unit direction, colour, reach and cone (cosines, plus
 * the outer half-angle in degrees for the shadow frustum), beam, lens glow, near spill and dust.
 */
public record VehicleLight(Vec3 origin, Vec3 direction, float red, float green, float blue,
        float range, float cosInner, float cosOuter, float outerDegrees, float intensity,
        float beamOpacity, float beamRange, float lensRadius, float spill, float spillRadius, int dust) {
}
