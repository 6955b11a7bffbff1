/*
 * Runs the floor two progression as a server-side state machine driven by tick() on every server
 * tick. Players who passed floor one queue a transfer, join a shared battle of up to three
 * participants, and watch 125 regulars spawn, then 75 reinforcements. The battle then moves
 * through a briefing, a countdown and a release into a free-for-all that ends when exactly 100
 * tracked combatants remain, after which the survivors are moved into the hall for the shinsoo
 * test. Phase, participants and the list of tracked combatants live in FloorTwoBattleSavedData,
 * and the transfer queue lives in FloorTwoTestSavedData. Boss bars, countdown seconds and held
 * players are kept only in static maps that onServerStopped clears. Combatant UUIDs are name-based
 * and derived from the battle id, so a missing combatant can be respawned with the same identity,
 * spot and squad, at most five per tick.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerCheckpointService;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.entity.regular.RegularPosition;
import br.com.zalrerix.tog.entity.regular.RegularVariant;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.TowerFloorBuildTarget;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.TowerFloorLoadingChat;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;
import br.com.zalrerix.tog.tower.floor.progression.SequentialTestSavedData;
import br.com.zalrerix.tog.tower.floor.two.dialogue.FloorTwoDialogueService;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FloorTwoProgressionService {
    public static final long COMPLETION_XP = 750L;
    /**
     * Population plan: spawning stops at 125 for the briefing, the 75 reinforcements bring it to
     * TOTAL_REGULARS = 200, and the fight ends when the tracked combatant count is exactly
     * SURVIVOR_TARGET = 100.
     */
    public static final int INITIAL_REGULARS = 125;
    public static final int REINFORCEMENT_REGULARS = 75;
    public static final int TOTAL_REGULARS = INITIAL_REGULARS + REINFORCEMENT_REGULARS;
    public static final int SURVIVOR_TARGET = 100;
    /**
     * Caps the participants admitted by canAdmitParticipant, and also the number of top killers
     * ranked by transitionToHall (ranks 1 to 3).
     */
    public static final int MAX_GROUP_SIZE = 3;

    /**
     * Shared per-tick budget for initial spawning, population recovery and hall trimming. Example:
     * the 125 initial regulars need at least 25 ticks.
     */
    private static final int SPAWNS_PER_TICK = 5;
    /**
     * Tick durations at 20 ticks per second: briefing 600, countdown 100, release 400. Each is
     * added to the level time from m_46467_ to form the phase deadline.
     */
    private static final long BRIEFING_TIMEOUT_TICKS = 30L * 20L;
    private static final long COUNTDOWN_TICKS = 5L * 20L;
    private static final long RELEASE_TIMEOUT_TICKS = 20L * 20L;
    /**
     * Retargeting runs when the level time is a multiple of 30, and the containment check when it
     * is a multiple of 10, so each runs once per matching tick rather than on a timer of its own.
     */
    private static final int TARGET_REFRESH_TICKS = 30;
    private static final int BOUNDARY_CHECK_TICKS = 10;
    /**
     * 128 squared, which is 16384. A target whose m_20280_ value from the attacker is above this
     * is dropped or skipped.
     */
    private static final double MAX_TARGET_DISTANCE_SQUARED = 128.0 * 128.0;
    /**
     * Fractions of the 208-block arena radius used by arenaSpawnPosition. The inner radius is
     * max(4, 24.96) = 24.96 and the outer radius is max(25.96, 174.72) = 174.72.
     */
    private static final double SPAWN_INNER_RADIUS_RATIO = 0.12;
    private static final double SPAWN_OUTER_RADIUS_RATIO = 0.84;
    /**
     * Hall grid: 20 columns spaced 3 blocks apart and rows 2.4 blocks apart, starting at absolute
     * Z 12. With 100 survivors that gives 5 rows, with X from centre minus 28.5 to centre plus
     * 28.5 and Z from 12 to 21.6.
     */
    private static final int SURVIVOR_FORMATION_COLUMNS = 20;
    private static final double SURVIVOR_COLUMN_SPACING = 3.0;
    private static final double SURVIVOR_ROW_SPACING = 2.4;
    private static final double SURVIVOR_FORMATION_START_Z = 12.0;

    /**
     * The lock multiplies the attribute total by (1 + -1.0), which is 0. setPlayerLocked strips
     * the legacy id whenever it sees it, so only PLAYER_LOCK_ID stays in use.
     */
    private static final UUID PLAYER_LOCK_ID = UUID.fromString("aa3b9b33-5ce9-4dfb-8822-69094d2f68c8");
    private static final UUID LEGACY_PLAYER_LOCK_ID = UUID.fromString("f2b6c8f3-6e7f-4d6f-bf9f-1d3f6eb7d8e4");
    private static final AttributeModifier PLAYER_LOCK = new AttributeModifier(PLAYER_LOCK_ID,
            "Tower Floor Two countdown lock", -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
    /**
     * Both tags live in the player's persistent data rather than in memory. A hold set before a
     * restart is still found by releaseBuildHolds, and the gravity flag the player had before the
     * hold can be restored.
     */
    private static final String BUILD_HOLD_TAG = "tog_ascension.floor_two_build_hold";
    private static final String BUILD_HOLD_PREVIOUS_NO_GRAVITY_TAG =
            "tog_ascension.floor_two_build_hold_previous_no_gravity";
    /**
     * Search box used for every regular lookup on the floor. It spans the build anchor minus 226
     * to plus 226 on X and Z, and minus 8 to plus 87 on Y.
     */
    private static final AABB FLOOR_BOUNDS = new AABB(
            FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() - 224 - 2.0,
            FloorTwoBlueprint.BUILD_ANCHOR.m_123342_() - 8.0,
            FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() - 224 - 2.0,
            FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() + 223 + 3.0,
            FloorTwoBlueprint.BUILD_ANCHOR.m_123342_() + 79 + 8.0,
            FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() + 223 + 3.0);

    /**
     * Memory-only state: one boss bar per battle id, the last countdown second announced per
     * battle id, and the players frozen while the floor builds. None of it is saved, and
     * onServerStopped clears all three.
     */
    private static final Map<UUID, ServerBossEvent> BOSS_BARS = new HashMap<>();
    private static final Map<UUID, Integer> LAST_COUNTDOWN_SECOND = new HashMap<>();
    private static final Set<UUID> BUILD_HELD_PLAYERS = new HashSet<>();

    private FloorTwoProgressionService() {
    }

    /**
     * Entry point for a player asking to go to floor two. It acts only for F1_PASSED players and
     * refuses while the build phase is BLOCKED or either saved store is blocked. It returns true
     * once the transfer is queued, even when the move itself waits for the build to become READY
     * and for a later tick.
     */
    public static boolean handleHeadonInteraction(ServerPlayer player) {
        if (storyStage(player) != StoryStage.F1_PASSED) return false;
        if (
                FloorTwoBuilder.status(player.f_8924_).phase() == FloorBuildPhase.BLOCKED
        ) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.floor_two.build_blocked")
                    .m_130940_(ChatFormatting.RED), false);
            return false;
        }

        FloorTwoTestSavedData transfers = FloorTwoTestSavedData.get(player.f_8924_);
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        if (transfers.blocked() || battle.blocked()) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.floor_two.build_blocked")
                    .m_130940_(ChatFormatting.RED), false);
            return false;
        }

        // Starts or continues the build before queueing, so that a later tick can find the floor
        // READY and carry out the queued transfer.
        FloorTwoBuilder.ensureReady(player.f_8924_);
        // A player already pending is not queued again. A false result from queueTransfer for a
        // new request ends the interaction without a loading report.
        if (!transfers.pendingTransfers().contains(player.m_20148_()) && !transfers.queueTransfer(player.m_20148_())) {
            return false;
        }
        TowerFloorLoadingChat.report(player, TowerFloorBuildTarget.FLOOR_TWO, true);
        // When the floor is already built the transfer is tried at once. Otherwise
        // processTransfers on a later tick picks it up from the saved queue.
        if (FloorTwoBuilder.status(player.f_8924_).phase() == FloorBuildPhase.READY) {
            tryTransfer(player, transfers, battle);
        }
        return true;
    }

    /**
     * Per-tick driver. Until the build is READY it starts an IDLE build, releases the chunk,
     * Evankhell and shinsoo runtimes, and freezes players. Once READY the steps run in a fixed
     * order: holds are lifted, the legacy battle is migrated, transfers are processed, players are
     * reconciled and the battle advances. The migration runs before reconcilePlayers because
     * reconcilePlayer does nothing for battle players while legacyMigrationPending is set.
     */
    public static void tick(MinecraftServer server) {
        FloorTwoTestSavedData transfers = FloorTwoTestSavedData.get(server);
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(server);
        FloorBuildStatus build = FloorTwoBuilder.status(server);
        if (!progressionAllowed(build.phase())) {
            if (build.phase() == FloorBuildPhase.IDLE) {
                FloorTwoBuilder.ensureReady(server);
            }
            FloorTwoBattleChunkController.release(server);
            FloorTwoEvankhellController.release(server);
            FloorTwoShinsooTestService.releaseRuntime(server);
            holdPlayersUntilBuildReady(server, transfers, battle);
            return;
        }
        releaseBuildHolds(server);
        migrateLegacyBattle(server, battle);
        processTransfers(server, transfers, battle);
        reconcilePlayers(server, battle);
        tickBattle(server, battle);
    }

    /**
     * Single rule shared by tick and reconcilePlayer: only the READY build phase lets players and
     * the battle move forward.
     */
    static boolean progressionAllowed(FloorBuildPhase phase) {
        return phase == FloorBuildPhase.READY;
    }

    /**
     * Players already in the floor two dimension are frozen and sent a loading report. Pending,
     * current and legacy participants who are elsewhere only get the report. The notified set and
     * distinct() keep any player from getting two reports in one tick.
     */
    private static void holdPlayersUntilBuildReady(
            MinecraftServer server,
            FloorTwoTestSavedData transfers,
            FloorTwoBattleSavedData battle
    ) {
        Set<UUID> notified = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)) {
                applyBuildHold(player);
                TowerFloorLoadingChat.report(player, TowerFloorBuildTarget.FLOOR_TWO, false);
                notified.add(player.m_20148_());
            }
        }
        Stream.concat(transfers.pendingTransfers().stream(), Stream.concat(
                battle.participants().stream(), battle.legacyParticipants().stream()
        )).distinct().filter(id -> !notified.contains(id)).map(server.m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .forEach(pendingPlayer -> TowerFloorLoadingChat.report(pendingPlayer,
                        TowerFloorBuildTarget.FLOOR_TWO, false));
    }

    /**
     * Checks both the in-memory set and the persistent tag, so a player held before a restart,
     * when the set was empty, is still released.
     */
    private static void releaseBuildHolds(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (BUILD_HELD_PLAYERS.contains(player.m_20148_())
                    || player.getPersistentData().m_128471_(BUILD_HOLD_TAG)) {
                releaseBuildHold(player);
            }
        }
    }

    /**
     * Called every tick while the build runs. recordBuildHoldOwnership stores the gravity flag
     * only on the first call, so later calls cannot overwrite the original value with the held
     * one. The player's velocity, f_19789_ and any active dialogue are reset as well.
     */
    private static void applyBuildHold(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        recordBuildHoldOwnership(persistent, player.m_20068_());
        BUILD_HELD_PLAYERS.add(player.m_20148_());
        player.m_20242_(true);
        player.m_20334_(0.0, 0.0, 0.0);
        player.f_19789_ = 0.0F;
        setPlayerLocked(player, true);
        FloorTwoDialogueService.closeActive(player);
    }

    /**
     * Always drops the player from the in-memory set. Lock and gravity are restored only when the
     * persistent tag shows that this service placed the hold, so players who were never held keep
     * their state.
     */
    private static void releaseBuildHold(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        BUILD_HELD_PLAYERS.remove(player.m_20148_());
        var previousNoGravity = consumeBuildHoldOwnership(persistent);
        if (previousNoGravity.isEmpty()) return;

        player.m_20242_(previousNoGravity.get());
        player.f_19789_ = 0.0F;
        setPlayerLocked(player, false);
    }

    /**
     * Idempotent. Example: a player with the flag false is held, and false is stored. On the next
     * tick the call passes true, because the hold set it, but returns early, so consume later
     * restores false.
     */
    static void recordBuildHoldOwnership(CompoundTag persistent, boolean currentNoGravity) {
        if (persistent.m_128471_(BUILD_HOLD_TAG)) return;
        persistent.m_128379_(BUILD_HOLD_TAG, true);
        persistent.m_128379_(BUILD_HOLD_PREVIOUS_NO_GRAVITY_TAG, currentNoGravity);
    }

    /**
     * Returns empty when no hold was recorded. Otherwise it removes both tags and returns the
     * stored flag, so a second call returns empty.
     */
    static java.util.Optional<Boolean> consumeBuildHoldOwnership(CompoundTag persistent) {
        if (!persistent.m_128471_(BUILD_HOLD_TAG)) return java.util.Optional.empty();
        boolean previousNoGravity = persistent.m_128471_(BUILD_HOLD_PREVIOUS_NO_GRAVITY_TAG);
        persistent.m_128473_(BUILD_HOLD_TAG);
        persistent.m_128473_(BUILD_HOLD_PREVIOUS_NO_GRAVITY_TAG);
        return java.util.Optional.of(previousNoGravity);
    }

    /**
     * Clears out a superseded battle. Regulars whose battle id is retired are discarded every tick
     * while migration is pending, and afterwards once every 20 ticks of level time. A pending
     * legacy hall reconcile is tried next. When migration is pending, chunk tickets, boss bars,
     * countdown entries, locks and dialogues of the legacy players are released, and each player
     * is then reconciled against the new state.
     */
    private static void migrateLegacyBattle(
            MinecraftServer server,
            FloorTwoBattleSavedData battle
    ) {
        ServerLevel floor = server.m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (floor == null) return;
        Set<UUID> retiredBattleIds = battle.retiredBattleIds();
        if (!retiredBattleIds.isEmpty()
                && (battle.legacyMigrationPending() || floor.m_46467_() % 20L == 0L)) {
            floor.m_6443_(RegularEntity.class, FLOOR_BOUNDS,
                    regular -> retiredBattleIds.contains(regular.battleId())
            ).forEach(Entity::m_146870_);
        }
        if (battle.legacyHallReconcilePending()) reconcileLegacyHall(floor, battle);
        if (!battle.legacyMigrationPending()) return;

        FloorTwoBattleChunkController.release(server);

        // Legacy players reconcile with chapter one first. While the battle is EMPTY, the first
        // player reconciled decides between startOrJoin and recoverAtHall in
        // reconcileProgressedParticipant.
        List<ServerPlayer> legacyPlayers = battle.legacyParticipants().stream()
                .map(server.m_6846_()::m_11259_).filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(FloorTwoProgressionService::legacyReconcilePriority))
                .toList();
        for (UUID retiredBattleId : retiredBattleIds) {
            ServerBossEvent bar = BOSS_BARS.remove(retiredBattleId);
            if (bar != null) bar.m_7706_();
            LAST_COUNTDOWN_SECOND.remove(retiredBattleId);
        }
        legacyPlayers.forEach(player -> {
            setPlayerLocked(player, false);
            removeFromBossBar(player);
            FloorTwoDialogueService.cancel(player.m_20148_());
        });
        // The migration is marked complete before the players are reconciled. Otherwise
        // reconcilePlayer would see it still pending and return without placing them.
        battle.completeLegacyMigration();
        legacyPlayers.forEach(FloorTwoProgressionService::reconcilePlayer);
    }

    /**
     * Turns a hall full of legacy regulars into a ledger of 100 survivors. It waits, with the
     * pending flag left set for a retry, until the battle is in HALL and the formation chunks are
     * prepared. It then keeps the top killers, discards the rest, lines the survivors up and
     * records each survivor's ChunkPos m_45588_ value in kill order.
     */
    private static void reconcileLegacyHall(ServerLevel floor, FloorTwoBattleSavedData battle) {
        UUID battleId = battle.battleId();
        if (battleId == null) return;
        if (battle.phase() != FloorTwoBattleSavedData.Phase.HALL
                || !legacyHallFormationLoaded(floor)) return;

        List<RegularEntity> legacyRegulars = battleRegulars(floor, battleId);
        Map<UUID, RegularEntity> byId = new HashMap<>();
        List<LegacyHallCandidate> candidates = new ArrayList<>(legacyRegulars.size());
        for (RegularEntity regular : legacyRegulars) {
            byId.put(regular.m_20148_(), regular);
            candidates.add(new LegacyHallCandidate(regular.m_20148_(), regular.tournamentKills()));
        }
        // Entities are discarded only after the selection is made. A regular missing from byId is
        // filtered out below, so the ledger can hold fewer than 100 entries.
        List<UUID> survivorIds = selectLegacyHallSurvivorIds(candidates);
        Set<UUID> retained = Set.copyOf(survivorIds);
        legacyRegulars.stream()
                .filter(legacyRegular -> !retained.contains(legacyRegular.m_20148_()))
                .forEach(Entity::m_146870_);
        List<RegularEntity> survivors = survivorIds.stream()
                .map(byId::get).filter(Objects::nonNull).toList();
        arrangeSurvivorsInHall(survivors);
        FloorTwoEvankhellController.ensure(floor, battleId);

        LinkedHashMap<UUID, Long> survivorLedger = new LinkedHashMap<>();
        survivors.forEach(survivor -> survivorLedger
                .put(survivor.m_20148_(), new ChunkPos(survivor.m_20183_()).m_45588_()));
        battle.replaceHallCombatants(survivorLedger);
        battle.completeLegacyHallReconcile();
        FloorTwoBattleChunkController.release(floor.m_7654_());
    }

    /**
     * Builds the chunk rectangle that covers the hall grid as sized for all 200 regulars. Rows =
     * max(1, 200 / 20) = 10, the horizontal margin = ceil(10 * 3) + 2 = 32, and max Z = ceil(12 +
     * 9 * 2.4) + 2 = 36, with min Z = 12 - 2 = 10. Z is absolute, as it is in
     * hallFormationPosition. The result is whatever prepareLegacyHall reports for those chunks.
     */
    private static boolean legacyHallFormationLoaded(ServerLevel floor) {
        int legacyRows = Math.max(1, TOTAL_REGULARS / SURVIVOR_FORMATION_COLUMNS);
        int horizontalMargin = (int) Math.ceil(SURVIVOR_FORMATION_COLUMNS / 2.0 * SURVIVOR_COLUMN_SPACING) + 2;
        int maximumZ = (int) Math.ceil(SURVIVOR_FORMATION_START_Z
                + (legacyRows - 1) * SURVIVOR_ROW_SPACING) + 2;
        BlockPos center = FloorTwoBlueprint.SURVIVOR_FORMATION_CENTER;
        BlockPos minimum = new BlockPos(
                center.m_123341_() - horizontalMargin, center.m_123342_() - 2,
                (int) Math.floor(SURVIVOR_FORMATION_START_Z) - 2);
        BlockPos maximum = new BlockPos(
                center.m_123341_() + horizontalMargin, center.m_123342_() + 2, maximumZ);
        ChunkPos minimumChunk = new ChunkPos(minimum);
        ChunkPos maximumChunk = new ChunkPos(maximum);
        Set<Long> desired = new LinkedHashSet<>();
        for (int chunkX = minimumChunk.f_45578_; chunkX <= maximumChunk.f_45578_;
                chunkX++) for (int chunkZ = minimumChunk.f_45579_; chunkZ <= maximumChunk.f_45579_;
                chunkZ++) {
            desired.add(ChunkPos.m_45589_(chunkX, chunkZ));
        }
        return FloorTwoBattleChunkController.prepareLegacyHall(floor, desired);
    }

    /**
     * Orders by kill count, highest first, and breaks ties by ascending UUID, so the same
     * candidates always give the same 100. With fewer than 100 candidates every one is kept.
     */
    static List<UUID> selectLegacyHallSurvivorIds(List<LegacyHallCandidate> candidates) {
        return candidates.stream()
                .sorted(Comparator.comparingInt(LegacyHallCandidate::tournamentKills)
                        .reversed().thenComparing(LegacyHallCandidate::id))
                .limit(SURVIVOR_TARGET)
                .map(LegacyHallCandidate::id)
                .toList();
    }

    record LegacyHallCandidate(UUID id, int tournamentKills) {
    }

    /**
     * Sort key for the legacy players: 0 for chapter one, 1 for chapters two and three, 2 for any
     * other stage, including SPAWNED when no data is found.
     */
    private static int legacyReconcilePriority(ServerPlayer player) {
        return switch (storyStage(player)) {
            case F2_CHAPTER_1 -> 0;
            case F2_CHAPTER_2, F2_CHAPTER_3 -> 1;
            default -> 2;
        };
    }

    /**
     * Re-enables the player's transfer retry state before reconciling, so a rejoining player's
     * queued transfer can be tried again.
     */
    public static void onPlayerAvailable(ServerPlayer player) {
        FloorTwoTestSavedData transfers = FloorTwoTestSavedData.get(player.f_8924_);
        transfers.rearmTransfer(player.m_20148_(), true);
        reconcilePlayer(player);
    }

    /**
     * Moves one online player to the place their story stage and the battle require. Chapter three
     * is committed to the battle without a teleport. Chapter two hands over to the ship service
     * when that service owns the routing. While the floor builds, the player is held. F1_PASSED
     * players go through the transfer queue. Chapter one and chapter two players are registered,
     * moved into the arena or hall, locked according to the phase, and shown any dialogue they
     * have not acknowledged yet.
     */
    public static void reconcilePlayer(ServerPlayer player) {
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        StoryStage stage = storyStage(player);
        // The stage is read first, but nothing changes for a player whose m_6084_ is false.
        if (!player.m_6084_()) return;

        if (stage == StoryStage.F2_CHAPTER_3) {
            boolean wasParticipant = battle.containsParticipant(player.m_20148_());
            var phaseBefore = battle.phase();
            if (!battle.blocked() && !battle.legacyMigrationPending()
                    && reconcileProgressedParticipant(battle, player.m_20148_(), stage)) {
                FloorTwoShinsooTestService.reconcileCommittedPlayer(player, battle);
                // The checkpoint is flushed only when the player was newly added or the phase
                // changed, for example when chapter three forces an EMPTY battle into HALL.
                if (!wasParticipant || battle.phase() != phaseBefore) {
                    TowerCheckpointService.flushAfterMutation(player);
                }
            }
            // Chapter three players end released, unlocked and off every boss bar, whether or not
            // the commit succeeded.
            releaseBuildHold(player);
            setPlayerLocked(player, false);
            removeFromBossBar(player);
            return;
        }
        if (stage == StoryStage.F2_CHAPTER_2
                && FloorTwoShipService.ownsChapterTwoRouting(player)) {
            releaseBuildHold(player);
            setPlayerLocked(player, false);
            removeFromBossBar(player);
            FloorTwoShipService.onPlayerAvailable(player);
            return;
        }

        FloorTwoTestSavedData transfers = FloorTwoTestSavedData.get(player.f_8924_);
        FloorBuildStatus build = FloorTwoBuilder.status(player.f_8924_);
        // Same gate as tick. Players inside the floor two dimension are frozen until the build is
        // READY, and players elsewhere only get the loading report.
        if (!progressionAllowed(build.phase())) {
            if (build.phase() == FloorBuildPhase.IDLE) {
                FloorTwoBuilder.ensureReady(player.f_8924_);
            }
            if (player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)) {
                applyBuildHold(player);
            }
            TowerFloorLoadingChat.report(player, TowerFloorBuildTarget.FLOOR_TWO, false);
            return;
        }
        releaseBuildHold(player);
        // While the legacy migration is pending, battle players are only unlocked and cleared of
        // bars and dialogue. migrateLegacyBattle reconciles them again once it finishes.
        if (battle.legacyMigrationPending()) {
            setPlayerLocked(player, false);
            removeFromBossBar(player);
            FloorTwoDialogueService.cancel(player.m_20148_());
            return;
        }

        if (stage == StoryStage.F1_PASSED) {
            // An F1_PASSED player who is already a participant, or who is already standing in the
            // arena, is queued without using the interaction. The whole pending list is then
            // processed, not just this player.
            if (!transfers.pendingTransfers().contains(player.m_20148_())
                    && (battle.containsParticipant(player.m_20148_()) || insideExpectedArea(player, false))
                    && FloorTwoBuilder.status(player.f_8924_).phase() == FloorBuildPhase.READY) {
                transfers.queueTransfer(player.m_20148_());
            }
            if (transfers.pendingTransfers().contains(player.m_20148_())) processTransfers(player.f_8924_, transfers, battle);
            return;
        }
        // Any stage outside chapters one to three, including SPAWNED, only has the battle lock and
        // bar removed.
        if (stage != StoryStage.F2_CHAPTER_1
                && stage != StoryStage.F2_CHAPTER_2
                && stage != StoryStage.F2_CHAPTER_3) {
            setPlayerLocked(player, false);
            removeFromBossBar(player);
            return;
        }

        boolean wasParticipant = battle.containsParticipant(player.m_20148_());
        var phaseBefore = battle.phase();
        // A refused registration, for example a full group or a blocked battle, leaves the player
        // where they are with no teleport.
        if (!reconcileProgressedParticipant(battle, player.m_20148_(), stage)) return;
        if (!wasParticipant || battle.phase() != phaseBefore) {
            TowerCheckpointService.flushAfterMutation(player);
        }

        ServerLevel floor = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (floor == null) return;
        boolean hall = battle.phase() == FloorTwoBattleSavedData.Phase.HALL;
        if (hall && battle.battleId() != null) {
            FloorTwoEvankhellController.ensure(floor, battle.battleId());
        }
        // A chapter one player who reconnects into a battle already in HALL is moved on to chapter
        // two, as transitionToHall does for players online at that moment.
        if (hall && stage == StoryStage.F2_CHAPTER_1) {
            TowerPlayerService.advanceFloorTwoChapter2(player);
        }
        BlockPos destination = hall ? FloorTwoBlueprint.HALL_PLAYER_ENTRY : FloorTwoBlueprint.ARENA_ENTRY;
        // The player is teleported to the arena or hall entry only if they are in another level or
        // outside the expected area, so a player already in place keeps their position.
        if (player.m_9236_() != floor || !insideExpectedArea(player, hall)) {
            Vec3 arrival = Vec3.m_82539_(destination);
            player.m_8999_(floor, arrival.f_82479_, arrival.f_82480_, arrival.f_82481_, 0.0F, 0.0F);
        }
        // Players in the hall are never locked. In the arena the lock follows the phase's locked()
        // flag.
        setPlayerLocked(player, !hall && battle.phase().locked());
        if (hall) FloorTwoShinsooTestService.reconcilePlayer(player, battle);

        // Only the dialogue for the current phase is reopened, and only if this player has not
        // acknowledged it. Other phases open nothing here.
        if (battle.phase() == FloorTwoBattleSavedData.Phase.BRIEFING
                && !battle.hasAcknowledgedBriefing(player.m_20148_())) {
            FloorTwoDialogueService.openRankerBriefing(player, INITIAL_REGULARS, SURVIVOR_TARGET);
        } else if (battle.phase() == FloorTwoBattleSavedData.Phase.RELEASE
                && !battle.hasAcknowledgedRelease(player.m_20148_())) {
            FloorTwoDialogueService.openRankerRelease(player, SURVIVOR_TARGET);
        }
    }

    /**
     * Returns whether the player is now a battle participant. A new player joins through one of
     * three calls. With the battle EMPTY, chapter one calls startOrJoin and later chapters call
     * recoverAtHall. With any other phase, recoverParticipant is used. A chapter two or three
     * player forces the phase to HALL, because their stage shows the fight is already over.
     */
    private static boolean reconcileProgressedParticipant(
            FloorTwoBattleSavedData battle, UUID playerId, StoryStage stage
    ) {
        if (battle.blocked() || battle.legacyMigrationPending()) return false;
        boolean accepted = battle.containsParticipant(playerId);
        if (!accepted) {
            accepted = battle.phase() == FloorTwoBattleSavedData.Phase.EMPTY
                    ? stage == StoryStage.F2_CHAPTER_1
                    ? battle.startOrJoin(playerId)
                    : battle.recoverAtHall(playerId)
                    : battle.recoverParticipant(playerId);
        }
        if (!accepted) return false;
        if (capabilityProvesHall(stage) && battle.phase() != FloorTwoBattleSavedData.Phase.HALL) {
            battle.transition(FloorTwoBattleSavedData.Phase.HALL, 0L);
        }
        return true;
    }

    /**
     * Chapters two and three are only reached after the hall transition, so either stage is taken
     * as proof that the battle belongs in HALL.
     */
    static boolean capabilityProvesHall(StoryStage stage) {
        return stage == StoryStage.F2_CHAPTER_2 || stage == StoryStage.F2_CHAPTER_3;
    }

    /**
     * Releases every hold this service placed on the player. The shinsoo runtime is restored with
     * the flag true for every recovery reason except LOGOUT.
     */
    public static void pauseFor(ServerPlayer player, SequentialTestSavedData.RecoveryReason reason) {
        releaseBuildHold(player);
        setPlayerLocked(player, false);
        removeFromBossBar(player);
        FloorTwoShinsooTestService.restorePlayerRuntime(player,
                reason != SequentialTestSavedData.RecoveryReason.LOGOUT);
    }

    /**
     * Cleanup runs only when the player is now outside floor two. Moves inside floor two leave
     * their state alone.
     */
    public static void onPlayerChangedDimension(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)) {
            releaseBuildHold(player);
            setPlayerLocked(player, false);
            removeFromBossBar(player);
        }
    }

    /**
     * Each cached bar gets m_7706_ before the map is cleared, so no players are left attached to a
     * bar that is no longer tracked.
     */
    public static void onServerStopped(MinecraftServer server) {
        TowerCheckpointService.clearWarnings();
        FloorTwoBattleChunkController.release(server);
        FloorTwoEvankhellController.release(server);
        FloorTwoShinsooTestService.onServerStopped(server);
        BUILD_HELD_PLAYERS.clear();
        BOSS_BARS.values().forEach(ServerBossEvent::m_7706_);
        BOSS_BARS.clear();
        LAST_COUNTDOWN_SECOND.clear();
    }

    /**
     * True only for the current battle's id while its phase is ACTIVE. A null id, a retired id or
     * any other phase gives false.
     */
    public static boolean isBattleActive(@Nullable UUID battleId, MinecraftServer server) {
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(server);
        return battleId != null && battleId.equals(battle.battleId()) && combatEnabled(battle.phase());
    }

    static boolean combatEnabled(FloorTwoBattleSavedData.Phase phase) {
        return phase == FloorTwoBattleSavedData.Phase.ACTIVE;
    }

    /**
     * A participant already registered is always readmitted. A new one needs a count from 0 to 2
     * and a phase other than ACTIVE or HALL. Example: 3 participants in BRIEFING means refused,
     * and 1 in COUNTDOWN means admitted.
     */
    static boolean canAdmitParticipant(
            boolean alreadyRegistered,
            int participantCount,
            FloorTwoBattleSavedData.Phase phase
    ) {
        if (alreadyRegistered) return true;
        return participantCount >= 0
                && participantCount < MAX_GROUP_SIZE
                && phase != FloorTwoBattleSavedData.Phase.ACTIVE
                && phase != FloorTwoBattleSavedData.Phase.HALL;
    }

    /**
     * The id must match the current battle, so membership in a retired battle does not count.
     */
    public static boolean isParticipant(ServerPlayer player, @Nullable UUID battleId) {
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        return battleId != null && battleId.equals(battle.battleId()) && battle.containsParticipant(player.m_20148_());
    }

    /**
     * Combat rule checked on the attacker's side. The battle must be ACTIVE and the attacker not
     * downed. Another regular may be hit only if it is in the same battle, not downed and in a
     * different squad. A player may be hit only if they are a participant and not allied with the
     * attacker. Every other target is refused.
     */
    public static boolean canBattleAttack(RegularEntity attacker, LivingEntity target) {
        if (!(attacker.m_9236_() instanceof ServerLevel level)
                || !isBattleActive(attacker.battleId(), level.m_7654_())
                || attacker.isDowned()) return false;
        if (target instanceof RegularEntity regular) {
            return attacker.sameBattle(regular) && !regular.isDowned() && !attacker.sameSquad(regular);
        }
        if (target instanceof ServerPlayer player) {
            return isParticipant(player, attacker.battleId()) && !attacker.isAlliedToPlayer(player.m_20148_());
        }
        return false;
    }

    /**
     * When one regular downs another in the same battle, the victim is either recruited or
     * finished off. Recruitment needs the attacker's squad, counting living members found in the
     * floor bounds, to be under 3, and a roll of m_188503_(4) to come up 0. The victim then joins
     * the squad, is revived, and the attacker drops its target. Otherwise finishDowned runs with a
     * damage source built for the attacker.
     */
    public static void resolveNpcDowning(RegularEntity attacker, RegularEntity victim) {
        if (!(attacker.m_9236_() instanceof ServerLevel level) || !attacker.sameBattle(victim)) return;
        List<RegularEntity> squad = battleRegulars(level, attacker.battleId()).stream()
                .filter(candidate -> candidate.sameSquad(attacker) && candidate.m_6084_())
                .toList();
        boolean spare = squad.size() < 3 && attacker.m_217043_().m_188503_(4) == 0;
        if (spare) {
            victim.joinNpcSquad(attacker.squadId());
            victim.reviveFromDowned();
            attacker.m_6710_(null);
        } else {
            victim.finishDowned(level.m_269111_().m_269333_(attacker));
        }
    }

    /**
     * Non-participants and a null battle id report 3, which is the cap in spareForPlayer, so they
     * can never spare. Otherwise the size is all participants plus the regulars allied to the
     * player squad. Example: 2 participants and 1 allied regular give 3.
     */
    public static int playerSquadSize(ServerPlayer player, @Nullable UUID battleId) {
        if (battleId == null || !isParticipant(player, battleId)) return 3;
        ServerLevel level = (ServerLevel) player.m_9236_();
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        int alliedRegulars = (int) battleRegulars(level, battleId).stream()
                .filter(RegularEntity::isAlliedToPlayerSquad)
                .count();
        return battle.participants().size() + alliedRegulars;
    }

    /**
     * Recruits a downed regular for the player. This needs an active battle the player belongs to,
     * an m_20280_ value of at most 36 between them, and a squad size under 3.
     */
    public static boolean spareForPlayer(ServerPlayer player, RegularEntity regular) {
        UUID battleId = regular.battleId();
        if (battleId == null || !regular.isDowned() || !isBattleActive(battleId, player.f_8924_)
                || !isParticipant(player, battleId) || player.m_20280_(regular) > 36.0
                || playerSquadSize(player, battleId) >= 3) return false;
        regular.joinPlayerSquad(player.m_20148_(), battleId);
        regular.reviveFromDowned();
        return true;
    }

    /**
     * A kill credited to a regular in the same battle raises its kill count. recordElimination
     * returns true only for a combatant that was still tracked, so a repeated death or an unknown
     * regular changes nothing more. During ACTIVE, reaching exactly 100 moves to the hall right
     * away, but only if all 100 survivors are loaded. Otherwise tickActive retries each tick.
     */
    public static void creditFinalKill(RegularEntity victim, @Nullable LivingEntity credited) {
        if (credited instanceof RegularEntity regular && regular.sameBattle(victim)) regular.incrementTournamentKills();
        UUID battleId = victim.battleId();
        if (battleId == null || !(victim.m_9236_() instanceof ServerLevel level)) return;
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(level.m_7654_());
        if (!battleId.equals(battle.battleId())) return;
        boolean eliminated = battle.recordElimination(victim.m_20148_());
        if (eliminated) updateBossBar(level.m_7654_(), battle, battle.combatantCount());
        if (!eliminated) return;

        if (battle.phase() == FloorTwoBattleSavedData.Phase.ACTIVE
                && shouldTransitionToHall(battle.combatantCount())) {
            List<RegularEntity> survivors = authoritativeRegulars(level, battle);
            if (survivors.size() == SURVIVOR_TARGET) {
                transitionToHall(level.m_7654_(), level, battle, survivors);
            }
        }
    }

    /**
     * A death without a credited killer still counts as an elimination. It just adds no kill.
     */
    public static void onRegularDeath(RegularEntity regular) {
        creditFinalKill(regular, null);
    }

    /**
     * Bounds check on coordinates relative to the build anchor, matching FLOOR_BOUNDS except for
     * the upper X and Z edge of 225.
     */
    static boolean insideAuthoredBounds(double localX, double localY, double localZ) {
        return localX >= -226.0 && localX <= 225.0
                && localY >= -8.0 && localY <= 87.0
                && localZ >= -226.0 && localZ <= 225.0;
    }


    /**
     * Advances the battle by one tick. When the phase is EMPTY, the battle is blocked, or the
     * level or battle id is missing, runtimes are released and nothing else happens, and the same
     * applies while no participant is online. The HALL branch keeps the survivor population right,
     * then hands control to the shinsoo test. Every other phase first keeps chunks loaded and
     * restores missing combatants, and runs its phase step only when the population matches.
     */
    private static void tickBattle(MinecraftServer server, FloorTwoBattleSavedData battle) {
        if (battle.phase() == FloorTwoBattleSavedData.Phase.EMPTY || battle.blocked()) {
            FloorTwoEvankhellController.release(server);
            return;
        }

        ServerLevel level = server.m_129880_(TowerFloorKeys.FLOOR_TWO);
        UUID battleId = battle.battleId();
        if (level == null || battleId == null) {
            FloorTwoBattleChunkController.release(server);
            FloorTwoEvankhellController.release(server);
            return;
        }
        // With every participant offline, no entity is spawned or moved. Chunk tickets are kept
        // only while a legacy hall reconcile is pending.
        if (onlineParticipants(server, battle).isEmpty()) {
            if (!battle.legacyHallReconcilePending()) FloorTwoBattleChunkController.release(server);
            FloorTwoEvankhellController.release(server);
            return;
        }
        updateBossBar(server, battle, battle.combatantCount());
        if (battle.phase() == FloorTwoBattleSavedData.Phase.HALL) {
            FloorTwoEvankhellController.ensure(level, battleId);
            if (battle.legacyHallReconcilePending()) {
                FloorTwoBattleChunkController.release(server);
                updateBossBar(server, battle, battle.combatantCount());
                return;
            }
            FloorTwoShinsooTestSavedData shinsooTest = FloorTwoShinsooTestSavedData.get(server);
            // The shinsoo test counts as fresh when it is INACTIVE or belongs to another battle.
            // Only a test already running for this battle can commit a replacement, which drops
            // the hall population by one.
            boolean freshShinsooBattle = shinsooTest.phase() == FloorTwoShinsooTestSavedData.Phase.INACTIVE
                    || !battleId.equals(shinsooTest.battleId());
            boolean replacementCommitted = !freshShinsooBattle
                    && (shinsooTest.replacementRegularId() != null || battle.combatantCount() == SURVIVOR_TARGET - 1);
            // For HALL this gives 99 when a replacement is committed and 100 otherwise.
            int expectedPopulation = recoveryPopulationTarget(battle.phase(), battle.spawnedCount(),
                    battle.combatantCount(), replacementCommitted);
            // The hall population is kept until the test is COMPLETE, no carried players remain,
            // and no online participant is still inside the safe zone. Once none of those hold,
            // the chunk tickets are released.
            boolean playerStillInHall = onlineParticipants(server, battle).stream()
                    .anyMatch(FloorTwoShinsooTestService::safeZoneActiveAt);
            boolean populationRequired = shinsooTest.phase() != FloorTwoShinsooTestSavedData.Phase.COMPLETE
                    || !shinsooTest.carriedPlayers().isEmpty()
                    || playerStillInHall;
            if (populationRequired) {
                // A false result from maintain means the chunks are not ready, so the tick stops
                // before any reconcile or recovery.
                if (!FloorTwoBattleChunkController.maintain(level, battle)) return;
                List<RegularEntity> observedRegulars = battleRegulars(level, battleId);
                boolean reconciled = FloorTwoBattleChunkController.reconcile(level, battle, observedRegulars);
                // A failed reconcile or a short population triggers recovery and ends the tick.
                // The shinsoo test does not tick until the count reaches its target.
                if (!reconciled || battle.combatantCount() < expectedPopulation) {
                    recoverBattlePopulation(level, battle, expectedPopulation, true);
                    updateBossBar(server, battle, battle.combatantCount());
                    return;
                }
                // Extra combatants are trimmed only before a test has started for this battle.
                // During a running test the count may stay above the target.
                if (freshShinsooBattle && battle.combatantCount() > expectedPopulation) {
                    trimHallPopulation(battle, authoritativeRegulars(level, battle), expectedPopulation);
                    updateBossBar(server, battle, battle.combatantCount());
                    return;
                }
                // Survivors are sorted by UUID so each one gets the same grid slot on every tick.
                // Only regulars found outside the hall ellipse are moved back into their slot.
                List<RegularEntity> materialized = authoritativeRegulars(level, battle).stream()
                        .sorted(Comparator.comparing(Entity::m_20148_)).toList();
                for (int index = 0; index < materialized.size(); index++) {
                    RegularEntity regular = materialized.get(index);
                    if (insideHallRecoveryBounds(regular.m_20182_())) continue;
                    configureRecoveredRegular(regular, battle.phase(), true, index);
                }
            } else {
                FloorTwoBattleChunkController.release(server);
            }
            // Also covers the branch where the population is no longer required: a short count
            // still keeps the shinsoo test from ticking.
            if (battle.combatantCount() < expectedPopulation) {
                updateBossBar(server, battle, battle.combatantCount());
                return;
            }
            FloorTwoShinsooTestService.tick(server, level, battle);
            updateBossBar(server, battle, battle.combatantCount());
            return;
        }
        // Arena phases never use the Evankhell runtime, so it is released on every non-hall tick.
        FloorTwoEvankhellController.release(server);
        if (!FloorTwoBattleChunkController.maintain(level, battle)) return;
        long now = level.m_46467_();
        List<RegularEntity> observedRegulars = battleRegulars(level, battleId);
        boolean reconciled = FloorTwoBattleChunkController.reconcile(level, battle, observedRegulars);
        // The recovery target depends on the phase: while spawning it follows the spawned count,
        // and from the countdown on it is the full 200 (see recoveryPopulationTarget).
        int expectedPopulation = recoveryPopulationTarget(battle.phase(), battle.spawnedCount(),
                battle.combatantCount(), false);
        if (!reconciled || battle.combatantCount() < expectedPopulation) {
            recoverBattlePopulation(level, battle, expectedPopulation, false);
            return;
        }
        // The phase steps work only with the tracked combatants that are loaded, alive and in this
        // battle.
        List<RegularEntity> regulars = authoritativeRegulars(level, battle);
        switch (battle.phase()) {
            case SPAWNING_INITIAL -> tickSpawning(level, battle, INITIAL_REGULARS, now);
            // Regulars stay locked during the briefing. The phase ends once every online
            // participant has acknowledged the briefing or the deadline from tickSpawning has
            // passed. On timeout the briefing is closed for those who did not acknowledge. Only
            // players who did acknowledge are shown the reinforcements dialogue.
            case BRIEFING -> {
                lockRegulars(regulars, true);
                List<ServerPlayer> online = onlineParticipants(server, battle);
                Set<UUID> onlineIds = online.stream().map(Entity::m_20148_)
                        .collect(java.util.stream.Collectors.toUnmodifiableSet());
                boolean acknowledged = battle.allOnlineParticipantsAcknowledgedBriefing(onlineIds);
                boolean timedOut = now >= battle.phaseEndsAt();
                if (acknowledged || timedOut) {
                    if (timedOut) {
                        online.stream()
                                .filter(player -> !battle.hasAcknowledgedBriefing(player.m_20148_()))
                                .forEach(player -> FloorTwoDialogueService.closeExpected(player,
                                        "floor_two_ranker_briefing"));
                    }
                    battle.transition(FloorTwoBattleSavedData.Phase.SPAWNING_REINFORCEMENTS, 0L);
                    online.stream()
                            .filter(player -> battle.hasAcknowledgedBriefing(player.m_20148_()))
                            .forEach(player -> FloorTwoDialogueService.openRankerReinforcements(
                                    player, REINFORCEMENT_REGULARS, TOTAL_REGULARS));
                }
            }
            case SPAWNING_REINFORCEMENTS -> tickSpawning(level, battle, TOTAL_REGULARS, now);
            case COUNTDOWN -> tickCountdown(server, battle, regulars, now);
            case RELEASE -> tickRelease(server, battle, regulars, now);
            case ACTIVE -> tickActive(server, level, battle, regulars, now);
            default -> {
            }
        }
        updateBossBar(server, battle, battle.combatantCount());
    }

    /**
     * Spawns the next regulars up to the target, at most five per tick. Example: with 123 spawned
     * and a target of 125, two attempts are made. Each index comes from the spawned count, so a
     * failed spawn stops the loop and the same index, with the same UUID, is retried next tick.
     */
    private static void tickSpawning(
            ServerLevel level,
            FloorTwoBattleSavedData battle,
            int target,
            long now
    ) {
        UUID battleId = battle.battleId();
        if (battleId == null) return;
        int attempts = Math.min(SPAWNS_PER_TICK, target - battle.spawnedCount());
        for (int offset = 0; offset < attempts; offset++) {
            int index = battle.spawnedCount();
            RegularEntity regular = spawnRegular(level, battleId, index);
            if (regular == null) break;
            // A spawn the ledger refuses is discarded at once, so no untracked entity is left in
            // the world.
            if (!battle.recordSpawn(regular.m_20148_(), new ChunkPos(regular.m_20183_()).m_45588_())) {
                regular.m_146870_();
                break;
            }
            FloorTwoBattleChunkController.confirmSpawn(regular.m_20148_());
        }

        if (battle.spawnedCount() < target) return;

        // A finished initial wave starts the briefing with a 600-tick deadline. A finished
        // reinforcement wave starts a 100-tick countdown and clears the last announced second, so
        // the first second is announced.
        if (target == INITIAL_REGULARS) {
            battle.transition(FloorTwoBattleSavedData.Phase.BRIEFING, now + BRIEFING_TIMEOUT_TICKS);
            onlineParticipants(level.m_7654_(), battle)
                    .forEach(player -> FloorTwoDialogueService.openRankerBriefing(player, INITIAL_REGULARS, SURVIVOR_TARGET));
        } else {
            battle.transition(FloorTwoBattleSavedData.Phase.COUNTDOWN, now + COUNTDOWN_TICKS);
            LAST_COUNTDOWN_SECOND.remove(battleId);
            notifyParticipants(level.m_7654_(), battle, "message.tog_ascension.floor_two.ready",
                    ChatFormatting.RED, TOTAL_REGULARS);
        }
    }

    /**
     * Creates or finds the regular for one spawn index. Its UUID comes from combatantIdentity, so
     * a regular already in the level under that UUID is reused if it is alive and in this battle.
     * An entity under that UUID in any other state gives null. A new one is created only when
     * arenaSpawnPosition finds a surface and ensureSpawnTicket succeeds, and it counts only if
     * m_7967_ accepts it.
     */
    @Nullable
    private static RegularEntity spawnRegular(ServerLevel level, UUID battleId, int index) {
        Vec3 planned = arenaSpawnPosition(index);
        if (planned == null) return null;
        // The same angle used in arenaSpawnPosition, converted to degrees for the spawn yaw.
        double angle = index * 2.399963229728653;
        BlockPos spawn = BlockPos.m_274561_(planned.f_82479_, planned.f_82480_, planned.f_82481_);
        UUID regularId = combatantIdentity(battleId, index);
        Entity existing = level.m_8791_(regularId);
        if (existing != null) {
            return existing instanceof RegularEntity regular && regular.m_6084_()
                            && battleId.equals(regular.battleId()) ? regular : null;
        }
        ChunkPos chunk = new ChunkPos(spawn);
        if (!FloorTwoBattleChunkController.ensureSpawnTicket(level, battleId, regularId, chunk)) return null;
        RegularEntity regular = TogRegistries.REGULAR.get().m_20615_(level);
        if (regular == null) return null;

        regular.m_20084_(regularId);
        regular.m_7678_(planned.f_82479_, planned.f_82480_, planned.f_82481_, (float) Math.toDegrees(angle), 0.0F);
        DifficultyInstance difficulty = level.m_6436_(spawn);
        regular.m_6518_(level, difficulty, MobSpawnType.EVENT, null, null);
        // Runs after m_6518_, so the identity derived from the UUID is applied last.
        applyDeterministicRecoveryIdentity(regular);
        regular.setupTournament(battleId, regularSquadIdentity(battleId, index));
        // New regulars get m_21557_(true), the same call lockRegulars uses to lock, so they start
        // locked.
        regular.m_21557_(true);
        regular.m_21530_();
        return level.m_7967_(regular) ? regular : null;
    }

    /**
     * Name-based UUIDs built from the battle id, a label and an index. The same inputs always give
     * the same UUID, and the four labels keep the combatant, recovered-hall and two squad families
     * from colliding.
     */
    static UUID combatantIdentity(UUID battleId, int index) {
        return UUID.nameUUIDFromBytes((battleId + ":combatant:" + index).getBytes(StandardCharsets.UTF_8));
    }

    static UUID recoveredHallIdentity(UUID battleId, int index) {
        return UUID.nameUUIDFromBytes((battleId + ":recovered-hall:" + index).getBytes(StandardCharsets.UTF_8));
    }

    private static UUID regularSquadIdentity(UUID battleId, int index) {
        return UUID.nameUUIDFromBytes((battleId + ":regular:" + index).getBytes(StandardCharsets.UTF_8));
    }

    private static UUID recoveredHallSquadIdentity(UUID battleId, int index) {
        return UUID.nameUUIDFromBytes((battleId + ":recovered-hall-squad:" + index).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reverses combatantIdentity by trying indexes 0 to 199. It returns -1 for a UUID that belongs
     * to no combatant index.
     */
    private static int combatantIndex(UUID battleId, UUID regularId) {
        for (int index = 0; index < TOTAL_REGULARS; index++) {
            if (combatantIdentity(battleId, index).equals(regularId)) return index;
        }
        return -1;
    }

    /**
     * Same reversal for recovered-hall ids over indexes 0 to 99, with -1 when nothing matches.
     */
    private static int recoveredHallIndex(UUID battleId, UUID regularId) {
        for (int index = 0; index < SURVIVOR_TARGET; index++) {
            if (recoveredHallIdentity(battleId, index).equals(regularId)) return index;
        }
        return -1;
    }

    /**
     * Places spawn index i on a spiral around the build anchor. The square root spaces the radii
     * by area, so spawns spread evenly over the ring. Example: index 0 gives 24.96 + sqrt(0.5 /
     * 200) * 149.76 = 32.45, and index 199 gives about 174.53. It returns null when no arena
     * surface exists at that block column, and otherwise the block one above the surface.
     */
    @Nullable
    private static Vec3 arenaSpawnPosition(int index) {
        // Golden-angle spiral spreads the spawns evenly over the arena disc.
        double angle = index * 2.399963229728653;
        double arenaRadius = 208.0;
        double innerRadius = Math.max(4.0, arenaRadius * SPAWN_INNER_RADIUS_RATIO);
        double outerRadius = Math.max(innerRadius + 1.0, arenaRadius * SPAWN_OUTER_RADIUS_RATIO);
        double radius = innerRadius + Math.sqrt((index + 0.5) / TOTAL_REGULARS) * (outerRadius - innerRadius);
        double x = FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() + Math.cos(angle) * radius;
        double z = FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() + Math.sin(angle) * radius;
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        if (!FloorTwoBlueprint.hasArenaSurfaceAt(blockX, blockZ)) return null;
        BlockPos spawn = new BlockPos(blockX, FloorTwoBlueprint.surfaceYAt(blockX, blockZ) + 1, blockZ);
        return Vec3.m_82539_(spawn);
    }

    private static void tickRecoveredHallBootstrap(
            ServerLevel level,
            FloorTwoBattleSavedData battle
    ) {
        UUID battleId = battle.battleId();
        if (battleId == null || battle.phase() != FloorTwoBattleSavedData.Phase.HALL) return;
        int attempts = Math.min(SPAWNS_PER_TICK, SURVIVOR_TARGET - battle.combatantCount());
        for (int offset = 0; offset < attempts; offset++) {
            int index = battle.combatantCount();
            RegularEntity regular = spawnRecoveredHallRegular(level, battleId, index);
            if (regular == null) break;
            if (!battle.recordRecoveredHallCombatant(
                    regular.m_20148_(), new ChunkPos(regular.m_20183_()).m_45588_())) {
                regular.m_146870_();
                break;
            }
        }
        if (battle.combatantCount() == SURVIVOR_TARGET) {
            arrangeSurvivorsInHall(authoritativeRegulars(level, battle));
        }
    }

    @Nullable
    private static RegularEntity spawnRecoveredHallRegular(
            ServerLevel level,
            UUID battleId,
            int index
    ) {
        UUID regularId = recoveredHallIdentity(battleId, index);
        Entity existing = level.m_8791_(regularId);
        if (existing != null) {
            return existing instanceof RegularEntity regular && regular.m_6084_()
                    && battleId.equals(regular.battleId()) ? regular : null;
        }
        Vec3 destination = hallFormationPosition(index);
        BlockPos spawn = BlockPos.m_274561_(
                destination.f_82479_, destination.f_82480_, destination.f_82481_);
        RegularEntity regular = TogRegistries.REGULAR.get().m_20615_(level);
        if (regular == null) return null;
        regular.m_20084_(regularId);
        regular.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 180.0F, 0.0F);
        regular.m_6518_(level, level.m_6436_(spawn), MobSpawnType.EVENT, null, null);
        applyDeterministicRecoveryIdentity(regular);
        regular.setupTournament(battleId, recoveredHallSquadIdentity(battleId, index));
        regular.prepareForHall();
        regular.m_21530_();
        return level.m_7967_(regular) ? regular : null;
    }

    /**
     * Locks regulars and announces each whole second left. second = max(1, ceil((end - now) /
     * 20)). Example: 100 ticks left gives 5, 81 gives 5, 80 gives 4, and 0 or overdue gives 1. The
     * map makes each second announce once. At the deadline the phase becomes RELEASE with a
     * 400-tick deadline, and each online participant's dialogue is replaced by the release
     * dialogue.
     */
    private static void tickCountdown(
            MinecraftServer server,
            FloorTwoBattleSavedData battle,
            List<RegularEntity> regulars,
            long now
    ) {
        lockRegulars(regulars, true);
        int second = Math.max(1, (int) Math.ceil((battle.phaseEndsAt() - now) / 20.0));
        UUID battleId = battle.battleId();
        if (battleId != null && LAST_COUNTDOWN_SECOND.getOrDefault(battleId, -1) != second) {
            LAST_COUNTDOWN_SECOND.put(battleId, second);
            notifyParticipants(server, battle, "message.tog_ascension.floor_two.countdown",
                    ChatFormatting.RED, second);
        }
        if (now < battle.phaseEndsAt()) return;

        battle.transition(FloorTwoBattleSavedData.Phase.RELEASE, now + RELEASE_TIMEOUT_TICKS);
        for (ServerPlayer player : onlineParticipants(server, battle)) {
            FloorTwoDialogueService.cancel(player.m_20148_());
            FloorTwoDialogueService.openRankerRelease(player, SURVIVOR_TARGET);
        }
    }

    /**
     * Reopens the release dialogue for unacknowledged players on every tick. The phase ends once
     * every online participant has acknowledged it or the deadline has passed. At that point
     * combat turns ACTIVE, the regulars are unlocked (downed ones stay locked), and every online
     * participant has the dialogue closed and the lock removed.
     */
    private static void tickRelease(
            MinecraftServer server,
            FloorTwoBattleSavedData battle,
            List<RegularEntity> regulars,
            long now
    ) {
        lockRegulars(regulars, true);
        List<ServerPlayer> online = onlineParticipants(server, battle);
        Set<UUID> onlineIds = online.stream().map(Entity::m_20148_)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        online.stream()
                .filter(onlinePlayer -> !battle.hasAcknowledgedRelease(onlinePlayer.m_20148_()))
                .forEach(onlinePlayer -> FloorTwoDialogueService.openRankerRelease(onlinePlayer, SURVIVOR_TARGET));
        boolean acknowledged = battle.allOnlineParticipantsAcknowledgedRelease(onlineIds);
        boolean timedOut = now >= battle.phaseEndsAt();
        if (!acknowledged && !timedOut) return;
        if (timedOut) {
            online.stream()
                    .filter(onlinePlayer -> !battle.hasAcknowledgedRelease(onlinePlayer.m_20148_()))
                    .forEach(onlinePlayer -> FloorTwoDialogueService.closeExpected(
                            onlinePlayer, "floor_two_ranker_release"));
        }

        battle.transition(FloorTwoBattleSavedData.Phase.ACTIVE, 0L);
        lockRegulars(regulars, false);
        for (ServerPlayer player : online) {
            FloorTwoDialogueService.closeExpected(player, "floor_two_ranker_release");
            setPlayerLocked(player, false);
        }
    }

    /**
     * Survivors are the loaded, living regulars in the tracked list. The hall transition needs the
     * count to be exactly 100 and every one of those 100 to be loaded. Otherwise combat continues
     * with retargeting and containment on their own tick intervals.
     */
    private static void tickActive(
            MinecraftServer server,
            ServerLevel level,
            FloorTwoBattleSavedData battle,
            List<RegularEntity> regulars,
            long now
    ) {
        Set<UUID> authoritativeIds = battle.combatantIds();
        List<RegularEntity> survivors = regulars.stream()
                .filter(LivingEntity::m_6084_)
                .filter(regular -> authoritativeIds.contains(regular.m_20148_()))
                .toList();
        if (shouldTransitionToHall(battle.combatantCount()) && survivors.size() == battle.combatantCount()) {
            transitionToHall(server, level, battle, survivors);
            return;
        }

        if (now % TARGET_REFRESH_TICKS == 0L) assignTargets(server, battle, survivors);
        if (now % BOUNDARY_CHECK_TICKS == 0L) containCombatants(server, battle, survivors);
    }

    /**
     * Requires exactly 100. A count below 100 in ACTIVE makes recoveryPopulationTarget ask for
     * 100, so recovery refills up to the transition point.
     */
    static boolean shouldTransitionToHall(int authoritativeCombatants) {
        return authoritativeCombatants == SURVIVOR_TARGET;
    }

    /**
     * Population the recovery code must restore for a phase. Inputs are clamped to 0 to 200.
     * Examples: SPAWNING_INITIAL with 40 spawned gives 40, and with 150 gives 125.
     * SPAWNING_REINFORCEMENTS with 140 gives 140, and with 90 gives 125. ACTIVE with 97 left gives
     * 100, and with 130 gives 130.
     */
    static int recoveryPopulationTarget(
            FloorTwoBattleSavedData.Phase phase,
            int spawnedCount,
            int currentPopulation,
            boolean replacementCommitted
    ) {
        final int safeSpawned = Math.max(0, Math.min(TOTAL_REGULARS, spawnedCount));
        final int safeCurrent = Math.max(0, Math.min(TOTAL_REGULARS, currentPopulation));
        return switch (phase) {
            case EMPTY -> 0;
            case SPAWNING_INITIAL -> Math.min(INITIAL_REGULARS, safeSpawned);
            case BRIEFING -> INITIAL_REGULARS;
            case SPAWNING_REINFORCEMENTS -> Math.max(INITIAL_REGULARS, safeSpawned);
            case COUNTDOWN, RELEASE -> TOTAL_REGULARS;
            case ACTIVE -> safeCurrent < SURVIVOR_TARGET ? SURVIVOR_TARGET : safeCurrent;
            case HALL -> replacementCommitted ? SURVIVOR_TARGET - 1 : SURVIVOR_TARGET;
        };
    }

    /**
     * Chooses a target for each living regular, in list order. A downed regular loses its target.
     * A current target within range that passes m_6779_ is kept and offered to the squad.
     * Otherwise the regular takes its squad's shared target if valid. Failing that, every
     * eighteenth index (0, 18, 36 and so on) looks for the nearest player first, then the nearest
     * regular.
     */
    private static void assignTargets(
            MinecraftServer server,
            FloorTwoBattleSavedData battle,
            List<RegularEntity> regulars
    ) {
        List<ServerPlayer> players = onlineParticipants(server, battle);
        List<RegularEntity> boundedRegulars = regulars.stream()
                .filter(LivingEntity::m_6084_)
                .limit(TOTAL_REGULARS)
                .toList();
        // Fewer than two living regulars leaves nothing to fight, so no targets change.
        if (boundedRegulars.size() < 2) return;
        // Built fresh on each call. The first squad member processed sets the shared target
        // through putIfAbsent.
        Map<UUID, LivingEntity> squadTargets = new HashMap<>();
        for (int index = 0; index < boundedRegulars.size(); index++) {
            RegularEntity attacker = boundedRegulars.get(index);
            if (attacker.isDowned()) {
                attacker.m_6710_(null);
                continue;
            }
            LivingEntity current = attacker.m_5448_();
            if (current != null && attacker.m_20280_(current) <= MAX_TARGET_DISTANCE_SQUARED && attacker.m_6779_(current)) {
                if (attacker.squadId() != null) squadTargets.putIfAbsent(attacker.squadId(), current);
                continue;
            }
            attacker.m_6710_(null);
            UUID squadId = attacker.squadId();
            LivingEntity shared = squadId == null ? null : squadTargets.get(squadId);
            if (shared != null && attacker.m_20280_(shared) <= MAX_TARGET_DISTANCE_SQUARED && attacker.m_6779_(shared)) {
                attacker.m_6710_(shared);
                continue;
            }

            LivingEntity selected = null;
            if (!players.isEmpty() && index % 18 == 0) selected = nearestAttackable(attacker, players);
            if (selected == null) selected = nearestAttackable(attacker, boundedRegulars);
            attacker.m_6710_(selected);
            if (selected != null && attacker.squadId() != null) {
                squadTargets.putIfAbsent(attacker.squadId(), selected);
            }
        }
    }

    /**
     * Returns the closest candidate other than the attacker that is within range and passes
     * m_6779_. A tie keeps the earlier one because the comparison is strict, and null means none
     * qualified.
     */
    @Nullable
    private static LivingEntity nearestAttackable(RegularEntity attacker, List<? extends LivingEntity> candidates) {
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            if (candidate == attacker) continue;
            double distance = attacker.m_20280_(candidate);
            if (distance > MAX_TARGET_DISTANCE_SQUARED || !attacker.m_6779_(candidate) || distance >= nearestDistance) continue;
            nearest = candidate;
            nearestDistance = distance;
        }
        return nearest;
    }

    /**
     * Regulars found beyond the arena edge with margin -1.0, or more than 8 blocks below the arena
     * entry, are moved to the entry and lose their target. Online participants are checked the
     * same way with margin 0.0.
     */
    private static void containCombatants(
            MinecraftServer server,
            FloorTwoBattleSavedData battle,
            List<RegularEntity> regulars
    ) {
        for (RegularEntity regular : regulars) {
            if (!FloorTwoBlueprint.insideArena(regular.m_20185_(), regular.m_20189_(), -1.0)
                    || regular.m_20186_() < FloorTwoBlueprint.ARENA_ENTRY.m_123342_() - 8.0) {
                Vec3 center = Vec3.m_82539_(FloorTwoBlueprint.ARENA_ENTRY);
                regular.m_6021_(center.f_82479_, center.f_82480_, center.f_82481_);
                regular.m_6710_(null);
            }
        }
        for (ServerPlayer player : onlineParticipants(server, battle)) {
            if (!FloorTwoBlueprint.insideArena(player.m_20185_(), player.m_20189_(), 0.0)
                    || player.m_20186_() < FloorTwoBlueprint.ARENA_ENTRY.m_123342_() - 8.0) {
                Vec3 center = Vec3.m_82539_(FloorTwoBlueprint.ARENA_ENTRY);
                player.m_6021_(center.f_82479_, center.f_82480_, center.f_82481_);
            }
        }
    }

    /**
     * Ends the fight. The top three survivors by kills, with ties broken by UUID, receive ranks 1,
     * 2 and 3. Survivors are lined up in the hall and recorded with their new chunks. Evankhell is
     * ensured before the phase becomes HALL, arena chunk tickets are released, and the shinsoo
     * test starts. Online participants are then unlocked, moved to chapter two, cleared of
     * dialogue and sent to the ship intermission.
     */
    private static void transitionToHall(
            MinecraftServer server,
            ServerLevel level,
            FloorTwoBattleSavedData battle,
            List<RegularEntity> survivors
    ) {
        survivors.stream()
                .sorted(Comparator.comparingInt(RegularEntity::tournamentKills).reversed()
                        .thenComparing(RegularEntity::m_20148_))
                .limit(MAX_GROUP_SIZE)
                .forEachOrdered(new java.util.function.Consumer<>() {
                    // The counter lives in an anonymous class because a lambda cannot change a
                    // local variable. forEachOrdered keeps the ranking order.
                    private int rank = 1;

                    @Override
                    public void accept(RegularEntity regular) {
                        regular.awardTournamentReward(rank++);
                    }
                });
        arrangeSurvivorsInHall(survivors);
        // Observed after arrangeSurvivorsInHall, so each recorded chunk is the survivor's hall
        // chunk rather than its arena chunk.
        survivors.forEach(regular -> battle.observeCombatant(
                regular.m_20148_(), new ChunkPos(regular.m_20183_()).m_45588_()));
        FloorTwoEvankhellController.ensure(level, battle.battleId());
        battle.transition(FloorTwoBattleSavedData.Phase.HALL, 0L);
        FloorTwoBattleChunkController.release(server);
        FloorTwoShinsooTestService.begin(level, battle, survivors);
        for (ServerPlayer player : onlineParticipants(server, battle)) {
            setPlayerLocked(player, false);
            TowerPlayerService.advanceFloorTwoChapter2(player);
            FloorTwoDialogueService.cancel(player.m_20148_());
            FloorTwoShipService.requestIntermissionAfterBattle(player);
        }
    }

    /**
     * Places survivor i in the grid in list order and turns it to yaw 180 through m_146922_.
     * Example: index 45 is column 5, row 2, at x = centre + (5 - 9.5) * 3 = centre - 13.5 and z =
     * 12 + 2 * 2.4 = 16.8.
     */
    private static void arrangeSurvivorsInHall(List<RegularEntity> survivors) {
        for (int index = 0; index < survivors.size(); index++) {
            RegularEntity regular = survivors.get(index);
            int column = index % SURVIVOR_FORMATION_COLUMNS;
            int row = index / SURVIVOR_FORMATION_COLUMNS;
            double x = FloorTwoBlueprint.SURVIVOR_FORMATION_CENTER.m_123341_()
                    + (column - (SURVIVOR_FORMATION_COLUMNS - 1) / 2.0) * SURVIVOR_COLUMN_SPACING;
            double z = SURVIVOR_FORMATION_START_Z + row * SURVIVOR_ROW_SPACING;
            regular.prepareForHall();
            regular.m_6021_(x, FloorTwoBlueprint.SURVIVOR_FORMATION_CENTER.m_123342_(), z);
            regular.m_146922_(180.0F);
        }
    }

    /**
     * Restores the tracked population in three stages that share a budget of five spawns or
     * adoptions. Missing tracked combatants whose chunks are ready are respawned first. Next,
     * stray living regulars of this battle are adopted or discarded. Last, new identities are
     * spawned until the expected count is reached.
     */
    private static void recoverBattlePopulation(
            ServerLevel level,
            FloorTwoBattleSavedData battle,
            int expectedPopulation,
            boolean hall
    ) {
        UUID battleId = battle.battleId();
        if (battleId == null || expectedPopulation <= 0) return;
        int budget = SPAWNS_PER_TICK;
        Set<UUID> authoritativeIds = new HashSet<>(battle.combatantIds());
        for (UUID regularId : FloorTwoBattleChunkController.missingCombatantsReadyForRecovery()) {
            if (budget <= 0) return;
            // An id the chunk controller still reports but the ledger no longer tracks is
            // confirmed, so it is dropped from the missing list without a respawn.
            if (!authoritativeIds.contains(regularId)) {
                FloorTwoBattleChunkController.confirmRecovery(regularId);
                continue;
            }
            int slot = recoveryFormationSlot(battle, regularId);
            RegularEntity recovered = spawnRecoveryRegular(level, battle, regularId, slot, hall);
            // A failed respawn uses no budget and is retried on a later tick.
            if (recovered == null) continue;
            battle.recoverCombatant(regularId, new ChunkPos(recovered.m_20183_()).m_45588_(), expectedPopulation);
            FloorTwoBattleChunkController.confirmRecovery(regularId);
            budget--;
        }
        // Strays are sorted by UUID so the same ones are adopted first on every tick.
        List<RegularEntity> untracked = battleRegulars(level, battleId).stream()
                .filter(candidate -> candidate.m_6084_() && !authoritativeIds.contains(candidate.m_20148_()))
                .sorted(Comparator.comparing(Entity::m_20148_))
                .toList();
        for (RegularEntity regular : untracked) {
            if (battle.combatantCount() < expectedPopulation) {
                // With the count still short but the budget used up, a stray is kept for a later
                // tick. A stray that is downed or refused by the ledger is discarded, and so is
                // every stray once the count reaches the target.
                if (budget <= 0) continue;
                if (!regular.isDowned() && battle.recoverCombatant(regular.m_20148_(),
                        new ChunkPos(regular.m_20183_()).m_45588_(), expectedPopulation)) {
                    authoritativeIds.add(regular.m_20148_());
                    configureRecoveredRegular(regular, battle.phase(), hall,
                            recoveryFormationSlot(battle, regular.m_20148_()));
                    FloorTwoBattleChunkController.confirmRecovery(regular.m_20148_());
                    budget--;
                    continue;
                }
            }
            regular.m_146870_();
        }
        // Stops at the first failure, whether no free identity, a failed spawn or a refusal by the
        // ledger, since later attempts in the same tick would fail the same way.
        while (budget > 0 && battle.combatantCount() < expectedPopulation) {
            UUID regularId = nextRecoveryIdentity(level, battle, hall);
            if (regularId == null) return;
            RegularEntity recovered =
                    spawnRecoveryRegular(level, battle, regularId, battle.combatantCount(), hall);
            if (recovered == null) return;
            if (!battle.recoverCombatant(regularId,
                    new ChunkPos(recovered.m_20183_()).m_45588_(), expectedPopulation)) {
                recovered.m_146870_();
                return;
            }
            FloorTwoBattleChunkController.confirmRecovery(regularId);
            authoritativeIds.add(regularId);
            budget--;
        }
    }

    /**
     * Returns the lowest-index UUID not yet tracked. In the hall it searches the 100
     * recovered-hall ids. In the arena it searches combatant ids up to max(spawned, 100), capped
     * at 200. Example: with 60 spawned the limit is 100. A committed shinsoo replacement id for
     * this battle is skipped so it is never respawned. It returns null when all ids are taken.
     */
    @Nullable
    private static UUID nextRecoveryIdentity(
            ServerLevel level,
            FloorTwoBattleSavedData battle,
            boolean hall
    ) {
        UUID battleId = battle.battleId();
        if (battleId == null) return null;
        Set<UUID> authoritativeIds = battle.combatantIds();
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(level.m_7654_());
        UUID excluded = battleId.equals(test.battleId()) ? test.replacementRegularId() : null;
        int limit = hall ? SURVIVOR_TARGET : Math.max(battle.spawnedCount(), SURVIVOR_TARGET);
        limit = Math.min(TOTAL_REGULARS, limit);
        for (int index = 0; index < limit; index++) {
            UUID candidate = hall ? recoveredHallIdentity(battleId, index)
                    : combatantIdentity(battleId, index);
            if (!candidate.equals(excluded) && !authoritativeIds.contains(candidate)) return candidate;
        }
        return null;
    }

    /**
     * Spawns, or repositions, one combatant under a fixed UUID. A living regular of this battle
     * already loaded is configured and reused. Any other entity under that UUID gives null. Hall
     * regulars spawn at their grid slot. Arena regulars with a known index return to their
     * original spiral spot. Any other id goes on a 5 by 5 grid around the arena entry.
     */
    @Nullable
    private static RegularEntity spawnRecoveryRegular(
            ServerLevel level,
            FloorTwoBattleSavedData battle,
            UUID regularId,
            int slot,
            boolean hall
    ) {
        UUID battleId = battle.battleId();
        if (battleId == null) return null;
        Entity existing = level.m_8791_(regularId);
        if (existing != null) {
            if (existing instanceof RegularEntity regular && regular.m_6084_()
                    && battleId.equals(regular.battleId())) {
                configureRecoveredRegular(regular, battle.phase(), hall, slot);
                return regular;
            }
            return null;
        }
        int originalIndex = combatantIndex(battleId, regularId);
        int recoveredHallIndex = recoveredHallIndex(battleId, regularId);
        Vec3 destination;
        if (hall) {
            destination = hallFormationPosition(slot);
        } else if (originalIndex >= 0) {
            destination = arenaSpawnPosition(originalIndex);
            if (destination == null) return null;
        } else {
            // Example: slot 7 gives offsets x = 7 % 5 - 2 = 0 and z = 7 / 5 % 5 - 2 = -1, and slot
            // 12 gives x = 0, z = 0.
            destination = Vec3.m_82539_(FloorTwoBlueprint.ARENA_ENTRY).m_82520_(
                    slot % 5 - 2.0, 0.0, slot / 5 % 5 - 2.0);
        }
        BlockPos spawn = BlockPos.m_274561_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        ChunkPos chunk = new ChunkPos(spawn);
        if (!FloorTwoBattleChunkController.ensureSpawnTicket(level, battleId, regularId, chunk)) return null;
        RegularEntity regular = TogRegistries.REGULAR.get().m_20615_(level);
        if (regular == null) return null;
        regular.m_20084_(regularId);
        regular.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, hall ? 180.0F : 0.0F, 0.0F);
        regular.m_6518_(level, level.m_6436_(spawn), MobSpawnType.EVENT, null, null);
        applyDeterministicRecoveryIdentity(regular);
        // The squad is derived the same way as at first spawn, so a respawned regular rejoins its
        // original squad. Ids from neither family get a squad UUID derived from their own id.
        UUID squad = originalIndex >= 0 ? regularSquadIdentity(battleId, originalIndex)
                : recoveredHallIndex >= 0 ? recoveredHallSquadIdentity(battleId, recoveredHallIndex)
                : UUID.nameUUIDFromBytes((battleId + ":recovery-squad:" + regularId).getBytes(StandardCharsets.UTF_8));
        regular.setupTournament(battleId, squad);
        configureRecoveredRegular(regular, battle.phase(), hall, slot);
        regular.m_21530_();
        return level.m_7967_(regular) ? regular : null;
    }

    /**
     * Derives position, variant and shinsoo profile from the UUID alone, so a respawn under the
     * same UUID looks the same. floorMod keeps negative hash codes in range.
     */
    private static void applyDeterministicRecoveryIdentity(RegularEntity regular) {
        UUID id = regular.m_20148_();
        int positionIndex = Math.floorMod(id.hashCode(), RegularPosition.values().length);
        // The variant index mixes the high bits with the low bits rotated left by 19, so it does
        // not simply follow the hashCode used for the position index.
        int variantIndex = Math.floorMod(Long.hashCode(
                id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 19)),
                RegularVariant.values().length);
        regular.setIdentity(RegularPosition.values()[positionIndex],
                RegularVariant.values()[variantIndex]);
        regular.setShinsooProfile(RegularEntity.deterministicShinsooProfile(id));
    }

    /**
     * In the hall the regular is moved to its grid slot and turned to yaw 180. In the arena it
     * drops its target and gets m_21557_ set when the phase is locked or the regular is downed.
     */
    private static void configureRecoveredRegular(
            RegularEntity regular,
            FloorTwoBattleSavedData.Phase phase,
            boolean hall,
            int slot
    ) {
        if (hall) {
            Vec3 destination = hallFormationPosition(slot);
            regular.prepareForHall();
            regular.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
            regular.m_146922_(180.0F);
            return;
        }
        regular.m_6710_(null);
        regular.m_21557_(phase.locked() || regular.isDowned());
    }

    /**
     * The slot is the id's rank in the sorted tracked list. An id not in the list gets its
     * hashCode modulo 100 instead.
     */
    private static int recoveryFormationSlot(FloorTwoBattleSavedData battle, UUID regularId) {
        List<UUID> ordered = battle.combatantIds().stream().sorted().toList();
        int index = ordered.indexOf(regularId);
        return index >= 0 ? index : Math.floorMod(regularId.hashCode(), SURVIVOR_TARGET);
    }

    /**
     * floorMod wraps any index into 0 to 99. Example: 105 maps to slot 5 and -1 maps to slot 99.
     * The grid arithmetic matches arrangeSurvivorsInHall.
     */
    private static Vec3 hallFormationPosition(int index) {
        int safeIndex = Math.floorMod(index, SURVIVOR_TARGET);
        int column = safeIndex % SURVIVOR_FORMATION_COLUMNS;
        int row = safeIndex / SURVIVOR_FORMATION_COLUMNS;
        double x = FloorTwoBlueprint.SURVIVOR_FORMATION_CENTER.m_123341_()
                + (column - (SURVIVOR_FORMATION_COLUMNS - 1) / 2.0) * SURVIVOR_COLUMN_SPACING;
        double z = SURVIVOR_FORMATION_START_Z + row * SURVIVOR_ROW_SPACING;
        return new Vec3(x, FloorTwoBlueprint.SURVIVOR_FORMATION_CENTER.m_123342_(), z);
    }

    /**
     * An ellipse around the build anchor, 83 blocks across X and 41 across Z, within 14 blocks of
     * the hall entry height. The limit of 1.08 allows about 4 percent extra radius. Example: dx =
     * 83, dz = 0 gives 1.0, which is inside, while dx = 90 gives about 1.18, which is outside.
     */
    private static boolean insideHallRecoveryBounds(Vec3 position) {
        if (Math.abs(position.f_82480_ - FloorTwoBlueprint.HALL_PLAYER_ENTRY.m_123342_()) > 14.0) return false;
        double dx = (position.f_82479_ - FloorTwoBlueprint.BUILD_ANCHOR.m_123341_()) / 83.0;
        double dz = (position.f_82481_ - FloorTwoBlueprint.BUILD_ANCHOR.m_123343_()) / 41.0;
        return dx * dx + dz * dz <= 1.08;
    }

    /**
     * Removes up to five tracked combatants above the expected count, choosing the lowest reward
     * rank first, then the fewest kills, then ascending UUID. An entity is discarded only when the
     * ledger accepts its elimination.
     */
    private static void trimHallPopulation(
            FloorTwoBattleSavedData battle,
            List<RegularEntity> materialized,
            int expectedPopulation
    ) {
        int excess = Math.min(SPAWNS_PER_TICK,
                Math.max(0, battle.combatantCount() - expectedPopulation));
        materialized.stream()
                .filter(regular -> battle.combatantIds().contains(regular.m_20148_()))
                .sorted(Comparator.comparingInt(RegularEntity::rewardRank)
                        .thenComparingInt(RegularEntity::tournamentKills)
                        .thenComparing(RegularEntity::m_20148_))
                .limit(excess)
                .forEach(regular -> {
                    if (battle.recordElimination(regular.m_20148_())) regular.m_146870_();
                });
    }

    /**
     * Unlocking leaves downed regulars locked. Locking also clears each target and calls m_26573_
     * on m_21573_().
     */
    private static void lockRegulars(List<RegularEntity> regulars, boolean locked) {
        regulars.forEach(regular -> {
            regular.m_21557_(locked || regular.isDowned());
            if (locked) {
                regular.m_6710_(null);
                regular.m_21573_().m_26573_();
            }
        });
    }

    /**
     * Keeps one bar per battle and rewrites its title and progress on each call. Bar membership is
     * synced to the online participants: players who are no longer online participants are
     * removed. The holder list is copied first so removal does not modify the collection being
     * streamed.
     */
    private static void updateBossBar(MinecraftServer server, FloorTwoBattleSavedData battle, int survivors) {
        UUID battleId = battle.battleId();
        if (battleId == null) return;
        ServerBossEvent bar = BOSS_BARS.computeIfAbsent(battleId, ignored -> new ServerBossEvent(
                Component.m_237110_("message.tog_ascension.floor_two.bossbar", survivors, SURVIVOR_TARGET),
                BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.PROGRESS));
        bar.m_6456_(Component.m_237110_("message.tog_ascension.floor_two.bossbar", survivors, SURVIVOR_TARGET));
        bar.m_142711_(bossBarProgress(battle.phase(), survivors, battle.spawnedCount()));
        bar.m_8321_(battle.phase() != FloorTwoBattleSavedData.Phase.HALL);
        List<ServerPlayer> online = onlineParticipants(server, battle);
        online.forEach(bar::m_6543_);
        new ArrayList<>(bar.m_8324_()).stream()
                .filter(player -> !online.contains(player))
                .forEach(bar::m_6539_);
    }

    /**
     * In ACTIVE the bar empties as eliminations approach 100. Examples: 150 survivors give 0.5,
     * 200 give 1.0, and 100 give 0. In other phases it shows spawn progress, for example 125
     * spawned gives 0.625. Both are clamped to 0 to 1.
     */
    static float bossBarProgress(
            FloorTwoBattleSavedData.Phase phase,
            int survivors,
            int spawnedCount
    ) {
        if (phase == FloorTwoBattleSavedData.Phase.ACTIVE) {
            int eliminationSpan = Math.max(1, TOTAL_REGULARS - SURVIVOR_TARGET);
            return Math.max(0.0F, Math.min(1.0F,
                    (float) (survivors - SURVIVOR_TARGET) / eliminationSpan));
        }
        return Math.max(0.0F, Math.min(1.0F, spawnedCount / (float) TOTAL_REGULARS));
    }

    /**
     * The player is removed from every cached bar, including bars of retired battles.
     */
    private static void removeFromBossBar(ServerPlayer player) {
        BOSS_BARS.values().forEach(bar -> bar.m_6539_(player));
    }

    /**
     * Scans the floor bounds for every regular carrying this battle id, including strays the
     * ledger does not track. Recovery and trimming use this to find them.
     */
    private static List<RegularEntity> battleRegulars(ServerLevel level, @Nullable UUID battleId) {
        if (battleId == null) return List.of();
        return level.m_6443_(RegularEntity.class, FLOOR_BOUNDS,
                regular -> battleId.equals(regular.battleId()));
    }

    /**
     * Looks up each tracked UUID with m_8791_ and keeps only living regulars of this battle.
     * Combatants that are not loaded are simply missing from the list.
     */
    private static List<RegularEntity> authoritativeRegulars(ServerLevel level, FloorTwoBattleSavedData battle) {
        UUID battleId = battle.battleId();
        if (battleId == null) return List.of();
        return battle.combatantIds().stream()
                .map(level::m_8791_)
                .filter(RegularEntity.class::isInstance)
                .map(RegularEntity.class::cast)
                .filter(regular -> regular.m_6084_() && battleId.equals(regular.battleId()))
                .toList();
    }

    /**
     * Participants who are offline are filtered out, so every caller acts only on connected
     * players.
     */
    private static List<ServerPlayer> onlineParticipants(MinecraftServer server, FloorTwoBattleSavedData battle) {
        return battle.participants().stream()
                .map(server.m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .toList();
    }

    private static void notifyParticipants(
            MinecraftServer server,
            FloorTwoBattleSavedData battle,
            String key,
            ChatFormatting color,
            Object... arguments
    ) {
        Component message = Component.m_237110_(key, arguments).m_130940_(color);
        onlineParticipants(server, battle).forEach(player -> player.m_5661_(message, false));
    }

    /**
     * Every online player who is a participant or in stage F1_PASSED to F2_CHAPTER_3 is reconciled
     * on each tick.
     */
    private static void reconcilePlayers(MinecraftServer server, FloorTwoBattleSavedData battle) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            StoryStage stage = storyStage(player);
            if (battle.containsParticipant(player.m_20148_())
                    || stage == StoryStage.F1_PASSED
                    || stage == StoryStage.F2_CHAPTER_1
                    || stage == StoryStage.F2_CHAPTER_2
                    || stage == StoryStage.F2_CHAPTER_3) {
                reconcilePlayer(player);
            }
        }
    }

    /**
     * While the build is not READY, pending players only get a loading report. When the build is
     * READY and neither store is blocked, each online pending player is tried. Once a player
     * leaves the queue, their loading chat is cleared.
     */
    private static void processTransfers(
            MinecraftServer server,
            FloorTwoTestSavedData transfers,
            FloorTwoBattleSavedData battle
    ) {
        FloorBuildStatus build = FloorTwoBuilder.status(server);
        if (build.phase() != FloorBuildPhase.READY) {
            for (UUID playerId : transfers.pendingTransfers()) {
                ServerPlayer player = server.m_6846_().m_11259_(playerId);
                if (player != null) TowerFloorLoadingChat.report(player, TowerFloorBuildTarget.FLOOR_TWO, false);
            }
            return;
        }
        if (transfers.blocked() || battle.blocked()) return;
        for (UUID playerId : transfers.pendingTransfers()) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null) continue;
            TowerFloorLoadingChat.report(player, TowerFloorBuildTarget.FLOOR_TWO, false);
            tryTransfer(player, transfers, battle);
            if (!transfers.pendingTransfers().contains(playerId)) {
                TowerFloorLoadingChat.clear(playerId, TowerFloorBuildTarget.FLOOR_TWO);
            }
        }
    }

    /**
     * Moves one pending player into the battle. It returns false and leaves the player pending
     * while their stage is unknown. Stages other than F1_PASSED and chapter one leave the queue. A
     * chapter one player is registered and handed to reconcilePlayer. An F1_PASSED player is
     * teleported according to the retry rules, and is finished only once confirmFloorTwoArrival
     * commits chapter one, or chapter one is already recorded.
     */
    private static boolean tryTransfer(
            ServerPlayer player,
            FloorTwoTestSavedData transfers,
            FloorTwoBattleSavedData battle
    ) {
        java.util.Optional<StoryStage> knownStage = TowerPlayerService.find(player)
                .map(data -> data.storyStage());
        if (knownStage.isEmpty()) return false;
        StoryStage stage = knownStage.get();
        if (stage != StoryStage.F1_PASSED && stage != StoryStage.F2_CHAPTER_1) {
            transfers.completeTransfer(player.m_20148_());
            TowerFloorLoadingChat.clear(player.m_20148_(), TowerFloorBuildTarget.FLOOR_TWO);
            return false;
        }
        ServerLevel floor = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (floor == null) return false;
        boolean alreadyRegistered = battle.containsParticipant(player.m_20148_());
        if (!canAdmitParticipant(alreadyRegistered, battle.participants().size(), battle.phase())
                || !battle.startOrJoin(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.floor_two.group_full")
                    .m_130940_(ChatFormatting.RED), false);
            return false;
        }
        // When the first participant joins a battle that has not spawned anything, regulars in the
        // bounds that are not tournament participants are discarded to clear the arena.
        if (battle.spawnedCount() == 0) {
            floor.m_6443_(RegularEntity.class, FLOOR_BOUNDS,
                    regular -> !regular.isTournamentParticipant()).forEach(Entity::m_146870_);
        }
        if (stage == StoryStage.F2_CHAPTER_1) {
            transfers.completeTransfer(player.m_20148_());
            TowerFloorLoadingChat.clear(player.m_20148_(), TowerFloorBuildTarget.FLOOR_TWO);
            TowerCheckpointService.flushAfterMutation(player);
            reconcilePlayer(player);
            return true;
        }
        long gameTime = floor.m_46467_();
        Vec3 arrival = Vec3.m_82539_(FloorTwoBlueprint.ARENA_ENTRY);
        boolean arrived = player.m_9236_() == floor && insideExpectedArea(player, false);
        boolean retryDue = transfers.transferAttemptDue(player.m_20148_(), gameTime);
        boolean previouslyArrived = transfers.transferRetryState(player.m_20148_()).physicallyArrived();
        // The saved retry state decides between waiting, teleporting and confirming. Arrival is
        // checked again after the teleport, because it can be refused or land outside the arena.
        SequentialTestSavedData.TransferAction action = SequentialTestSavedData.transferAction(
                arrived, previouslyArrived, true, retryDue);
        if (action == SequentialTestSavedData.TransferAction.WAIT) return false;
        transfers.recordTransferAttempt(player.m_20148_(), gameTime, arrived);
        if (action == SequentialTestSavedData.TransferAction.TELEPORT_THEN_CONFIRM) {
            player.m_8999_(floor, arrival.f_82479_, arrival.f_82480_, arrival.f_82481_, 0.0F, 0.0F);
            arrived = player.m_9236_() == floor && insideExpectedArea(player, false);
        }
        if (!arrived) return false;
        transfers.markTransferPhysicallyArrived(player.m_20148_());

        // A false result is accepted only when the player's stage already reads chapter one, so a
        // commit that already took effect still completes the transfer.
        if (!TowerPlayerService.confirmFloorTwoArrival(player)) {
            java.util.Optional<StoryStage> stageAfterCommit = TowerPlayerService.find(player)
                    .map(data -> data.storyStage());
            if (stageAfterCommit.isEmpty() || stageAfterCommit.get() != StoryStage.F2_CHAPTER_1) {
                return false;
            }
        }
        transfers.completeTransfer(player.m_20148_());
        TowerFloorLoadingChat.clear(player.m_20148_(), TowerFloorBuildTarget.FLOOR_TWO);
        TowerCheckpointService.flushAfterMutation(player);
        // A player arriving during a locked phase such as COUNTDOWN is frozen at once.
        setPlayerLocked(player, battle.phase().locked());
        player.m_5661_(Component.m_237115_("message.tog_ascension.floor_two.arrived")
                .m_130940_(ChatFormatting.AQUA), false);
        return true;
    }

    /**
     * Adds or removes the lock only when its presence changes, and strips the legacy lock on every
     * call. When locking, the velocity is zeroed except for a y component that is already negative
     * or zero.
     */
    private static void setPlayerLocked(ServerPlayer player, boolean locked) {
        AttributeInstance movement = player.m_21051_(Attributes.f_22279_);
        if (movement == null) return;
        AttributeModifier existing = movement.m_22111_(PLAYER_LOCK_ID);
        if (movement.m_22111_(LEGACY_PLAYER_LOCK_ID) != null) {
            movement.m_22120_(LEGACY_PLAYER_LOCK_ID);
        }
        if (locked && existing == null) {
            movement.m_22118_(PLAYER_LOCK);
            player.m_20334_(0.0, Math.min(0.0, player.m_20184_().f_82480_), 0.0);
        } else if (!locked && existing != null) {
            movement.m_22120_(PLAYER_LOCK_ID);
        }
    }

    /**
     * Requires the floor two dimension and a height within 12 blocks of the relevant entry. The
     * arena also needs insideArena with margin 2.0, while the hall has no horizontal check.
     */
    private static boolean insideExpectedArea(ServerPlayer player, boolean hall) {
        if (!player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)) return false;
        double targetY = hall ? FloorTwoBlueprint.HALL_PLAYER_ENTRY.m_123342_()
                : FloorTwoBlueprint.ARENA_ENTRY.m_123342_();
        if (Math.abs(player.m_20186_() - targetY) > 12.0) return false;
        return hall || FloorTwoBlueprint.insideArena(player.m_20185_(), player.m_20189_(), 2.0);
    }

    /**
     * Players with no tower data count as SPAWNED, which every stage branch above treats as
     * outside floor two progression.
     */
    private static StoryStage storyStage(ServerPlayer player) {
        java.util.Optional<StoryStage> stage = TowerPlayerService.find(player)
                .map(data -> data.storyStage());
        return stage.orElse(StoryStage.SPAWNED);
    }

}
