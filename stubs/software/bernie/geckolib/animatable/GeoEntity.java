// Plain stand-in for GeckoLib's software.bernie.geckolib.animatable.GeoEntity: not the class itself; only what this mod uses.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** An entity animatable: its animations are kept per entity id. */
public interface GeoEntity extends GeoAnimatable {
    /**
     * Triggers locally on any side; GeckoLib sends server-side triggers to clients.
     */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_()).tryTriggerAnimation(controllerName, animName);
    }
}
