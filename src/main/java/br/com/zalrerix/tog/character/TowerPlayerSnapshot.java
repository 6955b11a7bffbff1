/*
 * Holds one player's Tower profile as an immutable record whose compact constructor checks its
 * fields before the record exists, so every built instance already meets the limits declared
 * below. Lists are replaced by unmodifiable copies and Optional fields must be non-null, so later
 * changes to the caller's lists do not reach the snapshot. Bad ranges or sizes throw
 * IllegalArgumentException, while missing required references throw NullPointerException carrying
 * the field name.
 */
package br.com.zalrerix.tog.character;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Immutable, validated snapshot of a player's Tower profile.
 */
public record TowerPlayerSnapshot(
        UUID playerId,
        int dataVersion,
        long syncRevision,
        boolean characterLocked,
        boolean adminAuthored,
        InvitationState invitationState,
        StoryStage storyStage,
        boolean invitationIssued,
        Optional<ResourceLocation> originId,
        boolean originLocked,
        boolean originRevealed,
        Optional<ResourceLocation> lineageId,
        List<ResourceLocation> innateGiftIds,
        List<ResourceLocation> destinyCandidateIds,
        Optional<ResourceLocation> selectedDestinyId,
        Optional<ResourceLocation> primaryPositionId,
        Optional<ResourceLocation> secondaryPositionId,
        List<Integer> attributes,
        int unspentAttributePoints,
        boolean overworldTowerPowersUnlocked,
        long generalXp,
        int rank
) {
    /**
     * Bounds are inclusive: a value equal to a MAX constant passes and one above it is rejected,
     * so rank 1_000_000 is accepted and 1_000_001 throws.
     */
    public static final int ATTRIBUTE_COUNT = 9;
    public static final int MAX_DATA_VERSION = 1_000_000;
    public static final int MAX_ATTRIBUTE_VALUE = 1_000_000;
    public static final int MAX_RANK = 1_000_000;
    public static final int MAX_DESTINY_CANDIDATES = 16;
    public static final int MAX_INNATE_GIFTS = 8;
    public static final int MAX_UNSPENT_ATTRIBUTE_POINTS = 1_000_000;

    /**
     * Reassigning parameters here changes what the record stores, so the copies become the fields
     * rather than the caller's objects; copying comes before the range checks, so those checks
     * inspect the stored lists.
     */
    public TowerPlayerSnapshot {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(invitationState, "invitationState");
        Objects.requireNonNull(storyStage, "storyStage");
        originId = immutableOptional(originId, "originId");
        lineageId = immutableOptional(lineageId, "lineageId");
        innateGiftIds = List.copyOf(Objects.requireNonNull(innateGiftIds, "innateGiftIds"));
        destinyCandidateIds = List.copyOf(Objects.requireNonNull(destinyCandidateIds, "destinyCandidateIds"));
        selectedDestinyId = immutableOptional(selectedDestinyId, "selectedDestinyId");
        primaryPositionId = immutableOptional(primaryPositionId, "primaryPositionId");
        secondaryPositionId = immutableOptional(secondaryPositionId, "secondaryPositionId");
        attributes = List.copyOf(Objects.requireNonNull(attributes, "attributes"));
        if (dataVersion < 0 || dataVersion > MAX_DATA_VERSION) {
            throw new IllegalArgumentException("dataVersion outside the accepted range");
        }
        if (syncRevision < 0) {
            throw new IllegalArgumentException("syncRevision cannot be negative");
        }
        // Attributes are positional, so a list of 8 or 10 values throws instead of being padded or
        // truncated.
        if (attributes.size() != ATTRIBUTE_COUNT) {
            throw new IllegalArgumentException("A Tower profile must contain exactly nine attributes");
        }
        // Candidates may be empty; up to 16 are allowed and a 17th makes the list invalid.
        if (destinyCandidateIds.size() > MAX_DESTINY_CANDIDATES || destinyCandidateIds.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Invalid Tower destiny candidate list");
        }
        // The same rule applies to gifts with a cap of 8, and an empty list is valid.
        if (innateGiftIds.size() > MAX_INNATE_GIFTS || innateGiftIds.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Invalid Tower innate gift list");
        }
        for (Integer value : attributes) {
            if (value == null || value < 0 || value > MAX_ATTRIBUTE_VALUE) {
                throw new IllegalArgumentException("Attribute outside the accepted range");
            }
        }
        if (unspentAttributePoints < 0 || unspentAttributePoints > MAX_UNSPENT_ATTRIBUTE_POINTS) {
            throw new IllegalArgumentException("unspentAttributePoints outside the accepted range");
        }
        // Unlike rank and attribute values, generalXp has no upper limit below the range of long.
        if (generalXp < 0) {
            throw new IllegalArgumentException("generalXp cannot be negative");
        }
        if (rank < 0 || rank > MAX_RANK) {
            throw new IllegalArgumentException("rank outside the accepted range");
        }
    }

    /**
     * Rejects a null Optional with a NullPointerException carrying the field name; an empty
     * Optional stays empty and a present one keeps its value.
     */
    private static <T> Optional<T> immutableOptional(Optional<T> value, String name) {
        return Objects.requireNonNull(value, name).map(entry -> Objects.requireNonNull(entry, name + " value"));
    }
}
