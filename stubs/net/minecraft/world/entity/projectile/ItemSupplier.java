// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.ItemSupplier: not the class itself; only what this mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

/** A projectile that is drawn as an item. */
public interface ItemSupplier {
    ItemStack m_7846_(); // getItem
}
