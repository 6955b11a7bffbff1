// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private final String descriptionId;

    protected Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
        this.descriptionId = descriptionId;
    }

    public double m_22082_() { return this.defaultValue; } // getDefaultValue

    public double m_6740_(double value) { return value; } // sanitizeValue

    public String m_22087_() { return this.descriptionId; } // getDescriptionId

    @Override
    public String toString() { return this.descriptionId; }
}
