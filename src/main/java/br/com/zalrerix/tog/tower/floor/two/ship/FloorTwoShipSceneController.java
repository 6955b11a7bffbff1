/*
 * Builds and keeps up the floor-two ship scene for one battle: an Evankhell icon, a Khun icon and
 * eight regulars, each with a UUID derived from the battle UUID. ensureShipScene first requests
 * the scene chunks. It then sweeps the ship box for scene-tagged entities that belong to another
 * battle or carry an unexpected UUID. After that it finds or spawns each actor and reapplies its
 * position, tags and battle marker. Other code in the package reads roles, slots and battle
 * membership back through the tag and persistent-data checks, and two cleanup calls clear scene
 * actors near the older anchor and the post-barrier position.
 */
package br.com.zalrerix.tog.tower.floor.two.ship;

import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.entity.regular.RegularPosition;
import br.com.zalrerix.tog.entity.regular.RegularVariant;
import br.com.zalrerix.tog.npc.TogCharacterRegistries;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.npc.icon.TowerIconProfile;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBlueprint;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class FloorTwoShipSceneController {

    /**
     * Tags shared with the rest of the package: every actor configured here carries SHIP_SCENE_TAG
     * plus one role tag, and the post-barrier tag is the one removeLegacyPostBarrierEvankhell
     * matches on.
     */
    static final String SHIP_SCENE_TAG = "tog_ascension.floor_two_ship_scene";
    static final String SHIP_EVANKHELL_TAG = "tog_ascension.floor_two_ship_evankhell";
    static final String SHIP_KHUN_TAG = "tog_ascension.floor_two_ship_khun";
    static final String SHIP_REGULAR_TAG = "tog_ascension.floor_two_ship_regular";
    static final String POST_BARRIER_EVANKHELL_TAG = "tog_ascension.floor_two_post_barrier_evankhell";

    /**
     * Persistent-data keys: BATTLE_TAG holds the owning battle UUID on every actor, and
     * REGULAR_SLOT_TAG holds a regular's slot index, 0 to 7.
     */
    private static final String BATTLE_TAG = "tog_ascension.floor_two_ship_battle";
    private static final String REGULAR_SLOT_TAG = "tog_ascension.floor_two_ship_regular_slot";
    /**
     * The box covers the blueprint extents plus 2 blocks below and 3 beyond; for example, anchor
     * (100, 64, 200) gives x 70 to 128, y 62 to 74 and z 164 to 232.
     */
    private static final AABB SHIP_BOX = new AABB(
            FloorTwoShipBlueprint.BUILD_ANCHOR.m_123341_() - 28 - 2.0D,
            FloorTwoShipBlueprint.BUILD_ANCHOR.m_123342_() + 0 - 2.0D,
            FloorTwoShipBlueprint.BUILD_ANCHOR.m_123343_() - 34 - 2.0D,
            FloorTwoShipBlueprint.BUILD_ANCHOR.m_123341_()
                    + 25
                    + 3.0D,
            FloorTwoShipBlueprint.BUILD_ANCHOR.m_123342_()
                    + 7
                    + 3.0D,
            FloorTwoShipBlueprint.BUILD_ANCHOR.m_123343_()
                    + 29
                    + 3.0D);
    private static final AABB POST_BARRIER_BOX = new AABB(
            FloorTwoBlueprint.POST_BARRIER_EVANKHELL_POSITION
    ).m_82377_(12.0D, 6.0D, 12.0D);
    /**
     * Uses the same extents as SHIP_BOX, but measured from the legacy anchor, so
     * removeLegacyDockedShipActors reaches actors left at the older ship placement.
     */
    private static final AABB LEGACY_SHIP_BOX = new AABB(
            FloorTwoShipBlueprint.LEGACY_BUILD_ANCHOR.m_123341_()
                    - 28
                    - 2.0D,
            FloorTwoShipBlueprint.LEGACY_BUILD_ANCHOR.m_123342_()
                    + 0
                    - 2.0D,
            FloorTwoShipBlueprint.LEGACY_BUILD_ANCHOR.m_123343_()
                    - 34
                    - 2.0D,
            FloorTwoShipBlueprint.LEGACY_BUILD_ANCHOR.m_123341_()
                    + 25
                    + 3.0D,
            FloorTwoShipBlueprint.LEGACY_BUILD_ANCHOR.m_123342_()
                    + 7
                    + 3.0D,
            FloorTwoShipBlueprint.LEGACY_BUILD_ANCHOR.m_123343_()
                    + 29
                    + 3.0D);
    /**
     * Indexed by regular slot together with VARIANTS and the blueprint's REGULAR_POSITIONS; each
     * list needs at least 8 entries because slots 0 to 7 are read with get. Slots 0 and 4 are both
     * FISHERMAN, so the position alone does not identify a slot.
     */
    private static final List<RegularPosition> POSITIONS = List.of(
            RegularPosition.FISHERMAN,
            RegularPosition.LIGHT_BEARER,
            RegularPosition.WAVE_CONTROLLER,
            RegularPosition.SCOUT,
            RegularPosition.FISHERMAN,
            RegularPosition.WAVE_CONTROLLER,
            RegularPosition.LIGHT_BEARER,
            RegularPosition.SPEAR_BEARER);
    private static final List<RegularVariant> VARIANTS = List.of(
            RegularVariant.VARIANT_01,
            RegularVariant.VARIANT_02,
            RegularVariant.LIZARD_MALE,
            RegularVariant.CAT_FEMALE,
            RegularVariant.VARIANT_03,
            RegularVariant.CYCLOPS,
            RegularVariant.VARIANT_04,
            RegularVariant.VARIANT_05);

    private FloorTwoShipSceneController() {
    }

    /**
     * Returns true only when both icons and all eight regulars end up with their expected
     * identity, tags and battle. It returns false on null arguments or on any failed lookup or
     * spawn. Because every step reuses an actor already present before spawning one, calling this
     * again retries only what is missing.
     */
    static boolean ensureShipScene(ServerLevel level, UUID battleId) {
        if (level == null || battleId == null) {
            return false;
        }

        // Requests the chunks holding the entry point and every actor position before the sweep
        // and the UUID lookups below act on them.
        requestSceneChunks(level);
        UUID evankhell = identityFor(battleId, "evankhell");
        UUID khun = identityFor(battleId, "khun");
        Set<UUID> allowed = new HashSet<>();
        allowed.add(evankhell);
        allowed.add(khun);
        for (int index = 0; index < 8; index++) {
            allowed.add(regularIdentityFor(battleId, index));
        }

        // Drop scene actors from other battles or with unexpected identities.
        level.m_6443_(Entity.class, SHIP_BOX, entity -> entity.m_19880_().contains(SHIP_SCENE_TAG)
                        && (!hasBattle(entity, battleId) || !allowed.contains(entity.m_20148_())))
                .forEach(Entity::m_146870_);

        // The non-short-circuit & here and the &= below make every actor get processed even after
        // an earlier one fails, so a single failure does not leave the remaining actors unspawned.
        boolean ready = ensureIcon(
                        level,
                        evankhell,
                        TogCharacterRegistries.EVANKHELL.get().m_20615_(level),
                        TowerIconProfile.EVANKHELL,
                        FloorTwoShipBlueprint.EVANKHELL_POSITION,
                        180.0F,
                        battleId,
                        SHIP_EVANKHELL_TAG,
                        Component.m_237115_("character.tog_ascension.evankhell"))
                & ensureIcon(
                        level,
                        khun,
                        TogCharacterRegistries.KHUN_AGUERO_AGNIS.get().m_20615_(level),
                        TowerIconProfile.KHUN_AGUERO_AGNIS,
                        FloorTwoShipBlueprint.KHUN_POSITION,
                        135.0F,
                        battleId,
                        SHIP_KHUN_TAG,
                        Component.m_237115_("character.tog_ascension.khun"));
        for (int index = 0; index < 8; index++) {
            ready &= ensureRegular(level, battleId, index);
        }
        return ready;
    }

    /**
     * Matches on the post-barrier tag alone, so every tagged icon within the box around the
     * post-barrier position is removed whatever battle it carries.
     */
    static void removeLegacyPostBarrierEvankhell(ServerLevel level, UUID battleId) {
        if (level == null || battleId == null) {
            return;
        }
        level.m_6443_(
                TowerIconEntity.class,
                POST_BARRIER_BOX,
                entity -> entity.m_19880_().contains(POST_BARRIER_EVANKHELL_TAG)
        ).forEach(Entity::m_146870_);
    }

    /**
     * Matches on the scene tag with no battle check, so this clears scene actors from every battle
     * within the legacy box.
     */
    static void removeLegacyDockedShipActors(ServerLevel level) {
        if (level == null) {
            return;
        }
        level.m_6443_(
                Entity.class,
                LEGACY_SHIP_BOX,
                entity -> entity.m_19880_().contains(SHIP_SCENE_TAG))
                .forEach(Entity::m_146870_);
    }

    static boolean isShipEvankhell(TowerIconEntity entity) {
        return entity != null && entity.m_19880_().contains(SHIP_EVANKHELL_TAG);
    }

    static boolean isShipKhun(TowerIconEntity entity) {
        return entity != null && entity.m_19880_().contains(SHIP_KHUN_TAG);
    }

    static boolean isShipRegular(RegularEntity entity) {
        return entity != null && entity.m_19880_().contains(SHIP_REGULAR_TAG);
    }

    /**
     * Returns -1 for null or for regulars without the ship tag, so a real slot is only reported
     * for actors configured by this class.
     */
    static int regularSlot(RegularEntity entity) {
        return isShipRegular(entity) ? entity.getPersistentData().m_128451_(REGULAR_SLOT_TAG) : -1;
    }

    static boolean belongsToBattle(Entity entity, UUID battleId) {
        return entity != null && battleId != null && hasBattle(entity, battleId);
    }

    /**
     * UUID.nameUUIDFromBytes hashes the text into a type 3 UUID, so the same battle and role
     * always give the same id; for example, slot 3 hashes "tog:f2-ship:<battle>:regular:3". That
     * lets a later ensure call find the actor already in the level instead of spawning a
     * duplicate, and lets the sweep reject any scene actor whose id is not in the allowed set.
     */
    static UUID identityFor(UUID battleId, String role) {
        return UUID.nameUUIDFromBytes(("tog:f2-ship:" + battleId + ":" + role)
                .getBytes(StandardCharsets.UTF_8));
    }

    static UUID regularIdentityFor(UUID battleId, int index) {
        return identityFor(battleId, "regular:" + index);
    }

    /**
     * Looks up the slot's UUID and spawns a fresh regular if nothing is found, reconfigures the
     * entity if it is a RegularEntity, and fails if the id belongs to an entity of another type.
     * Configuration runs before spawning so the entity enters the level with its tags, slot and
     * battle already set. The final check confirms the id, the tag and the slot together.
     */
    private static boolean ensureRegular(ServerLevel level, UUID battleId, int index) {
        UUID expected = regularIdentityFor(battleId, index);
        Entity indexed = level.m_8791_(expected);
        RegularEntity entity;
        if (indexed == null) {
            entity = TogRegistries.REGULAR.get().m_20615_(level);
            if (entity == null) {
                return false;
            }
            entity.m_20084_(expected);
            configureRegular(entity, battleId, index);
            if (!level.m_7967_(entity)) {
                return false;
            }
        } else if (indexed instanceof RegularEntity regular) {
            entity = regular;
            configureRegular(entity, battleId, index);
        } else {
            return false;
        }

        return entity.m_20148_().equals(expected)
                && entity.m_19880_().contains(SHIP_REGULAR_TAG)
                && regularSlot(entity) == index;
    }

    /**
     * Runs on every ensure call, so an existing regular is put back at its blueprint position,
     * slot yaw, identity, name and tags each time.
     */
    private static void configureRegular(RegularEntity entity, UUID battleId, int index) {
        BlockPos position = FloorTwoShipBlueprint.REGULAR_POSITIONS.get(index);
        Vec3 center = Vec3.m_82539_(position);
        entity.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, regularYaw(index), 0.0F);
        entity.setIdentity(POSITIONS.get(index), VARIANTS.get(index));
        entity.m_21557_(true);
        entity.m_20331_(true);
        entity.m_21530_();
        entity.m_6593_(Component.m_237115_(
                        "entity.tog_ascension.floor_two.ship_regular." + index)
                .m_130940_(ChatFormatting.AQUA));
        entity.m_20340_(true);
        entity.m_20049_(SHIP_SCENE_TAG);
        entity.m_20049_(SHIP_REGULAR_TAG);
        // The battle marker is read by hasBattle and the slot by regularSlot.
        entity.getPersistentData().m_128362_(BATTLE_TAG, battleId);
        entity.getPersistentData().m_128405_(REGULAR_SLOT_TAG, index);
    }

    /**
     * Follows the same find-or-spawn flow as ensureRegular, but the caller supplies the new
     * entity. An existing entity under the UUID is reused only when its profile matches; on a
     * mismatch this returns false without replacing it, and a null created entity also returns
     * false.
     */
    private static boolean ensureIcon(
            ServerLevel level,
            UUID expected,
            @Nullable TowerIconEntity created,
            TowerIconProfile profile,
            BlockPos position,
            float yaw,
            UUID battleId,
            String roleTag,
            Component name) {
        Entity indexed = level.m_8791_(expected);
        TowerIconEntity entity;
        if (indexed == null) {
            if (created == null) {
                return false;
            }
            entity = created;
            entity.m_20084_(expected);
            configureIcon(entity, position, yaw, battleId, roleTag, name);
            if (!level.m_7967_(entity)) {
                return false;
            }
        } else if (indexed instanceof TowerIconEntity icon && icon.profile() == profile) {
            entity = icon;
            configureIcon(entity, position, yaw, battleId, roleTag, name);
        } else {
            return false;
        }

        return entity.profile() == profile
                && entity.m_19880_().contains(roleTag)
                && hasBattle(entity, battleId);
    }

    private static void configureIcon(
            TowerIconEntity entity,
            BlockPos position,
            float yaw,
            UUID battleId,
            String roleTag,
            Component name) {
        // Uses the same placement steps as configureRegular, with the caller's yaw and name, and
        // only the role tag passed in besides the scene tag.
        Vec3 center = Vec3.m_82539_(position);
        entity.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, yaw, 0.0F);
        entity.m_21557_(true);
        entity.m_20331_(true);
        entity.m_21530_();
        entity.m_6593_(name);
        entity.m_20340_(false);
        entity.m_20049_(SHIP_SCENE_TAG);
        entity.m_20049_(roleTag);
        entity.getPersistentData().m_128362_(BATTLE_TAG, battleId);
    }

    /**
     * Returns false when no battle UUID is stored, so an actor without the marker never counts as
     * belonging to any battle, and the sweep in ensureShipScene removes it.
     */
    private static boolean hasBattle(Entity entity, UUID battleId) {
        return entity.getPersistentData().m_128403_(BATTLE_TAG)
                && battleId.equals(entity.getPersistentData().m_128342_(BATTLE_TAG));
    }

    private static void requestSceneChunks(ServerLevel level) {
        level.m_46745_(FloorTwoShipBlueprint.PLAYER_ENTRY);
        level.m_46745_(FloorTwoShipBlueprint.EVANKHELL_POSITION);
        level.m_46745_(FloorTwoShipBlueprint.KHUN_POSITION);
        FloorTwoShipBlueprint.REGULAR_POSITIONS.forEach(level::m_46745_);
    }

    /**
     * Slots 0 and 1 get 180, slots 2, 3 and 5 get 90, slot 4 gets -90, and slots 6 and 7 fall to
     * the default of 0.
     */
    private static float regularYaw(int index) {
        return switch (index) {
            case 0, 1 -> 180.0F;
            case 2, 3 -> 90.0F;
            case 4 -> -90.0F;
            case 5 -> 90.0F;
            default -> 0.0F;
        };
    }

}
