// Plain stand-in for GeckoLib's software.bernie.geckolib.model.GeoModel: not the class itself; only what this mod uses.
package software.bernie.geckolib.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;

/** Resource paths of an animatable's geometry, texture and animations, and its bones by name. */
public abstract class GeoModel<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /**
     * Always empty: nothing fills bones here, unlike GeckoLib's baked-model lookup.
     */
    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(this.bones.get(name));
    }

    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
