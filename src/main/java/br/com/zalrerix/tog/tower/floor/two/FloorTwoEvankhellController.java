/*
 * Keeps exactly one Evankhell icon per battle: it has a fixed UUID, stands at the authored
 * position on Floor Two, and is tagged with its battle. ensure is meant to be called repeatedly.
 * Each call forces the target chunk through Forge, waits until that chunk has been seen loaded for
 * LOAD_GRACE_TICKS consecutive game ticks, discards stray copies, and then configures an existing
 * icon or spawns a new one. Its static state is shared by every battle: the active server and
 * battle, the forced chunk, and the tick counter. activate and release clear that state when the
 * battle or server changes, and they release the chunk ticket before clearing the battle id that
 * identifies the ticket owner.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.npc.TogCharacterRegistries;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.npc.icon.TowerIconProfile;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FloorTwoEvankhellController {
    /**
     * Reconciliation waits until the chunk has been loaded on this many consecutive game ticks, so
     * that entities saved in the chunk are present before duplicates are judged or a new icon is
     * spawned.
     */
    static final int LOAD_GRACE_TICKS = 40;

    /**
     * Matches desiredChunks, which always holds the single packed position of targetChunk.
     */
    static final int MAX_FORCED_CHUNKS = 1;
    /**
     * isCanonical requires this tag. The managed-icon queries also treat any Evankhell-profile
     * icon carrying it as managed, so a copy from an older battle that still has the tag is
     * discarded.
     */
    static final String ENTITY_TAG = "tog_ascension.floor_two_evankhell";

    /**
     * Persistent-data key holding the battle UUID. isCanonical compares it, so an icon left over
     * from another battle is not accepted.
     */
    private static final String BATTLE_TAG = "tog_ascension.floor_two_evankhell_battle";
    private static final Logger LOGGER = LoggerFactory.getLogger(FloorTwoEvankhellController.class);

    /**
     * Process-wide state. It is changed from the synchronized ensure and release and from the
     * private helpers those two call.
     */
    private static MinecraftServer activeServer;
    private static UUID activeBattleId;
    /**
     * Set once a battle has been fully reconciled, which lets later ensure calls take the fast
     * path without forcing or scanning chunks.
     */
    private static UUID reconciledBattleId;
    /**
     * Packed chunk position that currently holds a ticket, or null when no ticket is held.
     */
    private static Long forcedChunk;
    private static int consecutiveLoadedTicks;
    /**
     * Long.MIN_VALUE means no tick has been observed yet, so the next observation starts the count
     * at 1.
     */
    private static long lastObservedGameTick = Long.MIN_VALUE;

    private FloorTwoEvankhellController() {
    }

    /**
     * Returns true only when the battle's icon exists, is canonical and stands within 0.1 blocks
     * of EVANKHELL_POSITION. A false result means "not yet" (ticket refused, chunk not loaded,
     * grace still running, UUID collision or spawn rejected), and the caller is expected to try
     * again on a later tick.
     */
    static synchronized boolean ensure(ServerLevel level, UUID battleId) {
        UUID expectedId = identityFor(battleId);
        Entity alreadyLoaded = level.m_8791_(expectedId);
        // Fast path: the battle was already reconciled and its icon is loaded, tagged and in
        // place, so no ticket, chunk check or entity scan is needed.
        if (battleId.equals(reconciledBattleId) && isCanonical(alreadyLoaded, battleId)
                && isAtAuthoredPosition(alreadyLoaded)) {
            return true;
        }

        // Switching to a different server or battle releases the previous ticket and clears the
        // grace count before anything else is done.
        activate(level.m_7654_(), battleId);
        ChunkPos targetChunk = targetChunk();
        if (!ensureTicket(level, expectedId, targetChunk)) {
            resetGrace();
            return false;
        }
        // A ticket only asks for the chunk to be loaded. Until the chunk is actually present, the
        // grace count restarts from zero.
        if (!level.m_7232_(targetChunk.f_45578_, targetChunk.f_45579_)) {
            resetGrace();
            return false;
        }
        // Counts distinct consecutive game ticks. If the chunk is first seen loaded at tick 100,
        // the count reaches 40 at tick 139, so entity work starts then. A skipped tick restarts
        // the count at 1.
        observeLoadedTick(level.m_46467_());
        if (!graceSatisfied(consecutiveLoadedTicks)) {
            return false;
        }
        ChunkPos legacyChunk = new ChunkPos(FloorTwoBlueprint.HALL_FOCUS_MARKER_POSITION);
        // When the chunk holding HALL_FOCUS_MARKER_POSITION differs from the target chunk, that
        // chunk is loaded and every managed Evankhell icon in it is discarded, except one that
        // holds the expected UUID.
        if (!legacyChunk.equals(targetChunk)) {
            level.m_46745_(FloorTwoBlueprint.HALL_FOCUS_MARKER_POSITION);
            level.m_6443_(TowerIconEntity.class, chunkBounds(level, legacyChunk), entity ->
                            entity.profile() == TowerIconProfile.EVANKHELL
                                    && (entity.m_19880_().contains(ENTITY_TAG)
                                    || expectedId.equals(entity.m_20148_())))
                    .stream()
                    .filter(entity -> !expectedId.equals(entity.m_20148_()))
                    .forEach(Entity::m_146870_);
        }

        // The icon may already be loaded somewhere else in the level. If it carries this battle's
        // tag, configure moves it back into place, and no chunk scan or spawn is needed.
        Entity globallyLoaded = level.m_8791_(expectedId);
        if (globallyLoaded instanceof TowerIconEntity canonical && isCanonical(canonical, battleId)) {
            configure(canonical, battleId);
            reconciledBattleId = battleId;
            releaseTicket(level);
            resetGrace();
            // configure has just moved the icon, so this normally returns true. The ticket is
            // released only after the icon has been found.
            return isAtAuthoredPosition(canonical);
        }

        // If reconciliation fails, the ticket and the grace count are kept, so the next call
        // retries without waiting another 40 ticks.
        boolean reconciled = reconcileLoadedChunk(level, battleId, expectedId, targetChunk);
        if (reconciled) {
            reconciledBattleId = battleId;
            releaseTicket(level);
            resetGrace();
        }
        return reconciled;
    }

    /**
     * Name-based UUID built from the text "<battleId>:evankhell". The same battle always yields
     * the same icon UUID, which also serves as the owner of the Forge ticket.
     */
    static UUID identityFor(UUID battleId) {
        return UUID.nameUUIDFromBytes((battleId + ":evankhell")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Pure planning step. For managed ids [A, E, A] with expected id E, spawnRequired is false and
     * duplicateIds is {A}. For an empty list, spawnRequired is true and duplicateIds is empty. The
     * LinkedHashSet collapses repeated ids before E is removed.
     */
    static ReconciliationPlan reconciliationPlan(UUID battleId, List<UUID> managedIds) {
        UUID expectedId = identityFor(battleId);
        Set<UUID> uniqueIds = new LinkedHashSet<>(managedIds);
        boolean spawnRequired = !uniqueIds.contains(expectedId);
        uniqueIds.remove(expectedId);
        return new ReconciliationPlan(expectedId, spawnRequired, Set.copyOf(uniqueIds));
    }

    static boolean graceSatisfied(int consecutiveTicks) {
        return consecutiveTicks >= LOAD_GRACE_TICKS;
    }

    static Set<Long> desiredChunks() {
        return Set.of(targetChunk().m_45588_());
    }

    /**
     * Does nothing unless the given server is the active one. If the Floor Two level is missing,
     * the ticket cannot be released through Forge and is only forgotten locally.
     */
    static synchronized void release(MinecraftServer server) {
        if (activeServer != server) {
            return;
        }
        ServerLevel level = server.m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (level != null) {
            releaseTicket(level);
        } else {
            forcedChunk = null;
        }
        activeServer = null;
        activeBattleId = null;
        reconciledBattleId = null;
        resetGrace();
    }

    /**
     * Scans the whole target-chunk column for managed icons, keeps the one with the expected UUID,
     * and discards the rest. It spawns a new icon only when none was found.
     */
    private static boolean reconcileLoadedChunk(
            ServerLevel level, UUID battleId, UUID expectedId, ChunkPos targetChunk) {
        List<TowerIconEntity> managed = level.m_6443_(TowerIconEntity.class, chunkBounds(level, targetChunk),
                entity -> entity.profile() == TowerIconProfile.EVANKHELL
                        && (entity.m_19880_().contains(ENTITY_TAG)
                        || expectedId.equals(entity.m_20148_())));
        ReconciliationPlan plan = reconciliationPlan(
                battleId,
                managed.stream().map(Entity::m_20148_).toList());

        TowerIconEntity canonical = managed.stream()
                .filter(entity -> expectedId.equals(entity.m_20148_()))
                .findFirst()
                .orElse(null);

        managed.stream()
                .filter(entity -> !expectedId.equals(entity.m_20148_()))
                .forEach(Entity::m_146870_);

        if (plan.spawnRequired()) {
            // The expected UUID is missing from the chunk but may still be held by a loaded entity
            // elsewhere that failed the canonical check in ensure. In that case spawning would
            // clash, so reconciliation stops.
            Entity collision = level.m_8791_(expectedId);
            if (collision != null) {
                LOGGER.error("Cannot reconcile Floor Two Evankhell {}: UUID is owned by {}.",
                        expectedId, collision.m_6095_());
                return false;
            }
            canonical = TogCharacterRegistries.EVANKHELL.get().m_20615_(level);
            if (canonical == null) {
                return false;
            }
            // The UUID is assigned before the entity is added to the level, so the spawned icon
            // carries the deterministic identity that later lookups use.
            canonical.m_20084_(expectedId);
            configure(canonical, battleId);
            if (!level.m_7967_(canonical)) {
                LOGGER.warn("Floor Two rejected deterministic Evankhell {} for battle {}.", expectedId, battleId);
                return false;
            }
        } else if (canonical != null) {
            configure(canonical, battleId);
        }

        // Asks the plan for the resulting count, assuming the spawn succeeded, because a failed
        // add has already returned false above.
        return canonical != null && isCanonical(canonical, battleId) && plan.resultingManagedCount(true) == 1;
    }

    /**
     * Places the icon at the bottom centre of EVANKHELL_POSITION with zero yaw and pitch. It then
     * applies the entity flags, adds ENTITY_TAG and stores the battle UUID, which together make
     * isCanonical true for this battle.
     */
    private static void configure(TowerIconEntity evankhell, UUID battleId) {
        Vec3 destination = Vec3.m_82539_(FloorTwoBlueprint.EVANKHELL_POSITION);
        evankhell.m_7678_(destination.f_82479_, destination.f_82480_,
                destination.f_82481_, 0.0F, 0.0F);
        evankhell.m_21557_(true);
        evankhell.m_20331_(true);
        evankhell.m_21530_();
        evankhell.m_20049_(ENTITY_TAG);
        evankhell.getPersistentData().m_128362_(BATTLE_TAG, battleId);
    }

    /**
     * Does not compare the entity's UUID. Callers pass only an entity looked up by the expected
     * UUID or filtered to that UUID.
     */
    private static boolean isCanonical(Entity entity, UUID battleId) {
        return entity instanceof TowerIconEntity icon
                && icon.profile() == TowerIconProfile.EVANKHELL
                && icon.m_19880_().contains(ENTITY_TAG)
                && icon.getPersistentData().m_128403_(BATTLE_TAG)
                && battleId.equals(icon.getPersistentData().m_128342_(BATTLE_TAG));
    }

    private static boolean isAtAuthoredPosition(Entity entity) {
        Vec3 destination = Vec3.m_82539_(FloorTwoBlueprint.EVANKHELL_POSITION);
        // Compares squared distance, so the limit of 0.01 means the icon must be within 0.1 blocks
        // of the target.
        return entity != null && entity.m_20182_().m_82557_(destination) <= 0.01;
    }

    /**
     * The release call must run before activeBattleId is overwritten, because releaseTicket
     * rebuilds the ticket owner from activeBattleId.
     */
    private static void activate(MinecraftServer server, UUID battleId) {
        if (activeServer == server && battleId.equals(activeBattleId)) {
            return;
        }
        if (activeServer != null) {
            release(activeServer);
        }
        activeServer = server;
        activeBattleId = battleId;
        reconciledBattleId = null;
        resetGrace();
    }

    private static boolean ensureTicket(ServerLevel level, UUID owner, ChunkPos targetChunk) {
        long packed = targetChunk.m_45588_();
        // A ticket is already held for this exact chunk. A change of battle has already cleared
        // forcedChunk through activate, so a stale owner is never reused.
        if (forcedChunk != null && forcedChunk == packed) {
            return true;
        }
        if (!ForgeChunkManager.forceChunk(level, "tog_ascension", owner,
                targetChunk.f_45578_, targetChunk.f_45579_, true, true)) {
            return false;
        }
        forcedChunk = packed;
        return true;
    }

    private static void releaseTicket(ServerLevel level) {
        // Without a battle id the owner UUID cannot be rebuilt, so the local record is simply
        // dropped.
        if (forcedChunk == null || activeBattleId == null) {
            forcedChunk = null;
            return;
        }
        UUID owner = identityFor(activeBattleId);
        ChunkPos chunk = new ChunkPos(forcedChunk);
        if (!ForgeChunkManager.forceChunk(level, "tog_ascension", owner,
                chunk.f_45578_, chunk.f_45579_, false, true)) {
            LOGGER.warn(
                    "Forge rejected release of Floor Two Evankhell ticket {} for {}; "
                            + "the global reload callback will discard it.",
                    chunk,
                    owner);
        }
        // Cleared even when Forge rejects the release, so the next ensureTicket asks for a fresh
        // ticket.
        forcedChunk = null;
    }

    /**
     * A repeated call within the same tick does not count twice. For ticks 10, 11, 11, 12 the
     * count goes 1, 2, 2, 3. A jump from 12 to 15 restarts it at 1.
     */
    private static void observeLoadedTick(long gameTick) {
        if (lastObservedGameTick == gameTick) {
            return;
        }
        consecutiveLoadedTicks = lastObservedGameTick == gameTick - 1L
                ? consecutiveLoadedTicks + 1
                : 1;
        lastObservedGameTick = gameTick;
    }

    private static void resetGrace() {
        consecutiveLoadedTicks = 0;
        lastObservedGameTick = Long.MIN_VALUE;
    }

    private static ChunkPos targetChunk() {
        return new ChunkPos(FloorTwoBlueprint.EVANKHELL_POSITION);
    }

    /**
     * Covers the full chunk column from the level's minimum to maximum build height. The +1.0
     * extends the box to the far edge of the last block in x and z.
     */
    private static AABB chunkBounds(ServerLevel level, ChunkPos chunk) {
        return new AABB(
                chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(),
                chunk.m_45608_() + 1.0, level.m_151558_(), chunk.m_45609_() + 1.0);
    }

    /**
     * duplicateIds lists every managed id other than the expected one, and is returned as an
     * unmodifiable copy.
     */
    record ReconciliationPlan(UUID expectedId, boolean spawnRequired, Set<UUID> duplicateIds) {
        /**
         * The result is 1 whenever no spawn was needed, and otherwise depends on whether the spawn
         * succeeded.
         */
        int resultingManagedCount(boolean spawnSucceeded) {
            return spawnRequired ? (spawnSucceeded ? 1 : 0) : 1;
        }
    }
}
