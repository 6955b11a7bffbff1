// Plain stand-in for GeckoLib's software.bernie.geckolib.animatable.GeoItem: not the class itself; only what this mod uses.
package software.bernie.geckolib.animatable;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** An item animatable: animations are kept per stack id, stored in the stack's tag. */
public interface GeoItem extends GeoAnimatable {
    String ID_NBT_KEY = "GeckoLibID";
    Set<GeoAnimatable> SYNCED_ANIMATABLES = ConcurrentHashMap.newKeySet();
    AtomicLong NEXT_ID = new AtomicLong(1);

    static void registerSyncedAnimatable(GeoAnimatable animatable) {
        SYNCED_ANIMATABLES.add(animatable);
    }

    /**
     * Level is ignored: ids restart at 1 each run, unlike GeckoLib's saved per-level counter.
     */
    static long getOrAssignId(ItemStack stack, ServerLevel level) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(ID_NBT_KEY)) {
            tag.m_128356_(ID_NBT_KEY, NEXT_ID.getAndIncrement());
        }
        return tag.m_128454_(ID_NBT_KEY);
    }

    default void triggerAnim(Entity relatedEntity, long instanceId, String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).tryTriggerAnimation(controllerName, animName);
    }
}
