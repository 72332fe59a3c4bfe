package com.garvafen.drillvehicle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.item.UpgradeType;
import com.garvafen.drillvehicle.render.DrillRenderTypes;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renders the paver: swaps to the netherite skin when plated, pitches the
 * hull, keeps the glass bone in its own translucent pass and draws the
 * hopper's load.
 * <p>
 * Pitch rotates about a pivot on the centreline at {@link #PIVOT_HEIGHT}
 * above the ground, at the seat's forward offset, applied after the yaw.
 */
public class PaverRenderer extends GeoEntityRenderer<DrillVehicleEntity> {

    private static final String GLASS_BONE = "glass";
    private static final float PIVOT_HEIGHT = 1.25F;
    private static final int WHITE = 0xFFFFFFFF;
    // Packed light value for full block and sky light.
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Skin used when the vehicle is plated.
     */
    private static final ResourceLocation PLATED_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "drillvehicle", "textures/entity/paver_netherite.png");

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Hopper cell positions (x, y, z in model units), one per shown item
     * of the load.
     */
    private static final float[][] HOPPER_CELLS = {
            {0, 23.9F, -40}, {-8.5F, 23.9F, -40}, {8.5F, 23.9F, -40},
            {0, 23.9F, -48.5F}, {-8.5F, 23.9F, -48.5F}, {8.5F, 23.9F, -48.5F},
            {0, 23.9F, -31.5F}, {-8.5F, 23.9F, -31.5F}, {8.5F, 23.9F, -31.5F},
            {-4.25F, 31.9F, -44}, {4.25F, 31.9F, -36},
    };

    /** Items that already failed to render in the hopper; never retried. */
    private static final Set<Item> FAILED = new HashSet<>();

    /**
     * Set only while the glass layer re-renders the model; renderCubesOfBone reads it to pick
     * which bones draw. The finally below resets it, so a throwing re-render cannot leave later
     * normal passes drawing only glass.
     */
    private boolean glassPass;

    public PaverRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PaverModel());
        this.shadowRadius = 2.0F;

        /*
         * Second pass: re-render the model with the glass render type; only
         * the glass bone draws in it.
         */
        this.addRenderLayer(new GeoRenderLayer<>(this) {
            @Override
            public void render(PoseStack poseStack, DrillVehicleEntity animatable,
                               BakedGeoModel bakedModel, @Nullable RenderType renderType,
                               MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                               float partialTick, int packedLight, int packedOverlay) {
                RenderType glass = DrillRenderTypes.glass(getTextureResource(animatable));
                glassPass = true;
                try {
                    getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable,
                            glass, bufferSource.getBuffer(glass),
                            partialTick, packedLight, packedOverlay, WHITE);
                } finally {
                    glassPass = false;
                }
            }
        });
    }

    /**
     * Draws the hopper's load after the hull, one item model per cell up to
     * the stack's count, following the hull's yaw and pitch.
     */
    @Override
    public void render(DrillVehicleEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The hull draws first; the hopper load is drawn on top in its own pose.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        ItemStack load = entity.getHopperLoad();
        // FAILED is static and never cleared, so an item that threw once stays hidden in every
        // paver until restart.
        if (load.isEmpty() || FAILED.contains(load.getItem())) {
            return;
        }
        ItemRenderer items = Minecraft.getInstance().getItemRenderer();
        poseStack.pushPose();
        try {
            // Same 180 - yaw turn the hull gets, because this pose is outside the model's own
            // rotations.
            poseStack.mulPose(Axis.YP.rotationDegrees(
                    180.0F - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
            // Same pitch about the same pivot as the hull:
            float pitch = entity.getVisualPitch(partialTick);
            // Must stay identical to the pitch step in applyRotations, or the load drifts off the
            // hull at small angles.
            if (Math.abs(pitch) > 0.05F) {
                // Translate, rotate, translate back turns about (0, PIVOT_HEIGHT, pz); a
                // seatForward of 1.5 puts the pivot 1.25 up at z = -1.5.
                float pz = (float) -entity.seatForward();
                poseStack.translate(0.0F, PIVOT_HEIGHT, pz);
                poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
                poseStack.translate(0.0F, -PIVOT_HEIGHT, -pz);
            }
            // One model lookup serves every cell, since all cells show the same stack.
            BakedModel model = items.getModel(load, entity.level(), null, 0);
            // A stack of 64 fills all 11 cells; a stack of 3 fills only the first three.
            int shown = Math.min(load.getCount(), HOPPER_CELLS.length);
            for (int i = 0; i < shown; i++) {
                float[] cell = HOPPER_CELLS[i];
                poseStack.pushPose();
                // Cell coordinates are model units: /16.
                poseStack.translate(-cell[0] / 16.0F, cell[1] / 16.0F, cell[2] / 16.0F);
                poseStack.scale(0.97F, 0.97F, 0.97F);
                items.render(load, ItemDisplayContext.FIXED, false, poseStack, bufferSource,
                        packedLight, OverlayTexture.NO_OVERLAY, model);
                poseStack.popPose();
            }
        } catch (RuntimeException e) {
            // An item that cannot render this way shows nothing rather
            // than crashing the render; the warning names it.
            FAILED.add(load.getItem());
            LOGGER.warn("Drill Vehicle: not showing {} in the paver's hopper, it failed to render",
                    load.getItem(), e);
        } finally {
            // Pops the pose pushed before the try even when rendering threw.
            poseStack.popPose();
        }
    }

    @Override
    public ResourceLocation getTextureLocation(DrillVehicleEntity animatable) {
        return animatable.isPlated() ? PLATED_TEXTURE : super.getTextureLocation(animatable);
    }

    /**
     * Applies the interpolated yaw, then pitches the hull about its pivot.
     */
    @Override
    protected void applyRotations(DrillVehicleEntity animatable, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // The incoming rotationYaw is ignored; yaw is lerped from yRotO the short way round 360
        // degrees.
        float yaw = Mth.rotLerp(partialTick, animatable.yRotO, animatable.getYRot());
        super.applyRotations(animatable, poseStack, ageInTicks, yaw, partialTick, nativeScale);

        float pitch = animatable.getVisualPitch(partialTick);
        if (Math.abs(pitch) > 0.05F) {
            float pz = (float) -animatable.seatForward();
            poseStack.translate(0.0F, PIVOT_HEIGHT, pz);
            poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
            poseStack.translate(0.0F, -PIVOT_HEIGHT, -pz);
        }
    }

    @Override
    public RenderType getRenderType(DrillVehicleEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Cutout with no culling for the hull; the glass bone gets its own render type in the
        // layer pass.
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        /*
         * The glass bone draws only in the glass pass, every other bone
         * only in the normal pass.
         */
        if (GLASS_BONE.equals(bone.getName()) == glassPass) {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        }
    }

    /**
     * Storage crates show according to the storage upgrade tier, and the
     * lamp bones are dimmed or brightened by the vehicle's state.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, DrillVehicleEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int colour) {
        String name = bone.getName();
        // Crates reveal one per storage tier, by the digit ending the bone name:
        if (name.startsWith("crate_")) {
            // "crate_3" gives 3 and shows from storage tier 3 up. The value comes from the last
            // character only, so it must be a digit.
            int needed = name.charAt(name.length() - 1) - '0';
            if (animatable.upgradeTier(UpgradeType.STORAGE) < needed) {
                // Returning before super also skips every child bone of the crate.
                return;
            }
        }
        // Lamps dim when off, beacons also blink while drilling, and the
        // taillights brighten when reversing:
        float glow = switch (name) {
            // Each name gives a brightness factor: 1.0 is full and lower values dim.
            case "headlights", "headlights_roof", "rear_work_lights" ->
                    animatable.isHeadlightsOn() ? 1.0F : 0.45F;
            case "taillights" -> animatable.isReversing() ? 1.0F
                    : animatable.isHeadlightsOn() ? 0.55F : 0.4F;
            case "beacons" -> animatable.isDrillOn()
                    && (animatable.tickCount / 6) % 2 == 0 ? 1.0F : 0.45F;
            // -1 marks bones that are not lamps; their light and colour pass through unchanged.
            default -> -1.0F;
        };
        if (glow >= 0.0F) {
            // Brightly lit fixtures render at full light:
            if (glow >= 0.5F) {
                packedLight = FULL_BRIGHT;
            }
            // Scales RGB and keeps alpha: white at 0.45 gives 255 * 0.45 = 114.75, which rounds to
            // 115, giving 0xFF737373.
            int r = Mth.clamp(Math.round(((colour >> 16) & 0xFF) * glow), 0, 255);
            int g = Mth.clamp(Math.round(((colour >> 8) & 0xFF) * glow), 0, 255);
            int b = Mth.clamp(Math.round((colour & 0xFF) * glow), 0, 255);
            colour = (colour & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
    }

}
