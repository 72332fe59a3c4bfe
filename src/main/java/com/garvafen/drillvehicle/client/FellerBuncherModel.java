package com.garvafen.drillvehicle.client;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Feller buncher model: drives the boom arm by inverse kinematics, the hydraulic
 * cylinders and the sliding collars, in the model's own pixel units.
 */
public class FellerBuncherModel extends GeoModel<DrillVehicleEntity> {

    // Arm geometry in model pixels: boom foot, link lengths, rest angles and head pin.
    private static final double FOOT_Y = 27.0, FOOT_Z = -19.0;
    /**
     * Link lengths and rest angles come from the joint points, with angles taken as atan2(y, z) in
     * degrees. Foot (27, -19) to elbow (53, -57) is dy 26, dz -38, so BOOM = sqrt(2120) ≈ 46.04 at
     * 145.62°. Elbow to pin (36, -51) is dy -17, dz 6, so STICK = sqrt(325) ≈ 18.03 at -70.56°.
     */
    private static final double BOOM = 46.0434577;
    private static final double STICK = 18.0277564;
    private static final double BOOM_REST = 145.6196553;
    private static final double STICK_REST = -70.5599652;
    private static final double PIN_Y = 36.0, PIN_Z = -51.0;

    /** Height of the tilt pivot. */
    private static final double TILT_HEIGHT = 1.25;

    /** The three hydraulic cylinders: barrel base, rod eye at rest and the joint pivot the eye turns about. */
    private static final String[] CYLINDERS = {"boom_cyl", "stick_cyl", "head_cyl"};
    /**
     * CYLINDERS, CYL_BASE, CYL_EYE, CYL_PIVOT, CYL_MIDDLE and the lifted array in
     * setCustomAnimations are indexed together, so they must keep the same length and order.
     */
    private static final double[][] CYL_BASE = {
            {19.0, -29.0}, {58.5, -33.5}, {58.2696519, -54.087824}};
    /** Rod eye position at rest (boom/stick/head +0). */
    private static final double[][] CYL_EYE = {
            {43.0594067, -33.552177}, {63.3728937, -60.6610213}, {39.5, -46.5}};
    /**
     * The pivots are the boom foot, the elbow and the head pin, so each eye swings with its own
     * joint's angle.
     */
    private static final double[][] CYL_PIVOT = {{FOOT_Y, FOOT_Z}, {53.0, -57.0}, {PIN_Y, PIN_Z}};
    /**
     * Only the boom and stick cylinders have a middle stage bone.
     */
    private static final boolean[] CYL_MIDDLE = {true, true, false};

    /** Sliding bones and their (x, z) travel at full width. */
    private static final String[] SLIDERS =
            {"collar_left", "collar_right", "side_left", "side_right", "front_left", "front_right"};
    /**
     * Indexed with SLIDERS and scaled by width, so width 0 puts every bone at offset 0. Left and
     * right entries mirror each other in x.
     */
    private static final double[][] SLIDES = {{8, 0}, {-8, 0}, {10.285, -12.257},
            {-10.285, -12.257}, {-6.128, -5.142}, {6.128, -5.142}};

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "drillvehicle", "geo/feller_buncher.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "drillvehicle", "textures/entity/feller_buncher.png");
    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath(
            "drillvehicle", "animations/feller_buncher.animation.json");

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

    @Override
    public void setCustomAnimations(DrillVehicleEntity vehicle, long instanceId,
                                    AnimationState<DrillVehicleEntity> state) {
        float partialTick = state.getPartialTick();
        // reach[0] is the blend, reach[1] and reach[2] locate the target and reach[3] is the wrist
        // angle. A null reach leaves the whole arm at rest.
        float[] reach = vehicle.getFellReach(partialTick);

        double boomDeg = 0, stickDeg = 0, headDeg = 0, wristPitch = 0;
        if (reach != null) {
            double blend = reach[0]; // 0 at rest .. 1 at the target
            double pitch = vehicle.getVisualPitch(partialTick);
            // Same 0.05 threshold the renderer uses before it pitches the body, so the arm and
            // body agree on when pitch is zero.
            if (Math.abs(pitch) <= 0.05) pitch = 0;
            // Target of the head pin, turned against the body pitch about the seat.
            double[] target = turn(reach[1], -reach[2],
                    20, -vehicle.seatForward() * 16, -pitch);
            // Blending from the rest pin means blend 0 solves to the rest pose, where the boom and
            // stick angles are 0.
            double[] ik = solve(
                    PIN_Y + (target[0] - PIN_Y) * blend,
                    PIN_Z + (target[1] - PIN_Z) * blend);
            boomDeg = ik[0];
            stickDeg = ik[1];
            // Keep the head level, compensating for the body pitch.
            headDeg = -(boomDeg + stickDeg) - pitch * blend;
            wristPitch = reach[3] * blend;
        }

        rotate("boom", boomDeg, 0);
        rotate("stick", stickDeg, 0);
        rotate("head", headDeg, 0);
        rotate("wrist", 0, wristPitch);

        // Collars and leaf stages slide out together with the width.
        double wide = vehicle.getFellWide(partialTick);
        // SLIDERS and SLIDES are parallel arrays. A bone missing from the model is skipped.
        for (int i = 0; i < SLIDERS.length; i++) {
            GeoBone bone = getAnimationProcessor().getBone(SLIDERS[i]);
            if (bone != null) {
                bone.setPosX((float) (SLIDES[i][0] * wide));
                bone.setPosZ((float) (SLIDES[i][1] * wide));
            }
        }

        // Hydraulics: aim each barrel at its eye's swung position and extend the
        // rod by the change in length along the rest direction.
        double[] lifted = {boomDeg, stickDeg, headDeg};
        for (int i = 0; i < CYLINDERS.length; i++) {
            double[] base = CYL_BASE[i], eye = CYL_EYE[i];
            double[] live = turn(eye[0], eye[1], CYL_PIVOT[i][0], CYL_PIVOT[i][1], lifted[i]);
            double rx = eye[0] - base[0], rz = eye[1] - base[1];
            double rest = Math.sqrt(rx * rx + rz * rz);
            double lx = live[0] - base[0], lz = live[1] - base[1];
            double stretch = Math.sqrt(lx * lx + lz * lz) - rest;
            // The barrel turns by the change in direction from its base to the eye.
            double tilt = Math.atan2(lx, lz) - Math.atan2(rx, rz);

            rotate(CYLINDERS[i], Mth.wrapDegrees(Math.toDegrees(tilt)), 0);
            // The rod moves along the unit rest direction (rx, rz) / rest. A negative stretch
            // retracts it.
            slide(CYLINDERS[i] + "_rod", stretch * rx / rest, stretch * rz / rest);
            if (CYL_MIDDLE[i]) {
                // The middle stage travels half the rod's distance.
                slide(CYLINDERS[i] + "_mid", stretch * rx / rest / 2, stretch * rz / rest / 2);
            }
        }
    }

    /** Two-link planar inverse kinematics -> (boomDeg, stickDeg). */
    private static double[] solve(double tipY, double tipZ) {
        double y = tipY - FOOT_Y, z = tipZ - FOOT_Z;
        // Clamps the reach into the annulus the two links can cover, so the cosine-rule argument
        // stays valid. The 0.01 keeps it just off the fully folded pose.
        double tipDist = Mth.clamp(Math.sqrt(y * y + z * z), Math.abs(BOOM - STICK) + 0.01, BOOM + STICK);
        double half = Math.toDegrees(Math.acos(Mth.clamp(
                (BOOM * BOOM + tipDist * tipDist - STICK * STICK) / (2 * BOOM * tipDist), -1.0, 1.0)));
        double toward = Math.toDegrees(Math.atan2(y, z));
        double boomDeg = toward + half;
        // A larger sine means a higher elbow Y, so this picks whichever of the two mirror
        // solutions puts the elbow higher.
        if (Math.sin(Math.toRadians(toward - half)) > Math.sin(Math.toRadians(boomDeg))) {
            boomDeg = toward - half; // take the solution with the higher elbow
        }
        double elbowY = FOOT_Y + BOOM * Math.sin(Math.toRadians(boomDeg));
        double elbowZ = FOOT_Z + BOOM * Math.cos(Math.toRadians(boomDeg));
        // Both results are offsets from the rest pose. Subtracting the boom's offset makes the
        // stick angle relative to the boom.
        double boom = Mth.wrapDegrees(boomDeg - BOOM_REST);
        double stick = Mth.wrapDegrees(Math.toDegrees(Math.atan2(tipY - elbowY, tipZ - elbowZ)) - STICK_REST - boom);
        return new double[] {boom, stick};
    }

    /** Rotate a point about a fixed X-axis pivot (model degrees). */
    private static double[] turn(double py, double pz, double cy, double cz, double degrees) {
        // Adds degrees to the point's atan2(y, z) angle about the pivot. For example, (1, 0) about
        // the origin by -90 gives (0, 1).
        double a = Math.toRadians(degrees), dy = py - cy, dz = pz - cz;
        return new double[] {cy + dy * Math.cos(a) + dz * Math.sin(a), cz - dy * Math.sin(a) + dz * Math.cos(a)};
    }

    /** Apply rotation (model degrees) on X and Y. */
    private void rotate(String name, double xDeg, double yDeg) {
        GeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) {
            // Each call sets the rotation from the bone's initial snapshot, so nothing accumulates
            // across frames. Positive degrees become negative radians.
            bone.setRotX(bone.getInitialSnapshot().getRotX() - (float) Math.toRadians(xDeg));
            bone.setRotY(bone.getInitialSnapshot().getRotY() - (float) Math.toRadians(yDeg));
        }
    }

    /** Set a bone's travel along the Y and Z axes (model units). */
    private void slide(String name, double y, double z) {
        GeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setPosY((float) y);
            bone.setPosZ((float) z);
        }
    }
}
