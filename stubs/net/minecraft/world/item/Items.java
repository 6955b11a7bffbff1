// Plain stand-in for Minecraft's net.minecraft.world.item.Items: not the class itself; only what this mod uses.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.ToolAction;

/** The vanilla items the mod names, and the buckets and tools a player uses on blocks, under their vanilla ids and settings. */
public class Items {
    /**
     * A plain Item here; Minecraft's air item is an AirItem bound to the air block.
     */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties())); // AIR
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties())); // DIAMOND
    public static final Item f_42383_ = register("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties())); // IRON_SWORD
    public static final Item f_42388_ = register("diamond_sword", new SwordItem(Tiers.DIAMOND, 3, -2.4F, new Item.Properties())); // DIAMOND_SWORD
    public static final Item f_42430_ = register("golden_sword", new SwordItem(Tiers.GOLD, 3, -2.4F, new Item.Properties())); // GOLDEN_SWORD
    public static final Item f_42393_ = register("netherite_sword", new SwordItem(Tiers.NETHERITE, 3, -2.4F, new Item.Properties().m_41486_())); // NETHERITE_SWORD
    /**
     * A plain Item here, where Minecraft makes the helmet an ArmorItem.
     */
    public static final Item f_42480_ = register("netherite_helmet", new Item(new Item.Properties().m_41503_(407).m_41486_())); // NETHERITE_HELMET
    public static final Item f_42740_ = register("shield", new Item(new Item.Properties().m_41503_(336))); // SHIELD
    public static final Item f_151059_ = register("spyglass", new Item(new Item.Properties().m_41487_(1))); // SPYGLASS
    public static final Item f_42446_ = register("bucket", new BucketItem(Fluids.f_76191_, new Item.Properties().m_41487_(16))); // BUCKET
    public static final Item f_42447_ = register("water_bucket", new BucketItem(Fluids.f_76193_, new Item.Properties().m_41487_(1))); // WATER_BUCKET
    public static final Item f_42386_ = register("iron_axe", new DiggerItem(Tiers.IRON, ToolAction.get("axe_strip"), // IRON_AXE
            Map.of(Blocks.f_49999_, Blocks.f_50010_, Blocks.f_50000_, Blocks.f_50005_), new Item.Properties()));
    public static final Item f_42384_ = register("iron_shovel", new DiggerItem(Tiers.IRON, ToolAction.get("shovel_flatten"), // IRON_SHOVEL
            Map.of(Blocks.f_50440_, Blocks.f_152481_, Blocks.f_50493_, Blocks.f_152481_), new Item.Properties()));
    public static final Item f_42387_ = register("iron_hoe", new DiggerItem(Tiers.IRON, ToolAction.get("hoe_till"), // IRON_HOE
            Map.of(Blocks.f_50440_, Blocks.f_50093_, Blocks.f_50493_, Blocks.f_50093_, Blocks.f_152481_, Blocks.f_50093_), new Item.Properties()));

    private static Item register(String id, Item item) { return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", id), item); }

    /** Host-internal: loads this class so the items above are registered. */
    public static void bootstrap() {}
}
