// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID m_22209_() { return this.id; } // getId

    public String m_22214_() { return this.name; } // getName

    public Operation m_22217_() { return this.operation; } // getOperation

    public double m_22218_() { return this.amount; } // getAmount

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof AttributeModifier m && this.id.equals(m.id));
    }

    @Override
    public int hashCode() { return this.id.hashCode(); }

    @Override
    public String toString() {
        return "AttributeModifier{amount=" + this.amount + ", operation=" + this.operation + ", name='" + this.name + "', id=" + this.id + "}";
    }

    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
    }
}
