// Plain stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimationState: not the class itself; only what this mod uses.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final boolean moving;
    private AnimationController<T> controller;

    public AnimationState(T animatable, boolean moving) {
        this.animatable = animatable;
        this.moving = moving;
    }

    public boolean isMoving() {
        return this.moving;
    }

    /**
     * The controller is never set in this stub, so this only returns CONTINUE; GeckoLib also sets
     * the animation on the controller.
     */
    public PlayState setAndContinue(RawAnimation animation) {
        if (this.controller != null) {
            this.controller.setAnimation(animation);
        }
        return PlayState.CONTINUE;
    }
}
