// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Per-entity-type attribute suppliers: the host's own kinds plus those added by EntityAttributeCreationEvent. */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        // The host's own living kinds.
        SUPPLIERS.put(EntityType.f_20501_, net.minecraft.world.entity.monster.Zombie.m_34328_().m_22265_());
        SUPPLIERS.put(EntityType.f_20520_, net.minecraft.world.entity.animal.Sheep.m_29873_().m_22265_());
        SUPPLIERS.put(EntityType.f_20529_, LivingEntity.m_21183_().m_22265_());
    }

    private DefaultAttributes() {}

    /** Registers (or replaces) the supplier for a type; called by the host for vanilla kinds and the attribute-creation event. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) { // getSupplier
        AttributeSupplier supplier = SUPPLIERS.get(type);
        // An unknown type gets the plain living-entity set here, unlike the game, which returns
        // null.
        if (supplier == null) supplier = LivingEntity.m_21183_().m_22265_();
        return supplier;
    }
}
