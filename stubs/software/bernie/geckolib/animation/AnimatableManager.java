// Stand-in for GeckoLib 4.5's AnimatableManager: the controllers one animatable instance registered.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>());
        animatable.registerControllers(registrar);
        for (AnimationController<?> c : registrar.controllers()) {
            if (controllers.putIfAbsent(c.getName(), (AnimationController<T>) c) != null)
                throw new IllegalArgumentException("Duplicate animation controller name " + c.getName());
        }
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return Collections.unmodifiableMap(controllers);
    }

    // Stand-in only: one animation frame; every controller runs its handler with the given state.
    public void animate(AnimationState<T> state, double elapsedTicks) {
        for (AnimationController<T> c : controllers.values()) c.process(state, elapsedTicks);
    }

    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... more) {
            Collections.addAll(controllers, more);
            return this;
        }
    }
}
