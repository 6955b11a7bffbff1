// Plain stand-in for Minecraft's net.minecraft.world.level.block.Blocks: not the class itself; only what this mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks the mod names, registered under their vanilla ids with their vanilla hardness, shape and behaviour. */
public class Blocks {
    public static final Block f_50016_ = register("air", new AirBlock(Properties.m_284310_().air().replaceable().m_60910_().m_222994_())); // AIR
    public static final Block f_49990_ = register("water", new LiquidBlock(Properties.m_284310_().liquid().replaceable().m_60910_().m_60913_(100.0F, 100.0F).m_222994_().m_278166_(PushReaction.DESTROY))); // WATER
    public static final Block f_50752_ = register("bedrock", new Block(Properties.m_284310_().m_60913_(-1.0F, 3600000.0F))); // BEDROCK
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // STONE
    public static final Block f_50334_ = register("andesite", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // ANDESITE
    public static final Block f_50387_ = register("polished_andesite", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // POLISHED_ANDESITE
    public static final Block f_50281_ = register("polished_diorite", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // POLISHED_DIORITE
    /**
     * A plain Block here, so it has no snowy state and never spreads, unlike vanilla's grass
     * block, whose own class carries a snowy property and spreads onto nearby dirt on random
     * ticks.
     */
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_().m_60913_(0.6F, 0.6F).m_60918_(SoundType.GRASS))); // GRASS_BLOCK
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_60913_(0.5F, 0.5F).m_60918_(SoundType.GRASS))); // DIRT
    public static final Block f_152549_ = register("rooted_dirt", new Block(Properties.m_284310_().m_60913_(0.5F, 0.5F).m_60918_(SoundType.GRASS))); // ROOTED_DIRT
    /**
     * A plain full-cube Block here with no moisture property, unlike vanilla farmland, whose own
     * class stores moisture from 0 to 7 and whose shape is one pixel lower than a full block.
     */
    public static final Block f_50093_ = register("farmland", new Block(Properties.m_284310_().m_60978_(0.6F).m_60918_(SoundType.GRASS))); // FARMLAND
    public static final Block f_152481_ = register("dirt_path", new DirtPathBlock(Properties.m_284310_().m_60913_(0.65F, 0.65F).m_60918_(SoundType.GRASS))); // DIRT_PATH
    public static final Block f_220843_ = register("packed_mud", new Block(Properties.m_284310_().m_60913_(1.0F, 3.0F))); // PACKED_MUD
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.m_284310_().m_60913_(2.0F, 6.0F))); // COBBLESTONE
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(Properties.m_284310_().m_60913_(2.0F, 6.0F))); // MOSSY_COBBLESTONE
    public static final Block f_50274_ = register("cobblestone_wall", new WallBlock(Properties.m_284310_().m_60913_(2.0F, 6.0F))); // COBBLESTONE_WALL
    public static final Block f_50705_ = register("oak_planks", new Block(Properties.m_284310_().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD))); // OAK_PLANKS
    public static final Block f_50741_ = register("spruce_planks", new Block(Properties.m_284310_().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD))); // SPRUCE_PLANKS
    public static final Block f_50745_ = register("dark_oak_planks", new Block(Properties.m_284310_().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD))); // DARK_OAK_PLANKS
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(Properties.m_284310_().m_60978_(2.0F).m_60918_(SoundType.WOOD))); // OAK_LOG
    public static final Block f_50000_ = register("spruce_log", new RotatedPillarBlock(Properties.m_284310_().m_60978_(2.0F).m_60918_(SoundType.WOOD))); // SPRUCE_LOG
    public static final Block f_50010_ = register("stripped_oak_log", new RotatedPillarBlock(Properties.m_284310_().m_60978_(2.0F).m_60918_(SoundType.WOOD))); // STRIPPED_OAK_LOG
    public static final Block f_50005_ = register("stripped_spruce_log", new RotatedPillarBlock(Properties.m_284310_().m_60978_(2.0F).m_60918_(SoundType.WOOD))); // STRIPPED_SPRUCE_LOG
    public static final Block f_50049_ = register("stripped_dark_oak_wood", new RotatedPillarBlock(Properties.m_284310_().m_60978_(2.0F).m_60918_(SoundType.WOOD))); // STRIPPED_DARK_OAK_WOOD
    public static final Block f_50398_ = register("oak_slab", new SlabBlock(Properties.m_284310_().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD))); // OAK_SLAB
    public static final Block f_50399_ = register("spruce_slab", new SlabBlock(Properties.m_284310_().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD))); // SPRUCE_SLAB
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(Properties.m_284310_().m_60978_(0.2F).m_60977_().m_60955_().m_60918_(SoundType.GRASS).m_278166_(PushReaction.DESTROY))); // OAK_LEAVES
    public static final Block f_50051_ = register("spruce_leaves", new LeavesBlock(Properties.m_284310_().m_60978_(0.2F).m_60977_().m_60955_().m_60918_(SoundType.GRASS).m_278166_(PushReaction.DESTROY))); // SPRUCE_LEAVES
    public static final Block f_152470_ = register("azalea_leaves", new LeavesBlock(Properties.m_284310_().m_60978_(0.2F).m_60977_().m_60955_().m_60918_(SoundType.GRASS).m_278166_(PushReaction.DESTROY))); // AZALEA_LEAVES
    public static final Block f_152471_ = register("flowering_azalea_leaves", new LeavesBlock(Properties.m_284310_().m_60978_(0.2F).m_60977_().m_60955_().m_60918_(SoundType.GRASS).m_278166_(PushReaction.DESTROY))); // FLOWERING_AZALEA_LEAVES
    /**
     * Uses the bush stub's flower-sized box (5 to 11 across, 10 high), whereas vanilla grass has
     * its own class with a wider, taller box of 2 to 14 across and 13 high.
     */
    public static final Block f_50034_ = register("grass", new BushBlock(Properties.m_284310_().replaceable().m_60910_().m_60966_().m_60918_(SoundType.GRASS).m_278166_(PushReaction.DESTROY))); // GRASS
    public static final Block f_50111_ = register("dandelion", new BushBlock(Properties.m_284310_().m_60910_().m_60966_().m_60918_(SoundType.GRASS).m_278166_(PushReaction.DESTROY))); // DANDELION
    public static final Block f_50112_ = register("poppy", new BushBlock(Properties.m_284310_().m_60910_().m_60966_().m_60918_(SoundType.GRASS).m_278166_(PushReaction.DESTROY))); // POPPY
    public static final Block f_50115_ = register("azure_bluet", new BushBlock(Properties.m_284310_().m_60910_().m_60966_().m_60918_(SoundType.GRASS).m_278166_(PushReaction.DESTROY))); // AZURE_BLUET
    public static final Block f_152544_ = register("moss_block", new Block(Properties.m_284310_().m_60913_(0.1F, 0.1F).m_60918_(SoundType.GRASS).m_278166_(PushReaction.DESTROY))); // MOSS_BLOCK
    public static final Block f_50058_ = register("glass", new Block(Properties.m_284310_().m_60913_(0.3F, 0.3F).m_60955_().m_60918_(SoundType.GLASS))); // GLASS
    public static final Block f_152498_ = register("tinted_glass", new Block(Properties.m_284310_().m_60913_(0.3F, 0.3F).m_60955_().m_60918_(SoundType.GLASS))); // TINTED_GLASS
    public static final Block f_50203_ = register("light_blue_stained_glass", new Block(Properties.m_284310_().m_60913_(0.3F, 0.3F).m_60955_().m_60918_(SoundType.GLASS))); // LIGHT_BLUE_STAINED_GLASS
    public static final Block f_50207_ = register("gray_stained_glass", new Block(Properties.m_284310_().m_60913_(0.3F, 0.3F).m_60955_().m_60918_(SoundType.GLASS))); // GRAY_STAINED_GLASS
    public static final Block f_50209_ = register("cyan_stained_glass", new Block(Properties.m_284310_().m_60913_(0.3F, 0.3F).m_60955_().m_60918_(SoundType.GLASS))); // CYAN_STAINED_GLASS
    public static final Block f_50185_ = register("glass_pane", new IronBarsBlock(Properties.m_284310_().m_60978_(0.3F).m_60955_().m_60918_(SoundType.GLASS))); // GLASS_PANE
    public static final Block f_50062_ = register("sandstone", new Block(Properties.m_284310_().m_60913_(0.8F, 0.8F))); // SANDSTONE
    public static final Block f_50471_ = register("smooth_sandstone", new Block(Properties.m_284310_().m_60913_(2.0F, 6.0F))); // SMOOTH_SANDSTONE
    public static final Block f_50470_ = register("smooth_stone", new Block(Properties.m_284310_().m_60913_(2.0F, 6.0F))); // SMOOTH_STONE
    public static final Block f_50222_ = register("stone_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // STONE_BRICKS
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // MOSSY_STONE_BRICKS
    public static final Block f_152555_ = register("polished_deepslate", new Block(Properties.m_284310_().m_60913_(3.5F, 6.0F))); // POLISHED_DEEPSLATE
    public static final Block f_152589_ = register("deepslate_bricks", new Block(Properties.m_284310_().m_60913_(3.5F, 6.0F))); // DEEPSLATE_BRICKS
    public static final Block f_152594_ = register("cracked_deepslate_bricks", new Block(Properties.m_284310_().m_60913_(3.5F, 6.0F))); // CRACKED_DEEPSLATE_BRICKS
    public static final Block f_152559_ = register("deepslate_tiles", new Block(Properties.m_284310_().m_60913_(3.5F, 6.0F))); // DEEPSLATE_TILES
    public static final Block f_152595_ = register("cracked_deepslate_tiles", new Block(Properties.m_284310_().m_60913_(3.5F, 6.0F))); // CRACKED_DEEPSLATE_TILES
    public static final Block f_152593_ = register("chiseled_deepslate", new Block(Properties.m_284310_().m_60913_(3.5F, 6.0F))); // CHISELED_DEEPSLATE
    public static final Block f_152496_ = register("tuff", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // TUFF
    public static final Block f_152497_ = register("calcite", new Block(Properties.m_284310_().m_60913_(0.75F, 0.75F))); // CALCITE
    public static final Block f_152490_ = register("amethyst_block", new Block(Properties.m_284310_().m_60913_(1.5F, 1.5F).m_60918_(SoundType.f_154654_))); // AMETHYST_BLOCK
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // POLISHED_BLACKSTONE_BRICKS
    public static final Block f_50736_ = register("cracked_polished_blackstone_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // CRACKED_POLISHED_BLACKSTONE_BRICKS
    public static final Block f_50737_ = register("chiseled_polished_blackstone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // CHISELED_POLISHED_BLACKSTONE
    public static final Block f_50706_ = register("gilded_blackstone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // GILDED_BLACKSTONE
    public static final Block f_50138_ = register("polished_basalt", new RotatedPillarBlock(Properties.m_284310_().m_60913_(1.25F, 4.2F))); // POLISHED_BASALT
    public static final Block f_152597_ = register("smooth_basalt", new Block(Properties.m_284310_().m_60913_(1.25F, 4.2F))); // SMOOTH_BASALT
    public static final Block f_152507_ = register("oxidized_cut_copper", new Block(Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60918_(SoundType.METAL))); // OXIDIZED_CUT_COPPER
    /**
     * Plain Blocks here, so exposed and plain cut copper never age, unlike vanilla, where the
     * unwaxed cut copper blocks are weathering blocks that can oxidize a stage further on random
     * ticks.
     */
    public static final Block f_152509_ = register("exposed_cut_copper", new Block(Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60918_(SoundType.METAL))); // EXPOSED_CUT_COPPER
    public static final Block f_152510_ = register("cut_copper", new Block(Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60918_(SoundType.METAL))); // CUT_COPPER
    public static final Block f_152574_ = register("waxed_oxidized_copper", new Block(Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60918_(SoundType.METAL))); // WAXED_OXIDIZED_COPPER
    public static final Block f_152575_ = register("waxed_oxidized_cut_copper", new Block(Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60918_(SoundType.METAL))); // WAXED_OXIDIZED_CUT_COPPER
    public static final Block f_152578_ = register("waxed_cut_copper", new Block(Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60918_(SoundType.METAL))); // WAXED_CUT_COPPER
    public static final Block f_50377_ = register("prismarine", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // PRISMARINE
    public static final Block f_50378_ = register("prismarine_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // PRISMARINE_BRICKS
    public static final Block f_50379_ = register("dark_prismarine", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // DARK_PRISMARINE
    public static final Block f_50386_ = register("sea_lantern", new Block(Properties.m_284310_().m_60913_(0.3F, 0.3F).m_60918_(SoundType.GLASS).m_60953_(state -> 15))); // SEA_LANTERN
    public static final Block f_50259_ = register("end_stone", new Block(Properties.m_284310_().m_60913_(3.0F, 9.0F))); // END_STONE
    public static final Block f_50443_ = register("end_stone_bricks", new Block(Properties.m_284310_().m_60913_(3.0F, 9.0F))); // END_STONE_BRICKS
    public static final Block f_50282_ = register("chiseled_quartz_block", new Block(Properties.m_284310_().m_60913_(0.8F, 0.8F))); // CHISELED_QUARTZ_BLOCK
    public static final Block f_50283_ = register("quartz_pillar", new RotatedPillarBlock(Properties.m_284310_().m_60978_(0.8F))); // QUARTZ_PILLAR
    public static final Block f_50472_ = register("smooth_quartz", new Block(Properties.m_284310_().m_60913_(2.0F, 6.0F))); // SMOOTH_QUARTZ
    public static final Block f_50714_ = register("quartz_bricks", new Block(Properties.m_284310_().m_60913_(0.8F, 0.8F))); // QUARTZ_BRICKS
    public static final Block f_50452_ = register("red_nether_bricks", new Block(Properties.m_284310_().m_60913_(2.0F, 6.0F))); // RED_NETHER_BRICKS
    public static final Block f_50291_ = register("yellow_terracotta", new Block(Properties.m_284310_().m_60913_(1.25F, 4.2F))); // YELLOW_TERRACOTTA
    public static final Block f_50296_ = register("cyan_terracotta", new Block(Properties.m_284310_().m_60913_(1.25F, 4.2F))); // CYAN_TERRACOTTA
    public static final Block f_50060_ = register("lapis_block", new Block(Properties.m_284310_().m_60913_(3.0F, 3.0F))); // LAPIS_BLOCK
    public static final Block f_50074_ = register("gold_block", new Block(Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60918_(SoundType.METAL))); // GOLD_BLOCK
    public static final Block f_50075_ = register("iron_block", new Block(Properties.m_284310_().m_60913_(5.0F, 6.0F).m_60918_(SoundType.METAL))); // IRON_BLOCK
    public static final Block f_50721_ = register("netherite_block", new Block(Properties.m_284310_().m_60913_(50.0F, 1200.0F).m_60918_(SoundType.METAL))); // NETHERITE_BLOCK
    public static final Block f_50080_ = register("obsidian", new Block(Properties.m_284310_().m_60913_(50.0F, 1200.0F).m_278166_(PushReaction.BLOCK))); // OBSIDIAN
    public static final Block f_50723_ = register("crying_obsidian", new Block(Properties.m_284310_().m_60913_(50.0F, 1200.0F).m_60953_(state -> 10).m_278166_(PushReaction.BLOCK))); // CRYING_OBSIDIAN
    public static final Block f_50078_ = register("bookshelf", new Block(Properties.m_284310_().m_60913_(1.5F, 1.5F).m_60918_(SoundType.WOOD))); // BOOKSHELF
    public static final Block f_50041_ = register("white_wool", new Block(Properties.m_284310_().m_60913_(0.8F, 0.8F).m_60918_(SoundType.WOOL))); // WHITE_WOOL
    public static final Block f_50103_ = register("cyan_wool", new Block(Properties.m_284310_().m_60913_(0.8F, 0.8F).m_60918_(SoundType.WOOL))); // CYAN_WOOL
    public static final Block f_50105_ = register("blue_wool", new Block(Properties.m_284310_().m_60913_(0.8F, 0.8F).m_60918_(SoundType.WOOL))); // BLUE_WOOL
    public static final Block f_50336_ = register("white_carpet", new CarpetBlock(Properties.m_284310_().m_60978_(0.1F).m_60918_(SoundType.WOOL))); // WHITE_CARPET
    public static final Block f_50340_ = register("yellow_carpet", new CarpetBlock(Properties.m_284310_().m_60978_(0.1F).m_60918_(SoundType.WOOL))); // YELLOW_CARPET
    public static final Block f_50345_ = register("cyan_carpet", new CarpetBlock(Properties.m_284310_().m_60978_(0.1F).m_60918_(SoundType.WOOL))); // CYAN_CARPET
    public static final Block f_50497_ = register("gray_concrete", new Block(Properties.m_284310_().m_60913_(1.8F, 1.8F))); // GRAY_CONCRETE
    public static final Block f_50498_ = register("light_gray_concrete", new Block(Properties.m_284310_().m_60913_(1.8F, 1.8F))); // LIGHT_GRAY_CONCRETE
    public static final Block f_50505_ = register("black_concrete", new Block(Properties.m_284310_().m_60913_(1.8F, 1.8F))); // BLACK_CONCRETE
    public static final Block f_50580_ = register("dead_brain_coral_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // DEAD_BRAIN_CORAL_BLOCK
    public static final Block f_50582_ = register("dead_fire_coral_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // DEAD_FIRE_CORAL_BLOCK
    public static final Block f_50583_ = register("dead_horn_coral_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // DEAD_HORN_CORAL_BLOCK
    /**
     * Sets no friction, unlike vanilla blue ice, which sets a friction of 0.989 against the usual
     * 0.6 so that entities slide on it.
     */
    public static final Block f_50568_ = register("blue_ice", new Block(Properties.m_284310_().m_60913_(2.8F, 2.8F).m_60918_(SoundType.GLASS))); // BLUE_ICE
    /**
     * A plain Block here, so it does not hurt entities standing on it, unlike vanilla magma, whose
     * own class deals fire damage to them.
     */
    public static final Block f_50450_ = register("magma_block", new Block(Properties.m_284310_().m_60913_(0.5F, 0.5F).m_60953_(state -> 3))); // MAGMA_BLOCK
    public static final Block f_50128_ = register("cactus", new CactusBlock(Properties.m_284310_().m_60977_().m_60978_(0.4F).m_60918_(SoundType.WOOL).m_278166_(PushReaction.DESTROY))); // CACTUS
    public static final Block f_50729_ = register("lodestone", new Block(Properties.m_284310_().m_60913_(3.5F, 3.5F).m_60918_(SoundType.METAL))); // LODESTONE
    public static final Block f_50681_ = register("lantern", new LanternBlock(Properties.m_284310_().m_60978_(3.5F).m_60953_(state -> 15).m_60955_().m_60918_(SoundType.METAL).m_278166_(PushReaction.DESTROY))); // LANTERN
    public static final Block f_50082_ = register("wall_torch", new WallTorchBlock(Properties.m_284310_().m_60910_().m_60966_().m_60953_(state -> 14).m_60918_(SoundType.WOOD).m_278166_(PushReaction.DESTROY))); // WALL_TORCH
    public static final Block f_50489_ = register("end_rod", new EndRodBlock(Properties.m_284310_().m_60966_().m_60953_(state -> 14).m_60918_(SoundType.WOOD).m_60955_())); // END_ROD
    public static final Block f_50087_ = register("chest", new ChestBlock(Properties.m_284310_().m_60978_(2.5F).m_60918_(SoundType.WOOD))); // CHEST
    public static final Block f_50085_ = register("spawner", new SpawnerBlock(Properties.m_284310_().m_60978_(5.0F).m_60918_(SoundType.METAL).m_60955_())); // SPAWNER
    public static final Block f_50273_ = register("beacon", new BeaconBlock(Properties.m_284310_().m_60978_(3.0F).m_60953_(state -> 15).m_60955_().m_278166_(PushReaction.BLOCK))); // BEACON
    public static final Block f_50683_ = register("campfire", new CampfireBlock(Properties.m_284310_().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_60953_(state -> state.m_61143_(CampfireBlock.LIT) ? 15 : 0).m_60955_())); // CAMPFIRE
    public static final Block f_50684_ = register("soul_campfire", new CampfireBlock(Properties.m_284310_().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_60953_(state -> state.m_61143_(CampfireBlock.LIT) ? 10 : 0).m_60955_())); // SOUL_CAMPFIRE
    public static final Block f_50678_ = register("jigsaw", new JigsawBlock(Properties.m_284310_().m_60913_(-1.0F, 3600000.0F).m_222994_())); // JIGSAW
    public static final Block f_50454_ = register("structure_void", new StructureVoidBlock(Properties.m_284310_().replaceable().m_60910_().m_222994_().m_278166_(PushReaction.DESTROY))); // STRUCTURE_VOID

    /** Registers the block and, unless it is air or a fluid, its item form under the same id. */
    private static Block register(String id, Block block) {
        ResourceLocation key = new ResourceLocation("minecraft", id);
        // Also registers an item form here, unlike vanilla, where block registration only adds the
        // block and block items are registered separately with the other items; air and liquids
        // are skipped, so this method gives them no item.
        if (!(block instanceof AirBlock) && !(block instanceof LiquidBlock)) Registry.m_122965_(BuiltInRegistries.f_257033_, key, new BlockItem(block, new Item.Properties()));
        return Registry.m_122965_(BuiltInRegistries.f_256975_, key, block);
    }

    /** Host-internal: loads this class so the blocks above are registered. */
    public static void bootstrap() {}
}
