package com.garvafen.drillvehicle.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.item.UpgradeType;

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
 * Draws the vehicle from the Geo model, with the glass bone drawn in a
 * translucent second pass.
 */
public class DrillVehicleRenderer extends GeoEntityRenderer<DrillVehicleEntity> {
    private static final String GLASS_BONE = "glass";
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Packed light with both block and sky light at the maximum level of 15.
     */
    private static final int FULL_BRIGHT = 15728880;

    /** Whether {@link #renderCubesOfBone} is drawing the glass pass. */
    private boolean glassPass;

    public DrillVehicleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DrillVehicleModel());
        this.shadowRadius = 1.8F;

        addRenderLayer(new GeoRenderLayer<>(this) {
            @Override
            public void render(PoseStack poseStack, DrillVehicleEntity animatable, BakedGeoModel bakedModel,
                               @Nullable RenderType renderType, MultiBufferSource bufferSource,
                               @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
                RenderType glass = DrillRenderTypes.glass(getTextureResource(animatable));
                // The flag is cleared in finally, so an exception in the glass pass cannot leave
                // later opaque passes drawing only glass.
                glassPass = true;
                try {
                    // The glass pass starts from an untinted white colour. Per-bone tints and lamp
                    // glow from renderRecursively still apply on top.
                    getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glass,
                            bufferSource.getBuffer(glass), partialTick, packedLight, packedOverlay, WHITE);
                } finally {
                    glassPass = false;
                }
            }
        });
    }

    @Override
    protected void applyRotations(DrillVehicleEntity animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        // Use the entity's interpolated yaw instead of the given render yaw.
        float yaw = Mth.rotLerp(partialTick, animatable.yRotO, animatable.getYRot());
        // rotLerp wraps across the ±180 seam, so the body does not spin the long way round between
        // ticks.
        super.applyRotations(animatable, poseStack, ageInTicks, yaw, partialTick, nativeScale);
    }

    @Override
    public RenderType getRenderType(DrillVehicleEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Cutout without back-face culling.
        return RenderType.entityCutoutNoCull(texture);
    }

    /**
     * The glass bone draws only when glassPass is true, and every other bone only when it is
     * false.
     */
    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        // Both passes walk the whole hierarchy; each draws only its own bones, so
        // the glass stays out of the opaque pass and the body out of the glass pass.
        if (GLASS_BONE.equals(bone.getName()) == glassPass) {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, DrillVehicleEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        String name = bone.getName();

        // Storage crate bones end in the storage tier that shows them.
        if (name.startsWith("crate_")) {
            // Only the final character is read: "crate_2" needs storage tier 2. Returning here
            // also skips all of that bone's children.
            int needed = name.charAt(name.length() - 1) - '0';
            if (animatable.upgradeTier(UpgradeType.STORAGE) < needed) return;
        }

        float red = 1F, green = 1F, blue = 1F;

        // Drill upgrade tiers tint the drill bone.
        if ("drill".equals(name))
            switch (animatable.upgradeTier(UpgradeType.DRILL)) {
                case 1 -> { red = 0.92F; green = 0.96F; }
                case 2 -> { red = 0.45F; green = 0.98F; blue = 0.95F; }
                case 3 -> { red = 0.42F; green = 0.36F; blue = 0.42F; }
            }

        // Light bones: the level scales the vertex colour down rather than
        // washing it toward white; -1 marks a bone that is not a light.
        float glow = switch (name) {
            case "headlights", "headlights_roof", "rear_work_lights" ->
                    animatable.isHeadlightsOn() ? 1F : 0.45F;
            // Brightest while reversing, dimmer with the headlights on, dimmest otherwise.
            case "taillights" ->
                    animatable.isReversing() ? 1F : animatable.isHeadlightsOn() ? 0.55F : 0.4F;
            // The beacons flash while the drill is on.
            case "beacons" ->
                    animatable.isDrillOn() && (animatable.tickCount / 6) % 2 == 0 ? 1F : 0.45F;
            default -> -1F;
        };
        if (glow >= 0) {
            // Lit lamps render at full brightness regardless of surroundings.
            if (glow >= 0.5F) packedLight = FULL_BRIGHT;
            // With taillights at 0.55, the lamp is still full-bright, but its colour is scaled. A
            // dim 0.45 lamp turns a 255 channel into 115.
            red *= glow;
            green *= glow;
            blue *= glow;
        }

        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, tint(colour, red, green, blue));
    }

    private static int tint(int colour, float red, float green, float blue) {
        // When nothing tints, the input colour is returned bit for bit.
        if (red == 1F && green == 1F && blue == 1F) return colour;
        // Each channel is scaled and rounded, so 255 × 0.92 = 234.6 gives 235. Clamping keeps the
        // result within 0 to 255.
        int r = Mth.clamp(Math.round(((colour >> 16) & 0xFF) * red), 0, 255);
        int g = Mth.clamp(Math.round(((colour >> 8) & 0xFF) * green), 0, 255);
        int b = Mth.clamp(Math.round((colour & 0xFF) * blue), 0, 255);
        // The alpha byte is carried over from the input unchanged.
        return (colour & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
