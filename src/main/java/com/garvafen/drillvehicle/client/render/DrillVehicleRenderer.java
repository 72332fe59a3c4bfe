package com.garvafen.drillvehicle.client.render;

import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.item.UpgradeType;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5617;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * GeckoLib renderer for the drill vehicle.
 *
 * Solid cubes are drawn in the normal pass and the glass bone in a separate translucent pass.
 * Storage crates show according to the storage tier, the drill is tinted by its tier, and the
 * lamp bones glow depending on the vehicle's state.
 */
public class DrillVehicleRenderer extends GeoEntityRenderer<DrillVehicleEntity> {
    /** Bone whose cubes are the see-through pieces. */
    private static final String GLASS_BONE = "glass";

    /** Set while the glass layer pass re-renders {@link #GLASS_BONE}. */
    private boolean glassPass;

    public DrillVehicleRenderer(class_5617.class_5618 context) {
        super(context, new DrillVehicleModel());
        this.field_4673 = 1.8f;
        // Second pass: re-renders the model with the glass render type, drawing only the glass bone.
        addRenderLayer(new GeoRenderLayer<DrillVehicleEntity>(this) {
            @Override
            public void render(class_4587 poseStack, DrillVehicleEntity animatable, BakedGeoModel bakedModel,
                               class_1921 renderType, class_4597 bufferSource, class_4588 buffer,
                               float partialTick, int packedLight, int packedOverlay) {
                class_1921 glass = DrillRenderTypes.glass(getTextureResource(animatable));

                // The flag must be reset in finally. If an exception left it true, later normal
                // passes would draw only the glass bone.
                glassPass = true;
                try {
                    getRenderer().reRender(
                            bakedModel, poseStack, bufferSource, animatable, glass,
                            bufferSource.getBuffer(glass), partialTick, packedLight, packedOverlay,
                            1f, 1f, 1f, 1f);
                } finally {
                    glassPass = false;
                }
            }
        });
    }

    @Override
    protected void applyRotations(DrillVehicleEntity animatable, class_4587 poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        // Rotate by the entity's interpolated yaw instead of the passed-in yaw.
        float yaw = class_3532.method_17821(partialTick, animatable.field_5982, animatable.method_36454());
        // Heading comes from the entity's own yaw fields, the same way the camera mixin computes
        // it, so model and first-person view turn together.
        super.applyRotations(animatable, poseStack, ageInTicks, yaw, partialTick);
    }

    @Override
    public class_1921 getRenderType(DrillVehicleEntity animatable, class_2960 texture,
                                    @Nullable class_4597 bufferSource, float partialTick) {
        // Cutout without back-face culling; the glass is drawn in its own pass.
        return class_1921.method_23578(texture);
    }

    /** Keeps solid and glass model groups in separate render passes. */
    @Override
    public void renderCubesOfBone(class_4587 poseStack, GeoBone bone, class_4588 buffer, int packedLight,
                                  int packedOverlay, float red, float green, float blue, float alpha) {
        // Normal pass: every bone but "glass". Glass pass: only "glass". The test uses this bone's
        // own name, so children of the glass bone still draw as solid.
        if (GLASS_BONE.equals(bone.getName()) != glassPass) return;
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Hides crates above the fitted storage tier, tints the drill by its tier and lights the lamp
     * bones.
     */
    @Override
    public void renderRecursively(class_4587 poseStack, DrillVehicleEntity animatable, GeoBone bone,
                                  class_1921 renderType, class_4597 bufferSource, class_4588 buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        String name = bone.getName();

        /* Crate bones end in the storage tier they need. */
        if (name.startsWith("crate_")) {
            // The last character is read as a digit, so "crate_2" needs storage tier 2. Returning
            // before super skips the bone and its whole subtree.
            int needed = name.charAt(name.length() - 1) - '0';
            if (animatable.upgradeTier(UpgradeType.STORAGE) < needed) return;
        }

        if ("drill".equals(name)) {
            // Tiers outside 1 to 3 leave the colour untouched. Scaled colours are passed down, so
            // child bones inherit the tint.
            switch (animatable.upgradeTier(UpgradeType.DRILL)) {
                /* Tint per drill tier. */
                case 1 -> { red *= 0.92f; green *= 0.96f; }
                case 2 -> { red *= 0.45f; green *= 0.98f; blue *= 0.95f; }
                case 3 -> { red *= 0.42f; green *= 0.36f; blue *= 0.42f; }
                default -> {}
            }
        }

        /*
         * Lamp bones: the colour is scaled by the glow, and bright enough lamps render at full
         * light.
         */
        float glow = -1f;
        switch (name) {
            case "headlights", "headlights_roof", "rear_work_lights" ->
                    glow = animatable.isHeadlightsOn() ? 1f : 0.45f;
            case "taillights" ->
                    glow = animatable.isReversing() ? 1f
                            : (animatable.isHeadlightsOn() ? 0.55f : 0.40f);
            case "beacons" ->
                    glow = animatable.isDrillOn() && animatable.field_6012 / 6 % 2 == 0 ? 1f : 0.45f;
            default -> {}
        }
        // -1 marks bones that are not lamps, which keep their colour and light.
        if (glow >= 0f) {
            // Only glow of 0.5 or more swaps world light for 15_728_880. For example, taillights
            // at 0.55 get it, while 0.40 and 0.45 keep world light and are only darkened.
            if (glow >= 0.5f) packedLight = 15_728_880;
            red *= glow;
            green *= glow;
            blue *= glow;
        }

        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
