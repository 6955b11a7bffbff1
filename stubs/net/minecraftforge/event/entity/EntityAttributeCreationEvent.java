// Plain stand-in for Forge's net.minecraftforge.event.entity.EntityAttributeCreationEvent: not the class itself; only what this mod uses.
package net.minecraftforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event collecting the default attribute set of each modded living entity type. */
public class EntityAttributeCreationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map;

    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) { this.map = map; }

    public EntityAttributeCreationEvent() { this(new LinkedHashMap<>()); }

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier attributes) {
        if (map.put(entity, attributes) != null) throw new IllegalStateException("Attributes for " + entity + " were already given");
    }

    /** What the listeners put, read by the host. */
    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributes() { return Collections.unmodifiableMap(map); }
}
