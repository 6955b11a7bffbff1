/*
 * Keeps one Khun icon per battle inside the Floor Two hall. The icon has a fixed UUID and carries
 * the battle tag, the persistent battle UUID and a held item. ensure finds the icon by UUID and
 * discards other managed Khun icons in the hall. If none exists, it waits a grace period while
 * loading the route chunks, then spawns one at the wait point. The other entry points move or stop
 * an already loaded, canonical Khun. The static grace state is shared across calls and is cleared
 * by resetRuntime or by a successful find.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.npc.TogCharacterRegistries;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.npc.icon.TowerIconProfile;
import br.com.zalrerix.tog.registry.TogRegistries;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FloorTwoKhunController {
    static final String ENTITY_TAG = "tog_ascension.floor_two_khun";

    private static final String BATTLE_TAG = "tog_ascension.floor_two_khun_battle";
    private static final Logger LOGGER = LoggerFactory.getLogger(FloorTwoKhunController.class);
    /**
     * Measured in game time, from the first tick on which the route chunks were requested.
     */
    private static final long RECONCILIATION_GRACE_TICKS = 40L;
    /**
     * Spans BUILD_ANCHOR x from -84 to +85 and z from -42 to +43, and HALL_PLAYER_ENTRY y from -4
     * to +18. Both ensure and shouldNormalizeToWait use this box to define "inside the hall".
     */
    private static final AABB HALL_BOUNDS = new AABB(
            FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() - 82 - 2.0,
            FloorTwoBlueprint.HALL_PLAYER_ENTRY.m_123342_() - 4.0,
            FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() - 40 - 2.0,
            FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() + 82 + 3.0,
            FloorTwoBlueprint.HALL_PLAYER_ENTRY.m_123342_() + 18.0,
            FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() + 40 + 3.0);

    /**
     * Battle whose spawn grace is being timed. A different battle id restarts the timer.
     */
    @Nullable
    private static UUID reconciliationBattleId;
    private static long reconciliationStartedAt = Long.MIN_VALUE;
    private static boolean routeChunksRequested;

    private FloorTwoKhunController() {
    }

    @Nullable
    static TowerIconEntity ensure(ServerLevel level, UUID battleId) {
        UUID expectedId = identityFor(battleId);
        Entity exactEntity = level.m_8791_(expectedId);
        TowerIconEntity canonical = null;
        if (exactEntity != null) {
            // A Khun found by UUID may lie outside HALL_BOUNDS. It is still kept, and the else
            // branch below moves it back to the wait point.
            if (!(exactEntity instanceof TowerIconEntity exactKhun)
                    || exactKhun.profile() != TowerIconProfile.KHUN_AGUERO_AGNIS) {
                LOGGER.error("Cannot reconcile Floor Two Khun {}: UUID belongs to {}.",
                        expectedId, exactEntity.m_6095_());
                return null;
            }
            canonical = exactKhun;
        }

        List<TowerIconEntity> managed = level.m_6443_(TowerIconEntity.class, HALL_BOUNDS,
                icon -> icon.profile() == TowerIconProfile.KHUN_AGUERO_AGNIS
                        && (expectedId.equals(icon.m_20148_()) || icon.m_19880_().contains(ENTITY_TAG)))
                .stream()
                .sorted(Comparator.comparing(Entity::m_20148_))
                .toList();
        managed.stream()
                .filter(icon -> !expectedId.equals(icon.m_20148_()))
                .forEach(Entity::m_146870_);

        // No Khun is loaded with the expected UUID. Spawning waits for reconciliationReady, so
        // that a saved Khun in a chunk that is still loading has time to appear first.
        if (canonical == null) {
            if (!reconciliationReady(level, battleId)) {
                return null;
            }
            canonical = TogCharacterRegistries.KHUN_AGUERO_AGNIS.get().m_20615_(level);
            if (canonical == null) {
                return null;
            }
            canonical.m_20084_(expectedId);
            configure(canonical, battleId, true);
            if (!level.m_7967_(canonical)) {
                LOGGER.warn("Floor Two rejected deterministic Khun {} for battle {}.",
                        expectedId, battleId);
                return null;
            }
        } else {
            // An existing Khun is teleported only when it has left the hall. Inside the hall,
            // configure keeps its position and only resets its state.
            boolean normalizePosition = shouldNormalizeToWait(canonical.m_20182_());
            if (normalizePosition) {
                requestRouteChunks(level);
            }
            configure(canonical, battleId, normalizePosition);
            // Finding the Khun ends any pending spawn wait, so a later loss starts a fresh 40-tick
            // grace.
            resetReconciliationGrace();
        }
        return canonical;
    }

    /**
     * Name-based UUID from "<battleId>:khun". It is deterministic for each battle and distinct
     * from the Evankhell identity for the same battle.
     */
    static UUID identityFor(UUID battleId) {
        return UUID.nameUUIDFromBytes((battleId + ":khun")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Unlike the Evankhell check, this one also requires the entity's UUID to equal
     * identityFor(battleId).
     */
    static boolean isCanonical(TowerIconEntity icon, UUID battleId) {
        return icon != null
                && icon.profile() == TowerIconProfile.KHUN_AGUERO_AGNIS
                && identityFor(battleId).equals(icon.m_20148_())
                && icon.m_19880_().contains(ENTITY_TAG)
                && icon.getPersistentData().m_128403_(BATTLE_TAG)
                && battleId.equals(icon.getPersistentData().m_128342_(BATTLE_TAG));
    }

    /**
     * A null position counts as outside the hall.
     */
    static boolean shouldNormalizeToWait(Vec3 position) {
        return position == null || !HALL_BOUNDS.m_82390_(position);
    }

    static boolean returnLoadedToWait(ServerLevel level, UUID battleId) {
        return moveLoadedTo(level, battleId, Vec3.m_82539_(FloorTwoBlueprint.KHUN_WAIT_POSITION));
    }

    /**
     * Leaves Khun where it is if it stands within 2 blocks of either the wait point or
     * SHINSOO_GOAL, because the squared distances are compared against 4.0. Otherwise it sends
     * Khun to the wait point. In every case its velocity is zeroed.
     */
    static boolean normalizeLoadedIdle(ServerLevel level, UUID battleId) {
        Entity entity = level.m_8791_(identityFor(battleId));
        if (!(entity instanceof TowerIconEntity khun) || !isCanonical(khun, battleId)) {
            return false;
        }

        Vec3 wait = Vec3.m_82539_(FloorTwoBlueprint.KHUN_WAIT_POSITION);
        Vec3 goal = Vec3.m_82539_(FloorTwoBlueprint.SHINSOO_GOAL);
        if (khun.m_20182_().m_82557_(wait) > 4.0 && khun.m_20182_().m_82557_(goal) > 4.0) {
            khun.m_7678_(wait.f_82479_, wait.f_82480_, wait.f_82481_, 180.0F, 0.0F);
        }
        khun.m_20256_(Vec3.f_82478_);
        return true;
    }

    /**
     * Does nothing and returns false unless the loaded entity with the battle's UUID passes
     * isCanonical.
     */
    private static boolean moveLoadedTo(ServerLevel level, UUID battleId, Vec3 destination) {
        Entity entity = level.m_8791_(identityFor(battleId));
        if (!(entity instanceof TowerIconEntity khun) || !isCanonical(khun, battleId)) {
            return false;
        }
        khun.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 180.0F, 0.0F);
        khun.m_20256_(Vec3.f_82478_);
        return true;
    }

    static void resetRuntime() {
        reconciliationBattleId = null;
        resetReconciliationGrace();
    }

    /**
     * The timer starts on the first call for a battle, or on the first call after a reset.
     * Starting at tick 500, the method returns false until tick 540 and true from then on. The
     * route chunks are requested on every call.
     */
    private static boolean reconciliationReady(ServerLevel level, UUID battleId) {
        long now = level.m_46467_();
        if (!battleId.equals(reconciliationBattleId)) {
            reconciliationBattleId = battleId;
            reconciliationStartedAt = now;
            routeChunksRequested = false;
        }

        if (!routeChunksRequested) {
            routeChunksRequested = true;
            reconciliationStartedAt = now;
        }
        requestRouteChunks(level);
        return now - reconciliationStartedAt >= RECONCILIATION_GRACE_TICKS;
    }

    /**
     * Loads every chunk that overlaps the box spanning the wait point and SHINSOO_GOAL plus an
     * 8-block margin. The >> 4 shift rounds toward negative infinity, so block x values from -20
     * to 40 give chunk x values from -2 to 2.
     */
    private static void requestRouteChunks(ServerLevel level) {
        int margin = 8;
        int minX = Math.min(FloorTwoBlueprint.KHUN_WAIT_POSITION.m_123341_(), FloorTwoBlueprint.SHINSOO_GOAL.m_123341_()) - margin;
        int maxX = Math.max(FloorTwoBlueprint.KHUN_WAIT_POSITION.m_123341_(), FloorTwoBlueprint.SHINSOO_GOAL.m_123341_()) + margin;
        int minZ = Math.min(FloorTwoBlueprint.KHUN_WAIT_POSITION.m_123343_(), FloorTwoBlueprint.SHINSOO_GOAL.m_123343_()) - margin;
        int maxZ = Math.max(FloorTwoBlueprint.KHUN_WAIT_POSITION.m_123343_(), FloorTwoBlueprint.SHINSOO_GOAL.m_123343_()) + margin;
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                level.m_6325_(chunkX, chunkZ);
            }
        }
    }

    private static void resetReconciliationGrace() {
        reconciliationStartedAt = Long.MIN_VALUE;
        routeChunksRequested = false;
    }

    /**
     * Teleports Khun only when asked. It always clears the target and stops navigation, so a
     * re-found Khun does not resume an old path. It then reapplies the tag and the battle UUID
     * that isCanonical checks.
     */
    private static void configure(TowerIconEntity khun, UUID battleId, boolean moveToWaitPoint) {
        if (moveToWaitPoint) {
            Vec3 destination = Vec3.m_82539_(FloorTwoBlueprint.KHUN_WAIT_POSITION);
            khun.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 180.0F, 0.0F);
        }
        khun.m_21557_(true);
        khun.m_20331_(true);
        khun.m_21530_();
        khun.m_6710_(null);
        khun.m_21573_().m_26573_();
        khun.m_20049_(ENTITY_TAG);
        khun.getPersistentData().m_128362_(BATTLE_TAG, battleId);
        ItemStack suitcase = new ItemStack(TogRegistries.MANBARONDENNA.get());
        // The held item is replaced only when it is a different item, so an existing stack of the
        // same item is left as it is.
        if (!khun.m_6844_(EquipmentSlot.MAINHAND).m_150930_(suitcase.m_41720_())) {
            khun.m_8061_(EquipmentSlot.MAINHAND, suitcase);
        }
    }
}
