// Stand-in for GeckoLib 4.5's GeoEntityRenderer: an entity renderer that draws a GeckoLib model through the GeoRenderer pipeline.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override public GeoModel<T> getGeoModel() { return model; }
    @Override public T getAnimatable() { return animatable; }
    @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    @Override public ResourceLocation getTextureLocation(T animatable) { return model.getTextureResource(animatable); }

    @Override public RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return GeoRenderer.super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    @Override public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                                 MultiBufferSource bufferSource, int packedLight) {
        defaultRender(poseStack, entity, bufferSource, null, null, entityYaw, partialTick, packedLight);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                                    VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                                    int packedOverlay, int colour) {
        this.animatable = animatable;
    }

    // Poses the bones (first pass only), turns the model to the entity's yaw, then draws the bones.
    @Override public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
                                         MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                         float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        if (!isReRender) {
            // Moving here means the X or Z position changed since the last tick, and both limb
            // swing values are passed as zero; GeckoLib judges movement by limb swing amount.
            boolean moving = animatable.getX() != animatable.xOld || animatable.getZ() != animatable.zOld;
            this.model.handleAnimations(animatable, animatable.getId(), new AnimationState<>(animatable, 0, 0, partialTick, moving));
        }
        float yaw = Mth.rotLerp(partialTick, animatable.yRotO, animatable.getYRot());
        applyRotations(animatable, poseStack, animatable.tickCount + partialTick, yaw, partialTick, 1.0F);
        GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick, float nativeScale) {
        // Only turns the model by yaw; GeckoLib's version also tilts dying entities, lays sleeping
        // ones down and flips upside-down named ones.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - rotationYaw));
    }

    @Override public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                            float partialTick, int packedLight, int packedOverlay, int colour) {
        GeoRenderer.super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
    }

    @Override public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
                                            int packedOverlay, int colour) {
        GeoRenderer.super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }
}
