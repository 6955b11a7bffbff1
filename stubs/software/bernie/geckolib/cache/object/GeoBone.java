// Plain stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoBone: not the class itself; only what this mod uses.
package software.bernie.geckolib.cache.object;

public class GeoBone {
    private final String name;
    private boolean hidden;

    public GeoBone(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
