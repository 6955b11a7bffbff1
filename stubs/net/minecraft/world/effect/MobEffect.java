// Plain stand-in for Minecraft's net.minecraft.world.effect.MobEffect: not the class itself; only what this mod uses.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    static final Map<String, MobEffect> BY_NAME = new java.util.HashMap<>();
    private final MobEffectCategory category;
    final String name;
    // attribute -> modifier applied per (amplifier + 1)
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    /**
     * Every effect built here is named "effect", so its description id is effect.minecraft.effect
     * and load finds only the first; Minecraft takes ids from the registry.
     */
    protected MobEffect(MobEffectCategory category, int color) { this(category, color, "effect"); }

    MobEffect(MobEffectCategory category, int color, String name) {
        this.category = category;
        this.name = name;
        BY_NAME.putIfAbsent(name, this);
    }

    public boolean m_19486_() { return this.category == MobEffectCategory.BENEFICIAL; } // isBeneficial

    public String m_19481_() { return "effect.minecraft." + this.name; } // getDescriptionId

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) { // addAttributeModifier
        this.modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), this.m_19481_(), amount, operation));
        return this;
    }

    /** Adds this effect's attribute modifiers, scaled by amplifier + 1, to the entity's attributes. */
    public void m_6385_(LivingEntity entity, AttributeMap map, int amplifier) { // addAttributeModifiers
        for (Map.Entry<Attribute, AttributeModifier> e : this.modifiers.entrySet()) {
            AttributeInstance instance = map.m_22146_(e.getKey());
            if (instance == null) continue;
            AttributeModifier m = e.getValue();
            instance.m_22120_(m.m_22209_());
            instance.m_22118_(new AttributeModifier(m.m_22209_(), m.m_22214_(), m.m_22218_() * (amplifier + 1), m.m_22217_()));
        }
    }

    public void m_6386_(LivingEntity entity, AttributeMap map, int amplifier) { // removeAttributeModifiers
        for (Map.Entry<Attribute, AttributeModifier> e : this.modifiers.entrySet()) {
            AttributeInstance instance = map.m_22146_(e.getKey());
            if (instance != null) instance.m_22120_(e.getValue().m_22209_());
        }
    }

    /** Whether this tick (by remaining duration) does the effect's periodic work: regeneration every 50 >> amplifier ticks. */
    public boolean m_6584_(int duration, int amplifier) { // isDurationEffectTick
        // Only regeneration ticks here; Minecraft also ticks others, such as poison and wither.
        if (this != MobEffects.f_19605_) return false;
        int interval = 50 >> amplifier;
        return interval <= 0 || duration % interval == 0;
    }

    public void m_6742_(LivingEntity entity, int amplifier) { // applyEffectTick
        if (this == MobEffects.f_19605_ && entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F);
    }

    @Override
    public String toString() { return this.name; }
}
