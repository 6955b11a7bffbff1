/*
 * Collects the story character entity types in one DeferredRegister under the "tog_ascension"
 * namespace. These are two hand-built types for Yuri and Evan and thirteen Tower icon types built
 * by registerTowerIcon from a TowerIconProfile. Each builder is a supplier that runs only when
 * Forge performs registration, which requires register to attach the DeferredRegister to the mod
 * event bus. towerIcons exposes the icon profiles paired with their registry objects so other code
 * can iterate over them.
 */
package br.com.zalrerix.tog.npc;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.npc.icon.TowerIconProfile;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the story character entity types. */
public final class TogCharacterRegistries {
    /**
     * Must stay declared before the RegistryObject fields, because their static initialisers call
     * ENTITY_TYPES.register in declaration order.
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "tog_ascension");

    /**
     * Yuri and Evan use the same builder values apart from constructor and ID. The icon types
     * differ from them only in the m_20717_ argument, 2 instead of 3.
     */
    public static final RegistryObject<EntityType<YuriEntity>> YURI = ENTITY_TYPES.register("yuri",
            () -> EntityType.Builder.m_20704_(YuriEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(12)
                    .m_20717_(3)
                    .m_20712_(TogAscension.id("yuri").toString()));

    public static final RegistryObject<EntityType<EvanEntity>> EVAN = ENTITY_TYPES.register("evan",
            () -> EntityType.Builder.m_20704_(EvanEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(12)
                    .m_20717_(3)
                    .m_20712_(TogAscension.id("evan").toString()));

    /**
     * Each icon's registry name comes from its profile. Adding an icon means adding a profile
     * constant, a field here and an entry in TOWER_ICONS.
     */
    public static final RegistryObject<EntityType<TowerIconEntity>> RACHEL =
            registerTowerIcon(TowerIconProfile.RACHEL);

    public static final RegistryObject<EntityType<TowerIconEntity>> KHUN_AGUERO_AGNIS =
            registerTowerIcon(TowerIconProfile.KHUN_AGUERO_AGNIS);

    public static final RegistryObject<EntityType<TowerIconEntity>> TWENTY_FIFTH_BAAM =
            registerTowerIcon(TowerIconProfile.TWENTY_FIFTH_BAAM);

    public static final RegistryObject<EntityType<TowerIconEntity>> YURI_HA_HELL_TRAIN =
            registerTowerIcon(TowerIconProfile.YURI_HA_HELL_TRAIN);
    public static final RegistryObject<EntityType<TowerIconEntity>> UREK_MAZINO_FLOOR_21 =
            registerTowerIcon(TowerIconProfile.UREK_MAZINO_FLOOR_21);

    public static final RegistryObject<EntityType<TowerIconEntity>> DATA_ZAHARD =
            registerTowerIcon(TowerIconProfile.DATA_ZAHARD);

    public static final RegistryObject<EntityType<TowerIconEntity>> WHITE =
            registerTowerIcon(TowerIconProfile.WHITE);

    public static final RegistryObject<EntityType<TowerIconEntity>> ENDORSI_ZAHARD =
            registerTowerIcon(TowerIconProfile.ENDORSI_ZAHARD);

    public static final RegistryObject<EntityType<TowerIconEntity>> ANAAK_ZAHARD =
            registerTowerIcon(TowerIconProfile.ANAAK_ZAHARD);

    public static final RegistryObject<EntityType<TowerIconEntity>> EVANKHELL =
            registerTowerIcon(TowerIconProfile.EVANKHELL);

    public static final RegistryObject<EntityType<TowerIconEntity>> DOWON =
            registerTowerIcon(TowerIconProfile.DOWON);

    public static final RegistryObject<EntityType<TowerIconEntity>> LO_PO_BIA_ELAINE =
            registerTowerIcon(TowerIconProfile.LO_PO_BIA_ELAINE);

    public static final RegistryObject<EntityType<TowerIconEntity>> KARAKA =
            registerTowerIcon(TowerIconProfile.KARAKA);

    /**
     * Reads all thirteen icon fields, so it must stay below their declarations. List.of makes the
     * list unmodifiable, which lets towerIcons return it directly.
     */
    private static final List<TowerIconRegistration> TOWER_ICONS = List.of(
            new TowerIconRegistration(TowerIconProfile.RACHEL, RACHEL),
            new TowerIconRegistration(TowerIconProfile.KHUN_AGUERO_AGNIS, KHUN_AGUERO_AGNIS),
            new TowerIconRegistration(TowerIconProfile.TWENTY_FIFTH_BAAM, TWENTY_FIFTH_BAAM),
            new TowerIconRegistration(TowerIconProfile.YURI_HA_HELL_TRAIN, YURI_HA_HELL_TRAIN),
            new TowerIconRegistration(TowerIconProfile.UREK_MAZINO_FLOOR_21, UREK_MAZINO_FLOOR_21),
            new TowerIconRegistration(TowerIconProfile.DATA_ZAHARD, DATA_ZAHARD),
            new TowerIconRegistration(TowerIconProfile.WHITE, WHITE),
            new TowerIconRegistration(TowerIconProfile.ENDORSI_ZAHARD, ENDORSI_ZAHARD),
            new TowerIconRegistration(TowerIconProfile.ANAAK_ZAHARD, ANAAK_ZAHARD),
            new TowerIconRegistration(TowerIconProfile.EVANKHELL, EVANKHELL),
            new TowerIconRegistration(TowerIconProfile.DOWON, DOWON),
            new TowerIconRegistration(TowerIconProfile.LO_PO_BIA_ELAINE, LO_PO_BIA_ELAINE),
            new TowerIconRegistration(TowerIconProfile.KARAKA, KARAKA));

    private TogCharacterRegistries() { }

    public static void register(IEventBus modBus) {
        // Without this call none of the entity types here are registered, and every RegistryObject
        // stays unresolved.
        ENTITY_TYPES.register(modBus);
    }

    public static List<TowerIconRegistration> towerIcons() {
        return TOWER_ICONS;
    }

    private static RegistryObject<EntityType<TowerIconEntity>> registerTowerIcon(TowerIconProfile profile) {
        // The registry name is the profile ID's m_135815_() value, while m_20712_ receives the
        // full ID string, so two profiles sharing that value would clash in this register. The
        // lambda captures profile, so every entity built from this type gets that same profile.
        return ENTITY_TYPES.register(profile.id().m_135815_(),
                () -> EntityType.Builder.m_20704_(
                                (type, level) -> new TowerIconEntity(type, level, profile), MobCategory.CREATURE)
                        .m_20699_(0.6F, 1.8F)
                        .m_20702_(12)
                        .m_20717_(2)
                        .m_20712_(profile.id().toString()));
    }

    /**
     * Pairs a profile with the registry object created for it, in the order listed in TOWER_ICONS.
     */
    public record TowerIconRegistration(TowerIconProfile profile,
                                        RegistryObject<EntityType<TowerIconEntity>> entityType) { }
}
