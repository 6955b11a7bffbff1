// Plain stand-in for Minecraft's net.minecraft.world.item.Tier: not the class itself; only what this mod uses.
package net.minecraft.world.item;

/** A tool material: durability, mining speed, damage bonus, mining level, enchantability. */
public interface Tier {
    int m_6609_(); // getUses
    float m_6624_(); // getSpeed
    float m_6631_(); // getAttackDamageBonus
    int m_6604_(); // getLevel
    int m_6601_(); // getEnchantmentValue
}
