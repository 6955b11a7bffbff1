/*
 * Checks dialogue data shapes in two tests. The first resolves three speaker ids to their enum
 * constants, requires non-zero colors, and builds a two-step sequence to read back its step count
 * and completion action. The second builds a step carrying two choices and then runs the
 * personality questionnaire verifier. Each test returns at its first failed check.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.destiny.PersonalityQuestionnaireVerifier;
import br.com.zalrerix.tog.dialogue.DialogueSequence;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Runtime contracts for dialogue speaker resolution and questionnaire shape.
 *
 * <p>They verify that the data structures are sound, not that any rendering or
 * key binding actually happens.</p>
 */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class FloorOneDialogueGameTests {
    private FloorOneDialogueGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void dialogueSpeakersAndSequenceContract(GameTestHelper helper) {
        // fromId must map each lowercase id to the matching constant, and the identity comparison
        // below fails if any lookup returns another constant or null.
        DialogueSequence.Speaker headon = DialogueSequence.Speaker.fromId("headon");
        DialogueSequence.Speaker yuri = DialogueSequence.Speaker.fromId("yuri");
        DialogueSequence.Speaker evan = DialogueSequence.Speaker.fromId("evan");

        if (headon != DialogueSequence.Speaker.HEADON
                || yuri != DialogueSequence.Speaker.YURI
                || evan != DialogueSequence.Speaker.EVAN) {
            helper.m_177284_("DialogueSpeaker resolution failed for canonical characters");
            return;
        }
        // This line is reached only after all three ids resolved, so none of these color calls is
        // made on null.
        if (headon.color() == 0 || yuri.color() == 0 || evan.color() == 0) {
            helper.m_177284_("DialogueSpeaker nameplate color cannot be 0");
            return;
        }

        // Each step takes a speaker, a translation key and two further strings, the last of them a
        // namespaced sound id.
        List<DialogueSequence.Step> sampleSteps = java.util.List.of(
                new DialogueSequence.Step(
                        headon,
                        "dialogue.tog_ascension.headon.opening_1",
                        "talk_calm",
                        "minecraft:block.beacon.ambient"),
                new DialogueSequence.Step(
                        yuri,
                        "dialogue.tog_ascension.cameo.meeting_2_yuri",
                        "talk",
                        "minecraft:entity.player.levelup"));

        DialogueSequence.Sequence sequence = new DialogueSequence.Sequence(
                "test_sequence",
                sampleSteps,
                "open_destiny");
        // The sequence must keep both steps and the open_destiny action it was built with; a
        // different count or action fails.
        if (sequence.steps().size() != 2) {
            helper.m_177284_("Sequence steps count mismatch");
            return;
        }
        if (!"open_destiny".equals(sequence.onCompleteAction())) {
            helper.m_177284_("Sequence onCompleteAction did not match expected action");
            return;
        }

        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void dialogueChoiceAndQuestionnaireContract(GameTestHelper helper) {
        // This six-argument form adds two lists after the sound id: an empty one, then the two
        // choices, each pairing an id with a second string.
        DialogueSequence.Step choiceStep = new DialogueSequence.Step(
                DialogueSequence.Speaker.HEADON,
                "dialogue.tog_ascension.headon.identity_question",
                "slit_reveal",
                "minecraft:block.enchantment_table.use",
                java.util.List.of(),
                java.util.List.of(
                        new DialogueSequence.Choice("self_knowledge", "choice.self"),
                        new DialogueSequence.Choice("fate", "choice.fate")));

        // Only the choice list is checked here, and exactly two entries must survive construction.
        if (choiceStep.choices().size() != 2) {
            helper.m_177284_("Dialogue choice step did not preserve both bounded choices");
            return;
        }

        // The questionnaire verifier runs only after the choice check passes, and its failures are
        // joined with semicolons into the message.
        PersonalityQuestionnaireVerifier.Verification verification = PersonalityQuestionnaireVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Headon questionnaire contract failed: "
                    + String.join("; ", verification.failures()));
            return;
        }

        helper.m_177412_();
    }
}
