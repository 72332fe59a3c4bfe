// Stand-in for GeckoLib 4.5's AnimationProcessor: the bones of a model's active baked model, posed each frame.
package software.bernie.geckolib.animation;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger("GeckoLib");
    private final Map<AnimatableManager<T>, Double> lastTimes = new WeakHashMap<>();
    private final Set<String> warned = new HashSet<>();
    private final GeoModel<T> model;

    public AnimationProcessor(GeoModel<T> model) { this.model = model; }

    public GeoBone getBone(String name) { return bones.get(name); }

    public Collection<GeoBone> getRegisteredBones() { return bones.values(); }

    public void setActiveModel(BakedGeoModel baked) {
        bones.clear();
        for (GeoBone bone : baked.topLevelBones()) register(bone);
    }

    private void register(GeoBone bone) {
        bones.put(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones()) register(child);
    }

    // One frame: each controller's handler picks its animation (an unknown name is warned about, as GeckoLib does),
    // then the bones return to the rest pose: the placeholder animation files carry no keyframes to apply.
    public void tickAnimation(T animatable, AnimatableManager<T> manager, Set<String> known, double seekTime,
                              AnimationState<T> state) {
        // Controllers are given the time since this manager's last frame, never negative and zero
        // on its first frame: seek times 10 then 12.5 pass 0 then 2.5.
        Double last = lastTimes.put(manager, seekTime);
        manager.animate(state, last == null ? 0 : Math.max(0, seekTime - last));
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            RawAnimation playing = controller.getCurrentRawAnimation();
            if (playing == null) continue;
            for (RawAnimation.Stage stage : playing.getAnimationStages())
                if (!known.contains(stage.animationName()) && warned.add(stage.animationName()))
                    LOGGER.warn("Could not find animation {} for controller {} in {}", stage.animationName(),
                            controller.getName(), animatable);
        }
        for (GeoBone bone : bones.values()) {
            var rest = bone.getInitialSnapshot();
            bone.setPosX(rest.getOffsetX()); bone.setPosY(rest.getOffsetY()); bone.setPosZ(rest.getOffsetZ());
            bone.updateRotation(rest.getRotX(), rest.getRotY(), rest.getRotZ());
            bone.setScaleX(rest.getScaleX()); bone.setScaleY(rest.getScaleY()); bone.setScaleZ(rest.getScaleZ());
        }
    }
}
