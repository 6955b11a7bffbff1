// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** One entity's live attribute instances, created on demand from its supplier. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    /**
     * Minecraft's map makes instances only on first request; this stub makes one per supplied
     * attribute at once.
     */
    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        // Materialise every supplied attribute so saving/iteration sees them all.
        for (Attribute attribute : supplier.attributes()) this.m_22146_(attribute);
    }

    @Nullable
    public AttributeInstance m_22146_(Attribute attribute) { // getInstance
        // Changes go unreported here; Minecraft's map records them for sending to clients.
        return this.attributes.computeIfAbsent(attribute, a -> this.supplier.m_22250_(i -> {}, a));
    }

    public boolean m_22171_(Attribute attribute) { // hasAttribute
        return this.attributes.get(attribute) != null || this.supplier.m_22258_(attribute);
    }

    public double m_22181_(Attribute attribute) { // getValue
        AttributeInstance instance = this.attributes.get(attribute);
        return instance != null ? instance.m_22135_() : this.supplier.m_22245_(attribute);
    }

    private Collection<AttributeInstance> instances() {
        return this.attributes.values().stream().filter(java.util.Objects::nonNull).toList();
    }

    public ListTag m_22180_() { // save
        ListTag list = new ListTag();
        for (AttributeInstance instance : this.instances()) list.add(instance.m_22136_());
        return list;
    }

    public void m_22168_(ListTag list) { // load
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            Attribute attribute = Attributes.byId(tag.m_128461_("Name"));
            if (attribute == null) continue;
            AttributeInstance instance = this.m_22146_(attribute);
            if (instance != null) instance.m_22113_(tag);
        }
    }
}
