// Plain stand-in for GeckoLib's software.bernie.geckolib.core.object.PlayState: not the class itself; only what this mod uses.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE,
    STOP
}
