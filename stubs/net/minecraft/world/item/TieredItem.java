// Plain stand-in for Minecraft's net.minecraft.world.item.TieredItem: not the class itself; only what this mod uses.
package net.minecraft.world.item;

/** An item made of a tool material; takes the material's durability unless one was set. */
public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.m_41499_(tier.m_6609_()));
        this.tier = tier;
    }

    @Override public int m_6473_() { return tier.m_6601_(); } // getEnchantmentValue
}
