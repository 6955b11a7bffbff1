/*
 * Runs the server side of a shared underwater trial on floor two: chapter-3 players who are ready
 * for the sea join one session, get a briefing while the arena finishes building, then hunt a
 * single lumenfish among other residents and a White Steel Eel before swimming to an exit bubble.
 * The persistent session record FloorTwoSeaSavedData holds the phase, roster, repulsor charges and
 * per-player completions, and it changes only through its own calls such as startOrJoin,
 * enterHunt, captureTarget and completeParticipant. tick drives the phases every server tick,
 * while the public action methods answer item use, capture, death and bubble contact. Residents,
 * the eel and the bubble get UUIDs derived from the session, so repeated reconcile passes discard
 * strays and duplicates and respawn only what is missing. One-time chat messages are gated by
 * session-id strings kept in each player's persistent data.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.entity.WhiteSteelEelEntity;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.TowerFloorPreloadService;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBattleSavedData;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipService;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Server-side logic for the Floor 2 sea trial. */
public final class FloorTwoSeaTestService {
    /**
     * Added to the current game time by requestStart to form briefingEndsAt, so the hunt can start
     * no earlier than 200 ticks after the start request.
     */
    private static final long BRIEFING_TICKS = 200L;
    /**
     * tick reconciles residents only when the floor's game time is a multiple of 40; enterArena
     * also reconciles whenever a player is brought in.
     */
    private static final int RESIDENT_RECONCILE_TICKS = 40;
    /**
     * HUD text and the lumenfish particle pulse run when game time is a multiple of 20.
     */
    private static final int HUD_TICKS = 20;
    /**
     * While the arena is still building, the progress report goes out when game time is a multiple
     * of 100.
     */
    private static final int BUILD_REPORT_TICKS = 100;
    /**
     * XP handed to completeFloorTwoTest by each of the three completion paths: useExitBubble,
     * completeCapturedSession and reconcilePersistedCompletion.
     */
    private static final long COMPLETION_XP = 750L;
    /**
     * These four keys store, in player persistent data, the session UUID string for which a
     * one-time message was already shown; comparing it to the current session id makes each
     * message fire once per session, and onParticipantDeath clears the first three so they repeat
     * on retry.
     */
    private static final String BRIEFING_SESSION_TAG = "TogFloorTwoSeaBriefing";
    private static final String ARRIVAL_SESSION_TAG = "TogFloorTwoSeaArrival";
    private static final String EXIT_GUIDANCE_SESSION_TAG = "TogFloorTwoSeaExitGuidance";
    private static final String COMPLETION_SESSION_TAG = "TogFloorTwoSeaCompletion";
    /**
     * Holds the game time before which the inventory-full notice is not repeated;
     * reconcileRepulsor writes now + 100 and removeRepulsors clears it.
     */
    private static final String REPULSOR_INVENTORY_NOTICE_AT_TAG = "TogFloorTwoSeaRepulsorInventoryNoticeAt";
    /**
     * Bounding box for every entity query in this class: it reaches 2 blocks below BUILD_MIN and 3
     * blocks beyond BUILD_MAX on each axis, so entities at the edge of the build are still found.
     */
    private static final AABB ARENA_BOX = new AABB(
            FloorTwoSeaBlueprint.BUILD_MIN.m_123341_() - 2.0,
            FloorTwoSeaBlueprint.BUILD_MIN.m_123342_() - 2.0,
            FloorTwoSeaBlueprint.BUILD_MIN.m_123343_() - 2.0,
            FloorTwoSeaBlueprint.BUILD_MAX.m_123341_() + 3.0,
            FloorTwoSeaBlueprint.BUILD_MAX.m_123342_() + 3.0,
            FloorTwoSeaBlueprint.BUILD_MAX.m_123343_() + 3.0);
    /**
     * Fixed home of the eel, offset (22, 31, -24) from the build anchor;
     * configuredSpawnPositionsInsideWater checks it lies in the swim volume.
     */
    private static final BlockPos WHITE_STEEL_EEL_POSITION = FloorTwoSeaBlueprint.BUILD_ANCHOR.m_7918_(22, 31, -24);

    /**
     * Eighteen resident slots as kind, index and offset from BUILD_ANCHOR. The pair kind:index is
     * the identity reconcileResidents uses to dedupe and to derive each resident's UUID, so
     * indexes must stay distinct within a kind; lumenfish index 0 is the hunt target looked up by
     * updateHud and emitTargetPulse.
     */
    private static final List<SpawnSlot> RESIDENTS = List.of(
            slot(SeaShinheuhKind.BULL, 0, 0, 28, 22),
            slot(SeaShinheuhKind.GIANT_MARSH_WORM, 0, -24, 9, 5),
            slot(SeaShinheuhKind.GIANT_MARSH_WORM, 1, 25, 8, -7),
            slot(SeaShinheuhKind.STRIPED_GROUND_PIG, 0, -29, 15, 18),
            slot(SeaShinheuhKind.STRIPED_GROUND_PIG, 1, 30, 17, 14),
            slot(SeaShinheuhKind.STRIPED_GROUND_PIG, 2, 1, 13, -5),
            slot(SeaShinheuhKind.NET_DOLPHIN, 0, -15, 36, -17),
            slot(SeaShinheuhKind.NET_DOLPHIN, 1, 2, 38, -12),
            slot(SeaShinheuhKind.NET_DOLPHIN, 2, 17, 35, -17),
            slot(SeaShinheuhKind.UNDERWATER_FISH, 0, -35, 25, -5),
            slot(SeaShinheuhKind.UNDERWATER_FISH, 1, -25, 30, 14),
            slot(SeaShinheuhKind.UNDERWATER_FISH, 2, -8, 23, 27),
            slot(SeaShinheuhKind.UNDERWATER_FISH, 3, 9, 31, 20),
            slot(SeaShinheuhKind.UNDERWATER_FISH, 4, 26, 26, 8),
            slot(SeaShinheuhKind.UNDERWATER_FISH, 5, 31, 35, -16),
            slot(SeaShinheuhKind.UNDERWATER_FISH, 6, 8, 18, -29),
            slot(SeaShinheuhKind.UNDERWATER_FISH, 7, -18, 17, -27),
            slot(SeaShinheuhKind.SHINSU_LUMENFISH, 0, 12, 27, 28)
    );

    private FloorTwoSeaTestService() {
    }

    /**
     * Completions are reconciled for every online player before any start request, so a player the
     * ledger already counts as complete can leave chapter 3 before requestStart sees them. Start
     * requests are then retried each tick for every eligible ready player, which is how a session
     * begins or is joined without any explicit action.
     */
    public static void tick(MinecraftServer server) {
        // The arena build is pushed forward every tick unless the preload service says physical
        // preloading is suppressed.
        if (!TowerFloorPreloadService.suppressPhysicalPreload(server)) {
            FloorTwoSeaBuilder.ensureReady(server);
        }
        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            reconcilePersistedCompletion(player, data);
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (storyStage(player) == StoryStage.F2_CHAPTER_3 && FloorTwoShipService.readyForSea(player)) {
                requestStart(player);
            }
        }
        // A blocked session or an EMPTY phase stops all further work this tick, including resident
        // upkeep.
        if (data.blocked() || data.phase() == FloorTwoSeaSavedData.Phase.EMPTY) {
            return;
        }
        ServerLevel floor = server.m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (floor == null) {
            return;
        }
        long gameTime = floor.m_46467_();
        // The briefing cannot end until the builder reports ready; until then participants get a
        // progress line every 100 ticks and nothing else happens.
        if (data.phase() == FloorTwoSeaSavedData.Phase.BRIEFING) {
            if (!FloorTwoSeaBuilder.isReady(server)) {
                if (gameTime % BUILD_REPORT_TICKS == 0L) reportBuildProgress(server, data);
                return;
            }
            // enterHunt is only tried once briefingEndsAt has passed and decides the transition
            // itself. Offline or unready participants are skipped here and are brought in later by
            // requestStart or onPlayerAvailable. Control falls through, so the first HUNT tick is
            // handled in this same call.
            if (gameTime >= data.briefingEndsAt() && data.enterHunt()) {
                data.participants().forEach(id -> {
                    ServerPlayer player = server.m_6846_().m_11259_(id);
                    if (player != null && FloorTwoShipService.readyForSea(player)) enterArena(player, data);
                });
            }
        }
        // tryCapture already runs completeCapturedSession; repeating it every tick while the phase
        // stays TARGET_CAPTURED lets a roster that could not yet be closed be retried.
        if (data.phase() == FloorTwoSeaSavedData.Phase.TARGET_CAPTURED) {
            completeCapturedSession(server, floor, data);
            return;
        }
        // COMPLETE keeps purging this session's entities every tick, catching any that load after
        // completion; other non-HUNT phases do nothing further.
        if (data.phase() != FloorTwoSeaSavedData.Phase.HUNT) {
            if (data.phase() == FloorTwoSeaSavedData.Phase.COMPLETE) cleanupResidents(floor, data.sessionId());
            return;
        }

        // Only online participants who have not completed and are still chapter 3 and ready are
        // held in the water each tick.
        data.participants().forEach(id -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null && !data.completed(id)
                    && storyStage(player) == StoryStage.F2_CHAPTER_3
                    && FloorTwoShipService.readyForSea(player)) maintainParticipant(player, data);
        });
        if (gameTime % RESIDENT_RECONCILE_TICKS == 0L) reconcileResidents(floor, data);
        if (gameTime % HUD_TICKS == 0L) {
            updateHud(server, floor, data);
            emitTargetPulse(floor, data);
        }
    }

    /** Starts or joins the shared sea trial when the player is eligible and ready for the sea. */
    public static boolean requestStart(ServerPlayer player) {
        // These eligibility checks run before any saved data is loaded, so a rejected call changes
        // nothing.
        if (!player.m_6084_() || storyStage(player) != StoryStage.F2_CHAPTER_3
                || !FloorTwoShipService.readyForSea(player)) return false;
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        // The requester must be in the floor-two battle roster; a null requester or roster also
        // rejects.
        if (!requesterBelongsToRoster(player.m_20148_(), battle.participants())) return false;
        // Players from the same battle share its id as seed; without a battle id the requester's
        // own UUID seeds the session.
        UUID seed = battle.battleId() != null ? battle.battleId() : player.m_20148_();
        // Authorized roster in its own order plus the requester; the LinkedHashSet keeps that
        // order and drops the requester if already listed.
        Set<UUID> eligible = new LinkedHashSet<>(FloorTwoShipService.authorizedRoster(
                player.f_8924_, battle.participants()));
        eligible.add(player.m_20148_());
        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(player.f_8924_);
        // Computed on every call, even when joining a running session; startOrJoin decides whether
        // this deadline is used.
        long briefingEndsAt = player.f_8924_.m_129783_().m_46467_() + BRIEFING_TICKS;
        // Rejects both when startOrJoin refuses and when the requester ends up outside the
        // session's participant list.
        if (!data.startOrJoin(seed, eligible, briefingEndsAt) || !data.containsParticipant(player.m_20148_())) {
            return false;
        }
        // A session waiting for a retry restarts only if authorizeRetry accepts the fresh
        // deadline.
        if (data.phase() == FloorTwoSeaSavedData.Phase.RETRY_PENDING
                && !data.authorizeRetry(briefingEndsAt)) {
            return false;
        }
        // Here the build is pushed regardless of preload suppression, since a session now exists.
        FloorTwoSeaBuilder.ensureReady(player.f_8924_);
        // Each online, ready participant gets the briefing once per session; if the hunt is
        // already running or the target captured, they are also moved into the arena, which is how
        // late joiners enter.
        for (UUID participantId : eligible) {
            ServerPlayer participant = player.f_8924_.m_6846_().m_11259_(participantId);
            if (participant == null || storyStage(participant) != StoryStage.F2_CHAPTER_3
                    || !FloorTwoShipService.readyForSea(participant)) continue;
            sendBriefingOnce(participant, data);
            if (data.phase() == FloorTwoSeaSavedData.Phase.HUNT
                    || data.phase() == FloorTwoSeaSavedData.Phase.TARGET_CAPTURED) {
                enterArena(participant, data);
            }
        }
        return true;
    }

    static boolean requesterBelongsToRoster(UUID requester, Set<UUID> battleRoster) {
        // All three conditions are needed; null inputs yield false instead of throwing.
        return requester != null && battleRoster != null && battleRoster.contains(requester);
    }

    static Map<SeaShinheuhKind, Long> configuredResidentCounts() {
        // Counts slots per kind: BULL 1, GIANT_MARSH_WORM 2, STRIPED_GROUND_PIG 3, NET_DOLPHIN 3,
        // UNDERWATER_FISH 8, SHINSU_LUMENFISH 1, total 18. The EnumMap keeps kind order and
        // Map.copyOf returns an unmodifiable map.
        Map<SeaShinheuhKind, Long> counts = new EnumMap<>(SeaShinheuhKind.class);
        for (SpawnSlot slot : RESIDENTS) counts.merge(slot.kind(), 1L, Long::sum);
        return Map.copyOf(counts);
    }

    static boolean configuredSpawnPositionsInsideWater() {
        // True only if all 18 slot positions and the eel position lie inside the blueprint's swim
        // volume.
        return RESIDENTS.stream().allMatch(slot ->
                FloorTwoSeaBlueprint.insideSwimVolume(slot.worldPosition()))
                && FloorTwoSeaBlueprint.insideSwimVolume(WHITE_STEEL_EEL_POSITION);
    }

    public static void onPlayerAvailable(ServerPlayer player) {
        // Completion is reconciled first so a returning player who already passed is sent home
        // instead of re-entering. The result of requestStart is ignored: a player already in a
        // running HUNT or TARGET_CAPTURED session is put back in the arena either way.
        if (!player.m_6084_()) return;
        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(player.f_8924_);
        reconcilePersistedCompletion(player, data);
        if (storyStage(player) == StoryStage.F2_CHAPTER_3 && FloorTwoShipService.readyForSea(player)) {
            requestStart(player);
            if (data.containsParticipant(player.m_20148_())
                    && (data.phase() == FloorTwoSeaSavedData.Phase.HUNT
                    || data.phase() == FloorTwoSeaSavedData.Phase.TARGET_CAPTURED)) {
                enterArena(player, data);
            }
            return;
        }
    }

    /** Spends one repulsor charge and pushes nearby aggressive residents and the Eel away. */
    public static boolean activateRepulsor(ServerPlayer player, ItemStack usedStack) {
        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(player.f_8924_);
        UUID sessionId = data.sessionId();
        // Every precondition failure gives the same red overlay message: live HUNT session, active
        // participant, on floor two, inside the swim volume, holding the repulsor item and not on
        // its cooldown.
        if (sessionId == null || data.phase() != FloorTwoSeaSavedData.Phase.HUNT
                || !isActiveParticipant(player, sessionId)
                || !player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)
                || !FloorTwoSeaBlueprint.insideSwimVolume(player.m_20183_())
                || !usedStack.m_150930_(TogRegistries.SHINSOO_REPULSOR.get())
                || player.m_36335_().m_41519_(TogRegistries.SHINSOO_REPULSOR.get())) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.floor_two.sea.repulsor_invalid")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // The charge is spent in saved data before any effect; when none is left, leftover
        // repulsor items are stripped so the inventory matches the ledger.
        if (!data.spendRepulsorUse(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.floor_two.sea.repulsor_empty")
                    .m_130940_(ChatFormatting.RED), true);
            removeRepulsors(player);
            return false;
        }

        ServerLevel floor = player.m_284548_();
        // Affected entities are repelled until 160 ticks from now.
        long until = floor.m_46467_() + 160L;
        // The box grown by 12 blocks each way is only a coarse search; insideRepulsorRadius on the
        // squared distance decides who is hit, and only aggressive residents of this session
        // count.
        AABB pulse = player.m_20191_().m_82400_(12.0);
        int affected = 0;
        for (FloorTwoSeaShinheuhEntity resident : floor.m_6443_(FloorTwoSeaShinheuhEntity.class, pulse,
                entity -> entity.kind().aggressive() && entity.belongsTo(sessionId)
                        && FloorTwoSeaRules.insideRepulsorRadius(entity.m_20280_(player)))) {
            resident.repelFrom(player.m_20182_(), until);
            affected++;
        }
        // The eel of this session is pushed by the same radius rule and counts toward the affected
        // total.
        for (WhiteSteelEelEntity eel : floor.m_6443_(WhiteSteelEelEntity.class, pulse,
                entity -> entity.belongsToFloorTwoSession(sessionId)
                        && FloorTwoSeaRules.insideRepulsorRadius(entity.m_20280_(player)))) {
            eel.repelFrom(player.m_20182_(), until);
            affected++;
        }
        floor.m_8767_(new DustParticleOptions(new Vector3f(0.08F, 0.92F, 1.0F), 1.8F),
                player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 120, 4.8, 3.2, 4.8, 0.075);
        floor.m_8767_(ParticleTypes.f_123772_, player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(),
                90, 5.0, 3.0, 5.0, 0.08);
        floor.m_5594_(null, player.m_20183_(), SoundEvents.f_11767_, SoundSource.PLAYERS, 1.35F, 0.82F);
        // A 20-tick cooldown on the item; the cooldown check above rejects any use within that
        // window before a charge is spent.
        player.m_36335_().m_41524_(TogRegistries.SHINSOO_REPULSOR.get(), 20);

        // With no charges left all repulsor items are removed; otherwise reconcileRepulsor
        // refreshes the single kept stack. Both messages report the affected count.
        int remaining = data.remainingUses(player.m_20148_());
        if (remaining == 0) {
            removeRepulsors(player);
            floor.m_5594_(null, player.m_20183_(), SoundEvents.f_12018_, SoundSource.PLAYERS, 1.0F, 0.65F);
            player.m_5661_(Component.m_237110_("message.tog_ascension.floor_two.sea.repulsor_burned", affected)
                    .m_130940_(ChatFormatting.RED), true);
        } else {
            reconcileRepulsor(player, data);
            player.m_5661_(Component.m_237110_("message.tog_ascension.floor_two.sea.repulsor_used", affected, remaining)
                    .m_130940_(ChatFormatting.AQUA), true);
        }
        return true;
    }

    /** Captures the lumenfish target and repels all aggressive residents and the Eel. */
    public static boolean tryCapture(ServerPlayer player, FloorTwoSeaShinheuhEntity fish) {
        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(player.f_8924_);
        UUID sessionId = data.sessionId();
        // The fish must be this session's lumenfish in the same level, the hunt running, the
        // player active, within 4 blocks (squared distance 16) and in line of sight.
        if (sessionId == null || fish.kind() != SeaShinheuhKind.SHINSU_LUMENFISH
                || !fish.belongsTo(sessionId) || fish.m_9236_() != player.m_9236_()
                || data.phase() != FloorTwoSeaSavedData.Phase.HUNT
                || !isActiveParticipant(player, sessionId)
                || player.m_20280_(fish) > 16.0
                || !player.m_142582_(fish)) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.floor_two.sea.capture_failed")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // captureTarget owns the HUNT to TARGET_CAPTURED change; when it refuses, the call returns
        // false with no message.
        if (!data.captureTarget(player.m_20148_(), player.m_284548_().m_46467_())) return false;
        fish.beginCaptureSequence();
        // Unlike a repulsor pulse, capture pushes every aggressive resident and the eel in the
        // whole arena for 240 ticks.
        repelAllThreats(player.m_284548_(), sessionId, player.m_20182_(), 240L);
        for (UUID participantId : data.participants()) {
            ServerPlayer participant = player.f_8924_.m_6846_().m_11259_(participantId);
            if (participant == null) continue;
            participant.m_213846_(Component.m_237110_("message.tog_ascension.floor_two.sea.target_captured",
                            player.m_5446_())
                    .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));
            participant.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 1.45F);
        }
        // Completion is attempted at once instead of waiting for the next tick.
        completeCapturedSession(player.f_8924_, player.m_284548_(), data);
        return true;
    }

    /** A participant's death during the hunt resets the session and sends the party back to retry. */
    public static boolean onParticipantDeath(ServerPlayer player) {
        // Deaths elsewhere, or of players outside chapter 3, leave the session alone.
        if (!player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)
                || storyStage(player) != StoryStage.F2_CHAPTER_3) return false;
        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(player.f_8924_);
        UUID sessionId = data.sessionId();
        if (sessionId == null || data.phase() != FloorTwoSeaSavedData.Phase.HUNT
                || !data.containsParticipant(player.m_20148_())
                || !data.restartHuntAfterDeath(player.m_20148_())) return false;
        // All of this session's residents, bubble and eel are removed; reconcileResidents spawns a
        // fresh set when the hunt resumes.
        ServerLevel floor = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (floor != null) cleanupResidents(floor, sessionId);
        for (UUID participantId : data.participants()) {
            ServerPlayer participant = player.f_8924_.m_6846_().m_11259_(participantId);
            if (participant == null) continue;
            removeRepulsors(participant);
            // Clearing these tags makes briefing, arrival and exit messages show again for the
            // retried session.
            participant.getPersistentData().m_128473_(BRIEFING_SESSION_TAG);
            participant.getPersistentData().m_128473_(ARRIVAL_SESSION_TAG);
            participant.getPersistentData().m_128473_(EXIT_GUIDANCE_SESSION_TAG);
            participant.m_213846_(Component.m_237110_(
                            "message.tog_ascension.floor_two.sea.death_retry", player.m_5446_())
                    .m_130940_(ChatFormatting.RED));
        }
        // Passes the whole roster, offline players included, so the ship side also requires the
        // retry from them.
        FloorTwoShipService.requireSeaRetry(player.f_8924_, data.participants());
        return true;
    }

    /** Completes the trial for a participant at the exit bubble; cleans up once the session is complete. */
    public static boolean useExitBubble(ServerPlayer player, FloorTwoExitBubbleEntity bubble) {
        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(player.f_8924_);
        UUID sessionId = data.sessionId();
        // Needs a matching bubble session, same level, within 6 blocks (squared distance 36), the
        // target captured, and a participant who has not completed yet.
        if (sessionId == null || bubble.sessionId() == null
                || !sessionId.equals(bubble.sessionId())
                || bubble.m_9236_() != player.m_9236_() || player.m_20280_(bubble) > 36.0
                || data.phase() != FloorTwoSeaSavedData.Phase.TARGET_CAPTURED
                || !data.containsParticipant(player.m_20148_())
                || data.completed(player.m_20148_())) return false;
        StoryStage stage = storyStage(player);
        // Players already at F2_PASSED or REGULAR_CITY_UNLOCKED count as progressed without
        // another grant; chapter-3 players progress only if completeFloorTwoTest succeeds.
        boolean progressed = stage == StoryStage.F2_PASSED
                || stage == StoryStage.REGULAR_CITY_UNLOCKED
                || (stage == StoryStage.F2_CHAPTER_3 && TowerPlayerService.completeFloorTwoTest(player, COMPLETION_XP));
        // The ledger must accept the completion too; it may move the phase to COMPLETE once the
        // last participant is done.
        if (!progressed || !data.completeParticipant(player.m_20148_())) return false;
        finishCompletionArrival(player, sessionId);
        if (data.phase() == FloorTwoSeaSavedData.Phase.COMPLETE) {
            cleanupResidents(player.m_284548_(), sessionId);
        }
        return true;
    }

    public static boolean isLiveSession(@Nullable MinecraftServer server, UUID expectedSession) {
        if (server == null || expectedSession == null) return false;
        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(server);
        // True only for this exact session while its phase reports active.
        return expectedSession.equals(data.sessionId()) && data.phase().active();
    }

    public static boolean targetCaptured(@Nullable MinecraftServer server, UUID expectedSession) {
        if (server == null || expectedSession == null) return false;
        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(server);
        return expectedSession.equals(data.sessionId())
                && data.phase() == FloorTwoSeaSavedData.Phase.TARGET_CAPTURED;
    }

    public static boolean isActiveParticipant(ServerPlayer player, UUID expectedSession) {
        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(player.f_8924_);
        // Active means: this session, on the roster, not yet completed, still chapter 3 and ready,
        // and the hunt running or the target captured.
        return expectedSession.equals(data.sessionId())
                && data.containsParticipant(player.m_20148_())
                && !data.completed(player.m_20148_())
                && storyStage(player) == StoryStage.F2_CHAPTER_3
                && FloorTwoShipService.readyForSea(player)
                && (data.phase() == FloorTwoSeaSavedData.Phase.HUNT
                || data.phase() == FloorTwoSeaSavedData.Phase.TARGET_CAPTURED);
    }

    @Nullable
    public static ServerPlayer nearestActiveParticipant(Entity seeker, UUID expectedSession, double maximumDistance) {
        // Returns null for a non-server level or when no active participant is within
        // maximumDistance; the radius is compared squared, so 10 means squared distance 100.
        if (!(seeker.m_9236_() instanceof ServerLevel serverLevel)) return null;
        return serverLevel.m_6907_().stream()
                .filter(player -> isActiveParticipant(player, expectedSession))
                .filter(player -> seeker.m_20280_(player) <= maximumDistance * maximumDistance)
                .min(Comparator.comparingDouble(seeker::m_20280_))
                .orElse(null);
    }

    @Nullable
    public static ServerPlayer nearestVisibleActiveParticipant(
            FloorTwoSeaShinheuhEntity seeker, UUID expectedSession, double maximumDistance) {
        // Same as nearestActiveParticipant but also requires the seeker's line of sight, so hidden
        // players are ignored.
        if (!(seeker.m_9236_() instanceof ServerLevel serverLevel)) return null;
        return serverLevel.m_6907_().stream()
                .filter(player -> isActiveParticipant(player, expectedSession))
                .filter(player -> seeker.m_20280_(player) <= maximumDistance * maximumDistance)
                .filter(seeker::m_142582_)
                .min(Comparator.comparingDouble(seeker::m_20280_))
                .orElse(null);
    }

    public static boolean insideSwimVolume(BlockPos position) {
        return FloorTwoSeaBlueprint.insideSwimVolume(position);
    }

    /** Deterministic spread of guide points around the exit bubble, so three fish don't share one point. */
    public static Vec3 dolphinGuidePoint(UUID sessionId, int index) {
        // Index modulo 3 picks one of three angles 120 degrees apart at radius 5.5, and index
        // parity adds 1.6 height. Index 0 gives (5.5, 1.5, 0), index 1 about (-2.75, 3.1, 4.76),
        // index 2 about (-2.75, 1.5, -4.76) from the bubble; index 3 repeats index 0's angle at
        // height 3.1. sessionId does not affect the result.
        Vec3 bubble = Vec3.m_82512_(FloorTwoSeaBlueprint.BUBBLE_POSITION);
        double angle = (index % 3) * Math.PI * 2.0 / 3.0;
        return bubble.m_82520_(Math.cos(angle) * 5.5,
                1.5 + (index % 2) * 1.6,
                Math.sin(angle) * 5.5);
    }

    private static void enterArena(ServerPlayer player, FloorTwoSeaSavedData data) {
        // Re-checks eligibility, since callers include loops over stored participant ids.
        if (!data.containsParticipant(player.m_20148_())
                || storyStage(player) != StoryStage.F2_CHAPTER_3
                || !FloorTwoShipService.readyForSea(player)) return;
        ServerLevel floor = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (floor == null) return;
        Vec3 entry = Vec3.m_82512_(FloorTwoSeaBlueprint.ENTRY);
        // Players off the floor or outside the swim volume are moved to the entry point with
        // movement reset; players already swimming are left where they are.
        if (player.m_9236_() != floor || !FloorTwoSeaBlueprint.insideSwimVolume(player.m_20183_())) {
            player.m_8999_(floor, entry.f_82479_, entry.f_82480_, entry.f_82481_, 0.0F, 0.0F);
            player.m_20256_(Vec3.f_82478_);
        }
        applyWaterSafety(player);
        // Repulsors exist only during HUNT; after capture they are taken away.
        if (data.phase() == FloorTwoSeaSavedData.Phase.HUNT) reconcileRepulsor(player, data);
        else removeRepulsors(player);

        UUID sessionId = data.sessionId();
        // Arrival, objective and repulsor rules are sent once per session; the objective lines
        // only while the hunt is still running.
        if (sessionId != null && !sessionId.toString().equals(player.getPersistentData().m_128461_(ARRIVAL_SESSION_TAG))) {
            player.getPersistentData().m_128359_(ARRIVAL_SESSION_TAG, sessionId.toString());
            player.m_213846_(Component.m_237115_("message.tog_ascension.floor_two.sea.arrival")
                    .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD));
            if (data.phase() == FloorTwoSeaSavedData.Phase.HUNT) {
                player.m_213846_(Component.m_237115_("message.tog_ascension.floor_two.sea.objective")
                        .m_130940_(ChatFormatting.AQUA));
                player.m_213846_(Component.m_237110_("message.tog_ascension.floor_two.sea.repulsor_rule", 3, 8)
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
        if (data.phase() == FloorTwoSeaSavedData.Phase.TARGET_CAPTURED) {
            sendExitGuidanceOnce(player, data);
        }
        // Entering always runs a full reconcile so the arena is populated for the newcomer without
        // waiting up to 40 ticks.
        reconcileResidents(floor, data);
    }

    private static void maintainParticipant(ServerPlayer player, FloorTwoSeaSavedData data) {
        ServerLevel floor = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (floor == null) return;
        // Runs each HUNT tick, so leaving the swim volume or the floor sends the player straight
        // back to the entry.
        if (player.m_9236_() != floor || !FloorTwoSeaBlueprint.insideSwimVolume(player.m_20183_())) {
            Vec3 entry = Vec3.m_82512_(FloorTwoSeaBlueprint.ENTRY);
            player.m_8999_(floor, entry.f_82479_, entry.f_82480_, entry.f_82481_, 0.0F, 0.0F);
            player.m_20256_(Vec3.f_82478_);
        }
        applyWaterSafety(player);
        if (data.phase() == FloorTwoSeaSavedData.Phase.HUNT) reconcileRepulsor(player, data);
        else {
            removeRepulsors(player);
            sendExitGuidanceOnce(player, data);
        }
    }

    private static void applyWaterSafety(ServerPlayer player) {
        // Each effect is reapplied for 260 ticks only when missing or under 100 ticks left, so it
        // is renewed about every 160 ticks instead of every tick.
        MobEffectInstance breathing = player.m_21124_(MobEffects.f_19608_);
        if (breathing == null || breathing.m_19557_() < 100) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 260, 0, true, false, true));
        }
        MobEffectInstance grace = player.m_21124_(MobEffects.f_19593_);
        if (grace == null || grace.m_19557_() < 100) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 260, 0, true, false, true));
        }
        player.m_20301_(player.m_6062_());
        player.f_19789_ = 0.0F;
    }

    private static void sendBriefingOnce(ServerPlayer player, FloorTwoSeaSavedData data) {
        UUID sessionId = data.sessionId();
        // Skips when there is no session or this session's briefing was already shown to the
        // player.
        if (sessionId == null || sessionId.toString().equals(
                player.getPersistentData().m_128461_(BRIEFING_SESSION_TAG))) return;
        player.getPersistentData().m_128359_(BRIEFING_SESSION_TAG, sessionId.toString());
        player.m_213846_(Component.m_237115_("message.tog_ascension.floor_two.sea.briefing_header")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        for (int line = 1; line <= 5; line++) {
            player.m_213846_(Component.m_237115_("message.tog_ascension.floor_two.sea.briefing_" + line)
                    .m_130940_(line == 5 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        player.m_6330_(SoundEvents.f_276532_, SoundSource.PLAYERS, 0.7F, 0.75F);
    }

    private static void reportBuildProgress(MinecraftServer server, FloorTwoSeaSavedData data) {
        FloorBuildStatus status = FloorTwoSeaBuilder.status(server);
        // A BLOCKED build shows its detail text in red; otherwise the progress percentage in aqua.
        Component message = status.phase() == FloorBuildPhase.BLOCKED
                ? Component.m_237110_("message.tog_ascension.floor_two.sea.build_blocked", status.detail())
                        .m_130940_(ChatFormatting.RED)
                : Component.m_237110_("message.tog_ascension.floor_two.sea.building",
                        status.progressPercent()).m_130940_(ChatFormatting.AQUA);
        data.participants().forEach(id -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // Only online chapter-3 participants see the report, as an overlay message.
            if (player != null && storyStage(player) == StoryStage.F2_CHAPTER_3) {
                player.m_5661_(message, true);
            }
        });
    }

    private static void sendExitGuidanceOnce(ServerPlayer player, FloorTwoSeaSavedData data) {
        UUID sessionId = data.sessionId();
        // Sent once per session, either from enterArena after capture or from maintainParticipant
        // outside HUNT.
        if (sessionId == null || sessionId.toString().equals(
                player.getPersistentData().m_128461_(EXIT_GUIDANCE_SESSION_TAG))) return;
        player.getPersistentData().m_128359_(EXIT_GUIDANCE_SESSION_TAG, sessionId.toString());
        player.m_213846_(Component.m_237115_("message.tog_ascension.floor_two.sea.target_already_captured")
                .m_130940_(ChatFormatting.AQUA));
        player.m_213846_(Component.m_237115_("message.tog_ascension.floor_two.sea.find_bubble")
                .m_130940_(ChatFormatting.GOLD));
        player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 1.45F);
    }

    private static void reconcileResidents(ServerLevel floor, FloorTwoSeaSavedData data) {
        UUID sessionId = data.sessionId();
        // Runs only for a session whose phase is active; chunks are requested first so entities
        // stored there are loaded before the scan.
        if (sessionId == null || !data.phase().active()) return;
        requestResidentChunks(floor);
        List<FloorTwoSeaShinheuhEntity> loaded = floor.m_45976_(
                FloorTwoSeaShinheuhEntity.class, ARENA_BOX);
        Map<String, FloorTwoSeaShinheuhEntity> canonical = new HashMap<>();
        for (FloorTwoSeaShinheuhEntity resident : loaded) {
            // Residents of any other session are discarded.
            if (!resident.belongsTo(sessionId)) {
                resident.m_146870_();
                continue;
            }
            // Outside HUNT the lumenfish is removed unless its capture sequence is still playing.
            if (resident.kind() == SeaShinheuhKind.SHINSU_LUMENFISH
                    && data.phase() != FloorTwoSeaSavedData.Phase.HUNT
                    && !resident.isCaptureSequenceRunning()) {
                resident.m_146870_();
                continue;
            }
            // Keys look like "NET_DOLPHIN:1"; the first entity seen for a key is kept and any
            // later duplicate is discarded.
            String key = resident.kind().name() + ':' + resident.spawnIndex();
            FloorTwoSeaShinheuhEntity previous = canonical.putIfAbsent(key, resident);
            if (previous != null) resident.m_146870_();
        }

        for (SpawnSlot slot : RESIDENTS) {
            // Lumenfish slots are not refilled outside HUNT, so a captured target never respawns.
            if (slot.kind() == SeaShinheuhKind.SHINSU_LUMENFISH
                    && data.phase() != FloorTwoSeaSavedData.Phase.HUNT) continue;
            String key = slot.kind().name() + ':' + slot.index();
            if (canonical.containsKey(key)) continue;
            BlockPos position = slot.worldPosition();
            FloorTwoSeaShinheuhEntity resident =
                    TogRegistries.FLOOR_TWO_SEA_SHINHEUH.get().m_20615_(floor);
            // A failed entity creation skips that slot; the next reconcile tries again.
            if (resident == null) continue;
            // The UUID comes from session, kind and index, so a respawn carries the same id every
            // time.
            resident.m_20084_(FloorTwoSeaRules.residentId(sessionId, slot.kind(), slot.index()));
            // Placed at the block centre, with yaw index × 57 degrees, e.g. index 2 faces 114
            // degrees.
            resident.m_7678_(position.m_123341_() + 0.5, position.m_123342_() + 0.5,
                    position.m_123343_() + 0.5, slot.index() * 57.0F, 0.0F);
            resident.configure(slot.kind(), sessionId, slot.index(), position);
            resident.m_6518_(floor, floor.m_6436_(position), MobSpawnType.EVENT, null, null);
            floor.m_7967_(resident);
        }
        // The eel is reconciled every pass, and the exit bubble only once the target is captured.
        reconcileWhiteSteelEel(floor, sessionId);
        if (data.phase() == FloorTwoSeaSavedData.Phase.TARGET_CAPTURED) {
            ensureExitBubble(floor, data);
        }
    }

    private static void requestResidentChunks(ServerLevel floor) {
        // Several slots share chunks; the packed chunk key ensures each chunk is requested once.
        Set<Long> requested = new LinkedHashSet<>();
        for (SpawnSlot slot : RESIDENTS) {
            ChunkPos chunk = new ChunkPos(slot.worldPosition());
            if (requested.add(chunk.m_45588_())) floor.m_6325_(chunk.f_45578_, chunk.f_45579_);
        }
        ChunkPos eelChunk = new ChunkPos(WHITE_STEEL_EEL_POSITION);
        if (requested.add(eelChunk.m_45588_())) {
            floor.m_6325_(eelChunk.f_45578_, eelChunk.f_45579_);
        }
    }

    private static void reconcileWhiteSteelEel(ServerLevel floor, UUID sessionId) {
        UUID expectedId = FloorTwoSeaRules.whiteSteelEelId(sessionId);
        WhiteSteelEelEntity canonical = null;
        for (WhiteSteelEelEntity eel : floor.m_6443_(
                WhiteSteelEelEntity.class, ARENA_BOX, WhiteSteelEelEntity::isFloorTwoSeaResident)) {
            // Only eels with this session and the derived UUID are canonical; the first is kept,
            // other duplicates and floor-two eels from other sessions are discarded.
            if (eel.belongsToFloorTwoSession(sessionId) && expectedId.equals(eel.m_20148_())) {
                if (canonical == null) canonical = eel;
                else eel.m_146870_();
            } else {
                eel.m_146870_();
            }
        }
        if (canonical != null) {
            // The kept eel is re-bound to the session and home position on every pass.
            canonical.configureFloorTwoSea(sessionId, WHITE_STEEL_EEL_POSITION);
            return;
        }
        // If an entity with the expected UUID exists outside the arena box, no second eel is
        // spawned.
        if (floor.m_8791_(expectedId) != null) return;
        WhiteSteelEelEntity eel = TogRegistries.WHITE_STEEL_EEL.get().m_20615_(floor);
        if (eel == null) return;
        eel.m_20084_(expectedId);
        eel.m_7678_(WHITE_STEEL_EEL_POSITION.m_123341_() + 0.5,
                WHITE_STEEL_EEL_POSITION.m_123342_() + 0.5,
                WHITE_STEEL_EEL_POSITION.m_123343_() + 0.5, 135.0F, 0.0F);
        eel.configureFloorTwoSea(sessionId, WHITE_STEEL_EEL_POSITION);
        eel.m_6518_(floor, floor.m_6436_(WHITE_STEEL_EEL_POSITION), MobSpawnType.EVENT, null, null);
        floor.m_7967_(eel);
    }

    private static void ensureExitBubble(ServerLevel floor, FloorTwoSeaSavedData data) {
        UUID sessionId = data.sessionId();
        if (sessionId == null || data.phase() != FloorTwoSeaSavedData.Phase.TARGET_CAPTURED) return;
        UUID bubbleId = FloorTwoSeaRules.exitBubbleId(sessionId);
        // Fast path: the derived-id bubble exists for this session, so nothing is scanned.
        if (floor.m_8791_(bubbleId) instanceof FloorTwoExitBubbleEntity existing
                && sessionId.equals(existing.sessionId())) return;
        // Bubbles from other sessions or with the wrong id are discarded; a correct one found here
        // ends the call.
        for (FloorTwoExitBubbleEntity bubble : floor.m_45976_(
                FloorTwoExitBubbleEntity.class, ARENA_BOX)) {
            if (!sessionId.equals(bubble.sessionId())) {
                bubble.m_146870_();
            } else if (!bubbleId.equals(bubble.m_20148_())) {
                bubble.m_146870_();
            } else {
                return;
            }
        }
        // Otherwise a new bubble is configured for the session, placed at BUBBLE_POSITION and
        // announced with a sound.
        FloorTwoExitBubbleEntity bubble = TogRegistries.FLOOR_TWO_EXIT_BUBBLE.get().m_20615_(floor);
        if (bubble == null) return;
        Vec3 position = Vec3.m_82512_(FloorTwoSeaBlueprint.BUBBLE_POSITION);
        bubble.configure(sessionId);
        bubble.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 0.0F, 0.0F);
        floor.m_7967_(bubble);
        floor.m_5594_(null, FloorTwoSeaBlueprint.BUBBLE_POSITION, SoundEvents.f_11860_,
                SoundSource.AMBIENT, 0.85F, 1.65F);
    }

    private static void updateHud(MinecraftServer server, ServerLevel floor, FloorTwoSeaSavedData data) {
        UUID sessionId = data.sessionId();
        if (sessionId == null) return;
        FloorTwoSeaShinheuhEntity target = null;
        // The target is looked up by lumenfish index 0's derived UUID; if it is absent or not a
        // sea resident, target stays null.
        Entity indexed = floor.m_8791_(FloorTwoSeaRules.residentId(
                sessionId, SeaShinheuhKind.SHINSU_LUMENFISH, 0));
        if (indexed instanceof FloorTwoSeaShinheuhEntity fish) target = fish;
        for (UUID playerId : data.participants()) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            // Completed, offline, non-chapter-3 or unready participants get no HUD line.
            if (player == null || data.completed(playerId)
                    || storyStage(player) != StoryStage.F2_CHAPTER_3
                    || !FloorTwoShipService.readyForSea(player)) continue;
            if (data.phase() == FloorTwoSeaSavedData.Phase.HUNT) {
                int charges = data.remainingUses(playerId);
                // While the target is dimmed the HUD hides signal strength and shows only charges.
                boolean dimmed = target != null && target.isLumenDimmed();
                Component message = dimmed
                        ? Component.m_237110_("message.tog_ascension.floor_two.sea.hud_hunt_dimmed", charges)
                        : Component.m_237110_("message.tog_ascension.floor_two.sea.hud_hunt",
                        signalStrength(player, target), charges);
                player.m_5661_(message.m_6881_().m_130940_(ChatFormatting.AQUA), true);
            } else if (data.phase() == FloorTwoSeaSavedData.Phase.TARGET_CAPTURED) {
                // Bubble distance is the square root of the squared distance, rounded: squared
                // 30.25 gives 5.5, shown as 6.
                int distance = (int) Math.round(Math.sqrt(
                        player.m_20238_(Vec3.m_82512_(FloorTwoSeaBlueprint.BUBBLE_POSITION))));
                player.m_5661_(Component.m_237110_("message.tog_ascension.floor_two.sea.hud_exit",
                        distance).m_130940_(ChatFormatting.GOLD), true);
            }
        }
    }

    private static Component signalStrength(ServerPlayer player, @Nullable FloorTwoSeaShinheuhEntity target) {
        // A missing target reports a hidden signal instead of a strength.
        if (target == null) return Component.m_237115_("message.tog_ascension.floor_two.sea.signal_hidden");
        double distance = Math.sqrt(player.m_20280_(target));
        // Under 12 blocks is very strong, under 28 strong, otherwise weak; exactly 12 reads as
        // strong.
        String key = distance < 12.0 ? "message.tog_ascension.floor_two.sea.signal_very_strong"
                : distance < 28.0 ? "message.tog_ascension.floor_two.sea.signal_strong"
                : "message.tog_ascension.floor_two.sea.signal_weak";
        return Component.m_237115_(key);
    }

    private static void emitTargetPulse(ServerLevel floor, FloorTwoSeaSavedData data) {
        UUID sessionId = data.sessionId();
        // Particles mark the lumenfish only during HUNT, and only if it is loaded.
        if (sessionId == null || data.phase() != FloorTwoSeaSavedData.Phase.HUNT) return;
        Entity entity = floor.m_8791_(FloorTwoSeaRules.residentId(
                sessionId, SeaShinheuhKind.SHINSU_LUMENFISH, 0));
        if (!(entity instanceof FloorTwoSeaShinheuhEntity fish)) return;
        floor.m_8767_(new DustParticleOptions(new Vector3f(0.18F, 0.92F, 1.0F), 1.8F),
                fish.m_20185_(), fish.m_20186_() + 0.35, fish.m_20189_(),
                28, 1.05, 0.75, 1.05, 0.025);
        floor.m_8767_(ParticleTypes.f_123810_, fish.m_20185_(), fish.m_20186_() + 0.35, fish.m_20189_(),
                12, 0.85, 0.6, 0.85, 0.02);
    }

    private static void reconcileRepulsor(ServerPlayer player, FloorTwoSeaSavedData data) {
        // Zero or negative charges mean no item at all.
        int remaining = data.remainingUses(player.m_20148_());
        if (remaining <= 0) {
            removeRepulsors(player);
            return;
        }
        ItemStack retained = ItemStack.f_41583_;
        // Keeps the first repulsor stack found and clears every other one, so the player holds at
        // most one.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(TogRegistries.SHINSOO_REPULSOR.get())) {
                if (retained.m_41619_()) retained = stack;
                else player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
        // With none kept, a new stack is given; if the inventory cannot take it, a notice shows at
        // most once per 100 ticks and the display is not updated. A missing tag reads as 0, so the
        // first notice shows at once.
        if (retained.m_41619_()) {
            retained = new ItemStack(TogRegistries.SHINSOO_REPULSOR.get());
            if (!player.m_36356_(retained)) {
                long now = player.m_284548_().m_46467_();
                long nextNotice = player.getPersistentData().m_128454_(
                        REPULSOR_INVENTORY_NOTICE_AT_TAG);
                if (now >= nextNotice) {
                    player.m_5661_(Component.m_237115_(
                            "message.tog_ascension.floor_two.sea.repulsor_inventory_full")
                            .m_130940_(ChatFormatting.RED), true);
                    player.getPersistentData().m_128356_(
                            REPULSOR_INVENTORY_NOTICE_AT_TAG, now + 100L);
                }
                return;
            }
        }
        // Once an item is held, the throttle is cleared so a later full inventory is reported
        // immediately.
        player.getPersistentData().m_128473_(REPULSOR_INVENTORY_NOTICE_AT_TAG);
        // Writes 3 − remaining onto the kept stack, e.g. 2 charges left gives 1.
        retained.m_41721_(3 - remaining);
    }

    private static void removeRepulsors(ServerPlayer player) {
        // Also resets the inventory-full throttle, then clears every slot holding a repulsor.
        player.getPersistentData().m_128473_(REPULSOR_INVENTORY_NOTICE_AT_TAG);
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(TogRegistries.SHINSOO_REPULSOR.get())) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
    }

    private static void repelAllThreats(ServerLevel floor, UUID sessionId, Vec3 origin, long duration) {
        // Covers the whole arena box, not a radius, and repels only aggressive residents and this
        // session's eel.
        long until = floor.m_46467_() + duration;
        for (FloorTwoSeaShinheuhEntity resident : floor.m_6443_(FloorTwoSeaShinheuhEntity.class,
                ARENA_BOX, entity -> entity.kind().aggressive() && entity.belongsTo(sessionId))) {
            resident.repelFrom(origin, until);
        }
        for (WhiteSteelEelEntity eel : floor.m_6443_(WhiteSteelEelEntity.class,
                ARENA_BOX, entity -> entity.belongsToFloorTwoSession(sessionId))) {
            eel.repelFrom(origin, until);
        }
    }

    private static void cleanupResidents(ServerLevel floor, @Nullable UUID sessionId) {
        // A null session means nothing to remove; otherwise residents, bubbles and eels of that
        // session are discarded.
        if (sessionId == null) return;
        floor.m_6443_(FloorTwoSeaShinheuhEntity.class, ARENA_BOX,
                entity -> entity.belongsTo(sessionId)).forEach(Entity::m_146870_);
        floor.m_6443_(FloorTwoExitBubbleEntity.class, ARENA_BOX,
                bubble -> sessionId.equals(bubble.sessionId())).forEach(Entity::m_146870_);
        floor.m_6443_(WhiteSteelEelEntity.class, ARENA_BOX,
                eel -> eel.belongsToFloorTwoSession(sessionId)).forEach(Entity::m_146870_);
    }

    private static void completeCapturedSession(
            MinecraftServer server, ServerLevel floor, FloorTwoSeaSavedData data) {
        UUID sessionId = data.sessionId();
        if (sessionId == null || data.phase() != FloorTwoSeaSavedData.Phase.TARGET_CAPTURED) return;
        // The roster is copied before completeCapturedRoster, which may change the stored state.
        List<UUID> participants = List.copyOf(data.participants());
        // If the roster cannot be closed yet, nothing is granted; tick retries while the phase
        // stays TARGET_CAPTURED.
        if (!data.completeCapturedRoster()) return;
        for (UUID participantId : participants) {
            ServerPlayer participant = server.m_6846_().m_11259_(participantId);
            if (participant == null) continue;
            StoryStage stage = storyStage(participant);
            // Chapter-3 players get the grant and their stage is re-read so the check below sees
            // it.
            if (stage == StoryStage.F2_CHAPTER_3) {
                TowerPlayerService.completeFloorTwoTest(participant, COMPLETION_XP);
                stage = storyStage(participant);
            }
            // The arrival runs only for committed players who have not yet had it for this
            // session.
            if (floorTwoCompletionCommitted(stage)
                    && !sessionId.toString().equals(
                    participant.getPersistentData().m_128461_(COMPLETION_SESSION_TAG))) {
                finishCompletionArrival(participant, sessionId);
            }
        }
        // The arena is cleared only once the phase has reached COMPLETE.
        if (data.phase() == FloorTwoSeaSavedData.Phase.COMPLETE) {
            cleanupResidents(floor, sessionId);
        }
    }

    /**
     * Brings the player's story stage and the session ledger back into agreement, then finishes
     * the completion arrival if it has not been delivered for this session yet.
     */
    private static void reconcilePersistedCompletion(ServerPlayer player, FloorTwoSeaSavedData data) {
        UUID sessionId = data.sessionId();
        // Players outside the session, or a blocked session, are not touched.
        if (sessionId == null || data.blocked() || !data.containsParticipant(player.m_20148_())) {
            return;
        }
        StoryStage stage = storyStage(player);
        boolean playerCommitted = floorTwoCompletionCommitted(stage);
        boolean ledgerCommitted = data.completed(player.m_20148_());
        // Stage passed but ledger not: the ledger is updated and re-read. Ledger passed but stage
        // still chapter 3: the grant is made and the stage re-read.
        if (playerCommitted && !ledgerCommitted) {
            data.reconcilePassedParticipant(player.m_20148_(),
                    player.f_8924_.m_129783_().m_46467_());
            ledgerCommitted = data.completed(player.m_20148_());
        } else if (ledgerCommitted && stage == StoryStage.F2_CHAPTER_3) {
            TowerPlayerService.completeFloorTwoTest(player, COMPLETION_XP);
            stage = storyStage(player);
        }
        // The arrival is delivered only at stage F2_PASSED exactly, and only once per session.
        if (ledgerCommitted && stage == StoryStage.F2_PASSED
                && !sessionId.toString().equals(
                player.getPersistentData().m_128461_(COMPLETION_SESSION_TAG))) {
            finishCompletionArrival(player, sessionId);
        }
    }

    private static boolean floorTwoCompletionCommitted(@Nullable StoryStage stage) {
        // Any of these five stages counts as having passed floor two; a null stage counts as not
        // passed.
        return stage == StoryStage.F2_PASSED
                || stage == StoryStage.REGULAR_CITY_UNLOCKED
                || stage == StoryStage.F3_TEST_ACTIVE
                || stage == StoryStage.F3_PASSED
                || stage == StoryStage.VERTICAL_SLICE_COMPLETE;
    }

    private static void finishCompletionArrival(ServerPlayer player, UUID sessionId) {
        // Repulsors are removed even if the return below fails.
        removeRepulsors(player);
        // The completion tag is written only after the return succeeds, so a failed return is
        // retried by the reconcile paths on later ticks.
        if (!FloorTwoShipService.returnAfterSeaCompletion(player)) return;
        player.getPersistentData().m_128359_(COMPLETION_SESSION_TAG, sessionId.toString());
        player.m_213846_(Component.m_237115_("message.tog_ascension.floor_two.sea.complete")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.m_213846_(Component.m_237115_("message.tog_ascension.floor_two.sea.ship_route")
                .m_130940_(ChatFormatting.AQUA));
        player.m_6330_(SoundEvents.f_11860_, SoundSource.PLAYERS, 0.75F, 1.35F);
    }

    @Nullable
    private static StoryStage storyStage(ServerPlayer player) {
        // Null when the player has no tower data.
        return TowerPlayerService.find(player)
                .map(ITowerPlayerData::storyStage)
                .orElse(null);
    }

    private static SpawnSlot slot(SeaShinheuhKind kind, int index, int x, int y, int z) {
        return new SpawnSlot(kind, index, x, y, z);
    }

    /**
     * Offsets are relative to BUILD_ANCHOR, so the same table fits wherever the anchor is placed.
     */
    private record SpawnSlot(SeaShinheuhKind kind, int index, int x, int y, int z) {
        private BlockPos worldPosition() {
            return FloorTwoSeaBlueprint.BUILD_ANCHOR.m_7918_(x, y, z);
        }
    }
}
