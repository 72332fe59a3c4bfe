/*
 * Draws the drill vehicle with the feller buncher model in two passes that share the glassPass
 * flag. The normal pass uses a cutout render type and skips the glass bone's cubes. A render layer
 * then sets the flag and re-renders the same baked model with a translucent glass type, drawing
 * only that bone. Before drawing, the pose is yawed by the entity's interpolated rotation and
 * pitched about a pivot at the seat. While walking the bone tree, crate bones are dropped below
 * the needed storage tier, and lamp bones get their light and colour from the vehicle's state.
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
 * Feller buncher renderer: tilts the body with the vehicle's pitch, hides crates
 * by storage tier, shades the lamps, and draws the translucent cab glass in a
 * second pass.
 */
public class FellerBuncherRenderer extends GeoEntityRenderer<DrillVehicleEntity> {

    /**
     * Name of the one bone drawn in the glass pass and skipped in the normal pass.
     */
    private static final String GLASS_BONE = "glass";

    private static final ResourceLocation PLATED_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "drillvehicle", "textures/entity/feller_buncher_netherite.png");

    /** Height of the pitch pivot above the origin. */
    private static final float PIVOT_HEIGHT = 1.25f;

    /**
     * As an int, -1 sets every colour and alpha channel to 255, so the glass pass draws untinted.
     */
    private static final int WHITE = -1;

    private static final int FULL_BRIGHT = 15728880;

    /**
     * True only while the glass layer's re-render runs; renderCubesOfBone reads it to choose which
     * cubes to draw.
     */
    private boolean glassPass;

    public FellerBuncherRenderer(EntityRendererProvider.Context context) {
        super(context, new FellerBuncherModel());
        this.shadowRadius = 1.8f;
        addRenderLayer(new GeoRenderLayer<>(this) {
            @Override
            public void render(PoseStack poseStack, DrillVehicleEntity animatable, BakedGeoModel bakedModel,
                    @Nullable RenderType renderType, MultiBufferSource bufferSource,
                    @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
                RenderType glass = DrillRenderTypes.glass(getTextureResource(animatable));
                // Set before reRender and cleared in finally, so an exception in the glass pass
                // cannot leave later normal passes drawing only glass.
                glassPass = true;
                try {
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
        // Plated vehicles swap to the netherite texture; others keep the texture the model
        // supplies.
        return animatable.isPlated() ? PLATED_TEXTURE : super.getTextureLocation(animatable);
    }

    @Override
    protected void applyRotations(DrillVehicleEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        // Use the entity's own interpolated yaw instead of the supplied one.
        rotationYaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        super.applyRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);
        // This runs after the yaw from super, so the pitch turns about the body's own sideways
        // axis, not the world's; pitches of 0.05 or less are skipped, the same cut the model makes
        // before solving the arm.
        float pitch = entity.getVisualPitch(partialTick);
        if (Math.abs(pitch) > 0.05f) {
            float front = (float) -entity.seatForward();
            // Pitch the body about a pivot at the seat, PIVOT_HEIGHT up.
            poseStack.translate(0, PIVOT_HEIGHT, front);
            poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
            // This translate undoes the first one, so only the rotation about the pivot stays in
            // the pose.
            poseStack.translate(0, -PIVOT_HEIGHT, -front);
        }
    }

    @Override
    public RenderType getRenderType(DrillVehicleEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Cutout without back-face culling for the main pass; the glass pass hands its own render
        // type to reRender.
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        // Only this bone's own name is checked, so children of the glass bone still follow their
        // own names.
        if (GLASS_BONE.equals(bone.getName()) == glassPass) {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        }
    }

    /** A "crate_N" bone is hidden until the storage upgrade reaches tier N;
     *  lamp bones are dimmed or drawn full-bright by the vehicle's state. */
    @Override
    public void renderRecursively(PoseStack poseStack, DrillVehicleEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int colour) {
        String boneName = bone.getName();
        if (boneName.startsWith("crate_")) {
            // Only the last character is read as a digit: for "crate_3", needed is 3, so the bone
            // shows from storage tier 3 upward.
            int needed = boneName.charAt(boneName.length() - 1) - '0';
            if (animatable.upgradeTier(UpgradeType.STORAGE) < needed) {
                // Returning before super skips this bone and all of its children.
                return;
            }
        }
        // The default of -1 marks a bone that is not a lamp and leaves its light and colour
        // untouched.
        float lit = switch (boneName) {
            case "headlights", "headlights_roof", "rear_work_lights" -> animatable.isHeadlightsOn() ? 1f : 0.45f;
            // Taillights are at full when reversing; with headlights on they reach 0.55, above the
            // 0.5 full-bright cut, and otherwise they stay at 0.4 in world light.
            case "taillights" -> animatable.isReversing() ? 1f : animatable.isHeadlightsOn() ? 0.55f : 0.4f;
            // Beacons flash while the drill is on.
            case "beacons" -> animatable.isDrillOn() && (animatable.tickCount / 6) % 2 == 0 ? 1f : 0.45f;
            default -> -1f;
        };
        if (lit >= 0) {
            // A level of 0.5 or more ignores world light, so headlights that are on (1) draw
            // full-bright, while headlights that are off (0.45) keep world light and are only
            // dimmed.
            if (lit >= 0.5f) packedLight = FULL_BRIGHT;
            // Dim the vertex colour, keeping its alpha.
            int r = Mth.clamp(Math.round(((colour >> 16) & 0xFF) * lit), 0, 255);
            int g = Mth.clamp(Math.round(((colour >> 8) & 0xFF) * lit), 0, 255);
            int b = Mth.clamp(Math.round((colour & 0xFF) * lit), 0, 255);
            // Example: a white colour at 0.45 gives each channel round(255 × 0.45) = 115, with
            // alpha still 255.
            colour = (colour & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
    }
}
