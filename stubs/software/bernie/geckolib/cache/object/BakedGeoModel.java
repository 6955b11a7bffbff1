// Plain stand-in for GeckoLib's software.bernie.geckolib.cache.object.BakedGeoModel: not the class itself; only what this mod uses.
package software.bernie.geckolib.cache.object;

import java.util.List;

/** The bones of a loaded geo model. */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
