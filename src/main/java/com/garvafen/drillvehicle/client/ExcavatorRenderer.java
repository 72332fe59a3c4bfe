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
 * The excavator body. Storage crate bones are hidden until enough storage upgrades are
 * installed, and light bones are dimmed or lit by the vehicle's state.
 *
 * The glass panes live in a dedicated "glass" bone, which is skipped in the main pass and
 * drawn alone in a second pass with its own render type.
 */
public class ExcavatorRenderer extends GeoEntityRenderer<DrillVehicleEntity> {

    private static final String GLASS_BONE = "glass";

    /** Height, in blocks, of the point the body tips around when pitched. */
    private static final float PIVOT_HEIGHT = 1.25f;

    private static final int WHITE = 0xFFFFFFFF;
    /** Maximum block and sky light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** Plated entities get the netherite texture. */
    private static final ResourceLocation PLATED_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("drillvehicle", "textures/entity/excavator_netherite.png");

    private boolean glassPass;

    public ExcavatorRenderer(EntityRendererProvider.Context context) {
        super(context, new ExcavatorModel());
        this.shadowRadius = 1.8f;
        // Glass pass: re-render the model with the glass render type while only the glass
        // bone draws its cubes.
        addRenderLayer(new GeoRenderLayer<DrillVehicleEntity>(this) {
            @Override
            public void render(PoseStack poseStack, DrillVehicleEntity animatable, BakedGeoModel bakedModel, @Nullable RenderType renderType, MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
                RenderType glass = DrillRenderTypes.glass(getTextureResource(animatable));
                // The flag is set only around this re-render. The finally block clears it even on
                // an exception; otherwise every non-glass bone would stay hidden in later frames.
                glassPass = true;
                try {
                    getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glass, bufferSource.getBuffer(glass), partialTick, packedLight, packedOverlay, WHITE);
                } finally {
                    glassPass = false;
                }
            }
        });
    }

    /** Plates swap only the texture, so every animation keyframe still applies. */
    @Override
    public ResourceLocation getTextureLocation(DrillVehicleEntity animatable) {
        return animatable.isPlated() ? PLATED_TEXTURE : super.getTextureLocation(animatable);
    }

    /**
     * Uses the entity's own interpolated yaw, then tips the body by its visual pitch
     * around a pivot at the seat position.
     */
    @Override
    protected void applyRotations(DrillVehicleEntity animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // rotLerp takes the short way across the ±180 seam. For example, 179 to -179 blends over 2
        // degrees, not 358.
        float yaw = Mth.rotLerp(partialTick, animatable.yRotO, animatable.getYRot());
        super.applyRotations(animatable, poseStack, ageInTicks, yaw, partialTick, nativeScale);
        float pitch = animatable.getVisualPitch(partialTick);
        // Near-level pitches (0.05 degrees or less) skip the pivot transform.
        if (Math.abs(pitch) > 0.05f) {
            // Translating to the pivot, rotating and translating back makes the body tip around
            // the seat point rather than the entity origin.
            float pivotZ = (float) -animatable.seatForward();
            poseStack.translate(0, PIVOT_HEIGHT, pivotZ);
            poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
            poseStack.translate(0, -PIVOT_HEIGHT, -pivotZ);
        }
    }

    @Override
    public RenderType getRenderType(DrillVehicleEntity animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /** The glass bone draws only in the glass pass; every other bone only outside it. */
    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // The equality holds for the glass bone only in the glass pass, and for every other bone
        // only outside it.
        if (GLASS_BONE.equals(bone.getName()) == glassPass) super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    /**
     * Hides storage crates beyond the installed storage tier, and dims or fully lights
     * the light bones depending on headlights, reversing and drill state.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, DrillVehicleEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        String name = bone.getName();
        if (name.startsWith("crate_")) {
            // The last character is read as a digit, so "crate_3" shows only from storage tier 3.
            // At tier 0 every crate is hidden.
            int needed = name.charAt(name.length() - 1) - '0';
            if (animatable.upgradeTier(UpgradeType.STORAGE) < needed) return;
        }
        // Brightness factor for light bones; -1 leaves the bone untouched. Bright lights
        // also get full light, and the vertex colour is scaled by the factor.
        float glow = switch (name) {
            case "headlights", "headlights_roof", "rear_work_lights" -> animatable.isHeadlightsOn() ? 1f : 0.45f;
            case "taillights" -> animatable.isReversing() ? 1f : animatable.isHeadlightsOn() ? 0.55f : 0.4f;
            // Beacons blink in 6-tick halves while the drill runs and stay dimmed otherwise.
            case "beacons" -> animatable.isDrillOn() && (animatable.tickCount / 6) % 2 == 0 ? 1f : 0.45f;
            default -> -1f;
        };
        if (glow >= 0f) {
            // Only factors of 0.5 and above get full light. Taillights at 0.55 (headlights on)
            // glow; 0.45 and 0.4 keep world lighting.
            if (glow >= 0.5f) packedLight = FULL_BRIGHT;
            // Each channel is scaled, so a red of 200 at 0.45 becomes 90. Alpha is kept.
            int r = Mth.clamp(Math.round(((colour >> 16) & 0xFF) * glow), 0, 255);
            int g = Mth.clamp(Math.round(((colour >> 8) & 0xFF) * glow), 0, 255);
            int b = Mth.clamp(Math.round((colour & 0xFF) * glow), 0, 255);
            colour = (colour & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }
}
