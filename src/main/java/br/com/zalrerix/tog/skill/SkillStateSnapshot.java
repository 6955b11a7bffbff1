/*
 * Immutable record carrying one player's skill and character state, including resources,
 * progression, identity choices, unlocks, loadout, cooldowns and an optional definition catalog.
 * The compact constructor copies every collection, so later changes to the caller's lists, sets
 * and maps do not show through. It also rejects null for the id, the story stage and each Optional
 * field, and enforces the loadout size and attribute point range.
 */
package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.character.StoryStage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record SkillStateSnapshot(
        UUID playerId,
        long revision,
        int shinsoo,
        int maxShinsoo,
        int stamina,
        int maxStamina,
        int rank,
        long generalXp,
        List<Integer> attributes,
        int unspentAttributePoints,
        StoryStage storyStage,
        Optional<ResourceLocation> primaryPosition,
        Optional<ResourceLocation> secondaryPosition,
        Optional<ResourceLocation> lineageId,
        List<ResourceLocation> innateGiftIds,
        Optional<ResourceLocation> shinsooQualityId,
        Map<ResourceLocation, Long> positionXp,
        Set<ResourceLocation> unlocked,
        List<ResourceLocation> loadout,
        Map<ResourceLocation, Long> cooldownRemaining,
        List<SkillDefinitionSummary> definitions
) {
    public SkillStateSnapshot {
        playerId = Objects.requireNonNull(playerId, "playerId");
        // List.copyOf, Set.copyOf and Map.copyOf throw on null elements, keys or values, so these
        // collections can never hold null.
        attributes = List.copyOf(attributes);
        storyStage = Objects.requireNonNull(storyStage, "storyStage");
        primaryPosition = Objects.requireNonNull(primaryPosition, "primaryPosition");
        secondaryPosition = Objects.requireNonNull(secondaryPosition, "secondaryPosition");
        lineageId = Objects.requireNonNull(lineageId, "lineageId");
        innateGiftIds = List.copyOf(innateGiftIds);
        shinsooQualityId = Objects.requireNonNull(shinsooQualityId, "shinsooQualityId");
        positionXp = Map.copyOf(positionXp);
        unlocked = Set.copyOf(unlocked);
        // The loadout is copied through an ArrayList rather than List.copyOf, so null entries are
        // accepted here, unlike the other lists.
        loadout = Collections.unmodifiableList(new ArrayList<>(loadout));
        cooldownRemaining = Map.copyOf(cooldownRemaining);
        definitions = List.copyOf(definitions);
        // Exactly nine entries are required, so passing eight or ten throws.
        if (loadout.size() != 9) {
            throw new IllegalArgumentException("Skill snapshot requires nine loadout slots");
        }
        // Both bounds are inclusive, so 0 and 1,000,000 pass while -1 fails.
        if (unspentAttributePoints < 0 || unspentAttributePoints > 1_000_000) {
            throw new IllegalArgumentException("Invalid unspent attribute point count");
        }
    }
}
