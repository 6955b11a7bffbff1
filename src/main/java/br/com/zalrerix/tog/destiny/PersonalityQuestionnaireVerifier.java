/*
 * Self-checks the questionnaire data and its resolver, collecting one readable message per broken
 * rule instead of stopping at the first. verify first requires exactly twenty questions. It then
 * walks every answer to check IDs and weight totals, gathers which families, positions, qualities
 * and gift axes appear, and compares those sets with the catalogs. Finally it resolves four fixed
 * answer patterns, three Irregular and one Towerborn, and checks each result in
 * verifyAnswerPattern.
 */
package br.com.zalrerix.tog.destiny;

import br.com.zalrerix.tog.admin.AdminCharacterCatalog;
import br.com.zalrerix.tog.character.TowerPlayerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Runtime consistency checks for the questionnaire data and its resolved results. */
public final class PersonalityQuestionnaireVerifier {
    private PersonalityQuestionnaireVerifier() {
    }

    /** Checks question structure, answer coverage, determinism, whitelisted IDs and Irregular gifts. */
    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        List<PersonalityQuestionnaire.Question> questions = PersonalityQuestionnaire.questions();
        // Returns early because the pattern checks below build twenty-answer lists, which would
        // not line up with a different question count.
        if (questions.size() != 20) {
            failures.add("questionnaire does not contain exactly twenty questions");
            return new Verification(false, List.copyOf(failures));
        }
        Set<ResourceLocation> families = new HashSet<>();
        Set<ResourceLocation> positions = new HashSet<>();
        Set<ResourceLocation> qualities = new HashSet<>();
        Set<PersonalityQuestionnaire.GiftAxis> gifts = new HashSet<>();
        Set<String> questionIds = new HashSet<>();
        for (PersonalityQuestionnaire.Question question : questions) {
            // A repeated question ID, or an answer count other than three, skips that question's
            // answers. Their families, positions, qualities and gifts then do not count toward
            // coverage either.
            if (!questionIds.add(question.id()) || question.answers().size() != 3) {
                failures.add(question.id() + " violates unique-id or three-answer rules");
                continue;
            }
            Set<String> answerIds = new HashSet<>();
            for (PersonalityQuestionnaire.Answer answer : question.answers()) {
                // A total of 6 matches one 3, one 2 and one 1, though other splits with the same
                // sum also pass this check.
                int pointTotal = Arrays.stream(answer.attributeWeights()).sum();
                if (!answerIds.add(answer.id()) || pointTotal != 6) {
                    failures.add(question.id() + " has a duplicate answer or invalid 3/2/1 weights");
                }
                families.add(answer.familyId());
                positions.add(answer.positionId());
                qualities.add(answer.qualityId());
                gifts.add(answer.giftAxis());
            }
        }
        // Index 0 of LINEAGES is left out, so only the entries from index 1 onward must appear
        // among the answers.
        if (!families.containsAll(AdminCharacterCatalog.LINEAGES.subList(
                1, AdminCharacterCatalog.LINEAGES.size()))) {
            failures.add("not every Great Family is represented by an answer");
        }
        if (!positions.containsAll(DestinyCatalog.POSITIONS)) {
            failures.add("not every Position is represented by an answer");
        }
        if (!qualities.containsAll(DestinyCatalog.QUALITIES)) {
            failures.add("not every Shinsoo Quality is represented by an answer");
        }
        // Compares sizes rather than contents. The set can hold only enum values, so an equal size
        // means every axis appeared.
        if (gifts.size() != PersonalityQuestionnaire.GiftAxis.values().length) {
            failures.add("not every gift axis is represented by an answer");
        }
        // Irregular is checked with all-first, all-second and all-third answers. Towerborn uses
        // the cycling pattern 0,1,2,0,… selected by fixedAnswer -1.
        verifyAnswerPattern(TowerPlayerService.IRREGULAR_ORIGIN, 0, failures);
        verifyAnswerPattern(TowerPlayerService.IRREGULAR_ORIGIN, 1, failures);
        verifyAnswerPattern(TowerPlayerService.IRREGULAR_ORIGIN, 2, failures);
        verifyAnswerPattern(TowerPlayerService.TOWERBORN_ORIGIN, -1, failures);
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    private static void verifyAnswerPattern(ResourceLocation origin, int fixedAnswer,
            List<String> failures) {
        // With fixedAnswer 1 every entry is 1; with -1, the entry at index 5 is 5 % 3 = 2.
        List<Integer> answers = new ArrayList<>(20);
        for (int index = 0; index < 20; index++) {
            answers.add(fixedAnswer < 0 ? index % 3 : fixedAnswer);
        }
        // Resolving the same input twice and comparing with equals catches any randomness or
        // hidden state in resolve.
        PersonalityQuestionnaire.Resolution first =
                PersonalityQuestionnaire.resolve(origin, answers);
        PersonalityQuestionnaire.Resolution second =
                PersonalityQuestionnaire.resolve(origin, answers);
        if (!first.equals(second)) failures.add(origin + " questionnaire result is not deterministic");
        DestinyCandidate candidate = first.candidate();
        if (!AdminCharacterCatalog.hasValidAttributeBudget(candidate.attributes())) {
            failures.add(origin + " questionnaire violates the 90-point attribute budget");
        }
        if (!AdminCharacterCatalog.isValidSelection(origin, candidate.lineageId(),
                candidate.giftId(), first.primaryPositionId(), first.secondaryPositionId())) {
            failures.add(origin + " questionnaire produced IDs outside server whitelists");
        }
        if (first.primaryPositionId().equals(first.secondaryPositionId())) {
            failures.add(origin + " questionnaire produced duplicate Positions");
        }
        if (!DestinyCatalog.QUALITIES.contains(candidate.shinsooQualityId())) {
            failures.add(origin + " questionnaire produced an unknown Shinsoo Quality");
        }
        // Saving and then loading must give an equal candidate. A failed load and an unequal
        // result both leave an empty Optional here.
        if (DestinyCandidate.load(candidate.save()).filter(candidate::equals).isEmpty()) {
            failures.add(origin + " questionnaire candidate failed its NBT round trip");
        }
        // Only the Irregular origin is held to the Irregular gift list.
        if (TowerPlayerService.IRREGULAR_ORIGIN.equals(origin)
                && !DestinyCatalog.IRREGULAR_GIFTS.contains(candidate.giftId())) {
            failures.add("Irregular questionnaire did not resolve to an Irregular gift");
        }
    }

    /** Immutable verification report. */
    public record Verification(boolean valid, List<String> failures) {
    }
}
