/*
 * Builds an immutable skill-state snapshot for one server player by combining the skill saved-data
 * view, the player's optional tower profile and, only when requested, the loaded skill definition
 * catalog. Stored cooldowns are absolute availability times, so they are turned into remaining
 * ticks against the current time, and finished ones are dropped. Profile fields fall back to fixed
 * defaults when no profile is found.
 */
package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.destiny.DestinyCandidate;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SkillSnapshotFactory {
    private SkillSnapshotFactory() {
    }

    public static SkillStateSnapshot create(ServerPlayer player, boolean includeCatalog) {
        SkillPlayerSavedData.StateView state = SkillService.INSTANCE.state(player);
        ITowerPlayerData profile = TowerPlayerService.find(player).orElse(null);
        long now = player.m_20194_().m_129783_().m_46467_();
        Map<ResourceLocation, Long> cooldowns = new LinkedHashMap<>();
        // Example: with now at 1000, an availableAt of 1200 stores 200 remaining, while 900 clamps
        // to 0 and is skipped, so only running cooldowns are sent. The LinkedHashMap keeps the
        // order in which the state yields them.
        state.cooldownAvailableAt().forEach((skillId, availableAt) -> {
            long remaining = Math.max(0L, availableAt - now);
            if (remaining > 0L) {
                cooldowns.put(skillId, remaining);
            }
        });
        // Sorting by source, then position id, then slot gives the catalog a stable order between
        // calls. When includeCatalog is false, an empty list is sent instead.
        List<SkillDefinitionSummary> definitions = includeCatalog
                ? SkillDefinitionLoader.INSTANCE.snapshot().values().stream()
                .sorted(Comparator.comparing((SkillDefinition definition) -> definition.metadata().source())
                        .thenComparing(SkillDefinition::positionId)
                        .thenComparingInt(SkillDefinition::slot))
                .map(SkillDefinitionSummary::from)
                .toList()
                : List.of();
        // Quality is found only when a destiny is selected and a candidate with that same id
        // exists, and the first match wins. Without a profile, a selection or a matching candidate
        // it stays empty.
        Optional<ResourceLocation> qualityId = profile == null ? Optional.empty() : profile.selectedDestinyId()
                .flatMap(id -> profile.destinyCandidates().stream()
                        .filter(candidate -> candidate.id().equals(id))
                        .map(DestinyCandidate::shinsooQualityId)
                        .findFirst());
        // Both maximums are passed as the fixed value 100. Without a profile, attributes default
        // to nine zeros and the stage to SPAWNED, which keeps the record's null checks satisfied.
        return new SkillStateSnapshot(
                player.m_20148_(),
                state.revision(),
                state.shinsoo(),
                100,
                state.stamina(),
                100,
                profile == null ? 0 : profile.rank(),
                profile == null ? 0L : profile.generalXp(),
                profile == null ? Collections.nCopies(9, 0) : profile.attributes(),
                profile == null ? 0 : profile.unspentAttributePoints(),
                profile == null ? StoryStage.SPAWNED : profile.storyStage(),
                profile == null ? Optional.empty() : profile.primaryPositionId(),
                profile == null ? Optional.empty() : profile.secondaryPositionId(),
                profile == null ? Optional.empty() : profile.lineageId(),
                profile == null ? List.of() : profile.innateGiftIds(),
                qualityId,
                state.positionXp(),
                state.unlocked(),
                state.loadout(),
                cooldowns,
                definitions
        );
    }
}
