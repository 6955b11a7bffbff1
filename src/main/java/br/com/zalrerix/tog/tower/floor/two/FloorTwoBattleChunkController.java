/*
 * Keeps Forge chunk tickets in the floor two level for one active battle at a time, so combatants
 * and pending spawns stay in loaded chunks and vanished combatants can be detected. All state is
 * static and shared, and each method that touches it holds the class lock. maintain syncs
 * per-combatant tickets to the battle ledger plus planned spawns, ensureSpawnTicket and
 * confirmSpawn bracket a spawn, and reconcile compares loaded entities with the ledger and counts
 * missing ones for missingCombatantsReadyForRecovery. prepareLegacyHall swaps entity tickets for a
 * window of hall chunks under one fixed owner. Switching battle or server, or calling release,
 * drops tickets and counters.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.world.ForgeChunkManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FloorTwoBattleChunkController {
    /**
     * Caps entity tickets and also the size of a legacy hall window.
     */
    static final int MAX_ENTITY_TICKETS = 200;
    /**
     * Reconcile passes that must see a combatant's chunk present without the entity before it is
     * offered for recovery.
     */
    static final int MISSING_ENTITY_GRACE_TICKS = 40;
    /**
     * Consecutive fully loaded prepareLegacyHall calls needed before the hall window is reported
     * ready.
     */
    static final int LEGACY_HALL_LOAD_GRACE_TICKS = 40;
    private static final Logger LOGGER =
            LoggerFactory.getLogger(FloorTwoBattleChunkController.class);
    /**
     * The single ticket owner for all legacy hall chunks, a position derived from the floor two
     * build anchor.
     */
    private static final BlockPos LEGACY_HALL_TICKET_OWNER =
            FloorTwoBlueprint.BUILD_ANCHOR.m_6630_(2);
    /**
     * Packed chunk currently forced for each entity owner, in insertion order.
     */
    private static final Map<UUID, Long> FORCED_ENTITY_CHUNKS = new LinkedHashMap<>();
    /**
     * Chunks reserved for regulars whose spawn is still pending; cleared by confirmSpawn,
     * confirmRecovery or a release.
     */
    private static final Map<UUID, Long> PLANNED_SPAWN_CHUNKS = new LinkedHashMap<>();
    /**
     * Per-combatant count of passes where it was missing, capped at MISSING_ENTITY_GRACE_TICKS.
     */
    private static final Map<UUID, Integer> MISSING_ENTITY_TICKS = new HashMap<>();
    private static final Set<Long> FORCED_LEGACY_HALL_CHUNKS = new LinkedHashSet<>();
    private static MinecraftServer activeServer;
    private static UUID activeBattleId;
    private static int legacyHallLoadedTicks;

    private FloorTwoBattleChunkController() {
    }

    static synchronized boolean maintain(ServerLevel level, FloorTwoBattleSavedData battle) {
        UUID battleId = battle.battleId();
        // While a legacy hall reconcile is pending nothing is touched, so tickets from
        // prepareLegacyHall survive.
        if (battle.phase() == FloorTwoBattleSavedData.Phase.HALL
                && battle.legacyHallReconcilePending()) return false;
        // No battle, a pending migration or an empty battle releases every ticket and counter.
        if (battleId == null || battle.legacyMigrationPending()
                || battle.phase() == FloorTwoBattleSavedData.Phase.EMPTY) {
            release(level.m_7654_());
            return false;
        }
        activate(level.m_7654_(), battleId);

        Map<UUID, Long> desired = desiredEntityTickets(
                battle.combatantChunks(), PLANNED_SPAWN_CHUNKS);
        if (desired.size() > MAX_ENTITY_TICKETS) {
            LOGGER.error("Floor Two battle {} requested {} entity tickets; bounded maximum is {}.",
                    battleId, desired.size(), MAX_ENTITY_TICKETS);
            return false;
        }
        boolean registered = true;
        for (Map.Entry<UUID, Long> entry : desired.entrySet()) {
            UUID owner = entry.getKey();
            long desiredChunk = entry.getValue();
            Long currentChunk = FORCED_ENTITY_CHUNKS.get(owner);
            // Owners already forced at the wanted chunk are skipped.
            if (currentChunk != null && currentChunk == desiredChunk) continue;
            ChunkPos chunk = new ChunkPos(desiredChunk);
            // The new chunk is forced before the old one is released so the owner's ticket never
            // lapses; a refusal keeps the old ticket, marks the pass failed and moves on to other
            // owners.
            if (!ForgeChunkManager.forceChunk(level, "tog_ascension", owner,
                    chunk.f_45578_, chunk.f_45579_, true, true)) {
                registered = false;
                continue;
            }
            FORCED_ENTITY_CHUNKS.put(owner, desiredChunk);
            if (currentChunk != null) {
                releaseEntityTicket(level, owner, currentChunk);
            }
        }
        // Iterates a copy because entries are removed; owners no longer wanted lose their ticket
        // and missing counter.
        for (Map.Entry<UUID, Long> entry : List.copyOf(FORCED_ENTITY_CHUNKS.entrySet())) {
            if (!desired.containsKey(entry.getKey())) {
                releaseEntityTicket(level, entry.getKey(), entry.getValue());
                FORCED_ENTITY_CHUNKS.remove(entry.getKey());
                MISSING_ENTITY_TICKS.remove(entry.getKey());
            }
        }
        // Entity tickets replace any hall window, so hall tickets are dropped on every active
        // pass.
        releaseLegacyHallTickets(level);
        // True only when every force succeeded and each desired pair is forced and its chunk is
        // present.
        return registered && ticketsLoaded(level, desired);
    }

    /**
     * The plan is recorded before forcing, so the next maintain keeps the chunk even if forcing
     * fails here; returns true only once the chunk is present, so callers retry until then.
     */
    static synchronized boolean ensureSpawnTicket(ServerLevel level, UUID battleId,
                                                  UUID regularId, ChunkPos chunk) {
        activate(level.m_7654_(), battleId);
        PLANNED_SPAWN_CHUNKS.put(regularId, chunk.m_45588_());
        Long current = FORCED_ENTITY_CHUNKS.get(regularId);
        if (current == null || current != chunk.m_45588_()) {
            if (!ForgeChunkManager.forceChunk(level, "tog_ascension", regularId,
                    chunk.f_45578_, chunk.f_45579_, true, true)) {
                return false;
            }
            FORCED_ENTITY_CHUNKS.put(regularId, chunk.m_45588_());
            if (current != null) {
                releaseEntityTicket(level, regularId, current);
            }
        }
        return level.m_7232_(chunk.f_45578_, chunk.f_45579_);
    }

    /**
     * The ticket itself stays; maintain keeps it only while the ledger lists the regular as a
     * combatant.
     */
    static synchronized void confirmSpawn(UUID regularId) {
        PLANNED_SPAWN_CHUNKS.remove(regularId);
    }

    static synchronized boolean reconcile(
            ServerLevel level, FloorTwoBattleSavedData battle,
            List<RegularEntity> loadedBattleRegulars) {
        UUID battleId = battle.battleId();
        // Only the battle activated through maintain or ensureSpawnTicket is reconciled.
        if (battleId == null || !battleId.equals(activeBattleId)) return false;
        boolean unexpectedLoadedCombatant = false;
        Set<UUID> authoritativeIds = battle.combatantIds();
        for (RegularEntity regular : loadedBattleRegulars) {
            // Dead regulars and those of other battles are ignored; a live one of this battle
            // missing from the ledger blocks completion.
            if (!regular.m_6084_() || !battleId.equals(regular.battleId())) continue;
            if (authoritativeIds.contains(regular.m_20148_())) {
                battle.observeCombatant(regular.m_20148_(),
                        new ChunkPos(regular.m_20183_()).m_45588_());
            } else {
                unexpectedLoadedCombatant = true;
            }
        }
        boolean complete = true;
        for (Map.Entry<UUID, Long> entry : battle.combatantChunks().entrySet()) {
            UUID regularId = entry.getKey();
            Entity entity = level.m_8791_(regularId);
            if (entity instanceof RegularEntity regular && regular.m_6084_()
                    && battleId.equals(regular.battleId())) {
                battle.observeCombatant(regularId, new ChunkPos(regular.m_20183_()).m_45588_());
                MISSING_ENTITY_TICKS.remove(regularId);
                continue;
            }
            ChunkPos expected = new ChunkPos(entry.getValue());
            // An absent expected chunk proves nothing about the entity, so its counter is left as
            // it is.
            if (!level.m_7232_(expected.f_45578_, expected.f_45579_)) {
                complete = false;
                continue;
            }
            // The counter goes 1, 2, ... and stops at 40; it resets only when the entity is seen
            // again, on confirmRecovery or on release.
            MISSING_ENTITY_TICKS.compute(regularId,
                    (ignored, previous) -> previous == null
                            ? 1 : Math.min(MISSING_ENTITY_GRACE_TICKS, previous + 1));
            complete = false;
        }
        return complete && !unexpectedLoadedCombatant && ticketsMatchLedger(level, battle.combatantChunks());
    }

    /**
     * Returns an immutable snapshot of combatants whose counter reached 40.
     */
    static synchronized Set<UUID> missingCombatantsReadyForRecovery() {
        LinkedHashSet<UUID> ready = new LinkedHashSet<>();
        MISSING_ENTITY_TICKS.forEach((regularId, ticks) -> {
            if (ticks >= MISSING_ENTITY_GRACE_TICKS) ready.add(regularId);
        });
        return Set.copyOf(ready);
    }

    static synchronized void confirmRecovery(UUID regularId) {
        if (regularId == null) return;
        MISSING_ENTITY_TICKS.remove(regularId);
        PLANNED_SPAWN_CHUNKS.remove(regularId);
    }

    static synchronized boolean prepareLegacyHall(ServerLevel level, Set<Long> desiredChunks) {
        if (desiredChunks.size() > MAX_ENTITY_TICKETS) return false;
        // Entity tickets, planned spawns and missing counters are all dropped before the hall
        // window is forced.
        releaseEntityTickets(level);
        // Compared before forcing, so a changed window restarts the loaded count.
        boolean sameWindow = FORCED_LEGACY_HALL_CHUNKS.equals(desiredChunks);
        boolean registered = true;
        for (long packed : desiredChunks) {
            if (FORCED_LEGACY_HALL_CHUNKS.contains(packed)) continue;
            ChunkPos chunk = new ChunkPos(packed);
            // Hall chunks are forced non-ticking under one shared owner; entity tickets are
            // ticking and owned per regular.
            if (!ForgeChunkManager.forceChunk(level, "tog_ascension", LEGACY_HALL_TICKET_OWNER,
                    chunk.f_45578_, chunk.f_45579_, true, false)) {
                registered = false;
                continue;
            }
            FORCED_LEGACY_HALL_CHUNKS.add(packed);
        }
        for (long packed : List.copyOf(FORCED_LEGACY_HALL_CHUNKS)) {
            if (!desiredChunks.contains(packed)) {
                releaseLegacyHallTicket(level, packed);
            }
        }
        boolean loaded = registered && desiredChunks.stream().allMatch(packed -> {
            ChunkPos chunk = new ChunkPos(packed);
            return level.m_7232_(chunk.f_45578_, chunk.f_45579_);
        });
        // Example: a new, fully loaded window goes 0 then 1; the same window then needs 39 more
        // fully loaded calls to reach 40, and any missing chunk or failed force drops it back to
        // 0.
        if (!sameWindow || !loaded) legacyHallLoadedTicks = 0;
        if (loaded) legacyHallLoadedTicks++;
        return legacyHallGraceSatisfied(legacyHallLoadedTicks);
    }

    static boolean legacyHallGraceSatisfied(int consecutiveLoadedTicks) {
        return consecutiveLoadedTicks >= LEGACY_HALL_LOAD_GRACE_TICKS;
    }

    /**
     * Combatants come first, up to 200 in iteration order; a planned spawn then replaces an
     * existing owner's chunk or is added while under the cap. With 199 combatants and three new
     * planned spawns, only the first spawn met gets in.
     */
    static Map<UUID, Long> desiredEntityTickets(
            Map<UUID, Long> combatants, Map<UUID, Long> plannedSpawns) {
        LinkedHashMap<UUID, Long> desired = new LinkedHashMap<>();
        combatants.entrySet().stream().limit(MAX_ENTITY_TICKETS)
                .forEach(entry -> desired.put(entry.getKey(), entry.getValue()));
        plannedSpawns.forEach((owner, chunk) -> {
            if (desired.size() < MAX_ENTITY_TICKETS || desired.containsKey(owner)) {
                desired.put(owner, chunk);
            }
        });
        return Map.copyOf(desired);
    }

    /**
     * Extra forced owners are allowed; only every desired owner/chunk pair must be present.
     */
    static boolean ticketOwnershipMatches(
            Map<UUID, Long> desired, Map<UUID, Long> currentlyForced) {
        return currentlyForced.entrySet().containsAll(desired.entrySet());
    }

    static synchronized int activeEntityTicketCount() {
        return FORCED_ENTITY_CHUNKS.size();
    }

    static synchronized void release(MinecraftServer server) {
        // Without a server or floor two level the maps are cleared without asking Forge to release
        // anything.
        ServerLevel level = server == null
                ? null : server.m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (level != null) {
            releaseEntityTickets(level);
            releaseLegacyHallTickets(level);
        } else {
            FORCED_ENTITY_CHUNKS.clear();
            FORCED_LEGACY_HALL_CHUNKS.clear();
        }
        PLANNED_SPAWN_CHUNKS.clear();
        MISSING_ENTITY_TICKS.clear();
        activeBattleId = null;
        activeServer = null;
        legacyHallLoadedTicks = 0;
    }

    /**
     * The same server and battle is a no-op; otherwise the previous server's tickets and counters
     * are released before taking over.
     */
    private static void activate(MinecraftServer server, UUID battleId) {
        if (activeServer == server && battleId.equals(activeBattleId)) return;
        if (activeServer != null) release(activeServer);
        activeServer = server;
        activeBattleId = battleId;
    }

    private static boolean ticketsLoaded(ServerLevel level, Map<UUID, Long> desired) {
        if (!ticketOwnershipMatches(desired, FORCED_ENTITY_CHUNKS)) return false;
        return desired.values().stream().allMatch(packed -> {
            ChunkPos chunk = new ChunkPos(packed);
            return level.m_7232_(chunk.f_45578_, chunk.f_45579_);
        });
    }

    /**
     * An empty ledger matches; otherwise each entry needs an equal forced chunk that is present.
     */
    private static boolean ticketsMatchLedger(
            ServerLevel level, Map<UUID, Long> ledger) {
        for (Map.Entry<UUID, Long> entry : ledger.entrySet()) {
            if (!entry.getValue().equals(FORCED_ENTITY_CHUNKS.get(entry.getKey()))) return false;
            ChunkPos chunk = new ChunkPos(entry.getValue());
            if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) return false;
        }
        return true;
    }

    private static void releaseEntityTickets(ServerLevel level) {
        for (Map.Entry<UUID, Long> entry : List.copyOf(FORCED_ENTITY_CHUNKS.entrySet())) {
            releaseEntityTicket(level, entry.getKey(), entry.getValue());
        }
        FORCED_ENTITY_CHUNKS.clear();
        PLANNED_SPAWN_CHUNKS.clear();
        MISSING_ENTITY_TICKS.clear();
    }

    /**
     * Callers drop the owner from the map whatever Forge returns.
     */
    private static void releaseEntityTicket(ServerLevel level, UUID owner, long packed) {
        ChunkPos chunk = new ChunkPos(packed);
        if (!ForgeChunkManager.forceChunk(level, "tog_ascension", owner,
                chunk.f_45578_, chunk.f_45579_, false, true)) {
            LOGGER.warn("Forge rejected release of Floor Two entity ticket {} for {}; the global reload callback will discard it.",
                    chunk, owner);
        }
    }

    private static void releaseLegacyHallTickets(ServerLevel level) {
        for (long packed : List.copyOf(FORCED_LEGACY_HALL_CHUNKS)) {
            releaseLegacyHallTicket(level, packed);
        }
        legacyHallLoadedTicks = 0;
    }

    /**
     * Forge's result is ignored and the chunk leaves the set either way.
     */
    private static void releaseLegacyHallTicket(ServerLevel level, long packed) {
        ChunkPos chunk = new ChunkPos(packed);
        ForgeChunkManager.forceChunk(level, "tog_ascension", LEGACY_HALL_TICKET_OWNER,
                chunk.f_45578_, chunk.f_45579_, false, false);
        FORCED_LEGACY_HALL_CHUNKS.remove(packed);
    }
}
