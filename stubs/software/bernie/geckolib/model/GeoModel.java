// Stand-in for GeckoLib 4.5's GeoModel: names an animatable's model, texture and animation files and poses its bones each frame.
package software.bernie.geckolib.model;

import java.util.Optional;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>(this);
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, ResourceLocation texture) { return RenderType.entityCutoutNoCull(texture); }

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = GeckoLibCache.getBakedModel(location);
        if (model != currentModel) {
            processor.setActiveModel(model);
            currentModel = model;
        }
        return model;
    }

    public AnimationProcessor<T> getAnimationProcessor() { return processor; }

    public Optional<GeoBone> getBone(String name) { return Optional.ofNullable(processor.getBone(name)); }

    // Once per frame before drawing: the controllers run against the animation file's names, bones return to rest,
    // then the model's own posing runs. An entity's clock is its tick count plus the partial tick.
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state) {
        Set<String> known = GeckoLibCache.getAnimationNames(getAnimationResource(animatable));
        // An animatable that is not an entity always gets a clock of zero here, while GeckoLib
        // uses the client's running tick for those.
        double time = animatable instanceof Entity e ? e.tickCount + state.getPartialTick() : 0;
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        processor.tickAnimation(animatable, manager, known, time, state);
        setCustomAnimations(animatable, instanceId, state);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {}
}
