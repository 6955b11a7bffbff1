/*
 * Builds each Second Floor dialogue sequence through FloorTwoDialogueService with fixed inputs and
 * checks its sequence ID, step count, speakers, translation arguments and completion
 * acknowledgement. It also checks speaker ID parsing, ship Regular slot parsing and cancellation
 * by expected ID. Every check goes through require, which records a message instead of throwing,
 * so one call to verify runs all checks and reports every mismatch. verifyShipInterludeSequences
 * is called partway through and appends to the same failure list. The result is a Verification
 * that is valid only when that list stays empty.
 */
package br.com.zalrerix.tog.tower.floor.two.dialogue;

import br.com.zalrerix.tog.dialogue.DialogueSequence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Checks the Second Floor dialogue sequences, their speakers and their completion routing. */
public final class FloorTwoDialogueVerifier {
    private FloorTwoDialogueVerifier() {
    }

    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        // Each of the four ID strings must parse to its own Speaker constant; a single wrong
        // mapping fails the whole group with one message.
        require(DialogueSequence.Speaker.fromId("ranker") == DialogueSequence.Speaker.RANKER
                        && DialogueSequence.Speaker.fromId("evankhell") == DialogueSequence.Speaker.EVANKHELL
                        && DialogueSequence.Speaker.fromId("khun") == DialogueSequence.Speaker.KHUN
                        && DialogueSequence.Speaker.fromId("regular") == DialogueSequence.Speaker.REGULAR,
                "Second Floor speaker IDs do not round-trip", failures);

        // The briefing is built with 125 and 100 and must carry those numbers, in that order, as
        // the first step's literal arguments; swapped values fail the equals check.
        DialogueSequence.Sequence briefing = FloorTwoDialogueService.rankerBriefingSequence(125, 100);
        require("floor_two_ranker_briefing".equals(briefing.sequenceId())
                        && briefing.steps().size() == 2
                        && briefing.steps().stream().allMatch(step -> step.speaker() == DialogueSequence.Speaker.RANKER)
                        && briefing.steps().get(0).translationArguments().equals(List.of(
                                DialogueSequence.literalArgument(125), DialogueSequence.literalArgument(100))),
                "Ranker briefing does not carry the D049 population contract", failures);

        // Reinforcements take 75 and 200 and must pass them, in that order, to the single RANKER
        // step.
        DialogueSequence.Sequence reinforcements = FloorTwoDialogueService.rankerReinforcementsSequence(75, 200);
        require(reinforcements.steps().size() == 1
                        && reinforcements.steps().get(0).speaker() == DialogueSequence.Speaker.RANKER
                        && reinforcements.steps().get(0).translationArguments().equals(List.of(
                                DialogueSequence.literalArgument(75), DialogueSequence.literalArgument(200))),
                "Ranker reinforcement dialogue drifted from the D049 total", failures);

        DialogueSequence.Sequence release = FloorTwoDialogueService.rankerReleaseSequence(100);
        DialogueSequence.Sequence hall = FloorTwoDialogueService.evankhellHallSequence(100);
        DialogueSequence.Sequence irregularHall = FloorTwoDialogueService.evankhellHallIrregularSequence(100);
        DialogueSequence.Sequence interaction = FloorTwoDialogueService.evankhellInteractionSequence();
        DialogueSequence.Sequence completion = FloorTwoDialogueService.evankhellCompletionSequence();
        DialogueSequence.Sequence khunOffer = FloorTwoDialogueService.khunOfferSequence();
        // This one require bundles several checks: speakers for each sequence; fixed step counts
        // for both hall variants and the completion; the play and decline choice IDs, in that
        // order, on Khun's last step; and the isFloorTwoSequence routing. Its last clause requires
        // an ID from outside this floor to be rejected.
        require(release.steps().get(0).speaker() == DialogueSequence.Speaker.RANKER
                        && hall.steps().size() == 7
                        && hall.steps().stream().allMatch(step -> step.speaker() == DialogueSequence.Speaker.EVANKHELL)
                        && irregularHall.steps().size() == 7
                        && irregularHall.steps().stream().allMatch(step -> step.speaker() == DialogueSequence.Speaker.EVANKHELL)
                        && interaction.steps().stream().allMatch(step -> step.speaker() == DialogueSequence.Speaker.EVANKHELL)
                        && completion.steps().size() == 2
                        && completion.steps().stream().allMatch(step -> step.speaker() == DialogueSequence.Speaker.EVANKHELL)
                        && khunOffer.steps().stream().allMatch(step -> step.speaker() == DialogueSequence.Speaker.KHUN)
                        && khunOffer.steps().get(khunOffer.steps().size() - 1).choices().stream()
                        .map(DialogueSequence.Choice::id).toList().equals(List.of("play", "decline"))
                        && FloorTwoDialogueService.isFloorTwoSequence(release.sequenceId())
                        && FloorTwoDialogueService.isFloorTwoSequence(hall.sequenceId())
                        && FloorTwoDialogueService.isFloorTwoSequence(irregularHall.sequenceId())
                        && FloorTwoDialogueService.isFloorTwoSequence(interaction.sequenceId())
                        && FloorTwoDialogueService.isFloorTwoSequence(completion.sequenceId())
                        && FloorTwoDialogueService.isFloorTwoSequence(khunOffer.sequenceId())
                        && !FloorTwoDialogueService.isFloorTwoSequence("headon_opening"),
                "Ranker/Evankhell/Khun routing is not isolated to Second Floor sequence IDs", failures);
        // Both hall variants must acknowledge SHINSOO_BARRIER, while the Khun offer and the
        // Evankhell completion must map to NONE.
        require(FloorTwoDialogueService.completionAck("floor_two_ranker_briefing")
                        == FloorTwoDialogueService.CompletionAck.BRIEFING
                        && FloorTwoDialogueService.completionAck("floor_two_ranker_release")
                        == FloorTwoDialogueService.CompletionAck.RELEASE
                        && FloorTwoDialogueService.completionAck("floor_two_evankhell_hall")
                        == FloorTwoDialogueService.CompletionAck.SHINSOO_BARRIER
                        && FloorTwoDialogueService.completionAck("floor_two_evankhell_hall_irregular")
                        == FloorTwoDialogueService.CompletionAck.SHINSOO_BARRIER
                        && FloorTwoDialogueService.completionAck("floor_two_khun_offer")
                        == FloorTwoDialogueService.CompletionAck.NONE
                        && FloorTwoDialogueService.completionAck("floor_two_evankhell_completion")
                        == FloorTwoDialogueService.CompletionAck.NONE,
                "dialogue completion can acknowledge the wrong mandatory phase", failures);
        // The ship checks append to the same list, so their messages fall after the ones above and
        // before the cancellation check.
        verifyShipInterludeSequences(failures);

        // Cancellation only succeeds for the expected sequence ID; the interaction can then be reopened.
        UUID player = UUID.fromString("70000000-0000-0000-0000-000000000007");
        // The map starts with the interaction sequence open for this player.
        Map<UUID, DialogueSequence.Sequence> sessions = new HashMap<>();
        sessions.put(player, interaction);
        // Cancelling with the release ID must return false, because the open sequence is the
        // interaction.
        boolean rejectedWrongCancel = !FloorTwoDialogueService.cancelExpected(
                sessions, player, "floor_two_ranker_release");
        boolean acceptedExactCancel = FloorTwoDialogueService.cancelExpected(
                sessions, player, "floor_two_evankhell_interaction");
        // putIfAbsent adds the interaction again only when no entry remains. The identity check
        // then requires the same sequence object under the player.
        sessions.putIfAbsent(player, interaction);
        require(rejectedWrongCancel && acceptedExactCancel && sessions.get(player) == interaction,
                "expected-sequence cancellation cannot safely reopen Evankhell interaction", failures);
        // valid is true exactly when the list is empty, and failures keeps the messages in the
        // order the checks ran.
        return new Verification(failures.isEmpty(), failures);
    }

    private static void verifyShipInterludeSequences(List<String> failures) {
        DialogueSequence.Sequence postBarrier = FloorTwoDialogueService.postBarrierEvankhellSequence();
        DialogueSequence.Sequence shinsoo = FloorTwoDialogueService.shipEvankhellShinsooSequence();
        // The progress inputs cover three cases: (0, 5) is the opening mission, (2, 3) is a
        // mid-run report, and (99, -99) supplies out-of-range values.
        DialogueSequence.Sequence mission = FloorTwoDialogueService.shipEvankhellProgressSequence(0, 5);
        DialogueSequence.Sequence progress = FloorTwoDialogueService.shipEvankhellProgressSequence(2, 3);
        DialogueSequence.Sequence boundedProgress = FloorTwoDialogueService.shipEvankhellProgressSequence(99, -99);
        DialogueSequence.Sequence ready = FloorTwoDialogueService.shipEvankhellReadySequence();
        DialogueSequence.Sequence retry = FloorTwoDialogueService.shipEvankhellRetrySequence();
        DialogueSequence.Sequence after = FloorTwoDialogueService.shipEvankhellAfterSequence();
        DialogueSequence.Sequence finale = FloorTwoDialogueService.shipEvankhellFinalSequence();
        DialogueSequence.Sequence shipKhun = FloorTwoDialogueService.shipKhunSequence();

        require(postBarrier.sequenceId().equals("floor_two_post_barrier_evankhell")
                        && postBarrier.steps().size() == 3
                        && allSpokenBy(postBarrier, DialogueSequence.Speaker.EVANKHELL)
                        && FloorTwoDialogueService.completionAck(postBarrier.sequenceId())
                        == FloorTwoDialogueService.CompletionAck.POST_BARRIER,
                "post-barrier Evankhell dialogue is not the explicit Chapter Three gate", failures);
        require(shinsoo.sequenceId().equals("floor_two_ship_evankhell_shinsoo")
                        && shinsoo.steps().size() == 4
                        && allSpokenBy(shinsoo, DialogueSequence.Speaker.EVANKHELL)
                        && FloorTwoDialogueService.completionAck(shinsoo.sequenceId())
                        == FloorTwoDialogueService.CompletionAck.SHIP_SHINSOO,
                "first ship intermission does not exclusively authorize the Shinsoo hall", failures);
        // For (0, 5), the mission must have three steps, the third carrying 5. For (2, 3), there
        // must be two steps carrying [2, 5] then [3]. For (99, -99), the output must be [5, 5]
        // then [0], so the first value is capped at 5 and the second raised to 0. The mission must
        // use the floor_two_ship_evankhell_progress ID, and both sequences must acknowledge
        // SHIP_BRIEFING.
        require(mission.sequenceId().equals("floor_two_ship_evankhell_progress")
                        && mission.steps().size() == 3
                        && allSpokenBy(mission, DialogueSequence.Speaker.EVANKHELL)
                        && mission.steps().get(2).translationArguments()
                        .equals(List.of(DialogueSequence.literalArgument(5)))
                        && progress.steps().size() == 2
                        && progress.steps().get(0).translationArguments().equals(List.of(
                        DialogueSequence.literalArgument(2), DialogueSequence.literalArgument(5)))
                        && progress.steps().get(1).translationArguments()
                        .equals(List.of(DialogueSequence.literalArgument(3)))
                        && boundedProgress.steps().get(0).translationArguments().equals(List.of(
                        DialogueSequence.literalArgument(5), DialogueSequence.literalArgument(5)))
                        && boundedProgress.steps().get(1).translationArguments()
                        .equals(List.of(DialogueSequence.literalArgument(0)))
                        && FloorTwoDialogueService.completionAck(mission.sequenceId())
                        == FloorTwoDialogueService.CompletionAck.SHIP_BRIEFING
                        && FloorTwoDialogueService.completionAck(progress.sequenceId())
                        == FloorTwoDialogueService.CompletionAck.SHIP_BRIEFING,
                "ship mission/progress dialogue lost its five-Regular briefing acknowledgement", failures);
        // Ready and retry must both acknowledge SHIP_SEA, the after sequence must map to NONE, and
        // the finale must map to SHIP_FINAL, each with its fixed step count.
        require(ready.steps().size() == 3 && retry.steps().size() == 2 && after.steps().size() == 2
                        && allSpokenBy(ready, DialogueSequence.Speaker.EVANKHELL)
                        && allSpokenBy(retry, DialogueSequence.Speaker.EVANKHELL)
                        && allSpokenBy(after, DialogueSequence.Speaker.EVANKHELL)
                        && FloorTwoDialogueService.completionAck(ready.sequenceId())
                        == FloorTwoDialogueService.CompletionAck.SHIP_SEA
                        && FloorTwoDialogueService.completionAck(retry.sequenceId())
                        == FloorTwoDialogueService.CompletionAck.SHIP_SEA
                        && FloorTwoDialogueService.completionAck(after.sequenceId())
                        == FloorTwoDialogueService.CompletionAck.NONE
                        && finale.steps().size() == 3
                        && allSpokenBy(finale, DialogueSequence.Speaker.EVANKHELL)
                        && FloorTwoDialogueService.completionAck(finale.sequenceId())
                        == FloorTwoDialogueService.CompletionAck.SHIP_FINAL,
                "Evankhell ship routing can authorize the aquarium from the wrong sequence", failures);
        require(shipKhun.sequenceId().equals("floor_two_ship_khun")
                        && shipKhun.steps().size() == 3
                        && allSpokenBy(shipKhun, DialogueSequence.Speaker.KHUN)
                        && FloorTwoDialogueService.completionAck(shipKhun.sequenceId())
                        == FloorTwoDialogueService.CompletionAck.SHIP_KHUN,
                "ship Khun dialogue is missing or routed to the wrong acknowledgement", failures);

        // Collecting each slot's ID means a repeated ID fails that slot's check, because add
        // returns false, and also fails the size check after the loop.
        HashSet<String> regularSequenceIds = new HashSet<>();
        // Slots 0 through 7 are the accepted range, and each one's ID must parse back to the same
        // slot through shipRegularSlot.
        for (int slot = 0; slot < 8; slot++) {
            DialogueSequence.Sequence regular = FloorTwoDialogueService.shipRegularSequence(slot);
            require(regularSequenceIds.add(regular.sequenceId()) && regular.steps().size() == 3
                            && allSpokenBy(regular, DialogueSequence.Speaker.REGULAR)
                            && FloorTwoDialogueService.shipRegularSlot(regular.sequenceId()) == slot
                            && FloorTwoDialogueService.completionAck(regular.sequenceId())
                            == FloorTwoDialogueService.CompletionAck.NONE
                            && FloorTwoDialogueService.isFloorTwoSequence(regular.sequenceId()),
                    "ship Regular dialogue slot " + slot + " is ambiguous or misrouted", failures);
        }
        // The parser must return -1 for the slots just outside the range (-1 and 8), for a
        // non-numeric suffix and for null.
        require(regularSequenceIds.size() == 8
                        && FloorTwoDialogueService.shipRegularSlot("floor_two_ship_regular_-1") == -1
                        && FloorTwoDialogueService.shipRegularSlot("floor_two_ship_regular_8") == -1
                        && FloorTwoDialogueService.shipRegularSlot("floor_two_ship_regular_not-a-number") == -1
                        && FloorTwoDialogueService.shipRegularSlot(null) == -1,
                "ship Regular sequence parser accepts an out-of-range or malformed slot", failures);
    }

    /**
     * allMatch is true for an empty step list, which is why most callers pair this check with an
     * exact step count.
     */
    private static boolean allSpokenBy(DialogueSequence.Sequence sequence,
                                       DialogueSequence.Speaker speaker) {
        return sequence.steps().stream().allMatch(step -> step.speaker() == speaker);
    }

    /**
     * Appends instead of throwing, so later checks still run after one fails.
     */
    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) failures.add(message);
    }

    public record Verification(boolean valid, List<String> failures) {
        /**
         * List.copyOf stores an unmodifiable list, so later changes to the passed list do not show
         * through. It throws on a null list or a null message.
         */
        public Verification {
            failures = List.copyOf(failures);
        }
    }
}
