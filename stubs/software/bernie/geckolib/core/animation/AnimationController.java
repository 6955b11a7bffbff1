// Plain stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimationController: not the class itself; only what this mod uses.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/** A named animation channel: a state handler picks the current animation; triggers override it. */
public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    protected final T animatable;
    protected final String name;
    protected final int transitionLength;
    /**
     * This stub never calls the handler, unlike GeckoLib, which calls it on each frame to pick the
     * animation.
     */
    protected final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private RawAnimation currentAnimation;
    private RawAnimation triggeredAnimation;
    private String triggeredName;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return this.name;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        this.triggerableAnimations.put(name, animation);
        return this;
    }

    /**
     * This stub only records the animation, unlike GeckoLib, which also restarts a stopped
     * controller so the triggered animation plays.
     */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = this.triggerableAnimations.get(animName);
        if (animation == null) {
            return false;
        }
        this.triggeredName = animName;
        this.triggeredAnimation = animation;
        return true;
    }

    public void setAnimation(RawAnimation animation) {
        this.currentAnimation = animation;
    }
}
