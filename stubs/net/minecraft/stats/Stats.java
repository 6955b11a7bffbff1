// Plain stand-in for Minecraft's net.minecraft.stats.Stats: not the class itself; only what this mod uses.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<Item> f_12982_ = new StatType<>("used"); // ITEM_USED
}
