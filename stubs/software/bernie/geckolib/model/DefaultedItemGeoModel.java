// Plain stand-in for GeckoLib's software.bernie.geckolib.model.DefaultedItemGeoModel: not the class itself; only what this mod uses.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** Like DefaultedEntityGeoModel, under the "item" subfolder. */
public class DefaultedItemGeoModel<T extends GeoAnimatable> extends DefaultedEntityGeoModel<T> {
    public DefaultedItemGeoModel(ResourceLocation assetId) {
        super(assetId, false);
    }

    @Override
    protected String subtype() {
        return "item";
    }
}
