/*
 * Lists the progression stages, each with the lowercase string id under which it is stored, and
 * maps stored ids back to stages. The declaration runs from SPAWNED through the floor one, two and
 * three tests to VERTICAL_SLICE_COMPLETE, but nothing here compares stages by ordinal.
 */
package br.com.zalrerix.tog.character;

import java.util.Arrays;

/** Canonical progression stages. */
public enum StoryStage {
    SPAWNED("spawned"),
    ORIGIN_SEEDED_AND_HIDDEN("origin_seeded_and_hidden"),
    TOWERBORN_INVITATION_DELIVERED("towerborn_invitation_delivered"),
    IRREGULAR_GATE_ECHO_DELIVERED("irregular_gate_echo_delivered"),
    IRREGULAR_INVITATION_DELIVERED("irregular_invitation_delivered"),
    REGULAR_RACHEL_ENTRY_ACCEPTED("regular_rachel_entry_accepted"),
    GATE_DISCOVERED("gate_discovered"),
    PULLED_TO_F1("pulled_to_f1"),
    HEADON_INTRO("headon_intro"),
    DESTINY_REVEALED("destiny_revealed"),
    POSITIONS_CHOSEN("positions_chosen"),
    F1_TEST_READY("f1_test_ready"),
    F1_TEST_ACTIVE("f1_test_active"),
    F1_CHARACTER_PENDING("f1_character_pending"),
    F1_PASSED("f1_passed"),
    F2_CHAPTER_1("f2_chapter_1"),
    F2_CHAPTER_2("f2_chapter_2"),
    F2_CHAPTER_3("f2_chapter_3"),
    F2_PASSED("f2_passed"),
    REGULAR_CITY_UNLOCKED("regular_city_unlocked"),
    F3_TEST_ACTIVE("f3_test_active"),
    F3_PASSED("f3_passed"),
    VERTICAL_SLICE_COMPLETE("vertical_slice_complete");

    private final String id;

    StoryStage(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * An unknown or null id falls back to SPAWNED instead of failing, so a stored id that no
     * longer matches any entry loads as the very first stage; changing an id string therefore
     * resets players saved under the old one.
     */
    public static StoryStage fromId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(SPAWNED);
    }
}
