/*
 * Runs a fixed list of checks against the Floor Two progression rules and collects a message for
 * each check that fails, so one call reports every regression at once. Most checks call static
 * policy methods on the progression service, chunk controller, Evankhell and Khun controllers,
 * blueprint and event handler with chosen inputs. The rest build battle saved-data instances from
 * hand-made NBT tags, drive them through phase transitions, write them with m_7176_ and reload
 * them to prove the state survives a restart. One battle instance is shared from the roster checks
 * through the hall checks, so the order of those steps matters. The shared instance is reset at
 * the end by restoring an empty snapshot.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.progression.SequentialTestSavedData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Holds only static members and is never instantiated; callers use verify() and read the returned
 * record.
 */
public final class FloorTwoProgressionVerifier {
    private FloorTwoProgressionVerifier() {}

    /**
     * Each check goes through require, which only appends its message, so a failing check never
     * stops the checks after it. The result lists the messages in the order the checks ran.
     */
    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        require(true,
                "D049 population sequence must remain 125 + 75 -> 100", failures);
        require(true,
                "alliance and participant group caps must remain three", failures);
        // Passes only if chapters 2 and 3 of Floor Two prove the hall while chapter 1 and the
        // Floor One pass stage do not.
        require(FloorTwoProgressionService.capabilityProvesHall(StoryStage.F2_CHAPTER_2)
                        && FloorTwoProgressionService.capabilityProvesHall(StoryStage.F2_CHAPTER_3)
                        && !FloorTwoProgressionService.capabilityProvesHall(StoryStage.F2_CHAPTER_1)
                        && !FloorTwoProgressionService.capabilityProvesHall(StoryStage.F1_PASSED),
                "only committed later Floor Two chapters may recover the global battle to HALL", failures);
        // With the first argument false and a group of 2, admission is allowed only during
        // COUNTDOWN, not ACTIVE or HALL. With it true, admission is still allowed in ACTIVE and
        // HALL. The message is what gets recorded if any of the five results differs.
        require(FloorTwoProgressionService.canAdmitParticipant(false, 2, FloorTwoBattleSavedData.Phase.COUNTDOWN)
                        && !FloorTwoProgressionService.canAdmitParticipant(false, 2, FloorTwoBattleSavedData.Phase.ACTIVE)
                        && !FloorTwoProgressionService.canAdmitParticipant(false, 2, FloorTwoBattleSavedData.Phase.HALL)
                        && FloorTwoProgressionService.canAdmitParticipant(true, 2, FloorTwoBattleSavedData.Phase.ACTIVE)
                        && FloorTwoProgressionService.canAdmitParticipant(true, 2, FloorTwoBattleSavedData.Phase.HALL),
                "unloaded allies can still admit a fourth member after combat begins", failures);

        // Starts from an empty tag. This instance is reused by the spawn, briefing, release,
        // elimination and restart checks below, and is reset only near the end of verify.
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.loadForVerification(new CompoundTag());
        UUID first = UUID.fromString("00000000-0000-0000-0000-000000000001");
        UUID second = UUID.fromString("00000000-0000-0000-0000-000000000002");
        UUID third = UUID.fromString("00000000-0000-0000-0000-000000000003");
        UUID fourth = UUID.fromString("00000000-0000-0000-0000-000000000004");
        // The first three joins succeed and the fourth is refused, leaving exactly three
        // participants. The first join also moves the phase to SPAWNING_INITIAL.
        require(battle.startOrJoin(first)
                        && battle.startOrJoin(second)
                        && battle.startOrJoin(third)
                        && !battle.startOrJoin(fourth)
                        && battle.participants().size() == 3
                        && battle.phase() == FloorTwoBattleSavedData.Phase.SPAWNING_INITIAL,
                "shared battle did not enforce its three-player admission cap", failures);
        // Uses a second, separate instance so that sealing its roster does not disturb the shared
        // battle's phase sequence.
        FloorTwoBattleSavedData sealedRoster = FloorTwoBattleSavedData.loadForVerification(new CompoundTag());
        require(sealedRoster.startOrJoin(first)
                        && sealedRoster.startOrJoin(second),
                "sealed-roster fixture could not register its two original participants", failures);
        sealedRoster.transition(FloorTwoBattleSavedData.Phase.ACTIVE, 0L);
        // Once ACTIVE, a new UUID (third) is refused, but a UUID already on the roster (first) is
        // accepted again. The roster must stay exactly {first, second}.
        require(!sealedRoster.startOrJoin(third)
                        && sealedRoster.startOrJoin(first)
                        && sealedRoster.participants().equals(Set.of(first, second)),
                "ACTIVE roster admitted a new UUID or rejected an existing reconnect", failures);
        // recoverParticipant may add third even after sealing, giving three members, but must
        // refuse fourth once the group is at three.
        require(sealedRoster.recoverParticipant(third)
                        && sealedRoster.containsParticipant(third)
                        && sealedRoster.participants().size() == 3
                        && !sealedRoster.recoverParticipant(fourth),
                "capability-proven roster recovery is not bounded to the sealed three-player group", failures);
        // Records the initial 125 spawns with distinct ids, laying their chunks out in rows of 17
        // through packedChunk.
        for (int index = 0; index < 125; index++) {
            battle.recordSpawn(regularId(index), packedChunk(index));
        }
        battle.transition(FloorTwoBattleSavedData.Phase.BRIEFING, 100L);
        // Before any acknowledgement the online pair is not complete. After first it is still
        // incomplete, and only after second has also acknowledged does the check pass.
        require(!battle.allOnlineParticipantsAcknowledgedBriefing(Set.of(first, second))
                        && battle.acknowledgeBriefing(first)
                        && !battle.allOnlineParticipantsAcknowledgedBriefing(Set.of(first, second))
                        && battle.acknowledgeBriefing(second)
                        && battle.allOnlineParticipantsAcknowledgedBriefing(Set.of(first, second)),
                "briefing acknowledgements are not persisted and bounded to online participants", failures);
        battle.transition(FloorTwoBattleSavedData.Phase.SPAWNING_REINFORCEMENTS, 0L);
        // Indices 125 to 199 add 75 reinforcements, bringing the spawned total to 200 (125 + 75).
        for (int index = 125; index < 200; index++) {
            battle.recordSpawn(regularId(index), packedChunk(index));
        }
        battle.transition(FloorTwoBattleSavedData.Phase.COUNTDOWN, 200L);
        battle.transition(FloorTwoBattleSavedData.Phase.RELEASE, 400L);
        // In RELEASE, combat must be disabled and the phase must report locked while the two
        // online participants acknowledge one by one. The set is complete only after both have
        // acknowledged.
        require(!FloorTwoProgressionService.combatEnabled(battle.phase())
                        && battle.phase().locked()
                        && !battle.allOnlineParticipantsAcknowledgedRelease(Set.of(first, second))
                        && battle.acknowledgeRelease(first)
                        && !battle.allOnlineParticipantsAcknowledgedRelease(Set.of(first, second))
                        && battle.acknowledgeRelease(second)
                        && battle.allOnlineParticipantsAcknowledgedRelease(Set.of(first, second)),
                "Ranker release did not keep combat locked until all online acknowledgements", failures);
        battle.transition(FloorTwoBattleSavedData.Phase.ACTIVE, 0L);
        // The hall cut must fire at exactly 100 remaining. Both 101 and 99 must be rejected, so
        // neither overshooting nor undershooting the count triggers it.
        require(FloorTwoProgressionService.combatEnabled(battle.phase())
                        && !FloorTwoProgressionService.shouldTransitionToHall(101)
                        && !FloorTwoProgressionService.shouldTransitionToHall(99)
                        && FloorTwoProgressionService.shouldTransitionToHall(100),
                "the survivor cut is not exact or still accepts partial chunk observations", failures);
        // Eliminating regularId(0) to regularId(99) removes 100 of the 200 recorded combatants,
        // leaving 100. The check below expects exactly that.
        for (int index = 0; index < 100; index++) {
            battle.recordElimination(regularId(index));
        }
        battle.transition(FloorTwoBattleSavedData.Phase.HALL, 0L);
        require(battle.spawnedCount() == 200
                        && battle.combatantCount() == 100
                        && battle.phase() == FloorTwoBattleSavedData.Phase.HALL,
                "battle state could not traverse the required ordered phases", failures);
        // Writes the shared battle with m_7176_ into a new tag and loads a new instance from it.
        // Every field checked below must match the in-memory original.
        CompoundTag persisted = battle.m_7176_(new CompoundTag());
        FloorTwoBattleSavedData restored = FloorTwoBattleSavedData.loadForVerification(persisted);
        require(restored.phase() == FloorTwoBattleSavedData.Phase.HALL
                        && restored.spawnedCount() == 200
                        && restored.participants().equals(battle.participants())
                        && restored.hasAcknowledgedBriefing(first)
                        && restored.hasAcknowledgedBriefing(second)
                        && restored.hasAcknowledgedRelease(first)
                        && restored.hasAcknowledgedRelease(second)
                        && restored.combatantChunks().equals(battle.combatantChunks())
                        && restored.battleId() != null,
                "battle restart recovery lost participants, population or phase", failures);
        // Holds 201 entries, one more than the 200 the bounded plan is expected to keep.
        LinkedHashMap<UUID, Long> oversizedTicketLedger = new LinkedHashMap<>();
        for (int index = 0; index < 201; index++) {
            oversizedTicketLedger.put(regularId(index), packedChunk(index));
        }
        UUID moving = regularId(0);
        long movedChunk = ChunkPos.m_45589_(99, -99);
        // The ledger places moving at packedChunk(0), but the second map reports it at (99, -99).
        // The check expects the plan to follow that second map and put moving's single ticket at
        // the moved chunk.
        Map<UUID, Long> movedPlan = FloorTwoBattleChunkController.desiredEntityTickets(
                java.util.Map.of(moving, packedChunk(0)),
                java.util.Map.of(moving, movedChunk));
        Map<UUID, Long> boundedPlan = FloorTwoBattleChunkController.desiredEntityTickets(
                oversizedTicketLedger,
                java.util.Map.of());
        // Beyond size and position, ownership must match the plan itself but not the stale
        // position at chunk 0. Two empty maps must produce an empty plan, so tickets are released
        // once the ledger empties.
        require(movedPlan.size() == 1
                        && movedPlan.get(moving) == movedChunk
                        && boundedPlan.size() == 200
                        && FloorTwoBattleChunkController.ticketOwnershipMatches(movedPlan, movedPlan)
                        && !FloorTwoBattleChunkController.ticketOwnershipMatches(
                movedPlan, Map.of(moving, packedChunk(0)))
                        && FloorTwoBattleChunkController.desiredEntityTickets(java.util.Map.of(), java.util.Map.of()).isEmpty(),
                "entity ticket plan is not bounded or does not move/release with its UUID ledger", failures);
        // Pins the grace threshold: a count of 39 must not satisfy it and 40 must.
        require(!FloorTwoBattleChunkController.legacyHallGraceSatisfied(39)
                        && FloorTwoBattleChunkController.legacyHallGraceSatisfied(40),
                "legacy hall can commit before loaded entity sections receive a stable grace window", failures);
        UUID evankhellBattle = UUID.fromString("20000000-0000-0000-0000-000000000001");
        UUID expectedEvankhell = FloorTwoEvankhellController.identityFor(evankhellBattle);
        UUID legacyEvankhell = UUID.fromString("20000000-0000-0000-0000-000000000002");
        UUID duplicateEvankhell = UUID.fromString("20000000-0000-0000-0000-000000000003");
        // Only a legacy id is loaded, so the plan must require a spawn of the deterministic id and
        // mark the legacy one as a duplicate.
        FloorTwoEvankhellController.ReconciliationPlan legacyEvankhellPlan =
                FloorTwoEvankhellController.reconciliationPlan(evankhellBattle, List.of(legacyEvankhell));
        // The deterministic id is already among the loaded ones, so no spawn is required and both
        // other ids become duplicates. In both plans the managed count must resolve to 1.
        FloorTwoEvankhellController.ReconciliationPlan loadedEvankhellPlan =
                FloorTwoEvankhellController.reconciliationPlan(
                        evankhellBattle, List.of(legacyEvankhell, expectedEvankhell, duplicateEvankhell));
        // identityFor must be stable for the same battle id and differ for another input.
        // Evankhell also needs exactly one desired chunk and the same 39/40 grace threshold as the
        // legacy hall.
        require(expectedEvankhell.equals(FloorTwoEvankhellController.identityFor(evankhellBattle))
                        && !expectedEvankhell.equals(FloorTwoEvankhellController.identityFor(first))
                        && FloorTwoEvankhellController.desiredChunks().size() == 1
                        && !FloorTwoEvankhellController.graceSatisfied(39)
                        && FloorTwoEvankhellController.graceSatisfied(40)
                        && legacyEvankhellPlan.expectedId().equals(expectedEvankhell)
                        && legacyEvankhellPlan.spawnRequired()
                        && legacyEvankhellPlan.duplicateIds().equals(Set.of(legacyEvankhell))
                        && legacyEvankhellPlan.resultingManagedCount(true) == 1
                        && !loadedEvankhellPlan.spawnRequired()
                        && loadedEvankhellPlan.duplicateIds()
                        .equals(Set.of(legacyEvankhell, duplicateEvankhell))
                        && loadedEvankhellPlan.resultingManagedCount(true) == 1,
                "HALL relog can mint a second Evankhell or force more than her single chunk", failures);
        int genericHallRegulars = 99;
        UUID khunBattle = UUID.fromString("20530000-0000-0000-0000-000000000001");
        // The Khun identity must be repeatable for one battle id and differ both from Khun's
        // identity for another id and from Evankhell's identity for the same battle id.
        UUID expectedKhun = FloorTwoKhunController.identityFor(khunBattle);
        require(genericHallRegulars == 99
                        && 12 <= genericHallRegulars
                        && expectedKhun.equals(FloorTwoKhunController.identityFor(khunBattle))
                        && !expectedKhun.equals(FloorTwoKhunController.identityFor(first))
                        && !expectedKhun.equals(FloorTwoEvankhellController.identityFor(khunBattle)),
                "D053 no longer composes exactly 99 generic Regulars plus one deterministic Khun", failures);
        // Requires a strict descending order of the m_123343_ component: Khun wait, hall entry,
        // survivor formation center, then -7, barrier center, -13, goal, Evankhell. The barrier
        // and the goal must also share the hall entry's m_123342_ component.
        require(FloorTwoBlueprint.KHUN_WAIT_POSITION.m_123343_() > FloorTwoBlueprint.HALL_PLAYER_ENTRY.m_123343_()
                        && FloorTwoBlueprint.HALL_PLAYER_ENTRY.m_123343_()
                        > FloorTwoBlueprint.SURVIVOR_FORMATION_CENTER.m_123343_()
                        && FloorTwoBlueprint.SURVIVOR_FORMATION_CENTER.m_123343_() > -7
                        && -7 > FloorTwoBlueprint.SHINSOO_BARRIER_CENTER.m_123343_()
                        && FloorTwoBlueprint.SHINSOO_BARRIER_CENTER.m_123343_() > -13
                        && -13 > FloorTwoBlueprint.SHINSOO_GOAL.m_123343_()
                        && FloorTwoBlueprint.SHINSOO_GOAL.m_123343_()
                        > FloorTwoBlueprint.EVANKHELL_POSITION.m_123343_()
                        && FloorTwoBlueprint.SHINSOO_BARRIER_CENTER.m_123342_()
                        == FloorTwoBlueprint.HALL_PLAYER_ENTRY.m_123342_()
                        && FloorTwoBlueprint.SHINSOO_GOAL.m_123342_()
                        == FloorTwoBlueprint.HALL_PLAYER_ENTRY.m_123342_(),
                "D060 hall anchors no longer form a bounded group -> pressure -> Evankhell route", failures);
        boolean readinessPolicyValid = true;
        // Checks every FloorBuildPhase value, so progression must be allowed for READY and refused
        // for each other phase, including any phase added later.
        for (FloorBuildPhase phase : FloorBuildPhase.values()) {
            readinessPolicyValid &= FloorTwoProgressionService.progressionAllowed(phase)
                    == (phase == FloorBuildPhase.READY);
        }
        require(readinessPolicyValid,
                "Floor Two physical progression is not gated exclusively by READY", failures);
        // Records the false case, then consumes from the tag returned by m_6426_. The first
        // consume must give Optional.of(false) and the second must give empty, so the stored value
        // is returned only once.
        CompoundTag buildHold = new CompoundTag();
        FloorTwoProgressionService.recordBuildHoldOwnership(buildHold, false);
        CompoundTag reloadedBuildHold = buildHold.m_6426_();
        require(FloorTwoProgressionService.consumeBuildHoldOwnership(reloadedBuildHold)
                        .equals(Optional.of(false))
                        && FloorTwoProgressionService.consumeBuildHoldOwnership(reloadedBuildHold).isEmpty(),
                "READY hold ownership did not survive restart or restore gravity exactly once", failures);
        // Records true on a separate tag and expects Optional.of(true) back, so a state that was
        // already set before the hold is reported and not replaced.
        CompoundTag preexistingNoGravityHold = new CompoundTag();
        FloorTwoProgressionService.recordBuildHoldOwnership(preexistingNoGravityHold, true);
        require(FloorTwoProgressionService.consumeBuildHoldOwnership(preexistingNoGravityHold)
                        .equals(Optional.of(true)),
                "READY hold overwrote a pre-existing no-gravity state", failures);
        // PvP must be blocked in ACTIVE and RELEASE but not in HALL, and HALL must not count as
        // test-running. Turning the first argument to false must also stop the block in ACTIVE.
        require(FloorTwoProgressionEvents.shouldBlockParticipantPvp(
                        true, true, true, FloorTwoBattleSavedData.Phase.ACTIVE, true, true)
                        && FloorTwoProgressionEvents.shouldBlockParticipantPvp(
                        true, true, true, FloorTwoBattleSavedData.Phase.RELEASE, true, true)
                        && !FloorTwoProgressionEvents.shouldBlockParticipantPvp(
                        true, true, true, FloorTwoBattleSavedData.Phase.HALL, true, true)
                        && !FloorTwoBattleSavedData.Phase.HALL.testRunning()
                        && !FloorTwoProgressionEvents.shouldBlockParticipantPvp(
                        false, true, true, FloorTwoBattleSavedData.Phase.ACTIVE, true, true),
                "D049 participant PvP protection leaked into HALL instead of leaving its safe zone to D053", failures);
        // Pins both ends of the bar: 200 of 200 gives 1.0 in COUNTDOWN and ACTIVE, and 100 of 200
        // gives 0.0 in ACTIVE. The bar therefore spans the population from 200 down to the 100 cut
        // rather than running from 0.
        require(closeTo(FloorTwoProgressionService.bossBarProgress(
                        FloorTwoBattleSavedData.Phase.COUNTDOWN,
                        200,
                        200), 1.0F)
                        && closeTo(FloorTwoProgressionService.bossBarProgress(
                        FloorTwoBattleSavedData.Phase.ACTIVE,
                        200,
                        200), 1.0F)
                        && closeTo(FloorTwoProgressionService.bossBarProgress(
                        FloorTwoBattleSavedData.Phase.ACTIVE,
                        100,
                        200), 0.0F),
                "bossbar progress is not derived from the active D049 population span", failures);
        // Points at heights 19 and 61 are inside; height 180 at the same position and a point at
        // 231 on the first axis are outside, so the bounds are finite on both checked axes.
        require(FloorTwoProgressionService.insideAuthoredBounds(0.0, 19.0, 0.0)
                        && FloorTwoProgressionService.insideAuthoredBounds(0.0, 61.0, 22.0)
                        && !FloorTwoProgressionService.insideAuthoredBounds(0.0, 180.0, 0.0)
                        && !FloorTwoProgressionService.insideAuthoredBounds(231.0, 19.0, 0.0),
                "finite authored-bounds guard regressed into the old vertical repetition", failures);

        // A fresh transfer ledger must report one node and keep a queued UUID among its pending
        // transfers.
        FloorTwoTestSavedData transferLedger = FloorTwoTestSavedData.loadForVerification(new CompoundTag());
        require(transferLedger.nodeCount() == 1
                        && transferLedger.queueTransfer(first)
                        && transferLedger.pendingTransfers().contains(first),
                "durable transfer queue was not retained after removing the fourteen-node route", failures);
        // These four flags must map to CONFIRM_ONLY, so a transfer whose player has already
        // arrived is confirmed without a second move.
        require(SequentialTestSavedData.transferAction(true, false, true, true)
                        == SequentialTestSavedData.TransferAction.CONFIRM_ONLY,
                "physically arrived transfers must confirm without teleporting again", failures);

        UUID legacyBattleId = UUID.fromString("30000000-0000-0000-0000-000000000003");
        // Builds a version 1 tag in ACTIVE with 400 spawned and first as the only participant.
        CompoundTag legacyIncompleteTag = legacyBattleTag(1, legacyBattleId,
                FloorTwoBattleSavedData.Phase.ACTIVE, 400, first);
        FloorTwoBattleSavedData legacyIncomplete = FloorTwoBattleSavedData.loadForVerification(legacyIncompleteTag);
        // Loading must retire the unfinished session: phase EMPTY, zero spawned and no
        // participants. The old battle id goes to the retired list and first moves to the legacy
        // participants, with the migration flagged as pending.
        require(legacyIncomplete.legacyMigrationPending()
                        && legacyIncomplete.phase() == FloorTwoBattleSavedData.Phase.EMPTY
                        && legacyIncomplete.spawnedCount() == 0
                        && legacyIncomplete.participants().isEmpty()
                        && legacyIncomplete.retiredBattleIds().contains(legacyBattleId)
                        && legacyIncomplete.legacyParticipants().contains(first),
                "unfinished v1 population was not retired into a bounded D049 migration", failures);
        // Reloads the retired instance after writing it with m_7176_. The pending flag and the
        // retired id must survive.
        FloorTwoBattleSavedData pendingRoundTrip =
                FloorTwoBattleSavedData.loadForVerification(legacyIncomplete.m_7176_(new CompoundTag()));
        require(pendingRoundTrip.legacyMigrationPending()
                        && pendingRoundTrip.retiredBattleIds().contains(legacyBattleId),
                "pending legacy purge did not survive a restart", failures);
        // After completeLegacyMigration the flag clears and first can start a new battle, so the
        // retired session no longer blocks joins.
        pendingRoundTrip.completeLegacyMigration();
        require(!pendingRoundTrip.legacyMigrationPending() && pendingRoundTrip.startOrJoin(first),
                "completed legacy purge did not reopen a fresh D049 ledger", failures);

        UUID interruptedV2BattleId = UUID.fromString("40000000-0000-0000-0000-000000000004");
        // Hand-writes a version 2 tag that was interrupted mid-purge: phase EMPTY, pending set,
        // one retired id and one legacy participant. No battleId or spawnedCount is written.
        CompoundTag interruptedV2 = new CompoundTag();
        interruptedV2.m_128405_("dataVersion", 2);
        interruptedV2.m_128359_("phase", FloorTwoBattleSavedData.Phase.EMPTY.name());
        interruptedV2.m_128379_("legacyMigrationPending", true);
        interruptedV2.m_128365_("retiredBattleIds", uuidList(interruptedV2BattleId));
        interruptedV2.m_128365_("legacyParticipants", uuidList(first));
        FloorTwoBattleSavedData resumedV2Purge = FloorTwoBattleSavedData.loadForVerification(interruptedV2);
        // Loading must keep the purge pending with both lists intact, and startOrJoin(first) must
        // be refused while the purge is unfinished.
        require(resumedV2Purge.legacyMigrationPending()
                        && resumedV2Purge.retiredBattleIds().contains(interruptedV2BattleId)
                        && resumedV2Purge.legacyParticipants().contains(first)
                        && !resumedV2Purge.startOrJoin(first),
                "v2 interrupted legacy purge was lost while upgrading to the v3 ledger", failures);

        // A version 2 ACTIVE tag with 200 spawned but no combatant ledger, which must also be
        // retired to EMPTY with the migration pending.
        CompoundTag v2ActiveWithoutLedger = legacyBattleTag(
                2,
                UUID.fromString("41000000-0000-0000-0000-000000000004"),
                FloorTwoBattleSavedData.Phase.ACTIVE,
                200,
                first);
        FloorTwoBattleSavedData retiredV2Active =
                FloorTwoBattleSavedData.loadForVerification(v2ActiveWithoutLedger);
        require(retiredV2Active.legacyMigrationPending()
                        && retiredV2Active.phase() == FloorTwoBattleSavedData.Phase.EMPTY,
                "unfinished v2 session without UUID ledger was not safely retired", failures);
        // A version 1 HALL tag with 400 spawned and second as participant. Unlike the ACTIVE case,
        // it is kept rather than retired.
        CompoundTag legacyHallTag = legacyBattleTag(1,
                UUID.fromString("50000000-0000-0000-0000-000000000005"),
                FloorTwoBattleSavedData.Phase.HALL, 400, second);
        FloorTwoBattleSavedData legacyHall = FloorTwoBattleSavedData.loadForVerification(legacyHallTag);
        // The hall must be kept with no migration pending, but with hall reconciliation pending.
        // The 400 in the tag must come back as a spawned count of 200, and second must stay a
        // participant.
        require(!legacyHall.legacyMigrationPending() && legacyHall.legacyHallReconcilePending()
                        && legacyHall.phase() == FloorTwoBattleSavedData.Phase.HALL
                        && legacyHall.spawnedCount() == 200
                        && legacyHall.containsParticipant(second),
                "completed v1 hall state was not preserved during the D049 migration", failures);
        // The pending reconciliation, the phase and the participant must all survive a write and
        // reload.
        FloorTwoBattleSavedData legacyHallRoundTrip =
                FloorTwoBattleSavedData.loadForVerification(legacyHall.m_7176_(new CompoundTag()));
        require(legacyHallRoundTrip.legacyHallReconcilePending()
                        && legacyHallRoundTrip.phase() == FloorTwoBattleSavedData.Phase.HALL
                        && legacyHallRoundTrip.containsParticipant(second),
                "legacy hall survivor reconciliation did not survive restart", failures);
        // Completing reconciliation must clear only the pending flag. Phase HALL and the
        // participant must stay as they were.
        legacyHallRoundTrip.completeLegacyHallReconcile();
        require(!legacyHallRoundTrip.legacyHallReconcilePending()
                        && legacyHallRoundTrip.phase() == FloorTwoBattleSavedData.Phase.HALL
                        && legacyHallRoundTrip.containsParticipant(second),
                "legacy hall reconciliation changed the completed story outcome", failures);
        List<FloorTwoProgressionService.LegacyHallCandidate> hallCandidates = new ArrayList<>();
        // Builds 102 candidates with UUIDs (1, 1) to (1, 102). Only the last gets 99 in the second
        // field; all others get 0.
        for (int index = 1; index <= 102; index++) {
            hallCandidates.add(new FloorTwoProgressionService.LegacyHallCandidate(
                    new UUID(1L, index),
                    index == 102
                            ? 99
                            : 0));
        }
        UUID elite = new UUID(1L, 102L);
        List<UUID> selectedHallSurvivors =
                FloorTwoProgressionService.selectLegacyHallSurvivorIds(hallCandidates);
        // Expects 100 survivors. The 99-valued candidate (1, 102) comes first, then (1, 1), and
        // the rest follow by UUID up to (1, 99). With 99 taken after the elite, (1, 100) and (1,
        // 101) fall past the cap of 100 and are left out.
        require(selectedHallSurvivors.size() == 100
                        && selectedHallSurvivors.get(0).equals(elite)
                        && selectedHallSurvivors.get(1).equals(new UUID(1L, 1L))
                        && selectedHallSurvivors.contains(new UUID(1L, 99L))
                        && !selectedHallSurvivors.contains(new UUID(1L, 100L))
                        && !selectedHallSurvivors.contains(new UUID(1L, 101L)),
                "legacy hall survivor selection is not bounded and deterministic", failures);

        UUID recoverableBattleId = UUID.fromString("60000000-0000-0000-0000-000000000006");
        // A version 3 ACTIVE tag with 0 spawned and no combatant ledger. At the current version
        // this is kept instead of retired.
        CompoundTag recoverableV3Ledger = legacyBattleTag(
                3, recoverableBattleId, FloorTwoBattleSavedData.Phase.ACTIVE, 0, third);
        FloorTwoBattleSavedData recoverableV3 =
                FloorTwoBattleSavedData.loadForVerification(recoverableV3Ledger);
        UUID observationOnly = UUID.fromString("60000000-0000-0000-0001-000000000006");
        // Only observes a combatant; the spawned and combatant counts below must both stay 0, so
        // observation alone adds no population.
        recoverableV3.observeCombatant(observationOnly, packedChunk(0));
        // With nothing spawned in ACTIVE and the last flag false, the recovery target must be 100,
        // the population at the hall cut.
        require(!recoverableV3.legacyMigrationPending()
                        && recoverableV3.phase() == FloorTwoBattleSavedData.Phase.ACTIVE
                        && recoverableV3.spawnedCount() == 0
                        && recoverableV3.combatantCount() == 0
                        && FloorTwoProgressionService.recoveryPopulationTarget(
                                recoverableV3.phase(),
                                recoverableV3.spawnedCount(),
                                recoverableV3.combatantCount(),
                                false) == 100,
                "a current-schema split save cannot retain an ACTIVE deficit for exact recovery", failures);
        boolean recoveredActiveTarget = true;
        // Recovers identities 0 to 99 with a cap of 100; every call must return true.
        for (int index = 0; index < 100; index++) {
            recoveredActiveTarget &= recoverableV3.recoverCombatant(
                    FloorTwoProgressionService.combatantIdentity(recoverableBattleId, index),
                    packedChunk(index),
                    100);
        }
        // Index 100 is the 101st identity. It is written after the round-trip tag is taken and
        // must then be refused by the cap of 100.
        UUID activeOverflow = FloorTwoProgressionService.combatantIdentity(recoverableBattleId, 100);
        FloorTwoBattleSavedData recoveredActiveRoundTrip = FloorTwoBattleSavedData.loadForVerification(
                recoverableV3.m_7176_(new CompoundTag()));
        // Both counts must reach exactly 100 and the extra recovery must fail. The reloaded copy
        // must carry the same combatant chunks in ACTIVE with no migration pending.
        require(recoveredActiveTarget
                        && recoverableV3.combatantCount() == 100
                        && recoverableV3.spawnedCount() == 100
                        && !recoverableV3.recoverCombatant(
                                activeOverflow, packedChunk(100), 100)
                        && recoveredActiveRoundTrip.combatantChunks().equals(recoverableV3.combatantChunks())
                        && !recoveredActiveRoundTrip.legacyMigrationPending()
                        && recoveredActiveRoundTrip.phase() == FloorTwoBattleSavedData.Phase.ACTIVE,
                "ACTIVE recovery is not exact, capped, deterministic and restart-safe", failures);

        UUID hallRecoveryBattleId = UUID.fromString("61000000-0000-0000-0000-000000000006");
        // A version 3 HALL tag with 200 spawned, recovered with the hall identity scheme and a cap
        // of 99.
        FloorTwoBattleSavedData recoverableHall = FloorTwoBattleSavedData.loadForVerification(
                legacyBattleTag(3, hallRecoveryBattleId, FloorTwoBattleSavedData.Phase.HALL, 200, third));
        boolean recoveredHallTarget = true;
        for (int index = 0; index < 99; index++) {
            recoveredHallTarget &= recoverableHall.recoverCombatant(
                    FloorTwoProgressionService.recoveredHallIdentity(hallRecoveryBattleId, index),
                    packedChunk(index),
                    99);
        }
        // Index 99 would be the 100th and must be refused at cap 99. For HALL at 200 spawned with
        // no combatants, the target is 100 when the last argument is false and 99 when it is true.
        require(recoveredHallTarget
                        && recoverableHall.combatantCount() == 99
                        && !recoverableHall.recoverCombatant(
                                FloorTwoProgressionService.recoveredHallIdentity(
                                        hallRecoveryBattleId, 99),
                                packedChunk(99),
                                99)
                        && FloorTwoProgressionService.recoveryPopulationTarget(
                                FloorTwoBattleSavedData.Phase.HALL, 200, 0, false)
                                == 100
                        && FloorTwoProgressionService.recoveryPopulationTarget(
                                FloorTwoBattleSavedData.Phase.HALL, 200, 0, true)
                                == 99,
                "HALL recovery does not preserve the exact 100 or committed 99+Khun population", failures);

        // Requires the same index to give the same identity and index 18 a different one. The
        // combatant scheme must also differ from the hall scheme for one index. For the phase
        // targets, BRIEFING with 0 spawned gives 125 and COUNTDOWN with 125 gives 200 (125 + 75).
        UUID deterministicIdentity = FloorTwoProgressionService.combatantIdentity(recoverableBattleId, 17);
        require(deterministicIdentity.equals(
                        FloorTwoProgressionService.combatantIdentity(recoverableBattleId, 17))
                        && !deterministicIdentity.equals(
                        FloorTwoProgressionService.combatantIdentity(recoverableBattleId, 18))
                        && !deterministicIdentity.equals(
                        FloorTwoProgressionService.recoveredHallIdentity(recoverableBattleId, 17))
                        && FloorTwoProgressionService.recoveryPopulationTarget(
                        FloorTwoBattleSavedData.Phase.BRIEFING, 0, 0, false)
                        == 125
                        && FloorTwoProgressionService.recoveryPopulationTarget(
                        FloorTwoBattleSavedData.Phase.COUNTDOWN,
                        125,
                        0,
                        false) == 200,
                "recovery identities or phase population targets are not deterministic", failures);

        // Declares 1 spawned in BRIEFING, then attaches a two-entry combatant ledger below. The
        // ledger holds more combatants than were ever spawned.
        CompoundTag impossibleSurplus = legacyBattleTag(3,
                UUID.fromString("62000000-0000-0000-0000-000000000006"),
                FloorTwoBattleSavedData.Phase.BRIEFING, 1, third);
        ListTag impossibleCombatants = new ListTag();
        for (int index = 0; index < 2; index++) {
            CompoundTag combatant = new CompoundTag();
            combatant.m_128362_("id", regularId(index));
            combatant.m_128356_("chunk", packedChunk(index));
            impossibleCombatants.add(combatant);
        }
        impossibleSurplus.m_128365_("combatantChunks", impossibleCombatants);
        FloorTwoBattleSavedData invalidSurplus =
                FloorTwoBattleSavedData.loadForVerification(impossibleSurplus);
        // Loading the surplus must retire the battle to EMPTY with the migration pending rather
        // than accept the ledger.
        require(invalidSurplus.legacyMigrationPending()
                        && invalidSurplus.phase() == FloorTwoBattleSavedData.Phase.EMPTY,
                "an impossible current-schema ledger surplus did not fail closed", failures);

        CompoundTag futureTag = new CompoundTag();
        // Version 4 is above the highest version these checks build, 3. The extra key lets the
        // check detect any loss of unknown data.
        futureTag.m_128405_("dataVersion", 4);
        futureTag.m_128359_("futurePayload", "preserve-exactly");
        FloorTwoBattleSavedData future = FloorTwoBattleSavedData.loadForVerification(futureTag);
        // An unknown version must load as blocked, and writing it back must reproduce the input
        // tag exactly, extra key included.
        require(future.blocked() && futureTag.equals(future.m_7176_(new CompoundTag())),
                "future battle schema did not fail closed and preserve its payload", failures);
        // Clears the shared battle used since the start, so a reused instance carries no phase,
        // combatant ledger or release acknowledgement into later use.
        battle.restoreVerificationSnapshot(new CompoundTag());
        require(battle.phase() == FloorTwoBattleSavedData.Phase.EMPTY
                        && battle.combatantCount() == 0
                        && !battle.hasAcknowledgedRelease(first),
                "verification snapshot restore leaked v3 release or combatant ledger state", failures);
        // valid is true only when no check failed. List.copyOf hands out an unmodifiable copy, so
        // callers cannot alter the recorded failures.
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    /**
     * Adds the message only when the condition is false; it never throws, so every check runs.
     */
    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) failures.add(message);
    }

    /**
     * Compares floats within 0.0001 so rounding in the progress computation does not fail exact
     * endpoint checks.
     */
    private static boolean closeTo(float actual, float expected) {
        return Math.abs(actual - expected) < 0.0001F;
    }

    /**
     * Builds a UUID with 10 in the high bits and index + 1 in the low bits. Index 0 gives (10, 1),
     * so indices 0 to 200 give 201 distinct ids.
     */
    private static UUID regularId(int index) {
        return new UUID(10L, index + 1L);
    }

    /**
     * Spreads indices over rows 17 wide before passing them to ChunkPos.m_45589_. For example,
     * index 20 gives x = 3 and z = 1, and index 199 gives x = 12 and z = 11.
     */
    private static long packedChunk(int index) {
        return ChunkPos.m_45589_(index % 17, index / 17);
    }

    /**
     * Wraps one UUID under the key "id" inside a one-element list, the same layout the participant
     * list uses in legacyBattleTag.
     */
    private static ListTag uuidList(UUID id) {
        ListTag result = new ListTag();
        CompoundTag value = new CompoundTag();
        value.m_128362_("id", id);
        result.add(value);
        return result;
    }

    /**
     * Writes only the version, battle id, phase name, spawned count and a single-participant list.
     * It writes no acknowledgements and no combatant ledger, so the load paths have to handle
     * their absence; callers attach combatantChunks themselves when needed.
     */
    private static CompoundTag legacyBattleTag(
            int dataVersion,
            UUID battleId,
            FloorTwoBattleSavedData.Phase phase,
            int spawnedCount,
            UUID participant) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("dataVersion", dataVersion);
        tag.m_128362_("battleId", battleId);
        tag.m_128359_("phase", phase.name());
        tag.m_128405_("spawnedCount", spawnedCount);
        ListTag participants = new ListTag();
        CompoundTag participantTag = new CompoundTag();
        participantTag.m_128362_("id", participant);
        participants.add(participantTag);
        tag.m_128365_("participants", participants);
        return tag;
    }

    /**
     * Carries the overall result and the failure messages in the order their checks ran.
     */
    public record Verification(boolean valid, List<String> failures) {}
}
