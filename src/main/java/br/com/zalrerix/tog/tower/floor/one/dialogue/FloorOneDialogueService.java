/*
 * Drives the scripted floor-one conversations by building dialogue sequences and sending them to
 * the client, while remembering the one sequence currently open for each player. Each start method
 * checks the player's story stage or origin and then calls open, which records the sequence and
 * sends it. The client later reports a finished sequence, a picked choice or a cancel. The
 * matching handler checks the report against the recorded sequence, drops the record, and then
 * chains to the next scene, a test or the destiny flow. The chain runs opening, arrival, equipment
 * briefing, and then either the needle or the Black March scene; a separate chain runs post-ball
 * reveal, identity choice, and then the questionnaire or destiny.
 */
package br.com.zalrerix.tog.tower.floor.one.dialogue;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.destiny.DestinyPath;
import br.com.zalrerix.tog.destiny.DestinyService;
import br.com.zalrerix.tog.destiny.PersonalityQuestionnaire;
import br.com.zalrerix.tog.destiny.PersonalityQuestionnaireService;
import br.com.zalrerix.tog.dialogue.DialogueSequence;
import br.com.zalrerix.tog.dialogue.DialogueSequence.Speaker;
import br.com.zalrerix.tog.dialogue.network.OpenDialogueS2C;
import br.com.zalrerix.tog.dialogue.network.TitleCardS2C;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.tower.floor.one.cameo.FloorOneCameoService;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneBallTestService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only holder for the conversation state; the private constructor keeps it from being
 * created.
 */
public final class FloorOneDialogueService {
    public static final String ACTION_OPEN_DESTINY = "open_destiny";
    public static final String ACTION_OFFER_BLACK_MARCH = "offer_black_march";

    /**
     * At most one sequence per player UUID, because open overwrites the entry. The handlers
     * compare each client report with this entry, so a report for an older, replaced sequence is
     * ignored.
     */
    private static final Map<UUID, DialogueSequence.Sequence> ACTIVE_SEQUENCES = new HashMap<>();

    private static final String HEADON_OPENING = "headon_opening";
    private static final String CAMEO_ARRIVAL = "yuri_evan_arrival";
    private static final String IDENTITY_CHOICE = "headon_identity_choice";
    private static final String QUESTION_PREFIX = "headon_question_";
    private static final String QUESTIONNAIRE_RESULT = "headon_questionnaire_result";
    private static final String BLACK_MARCH_SCENE = "yuri_black_march_loan";
    private static final String REGULAR_NEEDLE_SCENE = "headon_test_needle";
    private static final String POST_BALL_REVEAL = "headon_post_ball_reveal";
    private static final String PROFILE_COMPLETE = "headon_profile_complete";

    private FloorOneDialogueService() {
    }

    public static boolean startHeadonMonologue(ServerPlayer player) {
        // Same origin test as isIrregular: no player data or no origin counts as not irregular, so
        // such players hear the towerborn line.
        boolean irregular = TowerPlayerService.find(player)
                .flatMap(ITowerPlayerData::originId)
                .filter(TowerPlayerService.IRREGULAR_ORIGIN::equals)
                .isPresent();
        String originStepKey = irregular
                ? "dialogue.tog_ascension.headon.opening_3_irregular"
                : "dialogue.tog_ascension.headon.opening_3_towerborn";
        // Passes null as the action, so the sequence carries no action. Completing it is handled
        // in handleDialogueCompletion, which starts the arrival scene only while the stage is
        // still HEADON_INTRO.
        return open(player, new DialogueSequence.Sequence(HEADON_OPENING, List.of(
                step(Speaker.HEADON, "dialogue.tog_ascension.headon.opening_1", "talk_calm",
                        "minecraft:block.beacon.ambient"),
                step(Speaker.HEADON, "dialogue.tog_ascension.headon.opening_2", "talk_calm",
                        "minecraft:block.enchantment_table.use"),
                step(Speaker.HEADON, originStepKey, "slit_reveal",
                        "minecraft:block.respawn_anchor.charge"),
                step(Speaker.HEADON, "dialogue.tog_ascension.headon.opening_4", "talk_calm",
                        "minecraft:block.beacon.ambient")
        ), null));
    }

    /**
     * Only the middle two lines depend on origin; Evan opens and Headon closes the scene the same
     * way for both origins.
     */
    public static boolean startYuriEvanArrival(ServerPlayer player) {
        boolean irregular = isIrregular(player);
        String yuriOriginKey = irregular
                ? "dialogue.tog_ascension.cameo.arrival_2_yuri_irregular"
                : "dialogue.tog_ascension.cameo.arrival_2_yuri_regular";
        String evanOriginKey = irregular
                ? "dialogue.tog_ascension.cameo.arrival_3_evan_irregular"
                : "dialogue.tog_ascension.cameo.arrival_3_evan_regular";
        return open(player, new DialogueSequence.Sequence(CAMEO_ARRIVAL, List.of(
                step(Speaker.EVAN, "dialogue.tog_ascension.cameo.arrival_1_evan", "talk",
                        "minecraft:entity.enderman.teleport"),
                step(Speaker.YURI, yuriOriginKey, "talk_confident",
                        "minecraft:entity.player.levelup"),
                step(Speaker.EVAN, evanOriginKey, "talk_cautious",
                        "minecraft:block.amethyst_block.resonate"),
                step(Speaker.YURI, "dialogue.tog_ascension.cameo.arrival_4_yuri", "talk_confident",
                        "minecraft:entity.enderman.stare"),
                step(Speaker.HEADON, "dialogue.tog_ascension.cameo.arrival_5_headon", "talk_calm",
                        "minecraft:block.beacon.ambient")
        ), null));
    }

    /**
     * Sends irregular players to the Black March scene and towerborn players to the needle
     * briefing. A missing or unknown origin is null or unmatched here, so the method returns false
     * and nothing opens.
     */
    public static boolean startEquipmentBriefing(ServerPlayer player) {
        ResourceLocation origin = TowerPlayerService.find(player)
                .flatMap(ITowerPlayerData::originId)
                .orElse(null);
        if (TowerPlayerService.IRREGULAR_ORIGIN.equals(origin)) {
            return startBlackMarchLoanScene(player);
        }
        return TowerPlayerService.TOWERBORN_ORIGIN.equals(origin)
                && startRegularNeedleBriefing(player);
    }

    /**
     * Only HEADON_INTRO and POSITIONS_CHOSEN pass; unlike the Black March scene, F1_TEST_READY is
     * refused. Because open always returns true, false from here always means the stage gate
     * failed.
     */
    public static boolean startRegularNeedleBriefing(ServerPlayer player) {
        StoryStage stage = storyStage(player);
        if (stage != StoryStage.HEADON_INTRO && stage != StoryStage.POSITIONS_CHOSEN) {
            return false;
        }
        return open(player, new DialogueSequence.Sequence(REGULAR_NEEDLE_SCENE, List.of(
                step(Speaker.HEADON, "dialogue.tog_ascension.headon.regular_test_1",
                        "talk_calm", "minecraft:block.beacon.ambient"),
                step(Speaker.EVAN, "dialogue.tog_ascension.headon.regular_test_2_evan",
                        "talk_cautious", "minecraft:block.amethyst_block.resonate"),
                step(Speaker.HEADON, "dialogue.tog_ascension.headon.regular_test_3",
                        "slit_reveal", "minecraft:block.enchantment_table.use"),
                step(Speaker.YURI, "dialogue.tog_ascension.headon.regular_test_4_yuri",
                        "talk_confident", "minecraft:entity.player.levelup"),
                step(Speaker.HEADON, "dialogue.tog_ascension.headon.ball_briefing",
                        "talk_calm", "minecraft:block.beacon.ambient")
        ), null));
    }

    /**
     * Gated on F1_CHARACTER_PENDING, the same stage handleDialogueCompletion checks again before
     * chaining to the identity choice.
     */
    public static boolean startPostBallReveal(ServerPlayer player) {
        if (storyStage(player) != StoryStage.F1_CHARACTER_PENDING) {
            return false;
        }
        return open(player, new DialogueSequence.Sequence(POST_BALL_REVEAL, List.of(
                step(Speaker.HEADON, "dialogue.tog_ascension.headon.post_ball_1",
                        "slit_reveal", "minecraft:ui.toast.challenge_complete"),
                step(Speaker.YURI, "dialogue.tog_ascension.headon.post_ball_2_yuri",
                        "talk_confident", "minecraft:entity.player.levelup"),
                step(Speaker.EVAN, "dialogue.tog_ascension.headon.post_ball_3_evan",
                        "talk_cautious", "minecraft:block.amethyst_block.resonate"),
                step(Speaker.HEADON, "dialogue.tog_ascension.headon.post_ball_4",
                        "talk_calm", "minecraft:block.enchantment_table.use"),
                step(Speaker.HEADON, "dialogue.tog_ascension.headon.post_ball_5",
                        "slit_reveal", "minecraft:block.respawn_anchor.charge")
        ), null));
    }

    /**
     * Runs only at F1_PASSED. A player with no data reads as SPAWNED through storyStage and is
     * refused.
     */
    public static boolean startProfileComplete(ServerPlayer player) {
        if (storyStage(player) != StoryStage.F1_PASSED) {
            return false;
        }
        return open(player, new DialogueSequence.Sequence(PROFILE_COMPLETE, List.of(
                step(Speaker.HEADON, "dialogue.tog_ascension.headon.profile_complete_1",
                        "slit_reveal", "minecraft:block.respawn_anchor.charge"),
                step(Speaker.EVAN, "dialogue.tog_ascension.headon.profile_complete_2_evan",
                        "talk_cautious", "minecraft:block.amethyst_block.resonate"),
                step(Speaker.YURI, "dialogue.tog_ascension.headon.profile_complete_3_yuri",
                        "talk_confident", "minecraft:entity.player.levelup"),
                step(Speaker.HEADON, "dialogue.tog_ascension.headon.profile_complete_4",
                        "talk_calm", "minecraft:block.beacon.ambient")
        ), null));
    }

    /**
     * A single step whose choices use DestinyPath ids. Because that step has choices, finishing it
     * never counts as completion; it ends only through handleDialogueChoice, which turns the id
     * back with DestinyPath.fromId.
     */
    public static boolean startIdentityChoice(ServerPlayer player) {
        DialogueSequence.Step choiceStep = new DialogueSequence.Step(Speaker.HEADON,
                "dialogue.tog_ascension.headon.identity_question",
                "slit_reveal", "minecraft:block.enchantment_table.use", List.of(), List.of(
                new DialogueSequence.Choice(DestinyPath.SELF_KNOWLEDGE.id(),
                        "dialogue.tog_ascension.headon.identity_choice.self"),
                new DialogueSequence.Choice(DestinyPath.FATE.id(),
                        "dialogue.tog_ascension.headon.identity_choice.fate")
        ));
        return open(player, new DialogueSequence.Sequence(IDENTITY_CHOICE,
                List.of(choiceStep), null));
    }

    /**
     * Each answer's id serves as both the choice id and the suffix of its text key. For example,
     * an answer "a" to question "q03" gets the key "dialogue.tog_ascension.questionnaire.q03.a".
     * The sequence id is the question prefix plus question.id(), and handleDialogueChoice strips
     * that prefix to route the answer.
     */
    public static boolean startQuestionnaireQuestion(ServerPlayer player, int questionIndex) {
        PersonalityQuestionnaire.Question question = PersonalityQuestionnaire.question(questionIndex);
        String prefix = "dialogue.tog_ascension.questionnaire." + question.id();
        List<DialogueSequence.Choice> choices = question.answers().stream()
                .map(answer -> new DialogueSequence.Choice(answer.id(),
                        prefix + "." + answer.id()))
                .toList();
        // Index 19 gets the respawn-anchor sound; every other index gets the enchantment-table
        // sound.
        DialogueSequence.Step step = new DialogueSequence.Step(Speaker.HEADON,
                question.textKey(), "talk_calm",
                questionIndex == 19
                        ? "minecraft:block.respawn_anchor.charge"
                        : "minecraft:block.enchantment_table.use",
                List.of(), choices);
        return open(player, new DialogueSequence.Sequence(QUESTION_PREFIX + question.id(),
                List.of(step), null));
    }

    /**
     * Shows the resolved candidate across seven steps. The lineage, gift and quality steps each
     * pass one translated value key as an argument, and the positions step passes two, primary
     * then secondary. No step has choices, so completion clears the record without chaining to
     * anything.
     */
    public static boolean startQuestionnaireResult(
            ServerPlayer player,
            PersonalityQuestionnaire.Resolution resolution
    ) {
        ResourceLocation family = resolution.candidate().lineageId();
        ResourceLocation gift = resolution.candidate().giftId();
        return open(player, new DialogueSequence.Sequence(QUESTIONNAIRE_RESULT, List.of(
                step(Speaker.HEADON,
                        "dialogue.tog_ascension.questionnaire.result_intro",
                        "slit_reveal", "minecraft:block.respawn_anchor.charge"),
                resultStep("dialogue.tog_ascension.questionnaire.result_lineage",
                        valueKey("lineage", family)),
                resultStep("dialogue.tog_ascension.questionnaire.result_gift",
                        valueKey("gift", gift)),
                resultStep("dialogue.tog_ascension.questionnaire.result_quality",
                        valueKey("quality", resolution.candidate().shinsooQualityId())),
                new DialogueSequence.Step(Speaker.HEADON,
                        "dialogue.tog_ascension.questionnaire.result_positions",
                        "talk_calm", "minecraft:entity.player.levelup",
                        List.of(valueKey("position", resolution.primaryPositionId()),
                                valueKey("position", resolution.secondaryPositionId())), List.of()),
                step(Speaker.HEADON,
                        "dialogue.tog_ascension.questionnaire.result_attributes",
                        "talk_calm", "minecraft:block.enchantment_table.use"),
                step(Speaker.HEADON,
                        "dialogue.tog_ascension.questionnaire.result_final",
                        "slit_reveal", "minecraft:entity.player.levelup")
        ), null));
    }

    /**
     * Requires both an allowed stage and an irregular origin. The cameo is reconciled before the
     * dialogue opens, and the sequence carries ACTION_OFFER_BLACK_MARCH. The offer itself is made
     * on completion, so cancelling the scene skips it.
     */
    public static boolean startBlackMarchLoanScene(ServerPlayer player) {
        StoryStage stage = storyStage(player);
        if ((stage != StoryStage.HEADON_INTRO
                && stage != StoryStage.POSITIONS_CHOSEN
                && stage != StoryStage.F1_TEST_READY)
                || !isIrregular(player)) {
            return false;
        }
        FloorOneCameoService.reconcileCameo(player.f_8924_);
        return open(player, new DialogueSequence.Sequence(BLACK_MARCH_SCENE, List.of(
                step(Speaker.YURI, "dialogue.tog_ascension.cameo.meeting_3_yuri",
                        "talk_confident", "minecraft:entity.enderman.stare"),
                step(Speaker.HEADON, "dialogue.tog_ascension.cameo.meeting_3_headon",
                        "talk_calm", "minecraft:block.beacon.ambient"),
                step(Speaker.EVAN, "dialogue.tog_ascension.cameo.meeting_4_evan",
                        "talk_cautious", "minecraft:entity.villager.no"),
                step(Speaker.YURI, "dialogue.tog_ascension.cameo.meeting_5_yuri",
                        "talk_confident", "minecraft:item.totem.use"),
                step(Speaker.EVAN, "dialogue.tog_ascension.cameo.meeting_6_evan",
                        "talk_cautious", "minecraft:block.anvil.land"),
                step(Speaker.YURI, "dialogue.tog_ascension.cameo.meeting_7_yuri",
                        "talk_confident", "minecraft:entity.player.levelup"),
                step(Speaker.HEADON, "dialogue.tog_ascension.headon.ball_briefing",
                        "talk_calm", "minecraft:block.beacon.ambient")

        ), ACTION_OFFER_BLACK_MARCH));
    }

    /**
     * Alias that applies the same stage and origin gates as the Black March scene.
     */
    public static boolean startYuriEvanMeeting(ServerPlayer player) {
        return startBlackMarchLoanScene(player);
    }

    /**
     * Any characterId other than "yuri" speaks as Evan. In the pending and passed stages the raw
     * id goes into the text key, so "evan" at F1_PASSED gives
     * "dialogue.tog_ascension.evan.test_passed". Stages outside the three handled groups open
     * nothing.
     */
    public static void handleContextualCameoDialogue(
            ServerPlayer player,
            String characterId,
            StoryStage stage
    ) {
        Speaker speaker = "yuri".equals(characterId) ? Speaker.YURI : Speaker.EVAN;
        String text;
        String sequenceId;
        if (stage == StoryStage.F1_TEST_READY
                || stage == StoryStage.POSITIONS_CHOSEN
                || stage == StoryStage.HEADON_INTRO) {
            text = "yuri".equals(characterId)
                    ? "dialogue.tog_ascension.yuri.encouragement"
                    : "dialogue.tog_ascension.evan.tactical_advice";
            // The tactical sequence id includes the character id, but the pending and passed ids
            // are shared by both characters.
            sequenceId = characterId + "_tactical";
        } else if (stage == StoryStage.F1_CHARACTER_PENDING) {
            text = "dialogue.tog_ascension." + characterId + ".identity_pending";
            sequenceId = "cameo_identity_pending";
        } else if (stage == StoryStage.F1_PASSED) {
            text = "dialogue.tog_ascension." + characterId + ".test_passed";
            sequenceId = "cameo_passed";
        } else {
            return;
        }
        // These one-step sequences have no choices, so completing one just clears the record,
        // since no completion branch names them.
        open(player, new DialogueSequence.Sequence(sequenceId, List.of(
                step(speaker, text, "talk", "minecraft:entity.player.levelup")
        ), null));
    }

    /**
     * Acts only when the report matches the recorded sequence, marks it finished, names the last
     * step, and that step has no choices. For a five-step sequence, completedStep must be 4.
     * Sequences that end in a choice are handled in handleDialogueChoice instead.
     */
    public static void handleDialogueCompletion(
            ServerPlayer player,
            String sequenceId,
            int completedStep,
            boolean finished
    ) {
        DialogueSequence.Sequence active = ACTIVE_SEQUENCES.get(player.m_20148_());
        if (!finished || active == null || !active.sequenceId().equals(sequenceId)
                || completedStep != active.steps().size() - 1
                || !active.steps().get(completedStep).choices().isEmpty()) {
            return;
        }
        // The record is removed before chaining. The next scene's open then stores a new entry,
        // and a repeated completion report finds no match.
        ACTIVE_SEQUENCES.remove(player.m_20148_());
        // The opening and arrival branches also re-check HEADON_INTRO, so a player whose stage
        // moved on while the scene played is not pushed back into the chain.
        if (HEADON_OPENING.equals(sequenceId)
                && storyStage(player) == StoryStage.HEADON_INTRO) {
            FloorOneCameoService.reconcileCameo(player.f_8924_);
            startYuriEvanArrival(player);
        } else if (CAMEO_ARRIVAL.equals(sequenceId)
                && storyStage(player) == StoryStage.HEADON_INTRO) {
            startEquipmentBriefing(player);
        } else if (REGULAR_NEEDLE_SCENE.equals(sequenceId)) {
            FloorOneBallTestService.prepareAfterBriefing(player);
        } else if (POST_BALL_REVEAL.equals(sequenceId)
                && storyStage(player) == StoryStage.F1_CHARACTER_PENDING) {
            startIdentityChoice(player);
        } else if (BLACK_MARCH_SCENE.equals(sequenceId)) {
            StoryStage stage = storyStage(player);
            FloorOneCameoService.offerBlackMarch(player, stage);
            FloorOneBallTestService.prepareAfterBriefing(player);
        }
    }

    /**
     * Accepts a choice only when the sequence id matches, stepIndex lies within the steps, and
     * choiceId is one of that step's choices. Any mismatch returns without changing the record.
     */
    public static void handleDialogueChoice(
            ServerPlayer player,
            String sequenceId,
            int stepIndex,
            String choiceId
    ) {
        DialogueSequence.Sequence active = ACTIVE_SEQUENCES.get(player.m_20148_());
        if (active == null || !active.sequenceId().equals(sequenceId)
                || stepIndex < 0 || stepIndex >= active.steps().size()) {
            return;
        }
        DialogueSequence.Step step = active.steps().get(stepIndex);
        if (step.choices().stream().noneMatch(choice -> choice.id().equals(choiceId))) {
            return;
        }
        // Removed before routing, so a repeated click on the same choice is dropped by the null
        // check above.
        ACTIVE_SEQUENCES.remove(player.m_20148_());
        if (IDENTITY_CHOICE.equals(sequenceId)) {
            DestinyPath path = DestinyPath.fromId(choiceId);
            // UNDECIDED is never acted on, and the follow-up screen opens only when
            // chooseDestinyPath reports success. Either way the method returns, so identity
            // choices never reach the questionnaire branch.
            if (path != DestinyPath.UNDECIDED
                    && TowerPlayerService.chooseDestinyPath(player, path)) {
                if (path == DestinyPath.SELF_KNOWLEDGE) {
                    PersonalityQuestionnaireService.openOrResume(player);
                } else {
                    DestinyService.openOrResume(player);
                }
            }
            return;
        }
        // Question sequences come only from startQuestionnaireQuestion, so the rest of the id is
        // the question id. Both the parsed index and the raw id are handed on.
        if (sequenceId.startsWith(QUESTION_PREFIX)) {
            String questionId = sequenceId.substring(QUESTION_PREFIX.length());
            PersonalityQuestionnaireService.answer(
                    player, questionIndex(questionId), questionId, choiceId);
        }
    }

    /**
     * Drops any record for the id, whatever sequence it holds, without needing a ServerPlayer.
     */
    public static void cancel(UUID playerId) {
        ACTIVE_SEQUENCES.remove(playerId);
    }

    /**
     * Returns true only when the cancelled id matches the recorded sequence; a cancel for a
     * replaced sequence leaves the newer one in place.
     */
    public static boolean handleDialogueCancel(ServerPlayer player, String sequenceId) {
        DialogueSequence.Sequence active = ACTIVE_SEQUENCES.get(player.m_20148_());
        if (active == null || !active.sequenceId().equals(sequenceId)) {
            return false;
        }
        ACTIVE_SEQUENCES.remove(player.m_20148_());
        return true;
    }

    /**
     * Empties the record for every player at once.
     */
    public static void clearAll() {
        ACTIVE_SEQUENCES.clear();
    }

    public static void showFloorOneArrivalCard(ServerPlayer player) {
        // Sends only translation keys plus the numeric values passed through as given; the title
        // text comes from the client's translations.
        TogNetwork.sendTitleCard(player, new TitleCardS2C(
                "title.tog_ascension.f1_arrival.title",
                "title.tog_ascension.f1_arrival.subtitle",
                -3102126,
                -11346459,
                100
        ));
    }

    public static void showBallTestStartCard(ServerPlayer player) {
        TogNetwork.sendTitleCard(player, new TitleCardS2C(
                "title.tog_ascension.ball_test.title",
                "title.tog_ascension.ball_test.subtitle",
                -3723980,
                -994694,
                80
        ));
    }

    /**
     * Records the sequence before sending it, so a reply can never arrive for a sequence that is
     * not yet recorded. This replaces any sequence the player had open, and the method always
     * returns true.
     */
    private static boolean open(ServerPlayer player, DialogueSequence.Sequence sequence) {
        ACTIVE_SEQUENCES.put(player.m_20148_(), sequence);
        TogNetwork.sendOpenDialogue(player, new OpenDialogueS2C(sequence));
        return true;
    }

    /**
     * Plain step with no arguments and no choices, for lines that need neither.
     */
    private static DialogueSequence.Step step(
            Speaker speaker,
            String key,
            String animation,
            String sound
    ) {
        return new DialogueSequence.Step(speaker, key, animation, sound);
    }

    /**
     * Headon line with one translation-key argument and no choices, used for the single-value
     * result lines.
     */
    private static DialogueSequence.Step resultStep(String key, String argumentKey) {
        return new DialogueSequence.Step(Speaker.HEADON, key, "talk_calm",
                "minecraft:block.enchantment_table.use",
                List.of(argumentKey), List.of());
    }

    /**
     * Keeps only the text after the last slash of the id's string. For example, "gifts/example"
     * under category "gift" becomes "screen.tog_ascension.destiny.value.gift.example", and a
     * string with no slash is used whole.
     */
    private static String valueKey(String category, ResourceLocation id) {
        String path = id.m_135815_();
        int slash = path.lastIndexOf('/');
        return "screen.tog_ascension.destiny.value." + category + "." +
                (slash >= 0 ? path.substring(slash + 1) : path);
    }

    /**
     * Accepts exactly "q" plus two characters and turns them into a zero-based index. "q05" gives
     * 4 and "q20" gives 19, while "q5", "x05" or "qab" give -1. Note that Integer.parseInt also
     * takes a sign, so "q-1" gives -2.
     */
    private static int questionIndex(String questionId) {
        if (questionId.length() != 3 || questionId.charAt(0) != 'q') {
            return -1;
        }
        try {
            return Integer.parseInt(questionId.substring(1)) - 1;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * A player with no tower data reads as SPAWNED, which fails every stage gate in this class.
     */
    private static StoryStage storyStage(ServerPlayer player) {
        return TowerPlayerService.find(player)
                .map(ITowerPlayerData::storyStage)
                .orElse(StoryStage.SPAWNED);
    }

    /**
     * True only when the player has data, has an origin, and that origin equals IRREGULAR_ORIGIN.
     */
    private static boolean isIrregular(ServerPlayer player) {
        return TowerPlayerService.find(player)
                .flatMap(ITowerPlayerData::originId)
                .filter(TowerPlayerService.IRREGULAR_ORIGIN::equals)
                .isPresent();
    }
}
