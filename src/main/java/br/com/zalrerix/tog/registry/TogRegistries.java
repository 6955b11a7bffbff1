/*
 * Declares the mod's blocks, entity types and items as deferred registry entries under the
 * "tog_ascension" namespace, then hands the three registers to the mod event bus. Each field holds
 * a RegistryObject whose supplier runs only when Forge fires the matching registry event, after
 * register(modBus) has attached that register, so nothing here may be resolved with get() before
 * then. Spawn-egg items point at entity types through those same suppliers. Two helpers build the
 * repeated egg entries for sea creatures and tower characters, and each of those groups is also
 * collected into a fixed list in declaration order.
 */
package br.com.zalrerix.tog.registry;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.block.ShinsooBarrierBlock;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.entity.HeadonEntity;
import br.com.zalrerix.tog.entity.WhiteSteelEelEntity;
import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.item.BlackMarchItem;
import br.com.zalrerix.tog.item.ClassXpItem;
import br.com.zalrerix.tog.item.EntryTokenItem;
import br.com.zalrerix.tog.item.GreenAprilItem;
import br.com.zalrerix.tog.item.HeadonStaffItem;
import br.com.zalrerix.tog.item.LuminousJuneItem;
import br.com.zalrerix.tog.item.RedOctoberItem;
import br.com.zalrerix.tog.item.RegularCityPassItem;
import br.com.zalrerix.tog.item.ShinsooRepulsorItem;
import br.com.zalrerix.tog.item.TestNeedleItem;
import br.com.zalrerix.tog.item.TowerManagementSealItem;
import br.com.zalrerix.tog.item.TrainingSpearItem;
import br.com.zalrerix.tog.npc.TogCharacterRegistries;
import br.com.zalrerix.tog.npc.icon.TowerIconProfile;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseEntity;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseItem;
import br.com.zalrerix.tog.skill.spear.TrainingSpearEntity;
import br.com.zalrerix.tog.skill.wave.ShinsooBaangEntity;
import br.com.zalrerix.tog.skill.wave.ShinsooOrbEntity;
import br.com.zalrerix.tog.skill.wave.ShinsooRainEntity;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneTestBallEntity;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoExitBubbleEntity;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaShinheuhEntity;
import br.com.zalrerix.tog.tower.floor.two.sea.SeaShinheuhKind;
import br.com.zalrerix.tog.tower.floor.two.sea.SeaShinheuhSpawnEggItem;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Static holder only: the field initializers run top to bottom when the class first loads, and
 * that is when every register(...) call below queues its entry.
 */
public final class TogRegistries {
    /**
     * Background and highlight colors in 0xRRGGBB form, passed to every spawn egg constructor in
     * this class, so all eggs look alike and differ only by name and entity.
     */
    private static final int CHICKEN_EGG_PRIMARY_COLOR = 0xA1A1A1;
    private static final int CHICKEN_EGG_SECONDARY_COLOR = 0xFF0000;

    /**
     * Entries are created only after register(modBus) attaches this register. Registry names must
     * be unique within one register but may repeat across registers.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "tog_ascension");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "tog_ascension");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "tog_ascension");
    /**
     * The supplier runs during the block registry event. The lambda near the end ignores its state
     * argument, so every state of the barrier gets the same value 4.
     */
    public static final RegistryObject<Block> SHINSOO_BARRIER = BLOCKS.register("shinsoo_barrier", () ->
            new ShinsooBarrierBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283869_)
                    .m_60910_()
                    .m_60955_()
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_222994_()
                    .m_60953_(state -> 4)
                    .m_60918_(SoundType.f_154654_)
                    .m_278166_(PushReaction.BLOCK)));
    /**
     * The EntityType is built inside the supplier, so construction waits for the registry event.
     * The final builder call receives TogAscension.id("headon") as a string, which repeats the
     * registry name; keep the two in step when renaming.
     */
    public static final RegistryObject<EntityType<HeadonEntity>> HEADON =
            ENTITY_TYPES.register("headon", () -> EntityType.Builder.m_20704_(HeadonEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.85f, 2.8f)
                    .m_20702_(12)
                    .m_20717_(3)
                    .m_20719_()
                    .m_20712_(TogAscension.id("headon").toString()));
    /**
     * Uses WATER_CREATURE, shared only with FLOOR_TWO_SEA_SHINHEUH; every other type here is
     * CREATURE or MISC.
     */
    public static final RegistryObject<EntityType<WhiteSteelEelEntity>> WHITE_STEEL_EEL =
            ENTITY_TYPES.register("white_steel_eel",
                    () -> EntityType.Builder.m_20704_(WhiteSteelEelEntity::new, MobCategory.WATER_CREATURE)
                            .m_20699_(3.5f, 3.5f)
                            .m_20702_(20)
                            .m_20717_(2)
                            .m_20712_(TogAscension.id("white_steel_eel").toString()));
    /**
     * One entity type serves all six sea-creature spawn eggs below. The kind carried by each egg
     * tells them apart, not a separate type.
     */
    public static final RegistryObject<EntityType<FloorTwoSeaShinheuhEntity>> FLOOR_TWO_SEA_SHINHEUH =
            ENTITY_TYPES.register("floor_two_sea_shinheuh",
                    () -> EntityType.Builder.m_20704_(FloorTwoSeaShinheuhEntity::new, MobCategory.WATER_CREATURE)
                            .m_20699_(1.0f, 1.0f)
                            .m_20702_(24)
                            .m_20717_(2)
                            .m_20712_(TogAscension.id("floor_two_sea_shinheuh").toString()));
    public static final RegistryObject<EntityType<FloorTwoExitBubbleEntity>> FLOOR_TWO_EXIT_BUBBLE =
            ENTITY_TYPES.register("floor_two_exit_bubble",
                    () -> EntityType.Builder.m_20704_(FloorTwoExitBubbleEntity::new, MobCategory.MISC)
                            .m_20699_(2.8f, 2.8f)
                            .m_20702_(18)
                            .m_20717_(2)
                            .m_20719_()
                            .m_20712_(TogAscension.id("floor_two_exit_bubble").toString()));
    public static final RegistryObject<EntityType<FloorOneTestBallEntity>> FLOOR_ONE_TEST_BALL =
            ENTITY_TYPES.register("floor_one_test_ball",
                    () -> EntityType.Builder.m_20704_(FloorOneTestBallEntity::new, MobCategory.MISC)
                            .m_20699_(4.2f, 4.2f)
                            .m_20702_(12)
                            .m_20717_(2)
                            .m_20719_()
                            .m_20712_(TogAscension.id("floor_one_test_ball").toString()));
    /**
     * Registered as "lighthouse" in the entity register, while the LIGHTHOUSE item uses the same
     * name in the item register. This works because names clash only within one register.
     */
    public static final RegistryObject<EntityType<LighthouseEntity>> LIGHTHOUSE_ENTITY =
            ENTITY_TYPES.register("lighthouse", () -> EntityType.Builder.m_20704_(LighthouseEntity::new, MobCategory.MISC)
                    .m_20699_(0.9f, 0.9f)
                    .m_20702_(6)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_(TogAscension.id("lighthouse").toString()));
    /**
     * Shares the CREATURE category with HEADON, and REGULAR_SPAWN_EGG spawns this type.
     */
    public static final RegistryObject<EntityType<RegularEntity>> REGULAR =
            ENTITY_TYPES.register("regular", () -> EntityType.Builder.m_20704_(RegularEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.68f, 1.86f)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20712_(TogAscension.id("regular").toString()));
    public static final RegistryObject<EntityType<TrainingSpearEntity>> TRAINING_SPEAR_PROJECTILE =
            ENTITY_TYPES.register("training_spear_projectile",
                    () -> EntityType.Builder.m_20704_(TrainingSpearEntity::new, MobCategory.MISC)
                            .m_20699_(0.45f, 0.45f)
                            .m_20702_(12)
                            .m_20717_(1)
                            .m_20712_(TogAscension.id("training_spear_projectile").toString()));
    /**
     * Same chain as SHINSOO_ORB and SHINSOO_RAIN; these three are the only types here that also
     * call m_20716_.
     */
    public static final RegistryObject<EntityType<ShinsooBaangEntity>> SHINSOO_BAANG =
            ENTITY_TYPES.register("shinsoo_baang",
                    () -> EntityType.Builder.m_20704_(ShinsooBaangEntity::new, MobCategory.MISC)
                            .m_20699_(0.68f, 0.68f)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20719_()
                            .m_20716_()
                            .m_20712_(TogAscension.id("shinsoo_baang").toString()));
    public static final RegistryObject<EntityType<ShinsooOrbEntity>> SHINSOO_ORB =
            ENTITY_TYPES.register("shinsoo_orb",
                    () -> EntityType.Builder.m_20704_(ShinsooOrbEntity::new, MobCategory.MISC)
                            .m_20699_(0.75f, 0.75f)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20719_()
                            .m_20716_()
                            .m_20712_(TogAscension.id("shinsoo_orb").toString()));
    public static final RegistryObject<EntityType<ShinsooRainEntity>> SHINSOO_RAIN =
            ENTITY_TYPES.register("shinsoo_rain",
                    () -> EntityType.Builder.m_20704_(ShinsooRainEntity::new, MobCategory.MISC)
                            .m_20699_(1.0f, 1.0f)
                            .m_20702_(18)
                            .m_20717_(1)
                            .m_20719_()
                            .m_20716_()
                            .m_20712_(TogAscension.id("shinsoo_rain").toString()));
    /**
     * Both entry tokens are EntryTokenItem and differ only in the origin constants passed. This
     * one receives two origins, while GATE_ECHO receives only the irregular one.
     */
    public static final RegistryObject<Item> HEADONS_INVITATION =
            ITEMS.register("headons_invitation", () -> new EntryTokenItem(new Item.Properties(),
                    TowerPlayerService.TOWERBORN_ORIGIN,
                    TowerPlayerService.IRREGULAR_ORIGIN
            ));
    public static final RegistryObject<Item> GATE_ECHO =
            ITEMS.register("gate_echo", () -> new EntryTokenItem(new Item.Properties(),
                    TowerPlayerService.IRREGULAR_ORIGIN
            ));
    public static final RegistryObject<Item> CLASS_XP_1000 =
            ITEMS.register("class_xp_1000", () -> new ClassXpItem(new Item.Properties()
                    .m_41487_(64)
                    .m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> REGULAR_CITY_PASS =
            ITEMS.register("regular_city_pass", () -> new RegularCityPassItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41497_(Rarity.EPIC)
                    .m_41486_()));
    public static final RegistryObject<Item> TOWER_MANAGEMENT_SEAL =
            ITEMS.register("tower_management_seal", () -> new TowerManagementSealItem(new Item.Properties()));
    public static final RegistryObject<Item> BLACK_MARCH =
            ITEMS.register("black_march", () -> new BlackMarchItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41503_(1561)));
    public static final RegistryObject<Item> GREEN_APRIL =
            ITEMS.register("green_april", () -> new GreenAprilItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41503_(1561)
                    .m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> LUMINOUS_JUNE =
            ITEMS.register("luminous_june", () -> new LuminousJuneItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41503_(1735)
                    .m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> RED_OCTOBER =
            ITEMS.register("red_october", () -> new RedOctoberItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41503_(1820)
                    .m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> TEST_NEEDLE =
            ITEMS.register("test_needle", () -> new TestNeedleItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41503_(420)));
    public static final RegistryObject<Item> SHINSOO_REPULSOR =
            ITEMS.register("shinsoo_repulsor", () -> new ShinsooRepulsorItem(new Item.Properties()
                    .m_41497_(Rarity.RARE)));
    /**
     * SwordItem adds the tier's damage bonus to the 3 and applies -2.4F to the base attack speed.
     * With iron's bonus of 2, that gives 5 extra damage over the base 1 (6 in total) and 4 - 2.4 =
     * 1.6 attacks per second.
     */
    public static final RegistryObject<Item> FISHERMAN_CLASS_WEAPON =
            ITEMS.register("fisherman_class_weapon", () -> new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()
                    .m_41487_(1)
                    .m_41503_(1561)));
    public static final RegistryObject<Item> HEADON_STAFF =
            ITEMS.register("headon_staff", () -> new HeadonStaffItem(new Item.Properties()
                    .m_41487_(1)));
    /**
     * A plain Item with no subclass, so it has only the platform's default item behavior plus the
     * properties set here.
     */
    public static final RegistryObject<Item> MANBARONDENNA =
            ITEMS.register("manbarondenna", () -> new Item(new Item.Properties()
                    .m_41487_(1)));
    public static final RegistryObject<Item> SPEAR_BEARER_CLASS_WEAPON =
            ITEMS.register("spear_bearer_class_weapon", () -> new TrainingSpearItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41497_(Rarity.UNCOMMON)));
    /**
     * Gold's damage bonus of 0 leaves the sword at 3 extra damage (4 in total), with 1.6 attacks
     * per second.
     */
    public static final RegistryObject<Item> SCOUT_CLASS_WEAPON =
            ITEMS.register("scout_class_weapon", () -> new SwordItem(Tiers.GOLD, 3, -2.4F, new Item.Properties()
                    .m_41487_(1)
                    .m_41503_(256)));
    /**
     * Diamond's bonus of 3 plus 4 gives 7 extra damage (8 in total), and -2.2F leaves 1.8 attacks
     * per second.
     */
    public static final RegistryObject<Item> LIGHT_BEARER_CLASS_WEAPON =
            ITEMS.register("light_bearer_class_weapon", () -> new SwordItem(Tiers.DIAMOND, 4, -2.2F, new Item.Properties()
                    .m_41487_(1)
                    .m_41503_(1561)));
    public static final RegistryObject<Item> LIGHTHOUSE =
            ITEMS.register("lighthouse", () -> new LighthouseItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41497_(Rarity.RARE)));
    /**
     * Stone's bonus of 1 plus 2 gives 3 extra damage (4 in total), at 1.8 attacks per second.
     */
    public static final RegistryObject<Item> WAVE_CONTROLLER_CLASS_WEAPON =
            ITEMS.register("wave_controller_class_weapon", () -> new SwordItem(Tiers.STONE, 2, -2.2F, new Item.Properties()
                    .m_41487_(1)
                    .m_41503_(384)));
    /**
     * REGULAR is a RegistryObject, which is a Supplier, so the egg resolves the entity type only
     * when it needs it. The lambda also reads the static field REGULAR when it runs, not when it
     * is written, so its position relative to REGULAR does not matter.
     */
    public static final RegistryObject<Item> REGULAR_SPAWN_EGG =
            ITEMS.register("regular_spawn_egg", () -> new ForgeSpawnEggItem(
                    REGULAR,
                    CHICKEN_EGG_PRIMARY_COLOR,
                    CHICKEN_EGG_SECONDARY_COLOR,
                    new Item.Properties()
            ));
    public static final RegistryObject<Item> WHITE_STEEL_EEL_SPAWN_EGG =
            ITEMS.register("white_steel_eel_spawn_egg", () -> new ForgeSpawnEggItem(
                    WHITE_STEEL_EEL,
                    CHICKEN_EGG_PRIMARY_COLOR,
                    CHICKEN_EGG_SECONDARY_COLOR,
                    new Item.Properties()
            ));
    /**
     * Each call queues an egg named from the kind's path. FLOOR_TWO_SEA_SHINHEUH is referenced
     * inside the helper's lambda, so it is read only later, when the item registry event builds
     * the item.
     */
    public static final RegistryObject<Item> BULL_SPAWN_EGG = seaShinheuhSpawnEgg(SeaShinheuhKind.BULL);
    public static final RegistryObject<Item> GIANT_MARSH_WORM_SPAWN_EGG = seaShinheuhSpawnEgg(SeaShinheuhKind.GIANT_MARSH_WORM);
    public static final RegistryObject<Item> STRIPED_GROUND_PIG_SPAWN_EGG = seaShinheuhSpawnEgg(SeaShinheuhKind.STRIPED_GROUND_PIG);
    public static final RegistryObject<Item> NET_DOLPHIN_SPAWN_EGG = seaShinheuhSpawnEgg(SeaShinheuhKind.NET_DOLPHIN);
    public static final RegistryObject<Item> UNDERWATER_FISH_SPAWN_EGG = seaShinheuhSpawnEgg(SeaShinheuhKind.UNDERWATER_FISH);
    public static final RegistryObject<Item> SHINSU_LUMENFISH_SPAWN_EGG = seaShinheuhSpawnEgg(SeaShinheuhKind.SHINSU_LUMENFISH);
    /**
     * List.of rejects null elements, so this list must stay below the six fields it names. Placed
     * above them, it would see unassigned nulls, and class loading would fail with a
     * NullPointerException.
     */
    public static final List<RegistryObject<Item>> SEA_SHINHEUH_SPAWN_EGGS = List.of(
            BULL_SPAWN_EGG,
            GIANT_MARSH_WORM_SPAWN_EGG,
            STRIPED_GROUND_PIG_SPAWN_EGG,
            NET_DOLPHIN_SPAWN_EGG,
            UNDERWATER_FISH_SPAWN_EGG,
            SHINSU_LUMENFISH_SPAWN_EGG
    );
    /**
     * Unlike the lambdas above, TogCharacterRegistries.RACHEL is read right now, while this class
     * initializes. That read triggers TogCharacterRegistries' own initialization, and the value is
     * handed to the egg as an uncalled supplier.
     */
    public static final RegistryObject<Item> RACHEL_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.RACHEL, TogCharacterRegistries.RACHEL);
    public static final RegistryObject<Item> KHUN_AGUERO_AGNIS_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.KHUN_AGUERO_AGNIS, TogCharacterRegistries.KHUN_AGUERO_AGNIS);
    public static final RegistryObject<Item> TWENTY_FIFTH_BAAM_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.TWENTY_FIFTH_BAAM, TogCharacterRegistries.TWENTY_FIFTH_BAAM);
    public static final RegistryObject<Item> YURI_HA_HELL_TRAIN_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.YURI_HA_HELL_TRAIN, TogCharacterRegistries.YURI_HA_HELL_TRAIN);
    public static final RegistryObject<Item> UREK_MAZINO_FLOOR_21_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.UREK_MAZINO_FLOOR_21, TogCharacterRegistries.UREK_MAZINO_FLOOR_21);
    public static final RegistryObject<Item> DATA_ZAHARD_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.DATA_ZAHARD, TogCharacterRegistries.DATA_ZAHARD);
    public static final RegistryObject<Item> WHITE_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.WHITE, TogCharacterRegistries.WHITE);
    public static final RegistryObject<Item> ENDORSI_ZAHARD_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.ENDORSI_ZAHARD, TogCharacterRegistries.ENDORSI_ZAHARD);
    public static final RegistryObject<Item> ANAAK_ZAHARD_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.ANAAK_ZAHARD, TogCharacterRegistries.ANAAK_ZAHARD);
    public static final RegistryObject<Item> EVANKHELL_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.EVANKHELL, TogCharacterRegistries.EVANKHELL);
    public static final RegistryObject<Item> DOWON_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.DOWON, TogCharacterRegistries.DOWON);
    public static final RegistryObject<Item> LO_PO_BIA_ELAINE_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.LO_PO_BIA_ELAINE, TogCharacterRegistries.LO_PO_BIA_ELAINE);
    public static final RegistryObject<Item> KARAKA_SPAWN_EGG =
            towerIconSpawnEgg(TowerIconProfile.KARAKA, TogCharacterRegistries.KARAKA);
    /**
     * Holds thirteen eggs and follows the same null-ordering rule as SEA_SHINHEUH_SPAWN_EGGS.
     * Their registry names come from each profile id, not from these field names.
     */
    public static final List<RegistryObject<Item>> TOWER_ICON_SPAWN_EGGS = List.of(
            RACHEL_SPAWN_EGG,
            KHUN_AGUERO_AGNIS_SPAWN_EGG,
            TWENTY_FIFTH_BAAM_SPAWN_EGG,
            YURI_HA_HELL_TRAIN_SPAWN_EGG,
            UREK_MAZINO_FLOOR_21_SPAWN_EGG,
            DATA_ZAHARD_SPAWN_EGG,
            WHITE_SPAWN_EGG,
            ENDORSI_ZAHARD_SPAWN_EGG,
            ANAAK_ZAHARD_SPAWN_EGG,
            EVANKHELL_SPAWN_EGG,
            DOWON_SPAWN_EGG,
            LO_PO_BIA_ELAINE_SPAWN_EGG,
            KARAKA_SPAWN_EGG
    );

    private TogRegistries() {
    }

    /**
     * Attaches all three registers to the mod event bus so their queued suppliers run when Forge
     * fires the registry events. Call it once during mod construction, before any RegistryObject
     * here is read.
     */
    public static void register(IEventBus modBus) {
        // A null bus fails here with a message naming modBus, before any register is attached.
        Objects.requireNonNull(modBus, "modBus");
        BLOCKS.register(modBus);
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
    }

    /**
     * Queues a generic ForgeSpawnEggItem for a tower character. The registry name is the string
     * returned by m_135815_() on the profile id plus "_spawn_egg", so two profiles with the same
     * value there would clash as a duplicate registration.
     */
    private static RegistryObject<Item> towerIconSpawnEgg(
            TowerIconProfile profile,
            Supplier<? extends EntityType<? extends Mob>> entityType
    ) {
        return ITEMS.register(profile.id().m_135815_() + "_spawn_egg", () -> new ForgeSpawnEggItem(
                entityType,
                CHICKEN_EGG_PRIMARY_COLOR,
                CHICKEN_EGG_SECONDARY_COLOR,
                new Item.Properties()
        ));
    }

    /**
     * Queues a SeaShinheuhSpawnEggItem for one kind on the shared FLOOR_TWO_SEA_SHINHEUH type; a
     * kind whose path() returns "bull" would register "bull_spawn_egg". The kind is captured by
     * the lambda and reaches the item only when the registry event builds it.
     */
    private static RegistryObject<Item> seaShinheuhSpawnEgg(SeaShinheuhKind kind) {
        return ITEMS.register(kind.path() + "_spawn_egg", () -> new SeaShinheuhSpawnEggItem(
                FLOOR_TWO_SEA_SHINHEUH,
                kind,
                CHICKEN_EGG_PRIMARY_COLOR,
                CHICKEN_EGG_SECONDARY_COLOR,
                new Item.Properties()
        ));
    }
}
