// Plain stand-in for GeckoLib's software.bernie.geckolib.GeckoLib: not the class itself; only what this mod uses.
package software.bernie.geckolib;

public final class GeckoLib {
    public static final String MOD_ID = "geckolib";
    private static boolean initialized;

    private GeckoLib() {
    }

    /**
     * Only sets a flag, unlike GeckoLib.
     */
    public static synchronized void initialize() {
        initialized = true;
    }
}
