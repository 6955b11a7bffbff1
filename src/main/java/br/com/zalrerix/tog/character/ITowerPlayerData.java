/*
 * Defines the read-only view of one player's tower progression that other code reaches through the
 * player capability, covering schema and sync bookkeeping, invitation and story stage, floor
 * flags, the initial Rachel link, origin and destiny choices, positions, attributes and
 * experience. No mutators are declared here; RachelEntryVerifier drives them on TowerPlayerData
 * directly, and snapshot packs the current state under the player id the caller supplies.
 */
package br.com.zalrerix.tog.character;

import br.com.zalrerix.tog.destiny.DestinyCandidate;
import br.com.zalrerix.tog.destiny.DestinyPath;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Server authoritative progression state for one player. */
public interface ITowerPlayerData {
    /**
     * RachelEntryVerifier expects this to read 9 after loading a version 6 tag, so loading raises
     * older data to the current version.
     */
    int dataVersion();

    long syncRevision();

    boolean schemaSupported();

    boolean characterLocked();

    boolean adminAuthored();

    InvitationState invitationState();

    StoryStage storyStage();

    boolean floorOneTestNeedleIssued();

    boolean floorOneRewardGranted();

    boolean floorOneCheckpointUnlocked();

    boolean invitationIssued();

    boolean initialSpawnPrepared();

    /**
     * Set by binding the Rachel spawned for the first entry, and emptied once the player accepts
     * her direct entry.
     */
    Optional<UUID> initialRachelId();

    Optional<ResourceLocation> originId();

    boolean originLocked();

    boolean originRevealed();

    DestinyPath destinyPath();

    List<Integer> personalityAnswers();

    Optional<ResourceLocation> lineageId();

    List<ResourceLocation> innateGiftIds();

    List<ResourceLocation> destinyCandidateIds();

    List<DestinyCandidate> destinyCandidates();

    Optional<ResourceLocation> selectedDestinyId();

    Optional<ResourceLocation> primaryPositionId();

    Optional<ResourceLocation> secondaryPositionId();

    List<Integer> attributes();

    int unspentAttributePoints();

    int floorTwoPhaseRewards();

    boolean overworldTowerPowersUnlocked();

    long generalXp();

    int rank();

    TowerPlayerSnapshot snapshot(UUID playerId);
}
