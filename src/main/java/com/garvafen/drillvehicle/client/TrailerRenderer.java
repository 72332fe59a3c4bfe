/*
 * Draws the trailer body and then its load as real item models on the bed, both inside one pose
 * shifted by the entity's hitch correction. Load slots fill two 4 x 6 layers first and spill into
 * a 2-wide group on top, capped at TrailerEntity.SLOTS; block-like items stand in cells and flat
 * ones lie turned. Cargo bones are hidden, and taillights take their brightness from the towing
 * tractor known on the client. An item that throws while rendering goes into a static set shared
 * by all trailer renderers and is not drawn again.
 */
package com.garvafen.drillvehicle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;
import com.garvafen.drillvehicle.entity.TrailerEntity;

import java.util.HashSet;
import java.util.List;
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
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders the trailer and draws its load as items laid out on the bed.
 */
public class TrailerRenderer extends GeoEntityRenderer<TrailerEntity> {

    private static final int FULL_BRIGHT = 0x00F000F0;

    /** Grid cell size, bed height and the z of the front row. */
    private static final float CELL = 0.5f;
    private static final float FLOOR = 1.0625f;
    private static final float FRONT_ROW = 1.125f;

    /** Items per layer: four across, six rows. */
    private static final int PER_LAYER = 24;

    /** Items placed in the two bed layers; the rest go in the small top group. */
    private static final int IN_WALLS = 2 * PER_LAYER;

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Items whose rendering threw once; they are skipped from then on. */
    private static final Set<Item> FAILED = new HashSet<>();

    public TrailerRenderer(EntityRendererProvider.Context context) {
        super(context, new TrailerModel());
        this.shadowRadius = 1.4f;
    }

    @Override
    protected void applyRotations(TrailerEntity animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        super.applyRotations(animatable, poseStack, ageInTicks,
                Mth.rotLerp(partialTick, animatable.yRotO, animatable.getYRot()), partialTick, nativeScale);
    }

    @Override
    public void render(TrailerEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Offset by the hitch correction before drawing the body and its load
        Vec3 shift = entity.hitchCorrection(partialTick);
        // Pushed first so the shift covers both body and load and is undone by the popPose at the
        // end.
        poseStack.pushPose();
        poseStack.translate(shift.x, shift.y, shift.z);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // Drawn after super.render has restored the pose, so the load is outside GeckoLib's
        // rotations and renderLoad applies the yaw itself.
        renderLoad(entity, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    private void renderLoad(TrailerEntity entity, float partialTick, PoseStack poseStack,
                            MultiBufferSource buffers, int packedLight) {
        List<ItemStack> load = entity.getLoad();
        // An empty load returns before touching the item renderer or the pose stack.
        if (load.isEmpty()) {
            return;
        }
        ItemRenderer items = Minecraft.getInstance().getItemRenderer();
        poseStack.pushPose();
        // Rotate into the trailer's own frame
        poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        // Stops at the smaller of the list size and TrailerEntity.SLOTS, so extra stacks are never
        // drawn.
        for (int slot = 0; slot < load.size() && slot < TrailerEntity.SLOTS; slot++) {
            float x;
            float z;
            float y;
            if (slot < IN_WALLS) {
                // Two layers of a 4 x 6 grid on the bed
                int position = slot % PER_LAYER;
                // Worked example: slot 29 is layer 1, position 5, column 1, row 1. That gives x =
                // (1 − 1.5) × 0.5 = −0.25, z = 1.125 − 0.5 = 0.625 and y = 1.0625 + 0.5 × 1.5 =
                // 1.8125.
                x = (position % 4 - 1.5f) * CELL;
                z = FRONT_ROW - (position / 4) * CELL;
                y = FLOOR + CELL * (slot / PER_LAYER + 0.5f);
            } else {
                // The remaining slots in a 2-wide group on top
                int position = slot - IN_WALLS;
                // Slot 51 is position 3, so x = (1 − 0.5) × 0.5 = 0.25 and z = 0.375 − 0.5 =
                // −0.125, at the fixed height 2.3125.
                x = (position % 2 - 0.5f) * CELL;
                z = 0.375f - (position / 2) * CELL;
                y = 2.3125f;
            }

            ItemStack stack = load.get(slot);
            // Failures are tracked per item, so one bad stack hides every stack of that item in
            // every trailer from then on.
            if (FAILED.contains(stack.getItem())) {
                continue;
            }
            // Pushed before the try and popped after the catch, so a throw mid-transform still
            // leaves the stack balanced.
            poseStack.pushPose();
            try {
                BakedModel model = items.getModel(stack, entity.level(), null, slot);
                poseStack.translate(x, y, z);
                // Block-like means 3D in the GUI and either no custom renderer or a BlockItem.
                // Everything else takes the flat branch.
                if (model.isGui3d() && (!model.isCustomRenderer() || stack.getItem() instanceof BlockItem)) {
                    // Block-like models fill the cell, slightly shrunk
                    poseStack.scale(0.97f, 0.97f, 0.97f);
                } else {
                    // Flat items lie down, each turned differently, at half size
                    poseStack.translate(0.0f, -0.225f, 0.0f);
                    // Lowered by 0.225 and turned 90 degrees about X so the item lies flat.
                    poseStack.mulPose(Axis.XP.rotationDegrees(90.0f));
                    // Spun by slot × 47 mod 360, so neighbours don't line up; for example, slot 3
                    // gives 141 degrees.
                    poseStack.mulPose(Axis.ZP.rotationDegrees(slot * 47 % 360));
                    poseStack.scale(0.5f, 0.5f, 0.5f);
                }
                items.render(stack, ItemDisplayContext.FIXED, false, poseStack, buffers, packedLight,
                        OverlayTexture.NO_OVERLAY, model);
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are caught. The item is recorded before logging, and the
                // check above stops it rendering again, so each failing item warns once.
                FAILED.add(stack.getItem());
                LOGGER.warn("Drill Vehicle: not showing {} in trailers, it failed to render", stack.getItem(), e);
            }
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    @Override
    public RenderType getRenderType(TrailerEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, TrailerEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        String name = bone.getName();

        // The load is drawn from the real items, so the modelled cargo bones are hidden
        if (name.startsWith("cargo_")) {
            // Returning before super drops the bone together with its children.
            return;
        }

        if ("taillights".equals(name)) {
            // Taillights follow the towing tractor's lights
            DrillVehicleEntity tow = animatable.getTowClient();
            // With no tow known on the client, glow is the dim 0.4. Otherwise it is 1.0 when
            // reversing, 0.55 with headlights on, and 0.4 otherwise.
            float glow = tow == null ? 0.4F : tow.isReversing() ? 1.0F : tow.isHeadlightsOn() ? 0.55F : 0.4F;
            if (glow >= 0.5F) {
                packedLight = FULL_BRIGHT;
            }
            int r = Mth.clamp(Math.round(((colour >> 16) & 0xFF) * glow), 0, 255);
            int g = Mth.clamp(Math.round(((colour >> 8) & 0xFF) * glow), 0, 255);
            int b = Mth.clamp(Math.round((colour & 0xFF) * glow), 0, 255);
            // Each channel is scaled and rounded with alpha kept: 255 at 0.55 gives 140.25, which
            // rounds to 140.
            colour = (colour & 0xFF000000) | (r << 16) | (g << 8) | b;
        }

        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
    }
}
