// Stand-in for GeckoLib 4.5's AnimationController: asks its handler each frame what to play and keeps time in it.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final AnimationStateHandler<T> handler;
    private double animationSpeed = 1;
    private RawAnimation current;
    private double animationTicks;
    private boolean resetPending;

    // Transitions between animations are not blended here, so transitionTicks is not kept.
    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
        return this;
    }

    public double getAnimationSpeed() {
        return animationSpeed;
    }

    // The next animation set starts from its beginning, even when it is the one already playing.
    public void forceAnimationReset() {
        resetPending = true;
    }

    public void setAnimation(RawAnimation animation) {
        // A null animation throws here, unlike GeckoLib's controller, which stops when given a
        // null animation or one with no stages.
        if (resetPending || !animation.equals(current)) {
            current = animation;
            animationTicks = 0;
            resetPending = false;
        }
    }

    // What the handler last chose to play, or null once it stopped.
    public RawAnimation getCurrentRawAnimation() {
        return current;
    }

    // Ticks played of the current animation, scaled by the animation speed.
    public double getAnimationTicks() {
        return animationTicks;
    }

    // One frame: the handler picks the animation; time advances by elapsedTicks times the speed.
    public PlayState process(AnimationState<T> state, double elapsedTicks) {
        PlayState result = handler.handle(state.withController(this));
        if (result == PlayState.STOP) {
            current = null;
            animationTicks = 0;
        } else {
            animationTicks += elapsedTicks * animationSpeed;
        }
        return result;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
