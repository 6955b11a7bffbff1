/*
 * Turns twenty fixed three-choice answers into a DestinyCandidate, a pair of positions and a gift
 * axis. Each chosen answer adds fixed points to per-family, per-gift-axis, per-position and
 * per-quality tallies and spreads attribute weights over nine slots. resolve then takes the top
 * family and gift axis and the two best positions. It maps the axis to a gift id depending on
 * whether the origin is irregular, picks a quality that some families force, and shares a fixed
 * attribute budget across the slots in proportion to their totals. It also derives a rarity from
 * the winning scores. The Question and Answer records copy their list and array, so the static
 * table cannot be altered through them.
 */
package br.com.zalrerix.tog.destiny;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.admin.AdminCharacterCatalog;
import br.com.zalrerix.tog.character.TowerPlayerService;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class PersonalityQuestionnaire {
    /**
     * Must equal the number of entries in QUESTIONS, since resolve reads QUESTIONS.get(i) for
     * every i below this count.
     */
    public static final int QUESTION_COUNT = 20;
    public static final int ANSWERS_PER_QUESTION = 3;
    /**
     * Every resolved candidate carries this same id.
     */
    public static final ResourceLocation CANDIDATE_ID =
            TogAscension.id("destiny/questionnaire");

    /**
     * Lineages in catalog order without NO_FAMILY; these are the family keys seeded at zero before
     * scoring.
     */
    private static final List<ResourceLocation> FAMILY_ORDER = AdminCharacterCatalog.LINEAGES.stream()
            .filter(id -> !AdminCharacterCatalog.NO_FAMILY.equals(id))
            .toList();
    /**
     * Each answerOf takes an id, family, gift axis, position and quality, then three attribute
     * slot indices (0..8) that receive weights 3, 2 and 1.
     */
    private static final List<Question> QUESTIONS = List.of(
            questionOf(
                    1,
                    answerOf("a", "ha", GiftAxis.BODY, "fisherman", "blade", 0, 2, 5),
                    answerOf("b", "po_bidau", GiftAxis.SPELLBREAKER, "light_bearer", "crystal", 3, 7, 4),
                    answerOf("c", "ari", GiftAxis.REVOLUTION, "scout", "wind", 1, 4, 5)
            ),
            questionOf(
                    2,
                    answerOf("a", "arie", GiftAxis.SOVEREIGNTY, "fisherman", "blade", 5, 0, 4),
                    answerOf("b", "tu_perie", GiftAxis.BODY, "light_bearer", "crystal", 3, 4, 7),
                    answerOf("c", "khun", GiftAxis.SPELLBREAKER, "scout", "ice", 3, 4, 1)
            ),
            questionOf(
                    3,
                    answerOf("a", "lo_po_bia", GiftAxis.REVOLUTION, "wave_controller", "water", 7, 5, 4),
                    answerOf("b", "eurasia", GiftAxis.SOVEREIGNTY, "spear_bearer", "wind", 7, 4, 1),
                    answerOf("c", "hendo_lok", GiftAxis.BODY, "fisherman", "pure_flow", 2, 8, 0)
            ),
            questionOf(
                    4,
                    answerOf("a", "khun", GiftAxis.SPELLBREAKER, "light_bearer", "ice", 3, 5, 4),
                    answerOf("b", "arie", GiftAxis.REVOLUTION, "spear_bearer", "blade", 5, 0, 1),
                    answerOf("c", "ari", GiftAxis.SOVEREIGNTY, "light_bearer", "water", 5, 3, 7)
            ),
            questionOf(
                    5,
                    answerOf("a", "ha", GiftAxis.BODY, "spear_bearer", "pure_flow", 2, 8, 0),
                    answerOf("b", "tu_perie", GiftAxis.SOVEREIGNTY, "light_bearer", "crystal", 3, 4, 8),
                    answerOf("c", "yeon", GiftAxis.REVOLUTION, "wave_controller", "flame", 5, 7, 6)
            ),
            questionOf(
                    6,
                    answerOf("a", "yeon", GiftAxis.SOVEREIGNTY, "fisherman", "flame", 5, 7, 0),
                    answerOf("b", "po_bidau", GiftAxis.REVOLUTION, "wave_controller", "orb", 3, 7, 4),
                    answerOf("c", "ari", GiftAxis.SPELLBREAKER, "spear_bearer", "water", 5, 1, 4)
            ),
            questionOf(
                    7,
                    answerOf("a", "ha", GiftAxis.BODY, "fisherman", "pure_flow", 0, 2, 5),
                    answerOf("b", "khun", GiftAxis.SOVEREIGNTY, "spear_bearer", "ice", 3, 5, 4),
                    answerOf("c", "hendo_lok", GiftAxis.REVOLUTION, "scout", "crystal", 5, 4, 8)
            ),
            questionOf(
                    8,
                    answerOf("a", "arie", GiftAxis.SOVEREIGNTY, "spear_bearer", "blade", 5, 0, 4),
                    answerOf("b", "po_bidau", GiftAxis.BODY, "light_bearer", "orb", 3, 4, 7),
                    answerOf("c", "khun", GiftAxis.SPELLBREAKER, "scout", "lightning", 5, 4, 1)
            ),
            questionOf(
                    9,
                    answerOf("a", "tu_perie", GiftAxis.BODY, "light_bearer", "crystal", 4, 3, 8),
                    answerOf("b", "po_bidau", GiftAxis.SPELLBREAKER, "wave_controller", "orb", 3, 7, 5),
                    answerOf("c", "ari", GiftAxis.REVOLUTION, "scout", "wind", 1, 4, 5)
            ),
            questionOf(
                    10,
                    answerOf("a", "ha", GiftAxis.BODY, "fisherman", "pure_flow", 5, 2, 0),
                    answerOf("b", "khun", GiftAxis.SPELLBREAKER, "spear_bearer", "lightning", 3, 1, 4),
                    answerOf("c", "tu_perie", GiftAxis.SOVEREIGNTY, "light_bearer", "crystal", 3, 5, 4)
            ),
            questionOf(
                    11,
                    answerOf("a", "eurasia", GiftAxis.REVOLUTION, "wave_controller", "water", 7, 6, 5),
                    answerOf("b", "po_bidau", GiftAxis.SOVEREIGNTY, "light_bearer", "orb", 3, 4, 7),
                    answerOf("c", "hendo_lok", GiftAxis.SPELLBREAKER, "spear_bearer", "crystal", 4, 8, 5)
            ),
            questionOf(
                    12,
                    answerOf("a", "ha", GiftAxis.BODY, "spear_bearer", "pure_flow", 0, 2, 8),
                    answerOf("b", "eurasia", GiftAxis.SOVEREIGNTY, "wave_controller", "water", 7, 4, 6),
                    answerOf("c", "lo_po_bia", GiftAxis.REVOLUTION, "scout", "wind", 1, 4, 5)
            ),
            questionOf(
                    13,
                    answerOf("a", "arie", GiftAxis.SOVEREIGNTY, "fisherman", "blade", 5, 3, 0),
                    answerOf("b", "tu_perie", GiftAxis.BODY, "light_bearer", "crystal", 3, 7, 4),
                    answerOf("c", "lo_po_bia", GiftAxis.REVOLUTION, "scout", "water", 4, 5, 1)
            ),
            questionOf(
                    14,
                    answerOf("a", "yeon", GiftAxis.BODY, "spear_bearer", "flame", 0, 1, 5),
                    answerOf("b", "khun", GiftAxis.SPELLBREAKER, "light_bearer", "ice", 3, 4, 5),
                    answerOf("c", "po_bidau", GiftAxis.SOVEREIGNTY, "scout", "orb", 4, 3, 7)
            ),
            questionOf(
                    15,
                    answerOf("a", "lo_po_bia", GiftAxis.BODY, "fisherman", "water", 0, 2, 4),
                    answerOf("b", "tu_perie", GiftAxis.SOVEREIGNTY, "light_bearer", "crystal", 3, 7, 5),
                    answerOf("c", "eurasia", GiftAxis.REVOLUTION, "wave_controller", "water", 6, 7, 5)
            ),
            questionOf(
                    16,
                    answerOf("a", "yeon", GiftAxis.BODY, "fisherman", "flame", 8, 2, 5),
                    answerOf("b", "eurasia", GiftAxis.SOVEREIGNTY, "spear_bearer", "wind", 7, 6, 4),
                    answerOf("c", "ari", GiftAxis.SPELLBREAKER, "scout", "pure_flow", 5, 3, 1)
            ),
            questionOf(
                    17,
                    answerOf("a", "arie", GiftAxis.SOVEREIGNTY, "fisherman", "blade", 5, 0, 4),
                    answerOf("b", "khun", GiftAxis.SPELLBREAKER, "light_bearer", "ice", 3, 5, 4),
                    answerOf("c", "hendo_lok", GiftAxis.BODY, "scout", "crystal", 5, 8, 2)
            ),
            questionOf(
                    18,
                    answerOf("a", "ha", GiftAxis.REVOLUTION, "fisherman", "pure_flow", 0, 2, 5),
                    answerOf("b", "tu_perie", GiftAxis.BODY, "scout", "wind", 4, 3, 1),
                    answerOf("c", "po_bidau", GiftAxis.SOVEREIGNTY, "light_bearer", "orb", 3, 5, 7)
            ),
            questionOf(
                    19,
                    answerOf("a", "ari", GiftAxis.REVOLUTION, "scout", "wind", 5, 1, 4),
                    answerOf("b", "po_bidau", GiftAxis.BODY, "light_bearer", "crystal", 3, 4, 7),
                    answerOf("c", "arie", GiftAxis.SOVEREIGNTY, "fisherman", "blade", 5, 0, 1)
            ),
            questionOf(
                    20,
                    answerOf("a", "ha", GiftAxis.BODY, "fisherman", "pure_flow", 0, 2, 8),
                    answerOf("b", "khun", GiftAxis.SPELLBREAKER, "spear_bearer", "lightning", 4, 3, 1),
                    answerOf("c", "eurasia", GiftAxis.SOVEREIGNTY, "wave_controller", "water", 7, 6, 5)
            )
    );

    private PersonalityQuestionnaire() {
    }

    public static List<Question> questions() {
        return QUESTIONS;
    }

    /**
     * Zero-based, so question(0) is q01 and question(19) is q20.
     */
    public static Question question(int index) {
        if (index < 0 || index >= QUESTIONS.size()) {
            throw new IllegalArgumentException(
                    "Question index outside the Headon questionnaire"
            );
        }
        return QUESTIONS.get(index);
    }

    public static Resolution resolve(ResourceLocation originId, List<Integer> selectedAnswers) {
        if (selectedAnswers == null || selectedAnswers.size() != QUESTION_COUNT) {
            throw new IllegalArgumentException(
                    "Headon's questionnaire requires exactly twenty answers"
            );
        }

        // Seeded at zero so that families, positions and qualities never picked still take part in
        // ranking.
        var familyScores = orderedScores(FAMILY_ORDER);
        var positionScores = orderedScores(DestinyCatalog.POSITIONS);
        var qualityScores = orderedScores(DestinyCatalog.QUALITIES);
        var giftScores = new EnumMap<GiftAxis, Integer>(GiftAxis.class);
        for (var axis : GiftAxis.values()) {
            giftScores.put(axis, 0);
        }
        // Nine slots, matching the length of every answer's weight array.
        var attributeScores = new int[9];

        for (int questionIndex = 0; questionIndex < QUESTION_COUNT; questionIndex++) {
            int answerIndex = selectedAnswers.get(questionIndex);
            if (answerIndex < 0 || answerIndex >= ANSWERS_PER_QUESTION) {
                throw new IllegalArgumentException(
                        "Invalid answer index at question " + questionIndex
                );
            }
            var answer = QUESTIONS.get(questionIndex).answers().get(answerIndex);
            // Per answer: family +3, gift axis +2, position +2, quality +1. Over twenty answers a
            // family can reach at most 60 and a gift axis at most 40; keys missing from the seed
            // lists are added on first use.
            familyScores.compute(answer.familyId(), (id, score) -> score == null ? 3 : score + 3);
            giftScores.compute(answer.giftAxis(), (axis, score) -> score == null ? 2 : score + 2);
            positionScores.compute(answer.positionId(), (id, score) -> score == null ? 2 : score + 2);
            qualityScores.compute(answer.qualityId(), (id, score) -> score == null ? 1 : score + 1);
            var weights = answer.attributeWeights();
            for (int index = 0; index < weights.length; index++) {
                // An answer built with slots (0, 2, 5) adds 3 to slot 0, 2 to slot 2 and 1 to slot
                // 5.
                attributeScores[index] += weights[index];
            }
        }

        var family = maxKey(familyScores);
        // Highest score first, ties broken by order in DestinyCatalog.POSITIONS. If scout and
        // fisherman both have 16, whichever the catalog lists first becomes primary.
        var positions = positionScores.entrySet().stream()
                .sorted(Map.Entry.<ResourceLocation, Integer>comparingByValue().reversed()
                        .thenComparingInt(entry -> DestinyCatalog.POSITIONS.indexOf(entry.getKey())))
                .map(Map.Entry::getKey)
                .toList();
        var giftAxis = maxKey(giftScores);
        var gift = resolveGift(originId, giftAxis);
        var quality = coherentQuality(family, qualityScores);
        var attributes = distributeAttributes(attributeScores);
        // Uses the winning family's and winning axis's own totals, not the sums of all scores.
        int rarity = resolveRarity(originId, familyScores.get(family), giftScores.get(giftAxis));
        var candidate = new DestinyCandidate(
                CANDIDATE_ID,
                family,
                gift,
                quality,
                rarity,
                attributes
        );
        return new Resolution(
                candidate,
                positions.get(0),
                positions.get(1),
                giftAxis
        );
    }

    private static ResourceLocation resolveGift(
            ResourceLocation originId,
            GiftAxis axis
    ) {
        // An irregular origin maps each axis to the catalog's IRREGULAR_ gifts; every other origin
        // uses the four fixed gift ids below.
        if (TowerPlayerService.IRREGULAR_ORIGIN.equals(originId)) {
            return switch (axis) {
                case SOVEREIGNTY -> DestinyCatalog.IRREGULAR_SOVEREIGNTY;
                case BODY -> DestinyCatalog.IRREGULAR_BODY;
                case SPELLBREAKER -> DestinyCatalog.IRREGULAR_SPELLBREAKER;
                case REVOLUTION -> DestinyCatalog.IRREGULAR_REVOLUTION;
            };
        }
        return switch (axis) {
            case SOVEREIGNTY -> TogAscension.id("flow_reading");
            case BODY -> TogAscension.id("exceptional_shinsoo_resistance");
            case SPELLBREAKER -> TogAscension.id("spell_affinity");
            case REVOLUTION -> TogAscension.id("unusual_shinsoo_quality");
        };
    }

    private static ResourceLocation coherentQuality(
            ResourceLocation family,
            Map<ResourceLocation, Integer> qualityScores
    ) {
        // Yeon and Arie/Ari families get a fixed quality whatever was answered. Khun takes
        // lightning unless ice scored strictly higher, so a 3 to 3 tie gives lightning. Other
        // families take the top-scoring quality.
        if (TogAscension.id("yeon").equals(family)) {
            return TogAscension.id("quality/flame");
        }
        if (TogAscension.id("arie").equals(family)
                || TogAscension.id("ari").equals(family)) {
            return TogAscension.id("quality/blade");
        }
        if (TogAscension.id("khun").equals(family)) {
            var lightning = TogAscension.id("quality/lightning");
            var ice = TogAscension.id("quality/ice");
            return qualityScores.get(lightning) >= qualityScores.get(ice)
                    ? lightning
                    : ice;
        }
        return maxKey(qualityScores);
    }

    /**
     * Each slot starts at 6 and gains at most 10, so values lie between 6 and 16 and sum to 90.
     * Each extra point goes to the open slot with the highest score / (allocation + 1), as in
     * D'Hondt apportionment. The ratio is compared by cross-multiplying in long, which avoids
     * division, and ties keep the lower index. With scores 6 and 3 in the first two slots, points
     * one and two go to slot 0 (3 vs 3 ties there) and point three goes to slot 1.
     */
    private static List<Integer> distributeAttributes(int[] scores) {
        int[] allocations = new int[scores.length];
        // 90 − 6 × 9 = 36 points to share out.
        int points = 90 - 6 * scores.length;
        while (points-- > 0) {
            int selected = -1;
            for (int index = 0; index < scores.length; index++) {
                if (allocations[index] >= 10) {
                    continue;
                }
                if (selected < 0
                        || (long) scores[index] * (allocations[selected] + 1)
                        > (long) scores[selected] * (allocations[index] + 1)) {
                    selected = index;
                }
            }
            // Reached only if every slot has hit the cap of 10, which 36 points across nine slots
            // cannot do.
            if (selected < 0) {
                throw new IllegalStateException(
                        "Questionnaire attribute budget cannot be distributed"
                );
            }
            allocations[selected]++;
        }
        var values = new ArrayList<Integer>(scores.length);
        for (int allocation : allocations) {
            values.add(6 + allocation);
        }
        return List.copyOf(values);
    }

    private static int resolveRarity(
            ResourceLocation originId,
            int familyScore,
            int giftScore
    ) {
        // Base 3 for an irregular origin, otherwise 2. The first step needs the family picked at
        // least 5 times (15) and the axis at least 7 times (14). The second needs at least 7 and
        // 11 picks (21 and 22). A regular origin with family 18 and axis 16 gets 3.
        int rarity = TowerPlayerService.IRREGULAR_ORIGIN.equals(originId) ? 3 : 2;
        if (familyScore >= 15 && giftScore >= 14) {
            rarity++;
        }
        if (familyScore >= 21 && giftScore >= 22) {
            rarity++;
        }
        return Math.min(5, rarity);
    }

    /**
     * LinkedHashMap keeps the list's order; a key repeated in the list collapses to a single
     * entry.
     */
    private static <K> Map<K, Integer> orderedScores(List<K> keys) {
        var scores = new LinkedHashMap<K, Integer>();
        keys.forEach(key -> scores.put(key, 0));
        return scores;
    }

    /**
     * Throws on an empty map; every map passed here is seeded or filled by resolve.
     */
    private static <K> K maxKey(Map<K, Integer> scores) {
        return scores.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .orElseThrow()
                .getKey();
    }

    private static Question questionOf(
            int number,
            Answer first,
            Answer second,
            Answer third
    ) {
        // Zero-padded to two digits, so number 7 gives id "q07" and text key prefix
        // "dialogue.tog_ascension.questionnaire.q07".
        String prefix = "dialogue.tog_ascension.questionnaire.q%02d".formatted(number);
        return new Question(
                "q%02d".formatted(number),
                prefix + ".question",
                List.of(first, second, third)
        );
    }

    private static Answer answerOf(
            String id,
            String family,
            GiftAxis gift,
            String position,
            String quality,
            int primaryAttribute,
            int secondaryAttribute,
            int tertiaryAttribute
    ) {
        // The three indices must lie in 0..8, or class initialisation fails. If two indices were
        // equal, the later weight would overwrite the earlier one.
        var weights = new int[9];
        weights[primaryAttribute] = 3;
        weights[secondaryAttribute] = 2;
        weights[tertiaryAttribute] = 1;
        return new Answer(
                id,
                TogAscension.id(family),
                gift,
                TogAscension.id(position),
                TogAscension.id("quality/" + quality),
                weights
        );
    }

    /**
     * resolveGift and giftScores cover all four values; adding one requires a new case in both
     * switches.
     */
    public enum GiftAxis {
        SOVEREIGNTY,
        BODY,
        SPELLBREAKER,
        REVOLUTION
    }

    public record Question(
            String id,
            String textKey,
            List<Answer> answers
    ) {
        public Question {
            // List.copyOf gives an unmodifiable list and rejects null answers.
            answers = List.copyOf(answers);
        }
    }

    public record Answer(
            String id,
            ResourceLocation familyId,
            GiftAxis giftAxis,
            ResourceLocation positionId,
            ResourceLocation qualityId,
            int[] attributeWeights
    ) {
        public Answer {
            // Cloned on the way in and out, so changes to an array passed in or returned never
            // reach the stored weights.
            attributeWeights = attributeWeights.clone();
        }

        @Override
        public int[] attributeWeights() {
            return attributeWeights.clone();
        }
    }

    /**
     * Primary and secondary are the first two entries of the ranked position list.
     */
    public record Resolution(
            DestinyCandidate candidate,
            ResourceLocation primaryPositionId,
            ResourceLocation secondaryPositionId,
            GiftAxis giftAxis
    ) {
    }
}
