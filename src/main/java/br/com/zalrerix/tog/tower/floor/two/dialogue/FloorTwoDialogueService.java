/*
 * Builds the Floor 2 dialogue sequences, sends them to a player and remembers the one sequence
 * each player is viewing, so that later completion, choice and cancel packets can be checked
 * against what the server actually sent. Each open* method goes through open, which refuses a new
 * sequence while the player already has one, so any earlier dialogue must be finished, chosen,
 * cancelled or closed first. A completion counts only when the reported step is the last step of
 * the stored sequence and that step has no choices. The sequence id is then mapped to a
 * CompletionAck value, and that value picks one save-data or ship-service call. The Khun offer
 * also stores the target entity's UUID in a second map, which handleDialogueChoice reads once when
 * the player answers.
 */
package br.com.zalrerix.tog.tower.floor.two.dialogue;

import br.com.zalrerix.tog.dialogue.DialogueSequence;
import br.com.zalrerix.tog.dialogue.DialogueSequence.Choice;
import br.com.zalrerix.tog.dialogue.DialogueSequence.Sequence;
import br.com.zalrerix.tog.dialogue.DialogueSequence.Speaker;
import br.com.zalrerix.tog.dialogue.DialogueSequence.Step;
import br.com.zalrerix.tog.dialogue.network.CloseDialogueS2C;
import br.com.zalrerix.tog.dialogue.network.OpenDialogueS2C;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.npc.icon.TowerIconProfile;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBattleSavedData;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoKhunService;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoShinsooTestSavedData;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoShinsooTestService;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Builds Floor 2 dialogue packets and owns their short-lived server pairing. */
public final class FloorTwoDialogueService {

    /**
     * Public sequence ids. Each one begins with SEQUENCE_PREFIX, so isFloorTwoSequence claims it.
     * completionAck and shipRegularSlot match these exact strings, so renaming an id changes which
     * completion side effect runs, or stops it running.
     */
    public static final String RANKER_BRIEFING = "floor_two_ranker_briefing";
    public static final String RANKER_REINFORCEMENTS = "floor_two_ranker_reinforcements";
    public static final String RANKER_RELEASE = "floor_two_ranker_release";
    public static final String EVANKHELL_HALL = "floor_two_evankhell_hall";
    public static final String EVANKHELL_HALL_IRREGULAR = "floor_two_evankhell_hall_irregular";
    public static final String EVANKHELL_INTERACTION = "floor_two_evankhell_interaction";
    public static final String EVANKHELL_COMPLETION = "floor_two_evankhell_completion";
    public static final String KHUN_OFFER = "floor_two_khun_offer";
    public static final String POST_BARRIER_EVANKHELL = "floor_two_post_barrier_evankhell";
    public static final String SHIP_EVANKHELL_SHINSOO = "floor_two_ship_evankhell_shinsoo";
    public static final String SHIP_EVANKHELL_PROGRESS = "floor_two_ship_evankhell_progress";
    public static final String SHIP_EVANKHELL_READY = "floor_two_ship_evankhell_ready";
    public static final String SHIP_EVANKHELL_RETRY = "floor_two_ship_evankhell_retry";
    public static final String SHIP_EVANKHELL_AFTER = "floor_two_ship_evankhell_after";
    public static final String SHIP_EVANKHELL_FINAL = "floor_two_ship_evankhell_final";
    public static final String SHIP_KHUN = "floor_two_ship_khun";
    /**
     * Followed by a slot number from 0 to 7, e.g. slot 3 gives "floor_two_ship_regular_3".
     * shipRegularSlot parses the slot back out of the id.
     */
    public static final String SHIP_REGULAR_PREFIX = "floor_two_ship_regular_";

    /**
     * Shared start of every id above. The public handlers return false for ids without it, leaving
     * those packets to other code.
     */
    private static final String SEQUENCE_PREFIX = "floor_two_";
    private static final String ANIMATION_TALK_CONFIDENT = "talk_confident";
    private static final String ANIMATION_TALK_CAUTIOUS = "talk_cautious";
    /**
     * Compared against player.m_20280_(evankhell) in tryInteract. 36.0 is 6 squared.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 36.0;
    /**
     * At most one pending sequence per player UUID. Only open adds entries. Entries are removed by
     * a valid completion, a valid choice, the cancel and close methods, or clearAll. While an
     * entry exists, open refuses every new sequence for that player.
     */
    private static final Map<UUID, Sequence> ACTIVE_SEQUENCES = new HashMap<>();
    /**
     * Maps a player's UUID to the UUID of the Khun entity whose offer that player is viewing. It
     * is written only after the offer opens successfully and is consumed when a valid choice
     * arrives.
     */
    private static final Map<UUID, UUID> KHUN_TARGETS = new HashMap<>();

    private FloorTwoDialogueService() {}

    /**
     * Each open* method builds a fresh sequence from its arguments. It returns false and sends
     * nothing when the player already has an active sequence.
     */
    public static boolean openRankerBriefing(ServerPlayer player,
                                             int initialRegulars,
                                             int survivorTarget) {
        return open(player, rankerBriefingSequence(initialRegulars, survivorTarget));
    }

    public static boolean openRankerReinforcements(ServerPlayer player,
                                                   int reinforcementRegulars,
                                                   int totalRegulars) {
        return open(player, rankerReinforcementsSequence(reinforcementRegulars, totalRegulars));
    }

    public static boolean openRankerRelease(ServerPlayer player, int survivorTarget) {
        return open(player, rankerReleaseSequence(survivorTarget));
    }

    /**
     * Irregular players get the variant that swaps the aptitude line for the irregular line. Both
     * ids complete to SHINSOO_BARRIER, so either one acknowledges the barrier briefing.
     */
    public static boolean openEvankhellHall(ServerPlayer player, int survivors) {
        return open(player, FloorTwoShinsooTestService.isIrregular(player)
                ? evankhellHallIrregularSequence(survivors) : evankhellHallSequence(survivors));
    }

    public static boolean openEvankhellCompletion(ServerPlayer player) {
        return open(player, evankhellCompletionSequence());
    }

    public static boolean openKhunOffer(ServerPlayer player, TowerIconEntity khun) {
        // A null entity, or a failed canOfferKhunGame check, returns false before any state is
        // touched.
        if (khun == null || !FloorTwoShinsooTestService.canOfferKhunGame(player, khun)) {
            return false;
        }
        // The target is recorded only after open succeeds. If open is refused, a Khun target
        // stored for that player's earlier offer stays in place.
        if (!open(player, khunOfferSequence())) {
            return false;
        }
        KHUN_TARGETS.put(player.m_20148_(), khun.m_20148_());
        return true;
    }

    public static boolean openPostBarrierEvankhell(ServerPlayer player) {
        return open(player, postBarrierEvankhellSequence());
    }

    public static boolean openShipEvankhellProgress(ServerPlayer player, int spoken, int remaining) {
        return open(player, shipEvankhellProgressSequence(spoken, remaining));
    }

    public static boolean openShipEvankhellShinsoo(ServerPlayer player) {
        return open(player, shipEvankhellShinsooSequence());
    }

    public static boolean openShipEvankhellReady(ServerPlayer player) {
        return open(player, shipEvankhellReadySequence());
    }

    public static boolean openShipEvankhellRetry(ServerPlayer player) {
        return open(player, shipEvankhellRetrySequence());
    }

    public static boolean openShipEvankhellAfter(ServerPlayer player) {
        return open(player, shipEvankhellAfterSequence());
    }

    public static boolean openShipEvankhellFinal(ServerPlayer player) {
        return open(player, shipEvankhellFinalSequence());
    }

    public static boolean openShipKhun(ServerPlayer player) {
        return open(player, shipKhunSequence());
    }

    /**
     * Slots outside 0..7 are refused here. This is the same range shipRegularSlot accepts, so
     * every regular dialogue that opens can be mapped back to its slot when it completes.
     */
    public static boolean openShipRegular(ServerPlayer player, int slot) {
        if (slot < 0 || slot >= 8) return false;
        return open(player, shipRegularSequence(slot));
    }

    /** Handles a player interacting with Evankhell in the Floor 2 hall, opening the matching dialogue. */
    public static boolean tryInteract(TowerIconEntity evankhell, ServerPlayer player) {
        // Three guards apply: the entity's profile must be EVANKHELL, the player's level key must
        // equal FLOOR_TWO, and m_20280_ must not exceed 36.0. Failing any of them returns false
        // with nothing sent.
        if (evankhell.profile() != TowerIconProfile.EVANKHELL
                || !player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)
                || player.m_20280_(evankhell) > MAX_INTERACTION_DISTANCE_SQUARED) {
            return false;
        }

        // Interaction is allowed only during the HALL phase and only for players listed as
        // participants of the current battle.
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        if (battle.phase() != FloorTwoBattleSavedData.Phase.HALL
                || !battle.containsParticipant(player.m_20148_())) {
            return false;
        }

        FloorTwoShinsooTestSavedData shinsoo = FloorTwoShinsooTestSavedData.get(player.f_8924_);
        // The post-barrier talk takes priority. It requires a non-null battle id that matches the
        // shinsoo test data's id, a player who has crossed, and no acknowledgement yet. A null
        // battle id skips this branch.
        if (battle.battleId() != null
                && battle.battleId().equals(shinsoo.battleId())
                && shinsoo.hasPlayerCrossed(player.m_20148_())
                && !shinsoo.hasAcknowledgedPostBarrier(player.m_20148_())) {
            return openPostBarrierEvankhell(player);
        }
        if (FloorTwoShinsooTestService.needsBriefingAcknowledgement(player)) {
            // The survivors argument is combatantCount() + 1. For example, 4 combatants shows 5 in
            // the first hall line.
            return openEvankhellHall(player, battle.combatantCount() + 1);
        }
        // Fallback when no briefing is pending. completionAck gives NONE for this id, so finishing
        // it changes no state.
        return open(player, evankhellInteractionSequence(FloorTwoShinsooTestService.isIrregular(player)));
    }

    /** Applies completion side effects for Floor 2 sequences only. */
    public static boolean handleDialogueCompletion(ServerPlayer player, String sequenceId,
                                                   int completedStep, boolean finished) {
        // Ids outside Floor 2 return false so the caller can route them elsewhere. Floor 2 ids
        // return true even when the packet is ignored.
        if (!isFloorTwoSequence(sequenceId)) return false;
        Sequence active = ACTIVE_SEQUENCES.get(player.m_20148_());
        // The packet is ignored unless finished is set, the stored sequence has the same id,
        // completedStep is the last index, and that step has no choices. For example, the hall
        // briefing has 7 steps, so only completedStep 6 counts. The Khun offer's last step has
        // choices, so it never completes here and ends through handleDialogueChoice instead. An
        // ignored packet leaves the session in place.
        if (!finished || active == null || !active.sequenceId().equals(sequenceId)
                || completedStep != active.steps().size() - 1 || !active.steps().get(completedStep).choices().isEmpty()) {
            return true;
        }
        // The entry is removed before the side effects run. Any open call made after this point is
        // therefore not refused because of the finished sequence.
        ACTIVE_SEQUENCES.remove(player.m_20148_());

        // Completion flags are written only when the final authored line completes against
        // the retained server sequence; a stale/off-by-one packet must not advance Hall.
        switch (completionAck(sequenceId)) {
            case BRIEFING -> FloorTwoBattleSavedData.get(player.f_8924_).acknowledgeBriefing(player.m_20148_());
            case RELEASE -> FloorTwoBattleSavedData.get(player.f_8924_).acknowledgeRelease(player.m_20148_());
            case SHINSOO_BARRIER -> FloorTwoShinsooTestService.acknowledgeBriefing(player);
            case POST_BARRIER -> FloorTwoShipService.completePostBarrierDialogue(player);
            case SHIP_SHINSOO -> FloorTwoShipService.authorizeShinsooFromEvankhell(player);
            case SHIP_BRIEFING -> FloorTwoShipService.completeShipEvankhellBriefing(player);
            case SHIP_KHUN -> FloorTwoShipService.completeShipKhunDialogue(player);
            case SHIP_SEA -> FloorTwoShipService.authorizeSeaFromEvankhell(player);
            case SHIP_FINAL -> FloorTwoShipService.completeFinalDebrief(player);
            case NONE -> {
            }
        }
        // Regular-crew ids map to NONE above, so their slot is handled separately. A return of -1
        // means the id is not a regular-crew id.
        int regularSlot = shipRegularSlot(sequenceId);
        if (regularSlot >= 0) FloorTwoShipService.completeRegularDialogue(player, regularSlot);
        return true;
    }

    /**
     * Routes through the id-checked cancel, so a late cancel for an earlier dialogue cannot remove
     * a newer one.
     */
    public static boolean handleDialogueCancel(ServerPlayer player, String sequenceId) {
        if (!isFloorTwoSequence(sequenceId)) return false;
        cancel(player.m_20148_(), sequenceId);
        return true;
    }

    public static boolean handleDialogueChoice(ServerPlayer player, String sequenceId,
                                               int stepIndex, String choiceId) {
        if (!isFloorTwoSequence(sequenceId)) return false;
        // The choice is accepted only if the id matches the stored sequence, stepIndex is within
        // 0..size-1, and choiceId is one of that step's choice ids. Otherwise the packet is
        // ignored and the session stays.
        Sequence active = ACTIVE_SEQUENCES.get(player.m_20148_());
        if (active == null || !active.sequenceId().equals(sequenceId)
                || stepIndex < 0 || stepIndex >= active.steps().size()) return true;
        if (active.steps().get(stepIndex).choices().stream()
                .noneMatch(choice -> choice.id().equals(choiceId))) return true;

        // Any accepted choice ends the sequence. For the Khun offer the stored target is always
        // consumed, but the game opens only for "play" and only when a target was recorded.
        // "decline" just clears both entries.
        ACTIVE_SEQUENCES.remove(player.m_20148_());
        if (FloorTwoDialogueService.KHUN_OFFER.equals(sequenceId)) {
            UUID khunId = KHUN_TARGETS.remove(player.m_20148_());
            if ("play".equals(choiceId) && khunId != null) FloorTwoKhunService.openGame(player, khunId);
        }
        return true;
    }

    /**
     * Drops both entries for the player without checking the id and without sending anything to
     * the client.
     */
    public static void cancel(UUID playerId) {
        ACTIVE_SEQUENCES.remove(playerId);
        KHUN_TARGETS.remove(playerId);
    }

    /** Expires a sequence only when its authored id still owns the dialogue pairing. */
    public static void cancel(UUID playerId, String expectedSequenceId) {
        // The Khun target is cleared only when the expected id was the active sequence and was
        // actually removed.
        if (cancelExpected(ACTIVE_SEQUENCES, playerId, expectedSequenceId)) KHUN_TARGETS.remove(playerId);
    }

    /**
     * The close packet is sent even when cancel removed nothing because the id no longer matched.
     * The client is still told to close that id.
     */
    public static void closeExpected(ServerPlayer player, String expectedSequenceId) {
        cancel(player.m_20148_(), expectedSequenceId);
        TogNetwork.sendCloseDialogue(player, new CloseDialogueS2C(expectedSequenceId));
    }

    public static void closeActive(ServerPlayer player) {
        // Removes whatever is active, whatever its id. A close packet goes out only if a sequence
        // was present, and it carries that sequence's own id.
        Sequence active = ACTIVE_SEQUENCES.remove(player.m_20148_());
        KHUN_TARGETS.remove(player.m_20148_());
        if (active != null) TogNetwork.sendCloseDialogue(player, new CloseDialogueS2C(active.sequenceId()));
    }

    /**
     * Wipes the state of every player at once. Every session and every Khun target is lost.
     */
    public static void clearAll() {
        ACTIVE_SEQUENCES.clear();
        KHUN_TARGETS.clear();
    }

    /**
     * The sequence factories below pass a speaker, translation key, animation name, sound id and
     * literal arguments into each step, and null as the Sequence's last argument. The number of
     * steps matters, because completion is accepted only on the last index.
     */
    static Sequence rankerBriefingSequence(int initialRegulars, int survivorTarget) {
        return new Sequence(RANKER_BRIEFING, List.of(
                step(Speaker.RANKER, "dialogue.tog_ascension.floor_two.ranker.briefing_1",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.beacon.ambient",
                        DialogueSequence.literalArgument(initialRegulars),
                        DialogueSequence.literalArgument(survivorTarget)),
                step(Speaker.RANKER, "dialogue.tog_ascension.floor_two.ranker.briefing_2",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.amethyst_block.resonate")), null);
    }

    static Sequence rankerReinforcementsSequence(int reinforcementRegulars, int totalRegulars) {
        return new Sequence(RANKER_REINFORCEMENTS, List.of(step(Speaker.RANKER,
                "dialogue.tog_ascension.floor_two.ranker.reinforcements", ANIMATION_TALK_CONFIDENT,
                "minecraft:block.respawn_anchor.charge",
                DialogueSequence.literalArgument(reinforcementRegulars),
                DialogueSequence.literalArgument(totalRegulars))), null);
    }

    static Sequence rankerReleaseSequence(int survivorTarget) {
        return new Sequence(RANKER_RELEASE, List.of(step(Speaker.RANKER,
                "dialogue.tog_ascension.floor_two.ranker.release", ANIMATION_TALK_CONFIDENT,
                "minecraft:block.anvil.land", DialogueSequence.literalArgument(survivorTarget))), null);
    }

    /**
     * The literals 6 and 12 are fixed arguments for the barrier lines. survivors fills the first
     * line.
     */
    static Sequence evankhellHallSequence(int survivors) {
        return new Sequence(EVANKHELL_HALL, List.of(
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.hall_1",
                        ANIMATION_TALK_CONFIDENT, "minecraft:item.firecharge.use",
                        DialogueSequence.literalArgument(survivors)),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.hall_2",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.fire.ambient"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.shinsoo_lore",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.conduit.ambient"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.barrier_blocks",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.amethyst_block.chime",
                        DialogueSequence.literalArgument(6)),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.barrier_aptitude",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.beacon.ambient"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.barrier_rules",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.beacon.power_select",
                        DialogueSequence.literalArgument(12)),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.next_test",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.portal.trigger")), null);
    }

    /** Irregular variant of the hall briefing: drops the aptitude line and adds the irregular line. */
    static Sequence evankhellHallIrregularSequence(int survivors) {
        return new Sequence(EVANKHELL_HALL_IRREGULAR, List.of(
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.hall_1",
                        ANIMATION_TALK_CONFIDENT, "minecraft:item.firecharge.use",
                        DialogueSequence.literalArgument(survivors)),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.hall_2",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.fire.ambient"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.shinsoo_lore",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.conduit.ambient"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.barrier_blocks",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.amethyst_block.chime",
                        DialogueSequence.literalArgument(6)),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.barrier_rules",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.beacon.power_select",
                        DialogueSequence.literalArgument(12)),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.irregular",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.amethyst_block.resonate"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.next_test",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.portal.trigger")), null);
    }

    static Sequence evankhellCompletionSequence() {
        return new Sequence(EVANKHELL_COMPLETION, List.of(
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.complete_1",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.beacon.deactivate"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.complete_2",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.portal.travel")), null);
    }

    /**
     * Both variants share EVANKHELL_INTERACTION as their id. Only the second step's translation
     * key depends on irregular.
     */
    static Sequence evankhellInteractionSequence(boolean irregular) {
        return new Sequence(EVANKHELL_INTERACTION, List.of(
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.evankhell.interaction_1",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.fire.ambient"),
                step(Speaker.EVANKHELL, irregular ? "dialogue.tog_ascension.floor_two.evankhell.interaction_irregular"
                                : "dialogue.tog_ascension.floor_two.evankhell.interaction_2",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.amethyst_block.resonate")), null);
    }

    /**
     * The no-argument overload returns the non-irregular variant.
     */
    static Sequence evankhellInteractionSequence() {
        return evankhellInteractionSequence(false);
    }

    /**
     * The second step is built with Step directly because it needs the two choices "play" and
     * "decline". The step helper always passes an empty choice list. Because that step is last and
     * has choices, this sequence can end only through a choice.
     */
    static Sequence khunOfferSequence() {
        return new Sequence(KHUN_OFFER, List.of(
                step(Speaker.KHUN, "dialogue.tog_ascension.floor_two.khun.offer_1",
                        ANIMATION_TALK_CAUTIOUS, "minecraft:item.bundle.insert"),
                new Step(Speaker.KHUN, "dialogue.tog_ascension.floor_two.khun.offer_2",
                        ANIMATION_TALK_CAUTIOUS, "minecraft:block.amethyst_block.resonate", List.of(), List.of(
                        new Choice("play", "dialogue.tog_ascension.floor_two.khun.choice.play"),
                        new Choice("decline", "dialogue.tog_ascension.floor_two.khun.choice.decline")))), null);
    }

    static Sequence postBarrierEvankhellSequence() {
        return new Sequence(POST_BARRIER_EVANKHELL, List.of(
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.post_barrier.1",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.beacon.deactivate"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.post_barrier.2",
                        ANIMATION_TALK_CONFIDENT, "minecraft:item.bundle.remove_one"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.post_barrier.3",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.portal.travel")), null);
    }

    static Sequence shipEvankhellShinsooSequence() {
        return new Sequence(SHIP_EVANKHELL_SHINSOO, List.of(
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.shinsoo_1",
                        ANIMATION_TALK_CONFIDENT, "minecraft:entity.player.levelup"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.shinsoo_2",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.amethyst_block.resonate"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.shinsoo_3",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.beacon.ambient"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.shinsoo_4",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.portal.trigger")), null);
    }

    /**
     * Both counts are clamped to 0..5. For example, spoken 7 and remaining -2 become 5 and 0. A
     * clamped spoken of 0 gives the three-line welcome; otherwise the two progress lines are used.
     * Both share one id, so completion maps to SHIP_BRIEFING either way, and the literal 5 is
     * fixed in both.
     */
    static Sequence shipEvankhellProgressSequence(int spoken, int remaining) {
        int safeSpoken = Math.max(0, Math.min(5, spoken));
        int safeRemaining = Math.max(0, Math.min(5, remaining));
        if (safeSpoken == 0) {
            return new Sequence(SHIP_EVANKHELL_PROGRESS, List.of(
                    step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.welcome_1",
                            ANIMATION_TALK_CONFIDENT, "minecraft:block.beacon.ambient"),
                    step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.welcome_2",
                            ANIMATION_TALK_CONFIDENT, "minecraft:block.amethyst_block.resonate"),
                    step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.mission",
                            ANIMATION_TALK_CONFIDENT, "minecraft:block.beacon.power_select",
                            DialogueSequence.literalArgument(5))), null);
        }
        return new Sequence(SHIP_EVANKHELL_PROGRESS, List.of(
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.progress_1",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.amethyst_block.chime",
                        DialogueSequence.literalArgument(safeSpoken),
                        DialogueSequence.literalArgument(5)),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.progress_2",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.beacon.ambient",
                        DialogueSequence.literalArgument(safeRemaining))), null);
    }

    static Sequence shipEvankhellReadySequence() {
        return new Sequence(SHIP_EVANKHELL_READY, List.of(
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.ready_1",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.beacon.activate"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.ready_2",
                        ANIMATION_TALK_CONFIDENT, "minecraft:entity.guardian.ambient"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.ready_3",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.portal.trigger")), null);
    }

    static Sequence shipEvankhellRetrySequence() {
        return new Sequence(SHIP_EVANKHELL_RETRY, List.of(
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.retry_1",
                        ANIMATION_TALK_CONFIDENT, "minecraft:item.firecharge.use"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.retry_2",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.portal.trigger")), null);
    }

    static Sequence shipEvankhellAfterSequence() {
        return new Sequence(SHIP_EVANKHELL_AFTER, List.of(
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.after_1",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.fire.ambient"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.after_2",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.conduit.ambient")), null);
    }

    static Sequence shipEvankhellFinalSequence() {
        return new Sequence(SHIP_EVANKHELL_FINAL, List.of(
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.final_1",
                        ANIMATION_TALK_CONFIDENT, "minecraft:entity.player.levelup"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.final_2",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.beacon.activate"),
                step(Speaker.EVANKHELL, "dialogue.tog_ascension.floor_two.ship.evankhell.final_3",
                        ANIMATION_TALK_CONFIDENT, "minecraft:block.portal.travel")), null);
    }

    static Sequence shipKhunSequence() {
        return new Sequence(SHIP_KHUN, List.of(
                step(Speaker.KHUN, "dialogue.tog_ascension.floor_two.ship.khun.1",
                        ANIMATION_TALK_CAUTIOUS, "minecraft:block.amethyst_block.resonate"),
                step(Speaker.KHUN, "dialogue.tog_ascension.floor_two.ship.khun.2",
                        ANIMATION_TALK_CAUTIOUS, "minecraft:block.beacon.ambient"),
                step(Speaker.KHUN, "dialogue.tog_ascension.floor_two.ship.khun.3",
                        ANIMATION_TALK_CAUTIOUS, "minecraft:item.bundle.insert")), null);
    }

    /**
     * The translation keys embed the slot. For example, slot 2 gives
     * "dialogue.tog_ascension.floor_two.ship.regular.2.1" through "...2.3". The id gets the same
     * number appended to SHIP_REGULAR_PREFIX.
     */
    static Sequence shipRegularSequence(int slot) {
        return new Sequence(SHIP_REGULAR_PREFIX + slot, List.of(
                step(Speaker.REGULAR, "dialogue.tog_ascension.floor_two.ship.regular." + slot + ".1",
                        ANIMATION_TALK_CAUTIOUS, "minecraft:block.amethyst_block.chime"),
                step(Speaker.REGULAR, "dialogue.tog_ascension.floor_two.ship.regular." + slot + ".2",
                        ANIMATION_TALK_CAUTIOUS, "minecraft:block.beacon.ambient"),
                step(Speaker.REGULAR, "dialogue.tog_ascension.floor_two.ship.regular." + slot + ".3",
                        ANIMATION_TALK_CAUTIOUS, "minecraft:entity.experience_orb.pickup")), null);
    }

    /**
     * Returns false for null, so a packet with no id is never treated as a Floor 2 dialogue.
     */
    static boolean isFloorTwoSequence(String sequenceId) {
        return sequenceId != null && sequenceId.startsWith(SEQUENCE_PREFIX);
    }

    /**
     * Ids not listed here map to NONE: reinforcements, Evankhell completion, interaction, Khun
     * offer, ship after, and every regular-crew id. Ready and retry both map to SHIP_SEA, and both
     * hall variants map to SHINSOO_BARRIER.
     */
    static CompletionAck completionAck(String sequenceId) {
        if (RANKER_BRIEFING.equals(sequenceId)) return CompletionAck.BRIEFING;
        if (RANKER_RELEASE.equals(sequenceId)) return CompletionAck.RELEASE;
        if (EVANKHELL_HALL.equals(sequenceId) || EVANKHELL_HALL_IRREGULAR.equals(sequenceId))
            return CompletionAck.SHINSOO_BARRIER;
        if (POST_BARRIER_EVANKHELL.equals(sequenceId)) return CompletionAck.POST_BARRIER;
        if (SHIP_EVANKHELL_SHINSOO.equals(sequenceId)) return CompletionAck.SHIP_SHINSOO;
        if (SHIP_EVANKHELL_PROGRESS.equals(sequenceId)) return CompletionAck.SHIP_BRIEFING;
        if (SHIP_KHUN.equals(sequenceId)) return CompletionAck.SHIP_KHUN;
        if (SHIP_EVANKHELL_READY.equals(sequenceId) || SHIP_EVANKHELL_RETRY.equals(sequenceId))
            return CompletionAck.SHIP_SEA;
        if (SHIP_EVANKHELL_FINAL.equals(sequenceId)) return CompletionAck.SHIP_FINAL;
        return CompletionAck.NONE;
    }

    /**
     * Parses the text after the prefix and keeps it only if it is in 0..7. For example,
     * "floor_two_ship_regular_3" gives 3, "..._12" gives -1, "..._-1" gives -1, and "..._x" throws
     * NumberFormatException, which is caught and gives -1.
     */
    static int shipRegularSlot(String sequenceId) {
        if (sequenceId == null || !sequenceId.startsWith(SHIP_REGULAR_PREFIX)) return -1;
        try {
            int slot = Integer.parseInt(sequenceId.substring(SHIP_REGULAR_PREFIX.length()));
            return slot >= 0 && slot < 8 ? slot : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** Removes a session only if the expected authored id is still current. */
    static boolean cancelExpected(Map<UUID, Sequence> sessions, UUID playerId, String expectedSequenceId) {
        Sequence active = sessions.get(playerId);
        if (active == null || !active.sequenceId().equals(expectedSequenceId)) return false;
        sessions.remove(playerId);
        return true;
    }

    /**
     * One value per completion side effect. completionAck chooses the value and
     * handleDialogueCompletion's switch turns it into a call. NONE means finishing changes nothing
     * beyond clearing the session.
     */
    enum CompletionAck {
        NONE,
        BRIEFING,
        RELEASE,
        SHINSOO_BARRIER,
        POST_BARRIER,
        SHIP_SHINSOO,
        SHIP_BRIEFING,
        SHIP_KHUN,
        SHIP_SEA,
        SHIP_FINAL
    }

    /**
     * Refuses when the player already has an entry, returning false with no packet. The session is
     * stored before the open packet is sent, so replies to it find the sequence in place.
     */
    private static boolean open(ServerPlayer player, Sequence sequence) {
        if (ACTIVE_SEQUENCES.containsKey(player.m_20148_())) return false;
        ACTIVE_SEQUENCES.put(player.m_20148_(), sequence);
        TogNetwork.sendOpenDialogue(player, new OpenDialogueS2C(sequence));
        return true;
    }

    /**
     * Wraps the varargs in List.of, which rejects null elements, and always gives an empty choice
     * list. Steps that need choices must be built with Step directly.
     */
    private static Step step(Speaker speaker, String key, String animation, String sound,
                             String... translationArguments) {
        return new Step(speaker, key, animation, sound, List.of(translationArguments), List.of());
    }
}
