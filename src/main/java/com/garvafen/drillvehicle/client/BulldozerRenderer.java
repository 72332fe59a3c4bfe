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
 * Bulldozer renderer: everything outside the bone named "glass" renders as cutout, the glass bone
 * renders in a second translucent pass, and vehicle state drives the indicator bones' brightness:
 * headlight bones follow the headlights, taillights brighten while reversing, and the beacon bones
 * flash while the drill is on. Storage crate bones show only for the installed storage tier.
 */
public class BulldozerRenderer extends GeoEntityRenderer<DrillVehicleEntity> {

  /** Bone holding every glass quad of the chassis. */
  private static final String GLASS_BONE = "glass";

  /** Height above the entity origin, in blocks, that the visual pitch pivots around. */
  private static final float PIVOT_HEIGHT = 1.25f;

  /** Opaque white tint. */
  private static final int WHITE = -1;

  /** Packed light value for full block and sky light. */
  private static final int FULL_BRIGHT = 15_728_880;

  /**
   * Used in place of the model's texture while the vehicle is plated.
   */
  private static final ResourceLocation PLATED_TEXTURE =
      ResourceLocation.fromNamespaceAndPath(
          "drillvehicle", "textures/entity/bulldozer_netherite.png");

  /** True only while the glass layer re-renders the model. */
  private boolean glassPass;

  public BulldozerRenderer(EntityRendererProvider.Context context) {
    super(context, new BulldozerModel());
    // Shadow radius, in blocks.
    shadowRadius = 1.8f;

    // Re-render the same cubes a second time with a translucent type; only the glass bone passes
    addRenderLayer(
        new GeoRenderLayer<>(this) {
          @Override
          public void render(
              PoseStack poseStack,
              DrillVehicleEntity animatable,
              BakedGeoModel bakedModel,
              @Nullable RenderType renderType,
              MultiBufferSource bufferSource,
              @Nullable VertexConsumer buffer,
              float partialTick,
              int packedLight,
              int packedOverlay) {
            // Takes the texture from the renderer, so the glass pass uses the same texture, plated
            // or not, as the cutout pass.
            RenderType glass = DrillRenderTypes.glass(getTextureResource(animatable));
            // While this flag is set, renderCubesOfBone draws only the glass bone. The finally
            // block clears it even if reRender throws, so a failed frame cannot leave the next
            // main pass drawing glass only.
            glassPass = true;
            try {
              getRenderer()
                  .reRender(
                      bakedModel,
                      poseStack,
                      bufferSource,
                      animatable,
                      glass,
                      bufferSource.getBuffer(glass),
                      partialTick,
                      packedLight,
                      packedOverlay,
                      WHITE);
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
  protected void applyRotations(
      DrillVehicleEntity animatable,
      PoseStack poseStack,
      float ageInTicks,
      float rotationYaw,
      float partialTick,
      float nativeScale) {
    // Yaw is interpolated from the previous and current entity rotation, and the yaw passed in is
    // not used. rotLerp takes the short way round: from 179 to -179 it moves 2 degrees, not 358.
    float yaw =
        Mth.rotLerp(partialTick, animatable.yRotO, animatable.getYRot());
    super.applyRotations(animatable, poseStack, ageInTicks, yaw, partialTick, nativeScale);

    // Pitch the model to the slope
    float pitch = animatable.getVisualPitch(partialTick);
    // Below 0.05 degrees the tilt is skipped, so flat ground adds no transforms.
    if (Math.abs(pitch) > 0.05f) {
      // Pivot around the seat position
      float pivotZ = (float) -animatable.seatForward();
      // Translate, rotate, then translate back, in that order. This rotates around the point (0,
      // 1.25, -seatForward) instead of the entity origin, so the seat stays in place while the
      // chassis tilts.
      poseStack.translate(0, PIVOT_HEIGHT, pivotZ);
      poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
      poseStack.translate(0, -PIVOT_HEIGHT, -pivotZ);
    }
  }

  /**
   * No backface culling, so single-sided faces stay visible from both sides.
   */
  @Override
  public RenderType getRenderType(
      DrillVehicleEntity animatable,
      ResourceLocation texture,
      @Nullable MultiBufferSource bufferSource,
      float partialTick) {
    // Plain cutout without backface culling
    return RenderType.entityCutoutNoCull(texture);
  }

  @Override
  public void renderCubesOfBone(
      PoseStack poseStack,
      GeoBone bone,
      VertexConsumer buffer,
      int packedLight,
      int packedOverlay,
      int colour) {
    // Each pass draws exactly one half of the chassis: glass alone on the translucent pass,
    // everything else on the solid pass.
    if (GLASS_BONE.equals(bone.getName()) == glassPass) {
      super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }
  }

  @Override
  public void renderRecursively(
      PoseStack poseStack,
      DrillVehicleEntity animatable,
      GeoBone bone,
      RenderType renderType,
      MultiBufferSource bufferSource,
      VertexConsumer buffer,
      boolean isReRender,
      float partialTick,
      int packedLight,
      int packedOverlay,
      int colour) {
    String name = bone.getName();

    // Storage-module crates: crate_N needs storage tier N
    if (name.startsWith("crate_")) {
      // The tier is read from the last character only: "crate_3" needs storage tier 3. Tiers above
      // 9 cannot be expressed this way.
      int needed = name.charAt(name.length() - 1) - '0';
      if (animatable.upgradeTier(UpgradeType.STORAGE) < needed) {
        // Returning before super also skips every child bone of the crate.
        return;
      }
    }

    // Indicator bones scale `colour` by a brightness multiplier (<0.5 unlit, >=0.5 emissive
    // full-bright); -1 leaves the bone untouched
    float brightness;
    switch (name) {
      case "headlights", "headlights_roof", "rear_work_lights" ->
          brightness = animatable.isHeadlightsOn() ? 1f : 0.45f;
      case "taillights" ->
          // Full while reversing; the headlights give a dimmer second degree
          brightness =
              animatable.isReversing() ? 1f : (animatable.isHeadlightsOn() ? 0.55f : 0.4f);
      case "beacons" ->
          // Flash with a 6-tick phase only while the drill is on
          brightness =
              animatable.isDrillOn() && (animatable.tickCount / 6) % 2 == 0 ? 1f : 0.45f;
      default -> brightness = -1f;
    }

    // The default of -1 leaves both colour and packedLight unchanged.
    if (brightness >= 0f) {
      if (brightness >= 0.5f) {
        // Emissive: pack full brightness so the bone keeps glowing in the dark
        packedLight = FULL_BRIGHT;
      }
      // Scale the RGB channels of the tint, keeping alpha
      int red = Mth.clamp(Math.round(((colour >> 16) & 0xFF) * brightness), 0, 255);
      int grn = Mth.clamp(Math.round(((colour >> 8) & 0xFF) * brightness), 0, 255);
      int blu = Mth.clamp(Math.round((colour & 0xFF) * brightness), 0, 255);
      // Alpha is kept as it was. Example: WHITE at brightness 0.45 gives round(255 * 0.45) = 115
      // (0x73) per channel, so the tint becomes 0xFF737373.
      colour = (colour & 0xFF000000) | (red << 16) | (grn << 8) | blu;
    }

    // The adjusted light and tint are passed on to super.
    super.renderRecursively(
        poseStack,
        animatable,
        bone,
        renderType,
        bufferSource,
        buffer,
        isReRender,
        partialTick,
        packedLight,
        packedOverlay,
        colour);
  }
}
