package com.garvafen.drillvehicle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.render.DrillVehicleRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Pitches the model by the vehicle's visual pitch about a pivot above the seat, and uses the plated
 * texture for plated vehicles.
 */
public class TiltedVehicleRenderer extends DrillVehicleRenderer {
    /** Height of the pitch pivot above the vehicle origin, in blocks. */
    private static final float PIVOT_HEIGHT = 1.25F;

    private static final ResourceLocation PLATED_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "drillvehicle", "textures/entity/drill_vehicle_netherite.png");

    public TiltedVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(DrillVehicleEntity animatable) {
        return animatable.isPlated() ? PLATED_TEXTURE : super.getTextureLocation(animatable);
    }

    @Override
    protected void applyRotations(DrillVehicleEntity animatable, PoseStack poseStack,
            float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);
        float tilt = animatable.getVisualPitch(partialTick);
        // A tilt within 0.05 either way leaves the pose unchanged.
        if (Math.abs(tilt) <= 0.05f) return;
        // The pivot sits at the seat's forward offset, negated to model space, and PIVOT_HEIGHT
        // up.
        float pivotZ = (float) -animatable.seatForward();
        // Translating to the pivot, rotating, then translating back tilts the model about that
        // point. Reordering these three calls would swing the model about its origin instead.
        poseStack.translate(0, PIVOT_HEIGHT, pivotZ);
        poseStack.mulPose(Axis.XP.rotationDegrees(-tilt));
        poseStack.translate(0, -PIVOT_HEIGHT, -pivotZ);
    }
}
