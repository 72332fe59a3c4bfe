/*
 * Draws the drill vehicle in two passes: the main pass draws every bone but the glass one with a
 * cutout type, then a render layer replays the model with a glass render type while glassPass
 * limits drawing to the glass bone's cubes. glassPass is instance state shared by the layer and
 * renderCubesOfBone, so it must be set before the replay and cleared after it. The body is also
 * yawed from interpolated rotation and pitched about a pivot, crate bones above the storage tier
 * are hidden, and lamp bones are dimmed or lit from the vehicle's state.
 */
package com.garvafen.drillvehicle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.item.UpgradeType;
import com.garvafen.drillvehicle.render.DrillRenderTypes;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renders the tractor body in a cutout pass and its glass bone in a separate translucent layer pass.
 */
public class TractorRenderer extends GeoEntityRenderer<DrillVehicleEntity> {

    private static final String GLASS_BONE = "glass";

    /** Height of the pivot the chassis pitches about. */
    private static final float PIVOT_HEIGHT = 1.25f;
    /**
     * Opaque white tint for the glass replay, which leaves the texture's colours unscaled.
     */
    private static final int WHITE = 0xFFFFFFFF;

    /** Packed light used for lit lamps. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private static final ResourceLocation PLATED_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("drillvehicle", "textures/entity/tractor_netherite.png");

    /** True only while the glass layer replays the body, so every other bone is skipped for that pass. */
    private boolean glassPass;

    public TractorRenderer(EntityRendererProvider.Context context) {
        super(context, new TractorModel());
        this.shadowRadius = 2.0F;
        this.addRenderLayer(new GeoRenderLayer<DrillVehicleEntity>(this) {
            @Override
            public void render(PoseStack poseStack, DrillVehicleEntity animatable, BakedGeoModel bakedModel,
                               @Nullable RenderType renderType, MultiBufferSource bufferSource,
                               @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
                RenderType glass = DrillRenderTypes.glass(getTextureResource(animatable));
                // Setting the flag before reRender makes renderCubesOfBone draw only the glass
                // bone. Clearing it in finally keeps a throw from leaving the next main pass
                // drawing glass alone.
                glassPass = true;
                try {
                    // bufferSource, not the `buffer` handed in: the glass pass needs the glass render type's buffer
                    getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glass,
                            bufferSource.getBuffer(glass), partialTick, packedLight, packedOverlay, WHITE);
                } finally {
                    glassPass = false;
                }
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(DrillVehicleEntity animatable) {
        return animatable.isPlated() ? PLATED_TEXTURE : super.getTextureLocation(animatable);
    }

    @Override
    protected void applyRotations(DrillVehicleEntity animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        // The yaw handed in is ignored. Instead rotLerp blends yRotO and the current yaw, and it
        // wraps across ±180 degrees.
        super.applyRotations(animatable, poseStack,
                ageInTicks, Mth.rotLerp(partialTick, animatable.yRotO, animatable.getYRot()),
                partialTick, nativeScale);

        // Pitch the chassis about the pivot point
        float pitch = animatable.getVisualPitch(partialTick);
        // Pitches within 0.05 degrees of level skip the pivot transform.
        if (Math.abs(pitch) > 0.05F) {
            float pivotZ = (float) -animatable.seatForward();
            // Translate to the pivot, rotate, then translate back, so the chassis turns about (0,
            // 1.25, -seatForward) rather than the entity origin. For example, seatForward 0.5 puts
            // the pivot at z = -0.5.
            poseStack.translate(0.0F, PIVOT_HEIGHT, pivotZ);
            poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
            poseStack.translate(0.0F, -PIVOT_HEIGHT, -pivotZ);
        }
    }

    @Override
    public RenderType getRenderType(DrillVehicleEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // The body uses a cutout type without back-face culling. The glass bone is drawn with
        // DrillRenderTypes.glass only in the layer.
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        // Comparing the name test with glassPass picks the pass: the glass bone's cubes are drawn
        // only with glassPass true, and every other bone's only with it false.
        if (GLASS_BONE.equals(bone.getName()) == glassPass) {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, DrillVehicleEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        String name = bone.getName();

        // Crate bones end in the storage tier they need; hide those above the fitted tier
        if (name.startsWith("crate_")
                && animatable.upgradeTier(UpgradeType.STORAGE) < name.charAt(name.length() - 1) - '0') {
            // The required tier is the last character read as a digit. For crate_3 with storage
            // tier 2, the check 2 < 3 holds, so the bone and its children are skipped because
            // super is never called.
            return;
        }

        // Lamp brightness: dimmed when off, full-bright when lit; -1 for non-lamp bones
        float glow = switch (name) {
            case "rear_work_lights", "headlights", "headlights_roof" -> animatable.isHeadlightsOn() ? 1.0F : 0.45F;
            case "taillights" -> animatable.isReversing() ? 1.0F : animatable.isHeadlightsOn() ? 0.55F : 0.4F;
            // Beacons blink only while the drill is on. tickCount / 6 changes parity every 6
            // ticks, so ticks 0–5 are bright, 6–11 dim, and so on.
            case "beacons" -> animatable.isDrillOn() && (animatable.tickCount / 6) % 2 == 0 ? 1.0F : 0.45F;
            default -> -1.0F;
        };
        if (glow >= 0.0F) {
            // Only glows of 0.5 or more replace the world light with full bright. Lit lamps,
            // including 0.55 taillights, therefore ignore darkness, while dim ones keep it.
            if (glow >= 0.5F) {
                packedLight = FULL_BRIGHT;
            }
            // Each channel is scaled by glow and rounded: white 255 at 0.45 gives 114.75, which
            // rounds to 115.
            int r = Mth.clamp(Math.round(((colour >> 16) & 0xFF) * glow), 0, 255);
            int g = Mth.clamp(Math.round(((colour >> 8) & 0xFF) * glow), 0, 255);
            int b = Mth.clamp(Math.round((colour & 0xFF) * glow), 0, 255);
            // Alpha is kept and the channels are repacked, so white becomes 0xFF737373 at glow
            // 0.45.
            colour = (colour & 0xFF000000) | (r << 16) | (g << 8) | b;
        }

        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
    }
}
