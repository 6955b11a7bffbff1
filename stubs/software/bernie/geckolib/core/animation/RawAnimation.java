// Plain stand-in for GeckoLib's software.bernie.geckolib.core.animation.RawAnimation: not the class itself; only what this mod uses.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of named animation stages, each played once, looped or held. */
public final class RawAnimation {
    public enum LoopType { PLAY_ONCE, LOOP, HOLD_ON_LAST_FRAME }

    public record Stage(String animationName, LoopType loopType) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        this.stages.add(new Stage(animationName, LoopType.PLAY_ONCE));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        this.stages.add(new Stage(animationName, LoopType.LOOP));
        return this;
    }

    @Override
    public String toString() {
        return "RawAnimation" + this.stages;
    }
}
