// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/** One attribute of one entity: a base value plus modifiers (keyed by UUID); the value is recomputed when either changes. */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;
    private double cachedValue;
    private boolean dirty = true;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
    }

    public double m_22115_() { return this.baseValue; } // getBaseValue

    public void m_22100_(double value) { // setBaseValue
        if (value == this.baseValue) return;
        this.baseValue = value;
        this.setDirty();
    }

    @Nullable
    public AttributeModifier m_22111_(UUID id) { return this.modifiers.get(id); } // getModifier

    /** Adds a modifier that is not saved with the entity; a second modifier with the same UUID is refused. */
    public void m_22118_(AttributeModifier modifier) { // addTransientModifier
        if (this.modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        this.setDirty();
    }

    public void m_22120_(UUID id) { // removeModifier
        if (this.modifiers.remove(id) != null) this.setDirty();
    }

    public void m_22132_() { // removeModifiers
        this.modifiers.clear();
        this.setDirty();
    }

    private void setDirty() {
        this.dirty = true;
        if (this.onDirty != null) this.onDirty.accept(this);
    }

    /** (base + additions) * (1 + sum of MULTIPLY_BASE) * each (1 + MULTIPLY_TOTAL), then clamped by the attribute. */
    public double m_22135_() { // getValue
        if (this.dirty) {
            double value = this.baseValue;
            for (AttributeModifier m : this.modifiers.values())
                if (m.m_22217_() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
            double result = value;
            for (AttributeModifier m : this.modifiers.values())
                if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
            for (AttributeModifier m : this.modifiers.values())
                if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0 + m.m_22218_();
            this.cachedValue = this.attribute.m_6740_(result);
            this.dirty = false;
        }
        return this.cachedValue;
    }

    /** Copies the base value and modifiers of another instance. */
    public void m_22102_(AttributeInstance other) { // replaceFrom
        this.baseValue = other.baseValue;
        this.modifiers.clear();
        this.modifiers.putAll(other.modifiers);
        this.setDirty();
    }

    /** Saves the base value (modifiers here are all transient). */
    public CompoundTag m_22136_() { // save
        // Name holds the description id here and no modifiers are written, unlike the game, which
        // stores the registry name plus a Modifiers list of permanent modifiers.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", this.attribute.m_22087_());
        tag.m_128347_("Base", this.baseValue);
        return tag;
    }

    public void m_22113_(CompoundTag tag) { // load
        this.m_22100_(tag.m_128459_("Base"));
    }
}
