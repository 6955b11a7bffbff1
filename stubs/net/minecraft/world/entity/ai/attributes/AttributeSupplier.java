// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/** The fixed set of attributes (with their default base values) a kind of entity starts with. */
public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    public AttributeSupplier(Map<Attribute, AttributeInstance> instances) {
        this.instances = Collections.unmodifiableMap(new LinkedHashMap<>(instances));
    }

    private AttributeInstance getAttributeInstance(Attribute attribute) {
        AttributeInstance instance = this.instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance;
    }

    public double m_22245_(Attribute attribute) { return this.getAttributeInstance(attribute).m_22135_(); } // getValue

    /** A fresh live instance (default base value and modifiers copied), or null when the attribute is not supplied. */
    @Nullable
    public AttributeInstance m_22250_(Consumer<AttributeInstance> onDirty, Attribute attribute) { // createInstance
        AttributeInstance template = this.instances.get(attribute);
        if (template == null) return null;
        AttributeInstance instance = new AttributeInstance(attribute, onDirty);
        instance.m_22102_(template);
        return instance;
    }

    public boolean m_22258_(Attribute attribute) { return this.instances.containsKey(attribute); } // hasAttribute

    public java.util.Set<Attribute> attributes() { return this.instances.keySet(); }

    public static Builder m_22244_() { return new Builder(); } // builder

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new LinkedHashMap<>();
        private boolean instanceFrozen;

        private AttributeInstance create(Attribute attribute) {
            AttributeInstance instance = new AttributeInstance(attribute, i -> {
                if (this.instanceFrozen) throw new UnsupportedOperationException("The default instance of " + attribute + " is read-only");
            });
            this.builder.put(attribute, instance);
            return instance;
        }

        public Builder m_22266_(Attribute attribute) { // add
            this.create(attribute);
            return this;
        }

        public Builder m_22268_(Attribute attribute, double value) { // add
            this.create(attribute).m_22100_(value);
            return this;
        }

        public AttributeSupplier m_22265_() { // build
            this.instanceFrozen = true;
            return new AttributeSupplier(this.builder);
        }
    }
}
