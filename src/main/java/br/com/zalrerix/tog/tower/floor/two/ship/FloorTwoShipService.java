/*
 * Runs the ship part of the second floor's story for battle participants. Each server tick it
 * checks every participant's saved ship state against their story stage and moves them onto the
 * ship when due. It also builds the ship while anyone needs it, keeps the ship scene actors in
 * place, and draws particle question marks over actors a player still has to talk to. Dialogue and
 * interaction hooks change FloorTwoShipSavedData, flush the player's checkpoint, then teleport the
 * player or send a message. The battle saved data gates nearly every path; the Shinsoo test data
 * and the sea data decide grandfathering and legacy sea admission.
 */
package br.com.zalrerix.tog.tower.floor.two.ship;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerCheckpointService;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.tower.city.RegularCityService;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.TowerFloorPreloadService;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBattleSavedData;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBlueprint;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoShinsooTestSavedData;
import br.com.zalrerix.tog.tower.floor.two.dialogue.FloorTwoDialogueService;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaSavedData;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaTestService;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class FloorTwoShipService {
    /**
     * 64.0 is 8 squared, so actor interactions are accepted up to 8 blocks away when compared with
     * a squared distance.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 64.0D;
    /**
     * Marker period in floor ticks: markers are redrawn when the floor's tick value is 0, 10, 20
     * and so on.
     */
    private static final int MARKER_TICKS = 10;
    /**
     * Scene upkeep period: legacy actor cleanup and the periodic ensureShipScene call run only
     * when the floor's tick value is a multiple of 40.
     */
    private static final int SCENE_RECONCILE_TICKS = 40;
    /**
     * Period for build progress messages, checked against the tick value of the server's m_129783_
     * level rather than the floor's.
     */
    private static final int BUILD_REPORT_TICKS = 100;
    /**
     * Dust colour with red 1.0, green 0.78 and blue 0.02, drawn at scale 1.15; every question-mark
     * point uses it.
     */
    private static final DustParticleOptions INTERACTION_MARKER =
        new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.02F), 1.15F);
    /**
     * Ten (x, y) offsets from the marker origin that trace the hook of the question mark and then
     * its dot at -0.50; one particle is emitted per point.
     */
    private static final double[][] QUESTION_MARK_POINTS = {
        { -0.42D, 0.78D }, { -0.28D, 1.06D }, { 0.0D, 1.18D }, { 0.30D, 1.10D },
        { 0.44D, 0.86D }, { 0.38D, 0.60D }, { 0.18D, 0.42D }, { 0.02D, 0.26D },
        { 0.0D, -0.02D }, { 0.0D, -0.50D }
    };

    private FloorTwoShipService() {
    }

    /**
     * Order matters here: first the gates, then per-player reconciliation, then the ship build,
     * legacy cleanup, the scene and finally the markers, so later steps see the state that
     * reconciliation wrote.
     */
    public static void tick(MinecraftServer server) {
        var battle = FloorTwoBattleSavedData.get(server);
        UUID battleId = battle.battleId();
        // With no battle id, a blocked battle or a pending legacy migration, the whole tick does
        // nothing, including building and markers.
        if (battleId == null || battle.blocked() || battle.legacyMigrationPending()) {
            return;
        }

        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(server);
        // If ensureBattle returns false, or the ship record is blocked, the tick stops before any
        // player is touched.
        if (!data.ensureBattle(battleId, battle.participants()) || data.blocked()) {
            return;
        }

        FloorTwoShinsooTestSavedData shinsoo = FloorTwoShinsooTestSavedData.get(server);
        FloorTwoSeaSavedData sea = FloorTwoSeaSavedData.get(server);
        // A null level for the floor key stops the tick, because both the scene and the markers
        // need the floor.
        ServerLevel floor = server.m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (floor == null) {
            return;
        }

        // Walks each ServerPlayer in the server's list; players outside the battle are skipped
        // here and again in the later stream checks.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!battle.containsParticipant(player.m_20148_())) {
                continue;
            }
            // Players who already crossed and acknowledged the post-barrier
            // dialogue are moved on to boarding and Chapter 3.
            if (storyStage(player) == StoryStage.F2_CHAPTER_2
                && shinsoo.hasPlayerCrossed(player.m_20148_())
                && shinsoo.hasAcknowledgedPostBarrier(player.m_20148_())) {
                recoverAcknowledgedDeparture(player, data);
            }
            // The stage is read again after the recovery above. A player it has just moved to
            // Chapter 3 therefore skips this Chapter 2 grandfathering.
            if (storyStage(player) == StoryStage.F2_CHAPTER_2
                && !data.readyForShinsoo(player.m_20148_())
                && wallAttemptAlreadyStarted(shinsoo, player.m_20148_())) {
                // Records the participant in the ship data on the strength of a wall attempt that
                // has already started, before reconcilePlayer reads readyForShinsoo.
                data.grandfatherShinsooParticipant(player.m_20148_());
            }
            // Runs after both updates above so reconciliation sees the new stage and readiness.
            reconcilePlayer(player, battle, data);
        }

        // Worked out after the per-player loop, so boarding requests queued by reconcilePlayer
        // during this tick already count.
        boolean infrastructureNeeded = server.m_6846_().m_11314_().stream()
            .anyMatch(player -> battle.containsParticipant(player.m_20148_())
                && needsShipInfrastructure(player, data, sea));
        // Ship building is left idle while physical preload is suppressed.
        if (!TowerFloorPreloadService.suppressPhysicalPreload(server)) {
            // The phase is read before ensureReady, so a build that is still active keeps ticking
            // even after no participant needs the ship.
            FloorBuildPhase buildPhase = FloorTwoShipBuilder.status(server).phase();
            if (infrastructureNeeded) {
                FloorTwoShipBuilder.ensureReady(server);
            }
            if (infrastructureNeeded || buildPhase.active()) {
                FloorTwoShipBuilder.tick(server);
            }
        }
        // Tick value of the floor level, shared by the scene and marker periods below. For
        // example, 120 runs both, while 130 runs only the markers.
        long now = floor.m_46467_();
        if (now % SCENE_RECONCILE_TICKS == 0L) {
            // Periodically clear legacy actors that would sit beside the ship scene.
            FloorTwoShipSceneController.removeLegacyPostBarrierEvankhell(
                floor, battleId);
            FloorTwoShipSceneController.removeLegacyDockedShipActors(floor);
        }
        boolean shipSceneNeeded = server.m_6846_().m_11314_().stream()
            .anyMatch(player -> battle.containsParticipant(player.m_20148_())
                && needsShipScene(player, data, sea));
        if (FloorTwoShipBuilder.isReady(server) && shipSceneNeeded) {
            var shipEvankhellId =
                FloorTwoShipSceneController.identityFor(battleId, "evankhell");
            // The scene is rebuilt at once when the Evankhell actor for this battle cannot be
            // found; otherwise it is rebuilt only every 40 ticks.
            if (floor.m_8791_(shipEvankhellId) == null
                || now % SCENE_RECONCILE_TICKS == 0L) {
                FloorTwoShipSceneController.ensureShipScene(floor, battleId);
            }
        }
        if (FloorTwoShipBuilder.isReady(server)) {
            // Legacy cleanup waits until the replacement ship reports ready.
            FloorTwoShipLegacyCleanup.tickAfterReplacementReady(server);
        }

        if (now % MARKER_TICKS == 0L) {
            // Markers are emitted even when shipSceneNeeded is false; emitInteractionMarkers
            // applies its own aboard and position checks.
            emitInteractionMarkers(server, floor, battleId, data);
        }
    }

    /**
     * Decides whether the ship must be built. In Chapter 2 this holds until Shinsoo is authorized,
     * or while the player is inside the ship. In Chapter 3 it follows needsShipScene. After the
     * floor is passed it holds while a final return is pending or the player is inside. Any other
     * stage, or a null stage, returns false.
     */
    private static boolean needsShipInfrastructure(
        ServerPlayer player,
        FloorTwoShipSavedData ship,
        FloorTwoSeaSavedData sea
    ) {
        StoryStage stage = storyStage(player);
        if (stage == StoryStage.F2_CHAPTER_2) {
            return !ship.readyForShinsoo(player.m_20148_())
                || insideShip(player);
        }
        if (stage == StoryStage.F2_CHAPTER_3) {
            return needsShipScene(player, ship, sea);
        }
        return stage == StoryStage.F2_PASSED
            && (ship.finalReturnPending(player.m_20148_()) || insideShip(player));
    }

    private static boolean needsShipScene(
        ServerPlayer player,
        FloorTwoShipSavedData ship,
        FloorTwoSeaSavedData sea
    ) {
        // Being inside the ship bounds needs the scene whatever the stage, even a null stage.
        boolean inside = insideShip(player);
        if (inside) {
            return true;
        }
        StoryStage stage = storyStage(player);
        if (stage == StoryStage.F2_CHAPTER_2) {
            return !ship.readyForShinsoo(player.m_20148_());
        }
        if (stage == StoryStage.F2_PASSED) {
            return ship.finalReturnPending(player.m_20148_());
        }
        if (stage != StoryStage.F2_CHAPTER_3) {
            return false;
        }
        // Example: a Chapter 3 player with no boarding request, no retry, no sea readiness and no
        // legacy admission needs the scene, while a legacy sea participant in the same state does
        // not.
        return ship.boardingRequested(player.m_20148_())
            || ship.retryPending(player.m_20148_())
            // Legacy sea-war participants do not need the ship scene unless
            // they requested boarding or a retry.
            || (!ship.readyForSea(player.m_20148_())
                && !legacySeaAdmission(sea, player.m_20148_()));
    }

    /**
     * Reconciles one participant outside the tick loop. Unlike tick, it does not check whether the
     * battle or the ship record is blocked.
     */
    public static void onPlayerAvailable(ServerPlayer player) {
        // A player failing the m_6084_ check is left alone until a later call.
        if (!player.m_6084_()) {
            return;
        }
        var battle = FloorTwoBattleSavedData.get(player.f_8924_);
        UUID battleId = battle.battleId();
        if (battleId != null && battle.containsParticipant(player.m_20148_())) {
            FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
            if (!data.ensureBattle(battleId, battle.participants())) {
                return;
            }
            reconcilePlayer(player, battle, data);
        }
    }

    /**
     * Whether this service routes the given Chapter 2 player. Participants who
     * are not yet authorized for Shinsoo, or who are already on the ship, are
     * routed here; Chapter 2 players outside the battle are always claimed.
     */
    public static boolean ownsChapterTwoRouting(ServerPlayer player) {
        // A null player or any stage other than Chapter 2 returns false, so other routing applies.
        if (player == null || storyStage(player) != StoryStage.F2_CHAPTER_2) {
            return false;
        }
        var battle = FloorTwoBattleSavedData.get(player.f_8924_);
        UUID battleId = battle.battleId();
        if (battleId == null || !battle.containsParticipant(player.m_20148_())) {
            return true;
        }
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
        // When the ship record will not take the current battle, this service still claims the
        // Chapter 2 player.
        if (!data.ensureBattle(battleId, battle.participants())) {
            return true;
        }
        FloorTwoShinsooTestSavedData shinsoo =
            FloorTwoShinsooTestSavedData.get(player.f_8924_);
        // The same grandfathering as in tick, done here so the routing answer below already
        // reflects a started wall attempt.
        if (!data.readyForShinsoo(player.m_20148_())
            && wallAttemptAlreadyStarted(shinsoo, player.m_20148_())) {
            data.grandfatherShinsooParticipant(player.m_20148_());
        }
        return shouldRouteChapterTwo(true, data.readyForShinsoo(player.m_20148_()),
            insideShip(player));
    }

    /**
     * Examples: not authorized and outside the ship routes here; authorized and outside does not;
     * authorized but still inside the ship does route here.
     */
    static boolean shouldRouteChapterTwo(
        boolean chapterTwo,
        boolean shinsooAuthorized,
        boolean alreadyInsideShip
    ) {
        return chapterTwo && (!shinsooAuthorized || alreadyInsideShip);
    }

    /**
     * Returns false only for a null argument or an icon that is not a ship scene actor, so other
     * handlers may take it. Any true result means the interaction is consumed, even when nothing
     * opens.
     */
    public static boolean tryInteractIcon(TowerIconEntity icon, ServerPlayer player) {
        if (icon == null || player == null) {
            return false;
        }
        boolean sceneActor = FloorTwoShipSceneController.isShipEvankhell(icon)
            || FloorTwoShipSceneController.isShipKhun(icon);
        if (!sceneActor) {
            return false;
        }
        // A player who fails any of these checks is ignored, but the click is still swallowed:
        // they must pass m_6084_, not m_5833_, share the icon's level, be on floor two and be
        // within 8 blocks.
        if (!player.m_6084_() || player.m_5833_()
            || player.m_9236_() != icon.m_9236_()
            || !player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)
            || player.m_20280_(icon) > MAX_INTERACTION_DISTANCE_SQUARED) {
            return true;
        }

        var battle = FloorTwoBattleSavedData.get(player.f_8924_);
        UUID battleId = battle.battleId();
        if (battleId == null || !battle.containsParticipant(player.m_20148_())
            || !FloorTwoShipSceneController.belongsToBattle(icon, battleId)) {
            return true;
        }
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
        // Actors only respond to players recorded as aboard who are also standing inside the ship
        // blueprint bounds.
        if (!data.aboard(player.m_20148_())
            || !FloorTwoShipBlueprint.containsWorldPosition(player.m_20183_())) {
            return true;
        }
        if (FloorTwoShipSceneController.isShipKhun(icon)) {
            FloorTwoDialogueService.openShipKhun(player);
            return true;
        }
        if (!FloorTwoShipSceneController.isShipEvankhell(icon)) {
            return true;
        }
        StoryStage stage = storyStage(player);
        // In Chapter 2, Evankhell sends an authorized player straight to the Shinsoo hall, and
        // otherwise opens the authorization dialogue.
        if (stage == StoryStage.F2_CHAPTER_2) {
            if (data.readyForShinsoo(player.m_20148_())) {
                enterShinsooHall(player);
            } else {
                FloorTwoDialogueService.openShipEvankhellShinsoo(player);
            }
            return true;
        }
        if (stage == StoryStage.F2_PASSED) {
            FloorTwoDialogueService.openShipEvankhellFinal(player);
            return true;
        }
        if (stage != StoryStage.F2_CHAPTER_3) {
            return true;
        }

        // The retry dialogue takes priority. Otherwise five regular conversations and the briefing
        // are required: for example, spoken = 3 opens the progress dialogue with 3 done and 2
        // remaining. Once five are done, the ready dialogue opens until sea readiness is set, and
        // the after dialogue opens from then on.
        int spoken = data.conversationCount(player.m_20148_());
        if (data.retryPending(player.m_20148_())) {
            FloorTwoDialogueService.openShipEvankhellRetry(player);
        } else if (!data.hasEvankhellBriefing(player.m_20148_()) || spoken < 5) {
            FloorTwoDialogueService.openShipEvankhellProgress(
                player, spoken, 5 - spoken);
        } else if (!data.readyForSea(player.m_20148_())) {
            FloorTwoDialogueService.openShipEvankhellReady(player);
        } else {
            FloorTwoDialogueService.openShipEvankhellAfter(player);
        }
        return true;
    }

    /**
     * Returns false only for an entity that is not a ship regular; every other result consumes the
     * interaction.
     */
    public static boolean tryInteractRegular(RegularEntity regular, ServerPlayer player) {
        if (!FloorTwoShipSceneController.isShipRegular(regular)) {
            return false;
        }
        if (player == null || !player.m_6084_() || player.m_5833_()
            || player.m_9236_() != regular.m_9236_()
            || player.m_20280_(regular) > MAX_INTERACTION_DISTANCE_SQUARED) {
            return true;
        }
        var battle = FloorTwoBattleSavedData.get(player.f_8924_);
        UUID battleId = battle.battleId();
        int slot = FloorTwoShipSceneController.regularSlot(regular);
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
        // Slots run from 0 to 7, matching the eight regular slots that emitInteractionMarkers
        // walks.
        if (battleId == null || slot < 0 || slot >= 8
            || !battle.containsParticipant(player.m_20148_())
            || !FloorTwoShipSceneController.belongsToBattle(regular, battleId)
            || !data.aboard(player.m_20148_())
            || !FloorTwoShipBlueprint.containsWorldPosition(player.m_20183_())) {
            return true;
        }
        // Only Chapter 3 requires the Evankhell briefing first; in other stages the regular's
        // dialogue opens directly.
        if (storyStage(player) == StoryStage.F2_CHAPTER_3
            && !data.hasEvankhellBriefing(player.m_20148_())) {
            player.m_213846_(Component.m_237115_(
                    "message.tog_ascension.floor_two.ship.find_evankhell")
                .m_130940_(ChatFormatting.YELLOW));
            return true;
        }
        FloorTwoDialogueService.openShipRegular(player, slot);
        return true;
    }

    /**
     * Records a boarding request for a Chapter 2 participant. It returns true once the request is
     * stored, even when the ship is still being built; reconcilePlayer later completes the entry
     * through enterQueuedShip.
     */
    public static boolean requestIntermissionAfterBattle(ServerPlayer player) {
        var battle = FloorTwoBattleSavedData.get(player.f_8924_);
        UUID battleId = battle.battleId();
        if (battleId == null || !battle.containsParticipant(player.m_20148_())
            || storyStage(player) != StoryStage.F2_CHAPTER_2) {
            return false;
        }
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
        if (!data.ensureBattle(battleId, battle.participants())
            || !data.requestBoarding(player.m_20148_())) {
            return false;
        }
        // The checkpoint is flushed right after the mutation and before any teleport, so the saved
        // request holds even if entry waits for the build.
        TowerCheckpointService.flushAfterMutation(player);
        FloorTwoShipBuilder.ensureReady(player.f_8924_);
        if (FloorTwoShipBuilder.isReady(player.f_8924_)) {
            enterShip(player, data, ShipArrival.AFTER_PLAIN);
        } else {
            player.m_213846_(Component.m_237115_(
                    "message.tog_ascension.floor_two.ship.preparing")
                .m_130940_(ChatFormatting.AQUA));
        }
        return true;
    }

    /**
     * Needs Chapter 2, a player inside the ship and a successful authorizeShinsoo. The flush and
     * sound happen before the teleport to the hall.
     */
    public static boolean authorizeShinsooFromEvankhell(ServerPlayer player) {
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
        if (storyStage(player) != StoryStage.F2_CHAPTER_2 || !insideShip(player)
            || !data.authorizeShinsoo(player.m_20148_())) {
            return false;
        }
        TowerCheckpointService.flushAfterMutation(player);
        player.m_6330_(SoundEvents.f_11739_, SoundSource.PLAYERS,
            0.9F, 1.25F);
        return enterShinsooHall(player);
    }

    public static boolean completePostBarrierDialogue(ServerPlayer player) {
        var battle = FloorTwoBattleSavedData.get(player.f_8924_);
        var shinsoo = FloorTwoShinsooTestSavedData.get(player.f_8924_);
        UUID battleId = battle.battleId();
        // Short-circuit order matters: acknowledgePostBarrier is last, so it is only attempted
        // once every earlier check has passed.
        if (battleId == null || !battle.containsParticipant(player.m_20148_())
            || !battleId.equals(shinsoo.battleId())
            || storyStage(player) != StoryStage.F2_CHAPTER_2
            || !shinsoo.hasPlayerCrossed(player.m_20148_())
            || !shinsoo.acknowledgePostBarrier(player.m_20148_())) {
            return false;
        }
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
        if (!data.ensureBattle(battleId, battle.participants())
            || !data.requestBoarding(player.m_20148_())) {
            return false;
        }
        // Also counts a player who is already in Chapter 3, so repeating this call after an
        // earlier advance still proceeds to boarding.
        boolean advanced = TowerPlayerService.advanceFloorTwoChapter3(player)
            || storyStage(player) == StoryStage.F2_CHAPTER_3;
        if (!advanced) {
            return false;
        }
        TowerCheckpointService.flushAfterMutation(player);
        FloorTwoShipBuilder.ensureReady(player.f_8924_);
        if (FloorTwoShipBuilder.isReady(player.f_8924_)) {
            enterShip(player, data, ShipArrival.AFTER_BARRIER);
        } else {
            player.m_213846_(Component.m_237115_(
                    "message.tog_ascension.floor_two.ship.preparing")
                .m_130940_(ChatFormatting.AQUA));
        }
        return true;
    }

    /**
     * Unlike the other entry paths, no "preparing" message is sent while the ship is unbuilt. The
     * pending final return makes reconcilePlayer enter with AFTER_SEA once the build is ready.
     */
    public static boolean returnAfterSeaCompletion(ServerPlayer player) {
        var battle = FloorTwoBattleSavedData.get(player.f_8924_);
        UUID battleId = battle.battleId();
        if (battleId == null || !battle.containsParticipant(player.m_20148_())
            || storyStage(player) != StoryStage.F2_PASSED) {
            return false;
        }
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
        if (!data.ensureBattle(battleId, battle.participants())
            || !data.requestFinalReturn(player.m_20148_())) {
            return false;
        }
        TowerCheckpointService.flushAfterMutation(player);
        FloorTwoShipBuilder.ensureReady(player.f_8924_);
        if (FloorTwoShipBuilder.isReady(player.f_8924_)) {
            enterShip(player, data, ShipArrival.AFTER_SEA);
        }
        return true;
    }

    /**
     * Needs the floor passed, a player inside the ship and a successful markFinalDebriefed, then
     * requests the transfer to the regular city.
     */
    public static boolean completeFinalDebrief(ServerPlayer player) {
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
        if (storyStage(player) != StoryStage.F2_PASSED || !insideShip(player)
            || !data.markFinalDebriefed(player.m_20148_())) {
            return false;
        }
        TowerCheckpointService.flushAfterMutation(player);
        RegularCityService.requestTransfer(player, true);
        return true;
    }

    /**
     * Compares the conversation count before and after marking the slot, so a slot that was
     * already spoken to returns true without a message. Example: after = 3 sends progress 3 of 5
     * with 2 remaining, and after = 5 sends the gold return-to-Evankhell message; Math.max keeps
     * remaining at 0 if the count passes 5.
     */
    public static boolean completeRegularDialogue(ServerPlayer player, int slot) {
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
        int before = data.conversationCount(player.m_20148_());
        if (!data.markRegularSpoken(player.m_20148_(), slot)) {
            return false;
        }
        int after = data.conversationCount(player.m_20148_());
        TowerCheckpointService.flushAfterMutation(player);
        if (after > before) {
            int remaining = Math.max(0, 5 - after);
            player.m_213846_(remaining == 0
                ? Component.m_237115_(
                        "message.tog_ascension.floor_two.ship.return_evankhell")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
                : Component.m_237110_(
                        "message.tog_ascension.floor_two.ship.regular_progress",
                        after, 5, remaining)
                    .m_130940_(ChatFormatting.AQUA));
        }
        return true;
    }

    /**
     * The checkpoint is flushed only when the briefing flag actually changed.
     */
    public static boolean completeShipEvankhellBriefing(ServerPlayer player) {
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
        boolean marked = data.markEvankhellBriefed(player.m_20148_());
        if (marked) {
            TowerCheckpointService.flushAfterMutation(player);
        }
        return marked;
    }

    public static boolean completeShipKhunDialogue(ServerPlayer player) {
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
        boolean marked = data.markKhunSpoken(player.m_20148_());
        if (marked) {
            TowerCheckpointService.flushAfterMutation(player);
        }
        return marked;
    }

    /**
     * No stage check is made here. The sea authorization is saved and flushed even when
     * requestStart then returns false.
     */
    public static boolean authorizeSeaFromEvankhell(ServerPlayer player) {
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(player.f_8924_);
        if (!data.authorizeSea(player.m_20148_())) {
            return false;
        }
        TowerCheckpointService.flushAfterMutation(player);
        player.m_6330_(SoundEvents.f_11739_, SoundSource.PLAYERS,
            0.9F, 1.35F);
        return FloorTwoSeaTestService.requestStart(player);
    }

    /**
     * Legacy sea admission is tested first, so a member of an existing sea session counts as ready
     * without ship authorization.
     */
    public static boolean readyForSea(ServerPlayer player) {
        FloorTwoSeaSavedData sea = FloorTwoSeaSavedData.get(player.f_8924_);
        if (legacySeaAdmission(sea, player.m_20148_())) {
            return true;
        }
        return FloorTwoShipSavedData.get(player.f_8924_).readyForSea(player.m_20148_());
    }

    /**
     * Keeps each roster id that is either sea-ready on the ship or admitted as a legacy sea
     * participant; duplicates collapse, and a null roster gives an empty set. The result is an
     * unmodifiable copy.
     */
    public static Set<UUID> authorizedRoster(MinecraftServer server, Collection<UUID> battleRoster) {
        FloorTwoShipSavedData ship = FloorTwoShipSavedData.get(server);
        FloorTwoSeaSavedData sea = FloorTwoSeaSavedData.get(server);
        LinkedHashSet<UUID> eligible = new LinkedHashSet<>();
        if (battleRoster == null) {
            return Set.of();
        }
        for (UUID id : battleRoster) {
            if (ship.readyForSea(id) || legacySeaAdmission(sea, id)) {
                eligible.add(id);
            }
        }
        return Set.copyOf(eligible);
    }

    /**
     * A participant of an existing sea session that is not waiting for a
     * retry is admitted to the sea without ship authorization.
     */
    static boolean legacySeaAdmission(FloorTwoSeaSavedData sea, UUID playerId) {
        return sea != null && sea.sessionId() != null
            && sea.phase() != FloorTwoSeaSavedData.Phase.RETRY_PENDING
            && sea.containsParticipant(playerId);
    }

    /**
     * Does nothing unless requireRetry reports a change. Participants not in the server's player
     * list are skipped here; reconcilePlayer moves them in with RETRY when they next become
     * available.
     */
    public static void requireSeaRetry(MinecraftServer server, Collection<UUID> participants) {
        FloorTwoShipSavedData data = FloorTwoShipSavedData.get(server);
        if (!data.requireRetry(participants)) {
            return;
        }
        FloorTwoShipBuilder.ensureReady(server);
        for (UUID id : participants) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                continue;
            }
            // Any open dialogue is cancelled before the teleport, so a stale conversation cannot
            // act on the retry state.
            FloorTwoDialogueService.cancel(player.m_20148_());
            if (player.m_6084_() && FloorTwoShipBuilder.isReady(server)) {
                enterShip(player, data, ShipArrival.RETRY);
            }
        }
    }

    /**
     * A Chapter 3 player outside the ship and not yet sea-authorized enters it
     * when boarding, retry or aboard state says so; a legacy sea participant
     * only enters for a retry.
     */
    static boolean shouldEnterShip(
        boolean chapterThree,
        boolean legacySeaParticipant,
        boolean boardingRequested,
        boolean retryPending,
        boolean aboard,
        boolean seaAuthorized,
        boolean alreadyInsideShip
    ) {
        // Example: a Chapter 3 player outside the ship with only retryPending set enters, even as
        // a legacy participant, while a legacy participant with only boardingRequested set does
        // not.
        if (!chapterThree || seaAuthorized || alreadyInsideShip) {
            return false;
        }
        if (legacySeaParticipant && !retryPending) {
            return false;
        }
        return boardingRequested || retryPending || aboard;
    }

    /**
     * Brings one participant's position in line with their stage and ship record; a null stage, or
     * any stage not handled here, leaves the player alone.
     */
    private static void reconcilePlayer(
        ServerPlayer player,
        FloorTwoBattleSavedData battle,
        FloorTwoShipSavedData data
    ) {
        if (!player.m_6084_() || !battle.containsParticipant(player.m_20148_())) {
            return;
        }
        StoryStage stage = storyStage(player);
        if (stage == StoryStage.F2_CHAPTER_2) {
            // An authorized Chapter 2 player still standing in the ship is sent on to the Shinsoo
            // hall; an authorized player elsewhere is left where they are.
            if (data.readyForShinsoo(player.m_20148_())) {
                if (insideShip(player)) {
                    enterShinsooHall(player);
                }
                return;
            }
            if (insideShip(player)) {
                return;
            }
            // Queue boarding for players who were never asked to board.
            if (!data.aboard(player.m_20148_()) && !data.boardingRequested(player.m_20148_())) {
                // Queues boarding for a Chapter 2 player who is neither aboard nor already
                // requested, so the entry below has a request to act on.
                data.requestBoarding(player.m_20148_());
            }
            enterQueuedShip(player, data, ShipArrival.AFTER_PLAIN);
            return;
        }
        if (stage == StoryStage.F2_PASSED) {
            if (data.finalReturnPending(player.m_20148_())) {
                enterQueuedShip(player, data, ShipArrival.AFTER_SEA);
            }
            return;
        }
        if (stage != StoryStage.F2_CHAPTER_3) {
            return;
        }

        FloorTwoSeaSavedData sea = FloorTwoSeaSavedData.get(player.f_8924_);
        // Unlike legacySeaAdmission, the sea phase is ignored here; only an existing session and
        // membership count.
        boolean legacySeaParticipant = sea.sessionId() != null
            && sea.containsParticipant(player.m_20148_());
        // Participants of an existing sea session keep it instead of boarding.
        if (legacySeaParticipant && !data.retryPending(player.m_20148_())) {
            data.grandfatherSeaParticipant(player.m_20148_());
            return;
        }
        if (!data.aboard(player.m_20148_()) && !data.boardingRequested(player.m_20148_())) {
            data.requestBoarding(player.m_20148_());
        }
        boolean inside = insideShip(player);
        // chapterThree is passed as true because every other stage has already returned above.
        if (shouldEnterShip(true, legacySeaParticipant,
            data.boardingRequested(player.m_20148_()), data.retryPending(player.m_20148_()),
            data.aboard(player.m_20148_()), data.readyForSea(player.m_20148_()), inside)) {
            // A pending retry picks the RETRY arrival messages; every other entry uses
            // AFTER_BARRIER.
            enterQueuedShip(player, data,
                data.retryPending(player.m_20148_()) ? ShipArrival.RETRY : ShipArrival.AFTER_BARRIER);
        }
    }

    /**
     * Moves a player who already acknowledged the post-barrier dialogue to Chapter 3. If
     * requestBoarding returns false nothing happens, and the flush runs only when the player ends
     * up in Chapter 3.
     */
    private static void recoverAcknowledgedDeparture(
        ServerPlayer player,
        FloorTwoShipSavedData data
    ) {
        if (!data.requestBoarding(player.m_20148_())) {
            return;
        }
        if (TowerPlayerService.advanceFloorTwoChapter3(player)
            || storyStage(player) == StoryStage.F2_CHAPTER_3) {
            TowerCheckpointService.flushAfterMutation(player);
        }
    }

    /**
     * Starts or keeps the build going on each call. While the ship is not ready, a build report is
     * sent only when the m_129783_ level's tick value is a multiple of 100, for example 300 but
     * not 310.
     */
    private static void enterQueuedShip(
        ServerPlayer player,
        FloorTwoShipSavedData data,
        ShipArrival arrival
    ) {
        FloorTwoShipBuilder.ensureReady(player.f_8924_);
        if (!FloorTwoShipBuilder.isReady(player.f_8924_)) {
            if (player.f_8924_.m_129783_().m_46467_() % BUILD_REPORT_TICKS == 0L) {
                reportBuild(player);
            }
            return;
        }
        enterShip(player, data, arrival);
    }

    /**
     * Sets up the scene for the current battle before teleporting to the ship entry, so the actors
     * are in place on arrival. Then it clears velocity, applies two 160- and 100-tick effects,
     * records aboard or final aboard, flushes and sends the arrival messages.
     */
    private static void enterShip(
        ServerPlayer player,
        FloorTwoShipSavedData data,
        ShipArrival arrival
    ) {
        if (!player.m_6084_() || !FloorTwoShipBuilder.isReady(player.f_8924_)) {
            return;
        }
        ServerLevel floor = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (floor == null) {
            return;
        }
        FloorTwoShipSceneController.ensureShipScene(floor,
            FloorTwoBattleSavedData.get(player.f_8924_).battleId());
        Vec3 entry = Vec3.m_82539_(FloorTwoShipBlueprint.PLAYER_ENTRY);
        player.m_8999_(floor, entry.f_82479_, entry.f_82480_, entry.f_82481_, 180.0F, 0.0F);
        player.m_20256_(Vec3.f_82478_);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 160, 4, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1, false, false));
        // A return after the sea is recorded separately from the other arrivals, and the final
        // Evankhell dialogue depends on it.
        if (arrival == ShipArrival.AFTER_SEA) {
            data.markFinalAboard(player.m_20148_());
        } else {
            data.markAboard(player.m_20148_());
        }
        TowerCheckpointService.flushAfterMutation(player);
        player.m_213846_(Component.m_237115_(arrival.messageKey)
            .m_130944_(arrival == ShipArrival.RETRY ? ChatFormatting.GOLD : ChatFormatting.AQUA,
                ChatFormatting.BOLD));
        player.m_213846_(Component.m_237115_(arrival.evankhellMessageKey)
            .m_130940_(ChatFormatting.YELLOW));
        player.m_6330_(SoundEvents.f_11860_, SoundSource.PLAYERS, 0.75F, 1.2F);
    }

    private static void reportBuild(ServerPlayer player) {
        FloorBuildStatus status = FloorTwoShipBuilder.status(player.f_8924_);
        // A BLOCKED phase reports the status detail in red; any other phase reports the progress
        // percent in aqua.
        Component message = status.phase() == FloorBuildPhase.BLOCKED
            ? Component.m_237110_("message.tog_ascension.floor_two.ship.build_blocked",
                status.detail()).m_130940_(ChatFormatting.RED)
            : Component.m_237110_("message.tog_ascension.floor_two.ship.building",
                status.progressPercent()).m_130940_(ChatFormatting.AQUA);
        player.m_5661_(message, true);
    }

    /**
     * Draws markers only for players who are aboard, on floor two and inside the ship bounds. The
     * Evankhell, Khun and eight regular actors are looked up by their battle-bound identities.
     */
    private static void emitInteractionMarkers(
        MinecraftServer server,
        ServerLevel floor,
        UUID battleId,
        FloorTwoShipSavedData data
    ) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID playerId = player.m_20148_();
            if (!data.aboard(playerId)
                || !player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)
                || !FloorTwoShipBlueprint.containsWorldPosition(player.m_20183_())) {
                continue;
            }
            StoryStage stage = storyStage(player);
            Entity evankhell = floor.m_8791_(FloorTwoShipSceneController.identityFor(
                battleId, "evankhell"));
            // Evankhell gets a marker in three cases. First, a Chapter 2 player who is not yet
            // authorized. Second, a Chapter 3 player who is unbriefed, has a retry pending, or has
            // five conversations but no sea readiness. Third, a passed player who has not been
            // debriefed. Example: a briefed Chapter 3 player with 3 conversations sees no
            // Evankhell marker, only markers over unspoken regulars.
            boolean evankhellNeedsAttention =
                (stage == StoryStage.F2_CHAPTER_2 && !data.readyForShinsoo(playerId))
                    || (stage == StoryStage.F2_CHAPTER_3
                        && (!data.hasEvankhellBriefing(playerId)
                            || data.retryPending(playerId)
                            || (!data.readyForSea(playerId)
                                && data.conversationCount(playerId) >= 5)))
                    || (stage == StoryStage.F2_PASSED && !data.finalDebriefed(playerId));
            // The actor lookup can return null before the scene exists; a missing actor simply
            // gets no marker.
            if (evankhell != null && evankhellNeedsAttention) {
                emitQuestionMark(floor, player, evankhell);
            }
            if (!data.hasSpokenToKhun(playerId)) {
                Entity khun = floor.m_8791_(FloorTwoShipSceneController.identityFor(
                    battleId, "khun"));
                if (khun != null) {
                    emitQuestionMark(floor, player, khun);
                }
            }
            for (int slot = 0; slot < 8; slot++) {
                if (data.hasSpokenToRegular(playerId, slot)) {
                    continue;
                }
                Entity regular = floor.m_8791_(
                    FloorTwoShipSceneController.regularIdentityFor(battleId, slot));
                if (regular != null) {
                    emitQuestionMark(floor, player, regular);
                }
            }
        }
    }

    /**
     * The origin sits above the entity by its m_20206_ value plus 0.55. Only x and y vary per
     * point, so the glyph lies in a plane at the entity's z. Each call names the viewing player
     * and emits one particle with a 0.015 spread and zero speed.
     */
    private static void emitQuestionMark(
        ServerLevel level,
        ServerPlayer viewer,
        Entity entity
    ) {
        double x = entity.m_20185_();
        double y = entity.m_20186_() + entity.m_20206_() + 0.55D;
        double z = entity.m_20189_();
        for (double[] point : QUESTION_MARK_POINTS) {
            level.m_8624_(viewer, INTERACTION_MARKER,
                true, x + point[0], y + point[1], z,
                1, 0.015D, 0.015D, 0.015D, 0.0D);
        }
    }

    /**
     * Only for a Chapter 2 player passing m_6084_. It teleports to the hall entry facing yaw 180
     * and clears velocity, but changes no saved data and does not flush the checkpoint.
     */
    private static boolean enterShinsooHall(ServerPlayer player) {
        if (!player.m_6084_() || storyStage(player) != StoryStage.F2_CHAPTER_2) {
            return false;
        }
        ServerLevel floor = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (floor == null) {
            return false;
        }
        Vec3 entry = Vec3.m_82539_(FloorTwoBlueprint.HALL_PLAYER_ENTRY);
        player.m_8999_(floor, entry.f_82479_, entry.f_82480_, entry.f_82481_, 180.0F, 0.0F);
        player.m_20256_(Vec3.f_82478_);
        player.m_213846_(
            Component.m_237115_("message.tog_ascension.floor_two.ship.depart_shinsoo")
                .m_130940_(ChatFormatting.AQUA)
        );
        return true;
    }

    /**
     * True only on floor two and within the ship blueprint bounds; the same floor coordinates in
     * any other level do not count.
     */
    private static boolean insideShip(ServerPlayer player) {
        return player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)
            && FloorTwoShipBlueprint.containsWorldPosition(player.m_20183_());
    }

    /**
     * Per-player acknowledgment or crossing counts, and so does a test phase of RAISING, CROSSING
     * or COMPLETE. The phase is shared, so once it reaches those phases every participant is
     * treated as started.
     */
    private static boolean wallAttemptAlreadyStarted(
        FloorTwoShinsooTestSavedData test,
        UUID playerId
    ) {
        return test.hasAcknowledgedPlayer(playerId) || test.hasPlayerCrossed(playerId)
            || test.phase() == FloorTwoShinsooTestSavedData.Phase.RAISING
            || test.phase() == FloorTwoShinsooTestSavedData.Phase.CROSSING
            || test.phase() == FloorTwoShinsooTestSavedData.Phase.COMPLETE;
    }

    @Nullable
    private static StoryStage storyStage(ServerPlayer player) {
        return TowerPlayerService.find(player).map(ITowerPlayerData::storyStage).orElse(null);
    }

    /**
     * Pairs the arrival message with the follow-up Evankhell hint for each way of reaching the
     * ship; enterShip also uses AFTER_SEA to choose final-aboard marking.
     */
    private enum ShipArrival {
        AFTER_PLAIN("message.tog_ascension.floor_two.ship.arrival_after_plain",
            "message.tog_ascension.floor_two.ship.find_evankhell_barrier"),
        AFTER_BARRIER("message.tog_ascension.floor_two.ship.arrival_after_barrier",
            "message.tog_ascension.floor_two.ship.find_evankhell"),
        RETRY("message.tog_ascension.floor_two.ship.retry_arrival",
            "message.tog_ascension.floor_two.ship.find_evankhell"),
        AFTER_SEA("message.tog_ascension.floor_two.ship.arrival_after_sea",
            "message.tog_ascension.floor_two.ship.find_evankhell_final");

        private final String messageKey;
        private final String evankhellMessageKey;

        ShipArrival(String messageKey, String evankhellMessageKey) {
            this.messageKey = messageKey;
            this.evankhellMessageKey = evankhellMessageKey;
        }
    }
}
