package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.entity.regular.RegularEntity.ShinsooTrialState;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoShinsooPressurePolicy.PressureResult;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoShinsooTestSavedData.Phase;
import br.com.zalrerix.tog.tower.floor.two.dialogue.FloorTwoDialogueService;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunCutsceneEndReason;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunCutsceneInstruction;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the hall's Shinsoo barrier test: briefing, raising, crossing under pressure, Khun's
 * suitcase route and the hall's safe zone. Progress lives in FloorTwoShinsooTestSavedData; the maps
 * below are runtime only and are used from the server thread.
 */
public final class FloorTwoShinsooTestService {
    /**
     * One of the 100 survivors makes way for Khun, so the hall holds 99 Regulars plus Khun.
     */
    private static final int HALL_REGULARS = FloorTwoProgressionService.SURVIVOR_TARGET - 1;
    /**
     * The barrier rises one layer per 20 ticks, six layers in six seconds.
     */
    private static final long RAISE_TICKS = 120L;
    /**
     * A carry lasts 200 ticks (ten seconds); Khun's position along his route is elapsed / 200 of
     * the way to the goal.
     */
    private static final int KHUN_CARRY_TICKS = 200;
    /**
     * Blocks per tick accepted at full movement scale; a sprint-jump stays under it, and the
     * verifier requires the cap to stay below 0.85.
     */
    private static final double MAX_HORIZONTAL_STEP = 0.6D;
    /**
     * A step up to 0.001 over the cap is accepted, so rounding noise never pulls a player back.
     */
    private static final double STEP_TOLERANCE = 1.0E-3D;
    /**
     * Blocks a Regular moves per tick, towards decreasing z; inside the barrier it is scaled by
     * the pressure.
     */
    private static final double REGULAR_STEP = 0.18D;
    /**
     * Pushed entities land at FRONT_Z + 1.5, on the near side of the front.
     */
    private static final double PUSH_BACK_DISTANCE = 1.5D;
    /**
     * Compared with a squared distance, so Khun's reach is 6 blocks.
     */
    private static final double MAX_KHUN_DISTANCE_SQUARED = 36.0D;
    /**
     * The pressure runs from z -7 to -13; the goal line is one block short of the goal's centre.
     */
    private static final double FRONT_Z =
            FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() + FloorTwoBlueprint.SHINSOO_PRESSURE_FRONT_Z;
    private static final double BACK_Z =
            FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() + FloorTwoBlueprint.SHINSOO_PRESSURE_BACK_Z;
    private static final double GOAL_Z = FloorTwoBlueprint.SHINSOO_GOAL.m_123343_() + 1.0D;
    private static final Vec3 KHUN_WAIT = Vec3.m_82539_(FloorTwoBlueprint.KHUN_WAIT_POSITION);
    private static final Vec3 GOAL = Vec3.m_82539_(FloorTwoBlueprint.SHINSOO_GOAL);
    private static final ResourceLocation EXCEPTIONAL_RESISTANCE = TogAscension.id("exceptional_shinsoo_resistance");
    /**
     * A fixed id, so the one pressure modifier can be found, compared and replaced each tick.
     */
    private static final UUID PRESSURE_MODIFIER_ID = UUID.fromString("5e3a0d53-4c1f-4b7e-9a53-0d0530b4a1e2");
    /**
     * The same box Khun's controller keeps him in: the hall ellipse's extent plus a margin of 2
     * below and 3 above each edge, from 4 below the player entry to 18 above it.
     */
    private static final AABB HALL_ZONE = new AABB(
            FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() - FloorTwoBlueprint.HALL_RADIUS_X - 2.0,
            FloorTwoBlueprint.HALL_PLAYER_ENTRY.m_123342_() - 4.0,
            FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() - FloorTwoBlueprint.HALL_RADIUS_Z - 2.0,
            FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() + FloorTwoBlueprint.HALL_RADIUS_X + 3.0,
            FloorTwoBlueprint.HALL_PLAYER_ENTRY.m_123342_() + 18.0,
            FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() + FloorTwoBlueprint.HALL_RADIUS_Z + 3.0);

    /**
     * Runtime carries keyed by player id; the saved carried mark can outlive an entry here.
     */
    private static final Map<UUID, Carry> CARRIES = new HashMap<>();
    /**
     * Per-player exposure inside the barrier; an entry is dropped whenever the pressure is
     * cleared.
     */
    private static final Map<UUID, Exposure> EXPOSURES = new HashMap<>();
    /**
     * Players Khun has offered his game to during their current approach.
     */
    private static final Set<UUID> OFFERED = new HashSet<>();
    /**
     * Barrier layers last written to the world; -1 means unknown, so the next tick rewrites them.
     */
    private static int shapedLayers = -1;

    private FloorTwoShinsooTestService() {
    }

    /**
     * Opens the test for a hall that just formed. The weakest unrewarded survivor is replaced by
     * Khun; a repeated begin for the running battle keeps its progress and replaces nobody else.
     */
    public static void begin(ServerLevel level, FloorTwoBattleSavedData battle, List<RegularEntity> survivors) {
        UUID battleId = battle.battleId();
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(level.m_7654_());
        // Only a hall-phase battle with an id may start a test.
        if (battleId == null || battle.phase() != FloorTwoBattleSavedData.Phase.HALL) return;
        RegularEntity replacement = pickReplacement(battle, survivors);
        // A false begin means the test already exists for this battle, so neither the replacement
        // nor Khun is touched again.
        if (!test.begin(battleId, replacement == null ? null : replacement.m_20148_(), 0L)) return;
        commitReplacement(battle, test, replacement);
        FloorTwoKhunController.ensure(level, battleId);
    }

    /**
     * Runs once per tick while the hall population is in place: BRIEFING waits for every tester in
     * the hall, RAISING builds the barrier, CROSSING and COMPLETE apply the pressure, the Regulars'
     * attempts and Khun's carries.
     */
    public static void tick(MinecraftServer server, ServerLevel level, FloorTwoBattleSavedData battle) {
        UUID battleId = battle.battleId();
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(server);
        // A blocked test stops everything, carries included, until it is unblocked.
        if (battleId == null || test.blocked()) return;
        List<RegularEntity> regulars = hallRegulars(level, battle);
        if (!current(battle, test)) {
            // A hall without its own test (a recovered hall, or data from an older battle) starts
            // one here; carries from another battle cannot finish.
            endCarries(server, KhunCutsceneEndReason.INVALIDATED);
            begin(level, battle, regulars);
            return;
        }
        // More than 99 tracked Regulars means the replacement has not left yet; this tick does
        // nothing else, so no phase runs with 100 Regulars.
        if (test.replacementRegularId() == null && battle.combatantCount() > HALL_REGULARS) {
            // A test that began without a replacement adopts one while 100 Regulars still stand.
            RegularEntity replacement = pickReplacement(battle, regulars);
            if (replacement != null && test.recoverReplacementRegularId(replacement.m_20148_())) {
                commitReplacement(battle, test, replacement);
            }
            return;
        }
        long now = level.m_46467_();
        List<ServerPlayer> online = battle.participants().stream()
                .map(server.m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .toList();
        // Only participants inside the active hall zone count as present for the briefing, pushes
        // and crossing.
        List<ServerPlayer> present = online.stream().filter(FloorTwoShinsooTestService::safeZoneActiveAt).toList();
        // Khun is only needed, and his route chunks only requested, while a tester is in the hall.
        TowerIconEntity khun = present.isEmpty() ? null : FloorTwoKhunController.ensure(level, battleId);
        switch (test.phase()) {
            case BRIEFING -> {
                shapeBarrier(level, 0);
                Set<UUID> presentIds = present.stream().map(Entity::m_20148_)
                        .collect(java.util.stream.Collectors.toUnmodifiableSet());
                // Only present testers must acknowledge; an online tester outside the hall does
                // not hold the barrier back.
                if (hallCompositionReady(regulars.size(), battle.combatantCount(), khun != null)
                        && test.allOnlinePlayersAcknowledged(presentIds)) {
                    // RAISING ends RAISE_TICKS after this tick.
                    test.transition(Phase.RAISING, now + RAISE_TICKS);
                }
            }
            case RAISING -> raise(level, test, regulars, present, now);
            case CROSSING, COMPLETE -> {
                shapeBarrier(level, FloorTwoBlueprint.SHINSOO_BARRIER_HEIGHT);
                crossRegulars(test, regulars);
                present.forEach(player -> crossPlayer(test, player, khun));
                tickCarries(server, test, khun, now);
                // COMPLETE waits for every Regular's outcome, every online tester's crossing and
                // the end of any carry; crossing and carrying still work afterwards.
                if (test.phase() == Phase.CROSSING && CARRIES.isEmpty()
                        && regulars.stream().allMatch(regular -> regular.shinsooTrialState().terminal())
                        && online.stream().allMatch(player -> test.hasPlayerCrossed(player.m_20148_()))) {
                    test.transition(Phase.COMPLETE, 0L);
                }
            }
            default -> {
            }
        }
        // Khun is reset to idle only when no carry is moving him.
        if (khun != null && CARRIES.isEmpty()) FloorTwoKhunController.normalizeLoadedIdle(level, battleId);
    }

    /**
     * Per-tick check for a tester in the hall: a carry cut short by a logout, death or restart is
     * completed when the player is back, and the briefing opens until it is acknowledged.
     */
    public static void reconcilePlayer(ServerPlayer player, FloorTwoBattleSavedData battle) {
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(player.f_8924_);
        UUID playerId = player.m_20148_();
        if (!current(battle, test) || !battle.containsParticipant(playerId)) return;
        // A saved carry with no runtime entry was interrupted, so the player is set down at the
        // goal without replaying the cutscene.
        if (test.isPlayerCarried(playerId) && !CARRIES.containsKey(playerId)) {
            deliver(test, player);
        } else if (needsBriefingAcknowledgement(player) && safeZoneActiveAt(player)
                && !FloorTwoShipService.ownsChapterTwoRouting(player)) {
            // A player the ship still routes (a Chapter 1 player just moved on) is briefed later.
            // The dialogue service refuses a second open, so this only reopens a dismissed briefing.
            FloorTwoDialogueService.openEvankhellHall(player, battle.combatantCount() + 1);
        }
    }

    /**
     * A Chapter 3 player is past the barrier for good: the pressure and any carry are dropped, and
     * a crossing missing from the data is recorded.
     */
    public static void reconcileCommittedPlayer(ServerPlayer player, FloorTwoBattleSavedData battle) {
        restorePlayerRuntime(player, true);
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(player.f_8924_);
        UUID playerId = player.m_20148_();
        if (current(battle, test) && battle.containsParticipant(playerId)) {
            test.markPlayerCrossed(playerId);
            test.setPlayerCarried(playerId, false);
        }
    }

    /**
     * Returns a paused player to plain movement and ends a running carry. The carried mark stays
     * in the saved data, so reconcilePlayer completes the carry when the player is back; with
     * notifyClient false (a logout) no packet is sent.
     */
    public static void restorePlayerRuntime(ServerPlayer player, boolean notifyClient) {
        clearPressure(player);
        OFFERED.remove(player.m_20148_());
        // Checked in order: logout first, then death, then dimension change, otherwise
        // INVALIDATED.
        KhunCutsceneEndReason reason = !notifyClient ? KhunCutsceneEndReason.LOGOUT
                : !player.m_6084_() ? KhunCutsceneEndReason.DIED
                : !player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)
                ? KhunCutsceneEndReason.DIMENSION_CHANGED
                : KhunCutsceneEndReason.INVALIDATED;
        endCarry(player, reason, notifyClient);
    }

    /**
     * Drops the runtime while the floor cannot progress: cutscenes are stopped, pressure modifiers
     * removed and the barrier marked for rewriting. The saved progress is kept.
     */
    public static void releaseRuntime(MinecraftServer server) {
        endCarries(server, KhunCutsceneEndReason.INVALIDATED);
        // Only online players get their speed restored here; the map is cleared for everyone.
        for (UUID playerId : List.copyOf(EXPOSURES.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) setMovementScale(player, 1.0D);
        }
        EXPOSURES.clear();
        OFFERED.clear();
        // -1 forces the next shapeBarrier call to walk the whole volume again.
        shapedLayers = -1;
    }

    /**
     * No player is left to notify, so the runtime is only cleared; carried marks resume through
     * reconcilePlayer on the next start.
     */
    public static void onServerStopped(MinecraftServer server) {
        // Unlike releaseRuntime, no modifier is reset and no cutscene stop is sent.
        CARRIES.clear();
        EXPOSURES.clear();
        OFFERED.clear();
        shapedLayers = -1;
    }

    public static boolean needsBriefingAcknowledgement(ServerPlayer player) {
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(player.f_8924_);
        return current(battle, test) && test.phase() == Phase.BRIEFING
                && battle.containsParticipant(player.m_20148_())
                && !test.hasAcknowledgedPlayer(player.m_20148_());
    }

    /**
     * Records the hall briefing; the barrier rises once every tester in the hall has acknowledged.
     */
    public static boolean acknowledgeBriefing(ServerPlayer player) {
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(player.f_8924_);
        return current(battle, test) && battle.containsParticipant(player.m_20148_())
                && test.acknowledgePlayer(player.m_20148_());
    }

    /**
     * A player without data or without an origin counts as towerborn.
     */
    public static boolean isIrregular(ServerPlayer player) {
        return TowerPlayerService.find(player)
                .flatMap(ITowerPlayerData::originId)
                .filter(TowerPlayerService.IRREGULAR_ORIGIN::equals)
                .isPresent();
    }

    /**
     * True when Khun could carry this tester and no carry is recorded for them yet.
     */
    public static boolean canOfferKhunGame(ServerPlayer player, TowerIconEntity khun) {
        return carryAllowed(player, khun)
                && !FloorTwoShinsooTestSavedData.get(player.f_8924_).isPlayerCarried(player.m_20148_());
    }

    /**
     * Starts Khun's carry: the player is marked carried, Khun returns to his wait point and walks
     * through the barrier to the goal while the camera follows him. Returns null when the carry
     * is not allowed, for example while he is carrying someone else.
     */
    @Nullable
    public static KhunCutsceneInstruction beginKhunCarry(ServerPlayer player, TowerIconEntity khun) {
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(player.f_8924_);
        UUID playerId = player.m_20148_();
        // The saved carried mark is set last, so a refused carry leaves no mark behind.
        if (!carryAllowed(player, khun) || CARRIES.containsKey(playerId) || !test.setPlayerCarried(playerId, true)) {
            return null;
        }
        // Khun is sent back to his wait point, where the carry route starts.
        FloorTwoKhunController.returnLoadedToWait((ServerLevel) khun.m_9236_(), test.battleId());
        UUID nonce = UUID.randomUUID();
        CARRIES.put(playerId, new Carry(nonce, khun.m_9236_().m_46467_()));
        OFFERED.remove(playerId);
        // A carried player leaves the pressure at once: full speed and no exposure.
        clearPressure(player);
        return KhunCutsceneInstruction.start(nonce, khun, KHUN_CARRY_TICKS);
    }

    /**
     * Skipping the cutscene does not undo the carry: Khun still sets the player down at the goal.
     * Stale nonces, such as the abort a client sends after a cutscene already ended, are ignored.
     */
    public static void abortKhunCarry(ServerPlayer player, UUID nonce) {
        Carry carry = CARRIES.get(player.m_20148_());
        if (carry == null || !carry.nonce().equals(nonce)) return;
        // The stop goes out with CLIENT_ABORT, then the player is delivered as if the carry had
        // finished.
        endCarry(player, KhunCutsceneEndReason.CLIENT_ABORT, true);
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(player.f_8924_);
        if (current(FloorTwoBattleSavedData.get(player.f_8924_), test)) deliver(test, player);
    }

    public static void markKhunSpoken(ServerPlayer player) {
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(player.f_8924_);
        if (current(battle, test) && battle.containsParticipant(player.m_20148_())) {
            test.markKhunSpoken(player.m_20148_());
        }
    }

    /**
     * The zone is the hall while the current battle's test runs, from BRIEFING through COMPLETE.
     */
    public static boolean safeZoneActiveAt(@Nullable Entity entity) {
        return entity != null && entity.m_9236_() instanceof ServerLevel level
                && safeZoneActiveAt(level, entity.m_20182_());
    }

    public static boolean safeZoneActiveAt(ServerLevel level, Vec3 position) {
        // The cheap dimension and box checks come first, because the events ask for every entity.
        if (level == null || position == null || !level.m_46472_().equals(TowerFloorKeys.FLOOR_TWO)
                || !HALL_ZONE.m_82390_(position)) {
            return false;
        }
        MinecraftServer server = level.m_7654_();
        return current(FloorTwoBattleSavedData.get(server), FloorTwoShinsooTestSavedData.get(server));
    }

    /**
     * Clearing a target is never blocked; choosing one inside the zone, or from inside it, is.
     */
    public static boolean shouldBlockTarget(LivingEntity entity, @Nullable LivingEntity target) {
        return entity != null && target != null && (safeZoneActiveAt(target) || safeZoneActiveAt(entity));
    }

    /**
     * Only damage dealt by an entity is refused in the zone; the barrier's own pressure damage and
     * the environment still apply.
     */
    public static boolean shouldBlockDamage(LivingEntity entity, DamageSource source) {
        return source != null && (source.m_7639_() != null || source.m_7640_() != null)
                && safeZoneActiveAt(entity);
    }

    /**
     * The horizontal distance accepted for one tick inside the barrier: the request, capped at
     * MAX_HORIZONTAL_STEP times the movement scale. A non-finite or negative request is refused as
     * 0 rather than clamped.
     */
    public static double acceptedHorizontalStep(double requestedDistance, double movementScale) {
        // NaN, infinite, zero or negative requests, and a non-finite scale, all yield 0.
        if (!Double.isFinite(requestedDistance) || requestedDistance <= 0.0D || !Double.isFinite(movementScale)) {
            return 0.0D;
        }
        // The scale is clamped to 0..1. Scale 0.5 caps a step at 0.3: a request of 0.5 gives 0.3,
        // a request of 0.2 stays 0.2.
        return Math.min(requestedDistance, MAX_HORIZONTAL_STEP * Math.max(0.0D, Math.min(1.0D, movementScale)));
    }

    /**
     * Offset x from the barrier centre, layer 0..5 upwards from the centre's y, depth 0..5 from the
     * front block at z -8 back to z -13.
     */
    public static BlockPos barrierBlockPosition(int offsetX, int layer, int depth) {
        // Depth 0 sits one block past FRONT_Z, and each further depth is one block lower in z.
        return new BlockPos(FloorTwoBlueprint.SHINSOO_BARRIER_CENTER.m_123341_() + offsetX,
                FloorTwoBlueprint.SHINSOO_BARRIER_CENTER.m_123342_() + layer,
                FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() + FloorTwoBlueprint.SHINSOO_PRESSURE_FRONT_Z - 1 - depth);
    }

    /**
     * The barrier rises only over exactly 99 loaded Regulars, 99 tracked ones and a committed Khun.
     */
    public static boolean hallCompositionReady(int materializedRegulars, int trackedRegulars, boolean khunCommitted) {
        return materializedRegulars == HALL_REGULARS && trackedRegulars == HALL_REGULARS && khunCommitted;
    }

    /**
     * Khun's suitcase takes towerborn and Irregular testers alike, so the origin never refuses it.
     */
    public static boolean originAllowsKhunCarry(boolean irregularOrigin) {
        return true;
    }

    private static boolean current(FloorTwoBattleSavedData battle, FloorTwoShinsooTestSavedData test) {
        // A test is current only for the battle id it was begun with, and only while neither side
        // is blocked.
        return !battle.blocked() && !test.blocked()
                && battle.phase() == FloorTwoBattleSavedData.Phase.HALL
                && battle.battleId() != null && battle.battleId().equals(test.battleId())
                && test.phase() != Phase.INACTIVE;
    }

    /**
     * Ordered by UUID, so every tick walks the Regulars in the same order.
     */
    private static List<RegularEntity> hallRegulars(ServerLevel level, FloorTwoBattleSavedData battle) {
        UUID battleId = battle.battleId();
        // Ids that are unloaded, dead, not Regulars or tagged with another battle are dropped.
        return battle.combatantIds().stream().sorted()
                .map(level::m_8791_)
                .filter(RegularEntity.class::isInstance)
                .map(RegularEntity.class::cast)
                .filter(regular -> regular.m_6084_() && Objects.equals(battleId, regular.battleId()))
                .toList();
    }

    /**
     * Unrewarded survivors go first, then the fewest kills, then the UUID, so every server picks
     * the same one.
     */
    @Nullable
    private static RegularEntity pickReplacement(FloorTwoBattleSavedData battle, List<RegularEntity> candidates) {
        Set<UUID> tracked = battle.combatantIds();
        return candidates.stream()
                .filter(regular -> regular.m_6084_() && tracked.contains(regular.m_20148_()))
                .min(Comparator.comparingInt(RegularEntity::rewardRank)
                        .thenComparingInt(RegularEntity::tournamentKills)
                        .thenComparing(RegularEntity::m_20148_))
                .orElse(null);
    }

    /**
     * Only the replacement the saved data really holds leaves the hall; its id is never handed out
     * again by the population recovery.
     */
    private static void commitReplacement(FloorTwoBattleSavedData battle, FloorTwoShinsooTestSavedData test,
                                          @Nullable RegularEntity replacement) {
        if (replacement == null || !replacement.m_20148_().equals(test.replacementRegularId())) return;
        // The elimination is recorded before the entity is removed, so the tracked count drops to
        // 99.
        battle.recordElimination(replacement.m_20148_());
        replacement.m_146870_();
    }

    private static void raise(ServerLevel level, FloorTwoShinsooTestSavedData test, List<RegularEntity> regulars,
                              List<ServerPlayer> present, long now) {
        // The one-shot push clears the volume and the far side, so everyone starts from the front;
        // testers are then held back until the barrier stands.
        if (test.markPushApplied()) regulars.forEach(FloorTwoShinsooTestService::pushBack);
        present.forEach(FloorTwoShinsooTestService::pushBack);
        // Clamped to 0..RAISE_TICKS, so a phase end in the past counts as finished.
        long remaining = Math.max(0L, Math.min(RAISE_TICKS, test.phaseEndsAt() - now));
        int height = FloorTwoBlueprint.SHINSOO_BARRIER_HEIGHT;
        // Rounds the layer count up: elapsed 0 gives 0 layers, 1 to 20 give 1, 21 gives 2 and 120
        // gives all 6.
        shapeBarrier(level, (int) (((RAISE_TICKS - remaining) * height + RAISE_TICKS - 1) / RAISE_TICKS));
        // transition succeeds once, so the raised message is sent only once.
        if (remaining == 0L && test.transition(Phase.CROSSING, 0L)) {
            present.forEach(player -> player.m_5661_(Component.m_237115_(
                    "message.tog_ascension.floor_two.shinsoo.raised").m_130940_(ChatFormatting.AQUA), false));
        }
    }

    /**
     * Writes the lowest layers as barrier and clears the rest. Only air becomes barrier and only
     * barrier becomes air, so the hall walls the section crosses are never touched.
     */
    private static void shapeBarrier(ServerLevel level, int layers) {
        // Unchanged layers skip the walk over the whole volume.
        if (shapedLayers == layers) return;
        Block barrier = TogRegistries.SHINSOO_BARRIER.get();
        int halfWidth = FloorTwoBlueprint.SHINSOO_BARRIER_HALF_WIDTH;
        for (int offsetX = -halfWidth; offsetX <= halfWidth; offsetX++) {
            // Every layer is visited, not only those below the target, so a lower target clears
            // the upper layers.
            for (int layer = 0; layer < FloorTwoBlueprint.SHINSOO_BARRIER_HEIGHT; layer++) {
                for (int depth = 0; depth < FloorTwoBlueprint.SHINSOO_BARRIER_DEPTH; depth++) {
                    BlockPos position = barrierBlockPosition(offsetX, layer, depth);
                    BlockState state = level.m_8055_(position);
                    if (layer < layers && state.m_60795_()) {
                        // Flag 2 sends the change to clients without neighbour updates.
                        level.m_7731_(position, barrier.m_49966_(), 2);
                    } else if (layer >= layers && state.m_60713_(barrier)) {
                        level.m_7731_(position, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
        shapedLayers = layers;
    }

    /**
     * Every Regular walks to the barrier; one the pressure refuses gives up at the front, the rest
     * cross at their own pace. Outcomes are recorded from the Regular's terminal state.
     */
    private static void crossRegulars(FloorTwoShinsooTestSavedData test, List<RegularEntity> regulars) {
        for (RegularEntity regular : regulars) {
            if (regular.shinsooTrialState() == ShinsooTrialState.WAITING) {
                // A waiting Regular switches to CROSSING this tick and takes its first step the
                // next.
                regular.setShinsooTrialState(ShinsooTrialState.CROSSING);
            } else if (regular.shinsooTrialState() == ShinsooTrialState.CROSSING) {
                walkRegular(regular);
            }
            // Outcomes are recorded every tick for a terminal Regular, not only on the tick it
            // changes.
            switch (regular.shinsooTrialState()) {
                case PASSED -> test.markRegularPassed(regular.m_20148_());
                case GAVE_UP -> test.markRegularGaveUp(regular.m_20148_());
                default -> {
                }
            }
        }
    }

    private static void walkRegular(RegularEntity regular) {
        RegularEntity.ShinsooProfile profile = regular.shinsooProfile();
        PressureResult result = FloorTwoShinsooPressurePolicy.evaluate(profile.pressureAttributes(),
                profile.exceptionalResistanceGift(), false);
        double z = regular.m_20189_();
        // Inside the barrier a Regular's pace shrinks by its movement scale, as a player's does.
        double nextZ = z - REGULAR_STEP * (z <= FRONT_Z && z >= BACK_Z ? result.movementScale() : 1.0D);
        // A refused Regular gives up just before its step would pass the front, so it never enters
        // the barrier.
        if (nextZ < FRONT_Z && result.blocksEntry()) {
            regular.setShinsooTrialState(ShinsooTrialState.GAVE_UP);
            return;
        }
        regular.m_21573_().m_26573_();
        regular.m_6021_(regular.m_20185_(), regular.m_20186_(), nextZ);
        // Yaw 180 faces negative z, the direction of travel.
        regular.m_146922_(180.0F);
        if (nextZ <= GOAL_Z) regular.setShinsooTrialState(ShinsooTrialState.PASSED);
    }

    private static void crossPlayer(FloorTwoShinsooTestSavedData test, ServerPlayer player,
                                    @Nullable TowerIconEntity khun) {
        offerKhunGame(player, khun);
        UUID playerId = player.m_20148_();
        double z = player.m_20189_();
        // A player in Khun's suitcase is moved by the carry, not by their own steps.
        if (CARRIES.containsKey(playerId) || test.hasPlayerCrossed(playerId) || !player.m_6084_() || player.m_5833_()) {
            clearPressure(player);
            return;
        }
        // The goal line is checked before the pressure range, so a crossing is recorded even
        // outside the barrier.
        if (z <= GOAL_Z) markCrossed(test, player);
        if (z > FRONT_Z || z < BACK_Z) {
            clearPressure(player);
            return;
        }
        PressureResult result = pressure(player);
        // An Irregular walks through as if nothing were there: no slowdown, clamp or damage.
        if (result.bypassed()) {
            clearPressure(player);
            return;
        }
        if (result.blocksEntry()) {
            clearPressure(player);
            pushBack(player);
            player.m_5661_(Component.m_237115_("message.tog_ascension.floor_two.shinsoo.refused")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // The first tick inside takes the current position as accepted.
        Exposure exposure = EXPOSURES.computeIfAbsent(playerId, ignored -> new Exposure(player.m_20182_()));
        exposure.ticks++;
        setMovementScale(player, result.movementScale());
        // The server accepts at most the step the pressure allows, so a client that ignores the
        // slowed speed (or sprint-jumps) is pulled back along its own path.
        Vec3 position = player.m_20182_();
        // Only horizontal movement is limited; the client's y is kept.
        double dx = position.f_82479_ - exposure.accepted.f_82479_;
        double dz = position.f_82481_ - exposure.accepted.f_82481_;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double step = acceptedHorizontalStep(distance, result.movementScale());
        // With scale 0.5 and a move of 0.5 blocks, the player is placed 0.3 blocks along the same
        // direction from the last accepted position.
        if (distance > step + STEP_TOLERANCE) {
            position = new Vec3(exposure.accepted.f_82479_ + dx * step / distance, position.f_82480_,
                    exposure.accepted.f_82481_ + dz * step / distance);
            player.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
        }
        // Updated even when no clamp was needed, so the next step is measured from here.
        exposure.accepted = position;
        // Damage timing follows the exposure tick count, which restarts once the pressure is
        // cleared.
        if (FloorTwoShinsooPressurePolicy.isDamageTick(exposure.ticks, result)) {
            player.m_6469_(player.m_269291_().m_269425_(), result.damageAmount());
        }
    }

    /**
     * Khun offers his game once each time an eligible tester comes within reach; walking away
     * re-arms the offer.
     */
    private static void offerKhunGame(ServerPlayer player, @Nullable TowerIconEntity khun) {
        UUID playerId = player.m_20148_();
        if (khun == null || !canOfferKhunGame(player, khun)) {
            OFFERED.remove(playerId);
        } else if (OFFERED.add(playerId) && !FloorTwoDialogueService.openKhunOffer(player, khun)) {
            OFFERED.remove(playerId);
        }
    }

    /**
     * Khun carries one tester at a time, only while the barrier stands and only testers who have
     * not crossed yet.
     */
    private static boolean carryAllowed(ServerPlayer player, @Nullable TowerIconEntity khun) {
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(player.f_8924_);
        UUID playerId = player.m_20148_();
        return khun != null && current(battle, test)
                && (test.phase() == Phase.CROSSING || test.phase() == Phase.COMPLETE)
                && battle.containsParticipant(playerId)
                && !test.hasPlayerCrossed(playerId)
                && test.carriedPlayers().stream().allMatch(playerId::equals)
                && CARRIES.keySet().stream().allMatch(playerId::equals)
                && originAllowsKhunCarry(isIrregular(player))
                && player.m_6084_() && !player.m_5833_() && khun.m_6084_()
                && player.m_9236_() == khun.m_9236_()
                && player.m_20280_(khun) <= MAX_KHUN_DISTANCE_SQUARED
                && FloorTwoKhunController.isCanonical(khun, test.battleId());
    }

    private static void tickCarries(MinecraftServer server, FloorTwoShinsooTestSavedData test,
                                    @Nullable TowerIconEntity khun, long now) {
        // Iterates over a copy because entries are removed inside the loop.
        for (UUID playerId : List.copyOf(CARRIES.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            long elapsed = now - CARRIES.get(playerId).startedAt();
            if (player == null) {
                // Only the runtime entry goes for an offline player; the saved mark lets
                // reconcilePlayer deliver them later.
                CARRIES.remove(playerId);
            } else if (elapsed >= KHUN_CARRY_TICKS) {
                endCarry(player, KhunCutsceneEndReason.COMPLETED, true);
                deliver(test, player);
            } else if (khun != null) {
                // Khun walks the hall's axis from his wait point through the barrier to the goal.
                Vec3 at = KHUN_WAIT.m_165921_(GOAL, elapsed / (double) KHUN_CARRY_TICKS);
                khun.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0F, 0.0F);
            }
        }
    }

    private static void endCarries(MinecraftServer server, KhunCutsceneEndReason reason) {
        for (UUID playerId : List.copyOf(CARRIES.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) endCarry(player, reason, true);
            // Also removes entries for offline players, whom endCarry never sees.
            CARRIES.remove(playerId);
        }
    }

    private static void endCarry(ServerPlayer player, KhunCutsceneEndReason reason, boolean notifyClient) {
        Carry carry = CARRIES.remove(player.m_20148_());
        if (carry != null && notifyClient) {
            TogNetwork.sendKhunCutscene(player, KhunCutsceneInstruction.stop(carry.nonce(), reason));
        }
    }

    /**
     * Khun sets the player down beside him at the goal, and the carry ends as a crossing.
     */
    private static void deliver(FloorTwoShinsooTestSavedData test, ServerPlayer player) {
        // A dead player, or one off floor two, is not moved, but the crossing is still recorded.
        if (player.m_6084_() && player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)) {
            // 1.5 blocks along x from the goal's centre, beside Khun.
            player.m_6021_(GOAL.f_82479_ + 1.5D, GOAL.f_82480_, GOAL.f_82481_);
            player.m_20256_(Vec3.f_82478_);
        }
        clearPressure(player);
        markCrossed(test, player);
        test.setPlayerCarried(player.m_20148_(), false);
    }

    /**
     * Evankhell's completion line plays only for a crossing that was newly recorded.
     */
    private static void markCrossed(FloorTwoShinsooTestSavedData test, ServerPlayer player) {
        // The data is checked first, so the completion line opens only the first time.
        if (!test.hasPlayerCrossed(player.m_20148_()) && test.markPlayerCrossed(player.m_20148_())) {
            FloorTwoDialogueService.openEvankhellCompletion(player);
        }
    }

    /**
     * A player without tower data reads as all zeros, which the policy refuses.
     */
    private static PressureResult pressure(ServerPlayer player) {
        Optional<ITowerPlayerData> data = TowerPlayerService.find(player);
        return FloorTwoShinsooPressurePolicy.evaluate(
                data.map(ITowerPlayerData::attributes).orElse(List.of()),
                data.map(profile -> profile.innateGiftIds().contains(EXCEPTIONAL_RESISTANCE)).orElse(false),
                isIrregular(player));
    }

    private static void pushBack(Entity entity) {
        if (entity.m_20189_() >= FRONT_Z + PUSH_BACK_DISTANCE) return;
        entity.m_6021_(entity.m_20185_(), entity.m_20186_(), FRONT_Z + PUSH_BACK_DISTANCE);
        entity.m_20256_(Vec3.f_82478_);
    }

    private static void clearPressure(ServerPlayer player) {
        EXPOSURES.remove(player.m_20148_());
        setMovementScale(player, 1.0D);
    }

    /**
     * A transient MULTIPLY_TOTAL modifier of scale - 1, replaced only when the scale changes and
     * absent at full speed.
     */
    private static void setMovementScale(ServerPlayer player, double scale) {
        AttributeInstance movement = player.m_21051_(Attributes.f_22279_);
        if (movement == null) return;
        AttributeModifier existing = movement.m_22111_(PRESSURE_MODIFIER_ID);
        // Capped at 0, so a scale of 1 or more leaves no modifier. Scale 0.4 gives -0.6, which
        // MULTIPLY_TOTAL turns into 0.4 × speed.
        double amount = Math.min(0.0D, scale - 1.0D);
        // An exact match leaves the modifier in place, so a steady scale does not replace it every
        // tick.
        if (existing != null && Double.compare(existing.m_22218_(), amount) == 0) return;
        if (existing != null) movement.m_22120_(PRESSURE_MODIFIER_ID);
        if (amount < 0.0D) {
            movement.m_22118_(new AttributeModifier(PRESSURE_MODIFIER_ID, "Tower Floor Two Shinsoo pressure",
                    amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private record Carry(UUID nonce, long startedAt) {
    }

    /**
     * Ticks spent inside the barrier and the last position the server accepted there.
     */
    private static final class Exposure {
        private long ticks;
        private Vec3 accepted;

        private Exposure(Vec3 accepted) {
            this.accepted = accepted;
        }
    }
}
