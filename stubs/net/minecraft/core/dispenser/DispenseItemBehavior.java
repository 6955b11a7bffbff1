// Plain stand-in for Minecraft's net.minecraft.core.dispenser.DispenseItemBehavior: not the class itself; only what this mod uses.
package net.minecraft.core.dispenser;

import net.minecraft.core.BlockSource;
import net.minecraft.world.item.ItemStack;

/** What a dispenser does with an item stack; returns what is left in the slot. */
@FunctionalInterface
public interface DispenseItemBehavior {
    ItemStack m_6115_(BlockSource source, ItemStack stack); // dispense
}
