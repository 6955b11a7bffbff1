// Plain stand-in for Minecraft's net.minecraft.world.level.ItemLike: not the class itself; only what this mod uses.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (items themselves, blocks with an item form). */
public interface ItemLike {
    Item m_5456_(); // asItem
}
