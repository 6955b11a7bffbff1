// Plain stand-in for GeckoLib's software.bernie.geckolib.model.DefaultedEntityGeoModel: not the class itself; only what this mod uses.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** Paths derived from one id: geo/entity/<id>.geo.json, textures/entity/<id>.png, animations/entity/<id>.animation.json. */
public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation assetId;
    /**
     * Only stored in this stub, unlike GeckoLib, which turns the model's head bone toward where
     * the entity looks.
     */
    private final boolean turnsHead;

    public DefaultedEntityGeoModel(ResourceLocation assetId) {
        this(assetId, false);
    }

    public DefaultedEntityGeoModel(ResourceLocation assetId, boolean turnsHead) {
        this.assetId = assetId;
        this.turnsHead = turnsHead;
    }

    protected String subtype() {
        return "entity";
    }

    private ResourceLocation path(String prefix, String suffix) {
        return new ResourceLocation(this.assetId.m_135827_(), prefix + "/" + subtype() + "/" + this.assetId.m_135815_() + suffix);
    }

    public boolean turnsHead() {
        return this.turnsHead;
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return path("geo", ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return path("textures", ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return path("animations", ".animation.json");
    }
}
