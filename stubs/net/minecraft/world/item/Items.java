// Plain stand-in for Minecraft's net.minecraft.world.item.Items: not the class itself; only what this mod uses.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla items the mod names, registered under their vanilla ids with their vanilla settings. */
public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties())); // AIR
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties())); // DIAMOND
    public static final Item f_42383_ = register("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties())); // IRON_SWORD
    public static final Item f_42388_ = register("diamond_sword", new SwordItem(Tiers.DIAMOND, 3, -2.4F, new Item.Properties())); // DIAMOND_SWORD
    public static final Item f_42430_ = register("golden_sword", new SwordItem(Tiers.GOLD, 3, -2.4F, new Item.Properties())); // GOLDEN_SWORD
    public static final Item f_42393_ = register("netherite_sword", new SwordItem(Tiers.NETHERITE, 3, -2.4F, new Item.Properties().m_41486_())); // NETHERITE_SWORD
    public static final Item f_42480_ = register("netherite_helmet", new Item(new Item.Properties().m_41503_(407).m_41486_())); // NETHERITE_HELMET
    public static final Item f_42740_ = register("shield", new Item(new Item.Properties().m_41503_(336))); // SHIELD
    public static final Item f_151059_ = register("spyglass", new Item(new Item.Properties().m_41487_(1))); // SPYGLASS

    private static Item register(String id, Item item) { return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", id), item); }

    /** Host-internal: loads this class so the items above are registered. */
    public static void bootstrap() {}
}
