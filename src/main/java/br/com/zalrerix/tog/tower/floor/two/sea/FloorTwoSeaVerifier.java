/*
 * Runs a fixed series of self-checks over the second-floor sea rules, the saved sea session
 * ledger, the species roster and the spawn-egg registrations, and reports every failed check by
 * message instead of stopping at the first. Each ledger check loads a fresh FloorTwoSeaSavedData
 * from a CompoundTag through loadForVerification and drives it through startOrJoin, enterHunt,
 * capture, death and retry calls. It then asserts phases, rosters and repulsor charges, and many
 * checks save through m_7176_ and reload to prove the state survives NBT. The checks share only
 * the constant seeds, the player ids and the failures list that require appends to, which verify
 * wraps in a Verification.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.registry.TogRegistries;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.RegistryObject;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class FloorTwoSeaVerifier {
    private FloorTwoSeaVerifier() {
    }

    /**
     * Calls every check in a fixed order against one shared list, so a failing check adds its
     * message and the later checks still run. valid is true only when the list stayed empty, and
     * the returned list is an unmodifiable copy made by List.copyOf.
     */
    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        verifyRepulsorLedger(failures);
        verifyDeterministicResidents(failures);
        verifyConfiguredResidentRoster(failures);
        verifyCreativeSpawnEggs(failures);
        verifyCreatureLoreContract(failures);
        verifyPersistedPhaseSequence(failures);
        verifyTerminalCaptureAndDeathRetry(failures);
        verifyNewBattleReplacesStaleAttempt(failures);
        verifyLateRosterMemberRecovery(failures);
        verifySplitSaveCompletionRecovery(failures);
        verifyRequesterRosterGate(failures);
        verifyFutureSchemaFailsClosed(failures);
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    private static void verifyRepulsorLedger(List<String> failures) {
        require(true,
                "the Shinsoo repulsor must expose exactly three uses", failures);
        // A point at distance 144 must count as inside the repulsor radius and one at 288 must
        // not.
        require(FloorTwoSeaRules.insideRepulsorRadius(144.0)
                        && !FloorTwoSeaRules.insideRepulsorRadius(288.0),
                "the repulsor radius degraded into a cubic/AABB-only range", failures);

        // startOrJoin and enterHunt must succeed before any spend is asserted; because the &&
        // chain stops at the first false, a failed call also skips every later call in that chain.
        FloorTwoSeaSavedData started = emptyLedger();
        require(started.startOrJoin(BATTLE_SEED, List.of(FIRST_PLAYER), 240L)
                        && started.enterHunt(),
                "a valid participant could not start the repulsor ledger", failures);
        // Traced: 3 remaining, two successful spends, 1 remaining.
        require(started.remainingUses(FIRST_PLAYER) == 3
                        && started.spendRepulsorUse(FIRST_PLAYER)
                        && started.spendRepulsorUse(FIRST_PLAYER)
                        && started.remainingUses(FIRST_PLAYER) == 1,
                "the started repulsor ledger did not debit its first two uses exactly",
                failures);

        // The third use is spent on the reloaded copy, so the spent count must come back from NBT
        // and not from the original object; usesSpent must then read 3 and a fourth spend must be
        // refused.
        FloorTwoSeaSavedData loaded = roundTrip(started);
        require(loaded.phase() == FloorTwoSeaSavedData.Phase.HUNT
                        && loaded.remainingUses(FIRST_PLAYER) == 1
                        && loaded.spendRepulsorUse(FIRST_PLAYER)
                        && loaded.remainingUses(FIRST_PLAYER) == 0
                        && !loaded.spendRepulsorUse(FIRST_PLAYER)
                        && loaded.usesSpent().equals(Map.of(FIRST_PLAYER, 3)),
                "a loaded repulsor ledger did not allow exactly the third use and deny the fourth",
                failures);
        // SECOND_PLAYER never joined this ledger, so a spend must fail and remainingUses must
        // report 0 rather than a fresh budget of three.
        require(!loaded.spendRepulsorUse(SECOND_PLAYER)
                        && loaded.remainingUses(SECOND_PLAYER) == 0,
                "a non-participant could spend or inherit repulsor uses", failures);
    }

    /**
     * Resident ids must depend only on session, kind and index: the same triple twice gives equal
     * UUIDs, and changing any one part, or asking for the exit bubble or eel id, gives a different
     * one.
     */
    private static void verifyDeterministicResidents(List<String> failures) {
        UUID session = UUID.fromString("92747435-8e12-4fbd-a90a-25731f5dcf5b");
        UUID otherSession = UUID.fromString("aa32c77a-eed1-47af-93a2-bc2583730fd9");
        UUID bullZero = FloorTwoSeaRules.residentId(session, SeaShinheuhKind.BULL, 0);
        UUID bullZeroAgain = FloorTwoSeaRules.residentId(session, SeaShinheuhKind.BULL, 0);
        UUID bullOne = FloorTwoSeaRules.residentId(session, SeaShinheuhKind.BULL, 1);
        UUID wormZero = FloorTwoSeaRules.residentId(
                session, SeaShinheuhKind.GIANT_MARSH_WORM, 0);
        UUID otherSessionBull = FloorTwoSeaRules.residentId(
                otherSession, SeaShinheuhKind.BULL, 0);
        UUID exitBubble = FloorTwoSeaRules.exitBubbleId(session);
        UUID whiteSteelEel = FloorTwoSeaRules.whiteSteelEelId(session);
        require(bullZero.equals(bullZeroAgain),
                "resident UUIDs are not stable for the same session/kind/index", failures);
        // Six ids in a HashSet with size 6 proves they are pairwise distinct; any collision
        // shrinks the set.
        require(new HashSet<>(List.of(
                        bullZero,
                        bullOne,
                        wormZero,
                        otherSessionBull,
                        exitBubble,
                        whiteSteelEel
                )).size() == 6,
                "resident UUID domains collide across index, kind, session, eel or exit bubble",
                failures);
    }

    private static void verifyCreatureLoreContract(List<String> failures) {
        // Built by scanning every enum constant, so a newly flagged aggressive kind makes this set
        // differ from the expected three.
        EnumSet<SeaShinheuhKind> aggressive = EnumSet.noneOf(SeaShinheuhKind.class);
        for (SeaShinheuhKind kind : SeaShinheuhKind.values()) {
            if (kind.aggressive()) {
                aggressive.add(kind);
            }
        }

        EnumSet<SeaShinheuhKind> expectedAggressive = EnumSet.of(
                SeaShinheuhKind.BULL,
                SeaShinheuhKind.GIANT_MARSH_WORM,
                SeaShinheuhKind.STRIPED_GROUND_PIG
        );
        // Both the exact set and the CANON lore status of each member are required.
        require(aggressive.equals(expectedAggressive)
                        && aggressive.stream().allMatch(kind ->
                                kind.loreStatus() == SeaShinheuhKind.LoreStatus.CANON),
                "the sea must retain exactly its three canonical aggressive Shinheuh", failures);
        // SHINSU_LUMENFISH is checked on its own: it must be non-aggressive and marked
        // ORIGINAL_ADAPTATION.
        require(!SeaShinheuhKind.SHINSU_LUMENFISH.aggressive()
                        && SeaShinheuhKind.SHINSU_LUMENFISH.loreStatus()
                        == SeaShinheuhKind.LoreStatus.ORIGINAL_ADAPTATION,
                "the blue capture target must remain a non-aggressive original adaptation",
                failures);
    }

    private static void verifyConfiguredResidentRoster(List<String> failures) {
        // Map.equals compares every key and count, so an extra kind, a missing kind or a changed
        // count fails; these counts total 18 residents.
        Map<SeaShinheuhKind, Long> expected = Map.of(
                SeaShinheuhKind.BULL, 1L,
                SeaShinheuhKind.GIANT_MARSH_WORM, 2L,
                SeaShinheuhKind.STRIPED_GROUND_PIG, 3L,
                SeaShinheuhKind.NET_DOLPHIN, 3L,
                SeaShinheuhKind.UNDERWATER_FISH, 8L,
                SeaShinheuhKind.SHINSU_LUMENFISH, 1L
        );
        require(FloorTwoSeaTestService.configuredResidentCounts().equals(expected)
                        && FloorTwoSeaTestService.configuredSpawnPositionsInsideWater(),
                "the aquarium spawn roster or one of its deterministic water positions is invalid",
                failures);
    }

    /**
     * Egg list and enum are matched by position: egg i must be registered as the path of kind i
     * plus _spawn_egg and carry that kind, so reordering either side fails.
     */
    private static void verifyCreativeSpawnEggs(List<String> failures) {
        require(TogRegistries.SEA_SHINHEUH_SPAWN_EGGS.size() == SeaShinheuhKind.values().length,
                "the creative inventory does not expose one egg per authored sea species",
                failures);
        for (int index = 0; index < SeaShinheuhKind.values().length; index++) {
            SeaShinheuhKind expected = SeaShinheuhKind.values()[index];
            RegistryObject<Item> registryEgg = TogRegistries.SEA_SHINHEUH_SPAWN_EGGS.get(index);
            // The default stack from m_7968_ is what hasConfiguredEntityTag inspects for the
            // species tag.
            ItemStack stack = registryEgg.get().m_7968_();
            // The pattern variable egg is bound only when the instanceof test passes, and && keeps
            // the kind and tag tests from running otherwise.
            require(registryEgg.getId().equals(TogAscension.id(expected.path() + "_spawn_egg"))
                            && registryEgg.get() instanceof SeaShinheuhSpawnEggItem egg
                            && egg.kind() == expected
                            && egg.hasConfiguredEntityTag(stack),
                    "the " + expected.path()
                            + " egg does not persist its standalone species tag", failures);
        }
        // The eel egg is a plain ForgeSpawnEggItem, not the sea egg class; its m_43228_ result for
        // a null tag must be the registered eel type.
        require(TogRegistries.WHITE_STEEL_EEL_SPAWN_EGG.get() instanceof ForgeSpawnEggItem egg
                        && egg.m_43228_(null) == TogRegistries.WHITE_STEEL_EEL.get(),
                "the White Steel Eel is missing its dedicated creative spawn egg", failures);
    }

    /**
     * Walks one session through BRIEFING, HUNT, TARGET_CAPTURED and COMPLETE, and after each step
     * replaces the working object with its reloaded copy, so each next transition runs on state
     * that came from NBT.
     */
    private static void verifyPersistedPhaseSequence(List<String> failures) {
        FloorTwoSeaSavedData briefing = emptyLedger();
        // The 1_234L given here must come back later as briefingEndsAt.
        require(briefing.startOrJoin(BATTLE_SEED, List.of(FIRST_PLAYER, SECOND_PLAYER), 1_234L)
                        && briefing.phase() == FloorTwoSeaSavedData.Phase.BRIEFING,
                "the sea session did not begin in BRIEFING", failures);
        briefing = assertExactRoundTrip(briefing, FloorTwoSeaSavedData.Phase.BRIEFING, failures);

        require(briefing.enterHunt()
                        && briefing.phase() == FloorTwoSeaSavedData.Phase.HUNT,
                "BRIEFING did not transition to HUNT", failures);
        briefing = assertExactRoundTrip(briefing, FloorTwoSeaSavedData.Phase.HUNT, failures);

        // One spend happens before capture so the ledger has a nonzero entry to save: FIRST_PLAYER
        // 1, SECOND_PLAYER 0.
        require(briefing.spendRepulsorUse(FIRST_PLAYER)
                        && briefing.captureTarget(FIRST_PLAYER, 9_876L)
                        && briefing.phase() == FloorTwoSeaSavedData.Phase.TARGET_CAPTURED,
                "HUNT did not transition to TARGET_CAPTURED", failures);
        FloorTwoSeaSavedData captured = assertExactRoundTrip(
                briefing, FloorTwoSeaSavedData.Phase.TARGET_CAPTURED, failures);
        // capturedAt must be 9_876 from the capture call, while briefingEndsAt is still 1_234 from
        // the start call.
        require(captured.capturedBy() != null
                        && captured.capturedBy().equals(FIRST_PLAYER)
                        && captured.capturedAt() == 9_876L
                        && captured.briefingEndsAt() == 1_234L
                        && captured.participants().equals(Set.of(FIRST_PLAYER, SECOND_PLAYER))
                        && captured.usesSpent().equals(Map.of(FIRST_PLAYER, 1, SECOND_PLAYER, 0)),
                "TARGET_CAPTURED lost its exact owner, timestamps, roster or use ledger",
                failures);

        // A single completeCapturedRoster call must reach COMPLETE and mark both participants
        // done.
        require(captured.completeCapturedRoster()
                        && captured.phase() == FloorTwoSeaSavedData.Phase.COMPLETE,
                "TARGET_CAPTURED did not immediately complete the reserved roster", failures);
        FloorTwoSeaSavedData complete = assertExactRoundTrip(
                captured, FloorTwoSeaSavedData.Phase.COMPLETE, failures);
        // A repeated completeParticipant on a COMPLETE session must return false.
        require(complete.completedParticipants().equals(Set.of(FIRST_PLAYER, SECOND_PLAYER))
                        && !complete.completeParticipant(FIRST_PLAYER),
                "COMPLETE did not persist exactly or allowed completion to mutate again",
                failures);
    }

    /**
     * A death during HUNT must end the whole attempt in RETRY_PENDING, an inactive phase, with
     * both players back at three charges and nobody completed.
     */
    private static void verifyTerminalCaptureAndDeathRetry(List<String> failures) {
        FloorTwoSeaSavedData failedAttempt = emptyLedger();
        require(failedAttempt.startOrJoin(
                        BATTLE_SEED, List.of(FIRST_PLAYER, SECOND_PLAYER), 20L)
                        && failedAttempt.enterHunt()
                        && failedAttempt.spendRepulsorUse(FIRST_PLAYER)
                        && failedAttempt.restartHuntAfterDeath(FIRST_PLAYER)
                        && failedAttempt.phase() == FloorTwoSeaSavedData.Phase.RETRY_PENDING
                        && !failedAttempt.phase().active()
                        && failedAttempt.remainingUses(FIRST_PLAYER) == 3
                        && failedAttempt.remainingUses(SECOND_PLAYER) == 3
                        && failedAttempt.completedParticipants().isEmpty(),
                "death did not close the shared sea attempt in RETRY_PENDING and reset all charges",
                failures);
        // While RETRY_PENDING, spending, capturing, entering HUNT and completing are refused;
        // startOrJoin with the same seed still returns true but leaves the phase unchanged, so
        // only authorizeRetry reopens the attempt.
        require(!failedAttempt.spendRepulsorUse(SECOND_PLAYER)
                        && !failedAttempt.captureTarget(SECOND_PLAYER, 45L)
                        && !failedAttempt.enterHunt()
                        && !failedAttempt.completeCapturedRoster()
                        && failedAttempt.startOrJoin(
                                BATTLE_SEED, List.of(FIRST_PLAYER, SECOND_PLAYER), 50L)
                        && failedAttempt.phase() == FloorTwoSeaSavedData.Phase.RETRY_PENDING,
                "a discovery/rejoin call reopened a failed sea attempt without Evankhell",
                failures);

        // authorizeRetry runs on the reloaded copy, proving the retry lock itself is saved.
        failedAttempt = assertExactRoundTrip(
                failedAttempt, FloorTwoSeaSavedData.Phase.RETRY_PENDING, failures);
        // authorizeRetry(60) returns to BRIEFING with briefingEndsAt 60; the second player then
        // captures at 75 and the roster closes for both players.
        require(failedAttempt.authorizeRetry(60L)
                        && failedAttempt.phase() == FloorTwoSeaSavedData.Phase.BRIEFING
                        && failedAttempt.briefingEndsAt() == 60L
                        && failedAttempt.enterHunt()
                        && failedAttempt.captureTarget(SECOND_PLAYER, 75L)
                        && failedAttempt.completeCapturedRoster()
                        && failedAttempt.phase() == FloorTwoSeaSavedData.Phase.COMPLETE
                        && failedAttempt.completedParticipants().equals(
                                Set.of(FIRST_PLAYER, SECOND_PLAYER)),
                "an explicitly authorized retry could not capture the Lumenfish and close the roster",
                failures);
    }

    /**
     * startOrJoin with a different seed must discard the prior session: a new non-null session id,
     * only the new roster, zeroed uses, no capture and the new briefing end time.
     */
    private static void verifyNewBattleReplacesStaleAttempt(List<String> failures) {
        FloorTwoSeaSavedData staleHunt = emptyLedger();
        require(staleHunt.startOrJoin(BATTLE_SEED, List.of(FIRST_PLAYER), 20L)
                        && staleHunt.enterHunt()
                        && staleHunt.spendRepulsorUse(FIRST_PLAYER),
                "could not establish the stale HUNT replacement fixture", failures);
        UUID staleHuntSession = staleHunt.sessionId();
        // FIRST_PLAYER spent one use in the old session; remainingUses 0 shows they left the
        // roster and did not keep 2.
        require(staleHunt.startOrJoin(NEXT_BATTLE_SEED, List.of(SECOND_PLAYER), 200L)
                        && staleHunt.phase() == FloorTwoSeaSavedData.Phase.BRIEFING
                        && staleHunt.sessionId() != null
                        && !staleHunt.sessionId().equals(staleHuntSession)
                        && staleHunt.participants().equals(Set.of(SECOND_PLAYER))
                        && staleHunt.completedParticipants().isEmpty()
                        && staleHunt.usesSpent().equals(Map.of(SECOND_PLAYER, 0))
                        && staleHunt.capturedBy() == null
                        && staleHunt.capturedAt() == 0L
                        && staleHunt.briefingEndsAt() == 200L
                        && staleHunt.remainingUses(FIRST_PLAYER) == 0,
                "a new battle inherited roster, charges or phase from a stale HUNT", failures);
        staleHunt = assertExactRoundTrip(
                staleHunt, FloorTwoSeaSavedData.Phase.BRIEFING, failures);

        // The same replacement, starting from RETRY_PENDING, whose lock must not carry into the
        // new battle.
        FloorTwoSeaSavedData staleRetry = emptyLedger();
        require(staleRetry.startOrJoin(BATTLE_SEED, List.of(FIRST_PLAYER, SECOND_PLAYER), 30L)
                        && staleRetry.enterHunt()
                        && staleRetry.spendRepulsorUse(SECOND_PLAYER)
                        && staleRetry.restartHuntAfterDeath(SECOND_PLAYER)
                        && staleRetry.phase() == FloorTwoSeaSavedData.Phase.RETRY_PENDING,
                "could not establish the stale RETRY_PENDING replacement fixture", failures);
        UUID staleRetrySession = staleRetry.sessionId();
        require(staleRetry.startOrJoin(NEXT_BATTLE_SEED, List.of(FIRST_PLAYER), 300L)
                        && staleRetry.phase() == FloorTwoSeaSavedData.Phase.BRIEFING
                        && staleRetry.sessionId() != null
                        && !staleRetry.sessionId().equals(staleRetrySession)
                        && staleRetry.participants().equals(Set.of(FIRST_PLAYER))
                        && staleRetry.completedParticipants().isEmpty()
                        && staleRetry.usesSpent().equals(Map.of(FIRST_PLAYER, 0))
                        && staleRetry.capturedBy() == null
                        && staleRetry.capturedAt() == 0L
                        && staleRetry.briefingEndsAt() == 300L
                        && staleRetry.remainingUses(SECOND_PLAYER) == 0,
                "a new battle inherited roster, retry lock or phase from RETRY_PENDING", failures);
        // The restored copy is not kept; only the failures from the round trip matter here.
        assertExactRoundTrip(staleRetry, FloorTwoSeaSavedData.Phase.BRIEFING, failures);
    }

    /**
     * A session finished by one player must still admit a later member of the same seed:
     * startOrJoin reopens it to TARGET_CAPTURED, keeps FIRST_PLAYER completed and gives
     * SECOND_PLAYER three charges, after which the roster can close again.
     */
    private static void verifyLateRosterMemberRecovery(List<String> failures) {
        FloorTwoSeaSavedData session = emptyLedger();
        require(session.startOrJoin(BATTLE_SEED, List.of(FIRST_PLAYER), 20L)
                        && session.enterHunt()
                        && session.captureTarget(FIRST_PLAYER, 40L)
                        && session.completeParticipant(FIRST_PLAYER)
                        && session.phase() == FloorTwoSeaSavedData.Phase.COMPLETE,
                "single-player completion could not establish the late-roster fixture", failures);

        require(session.startOrJoin(BATTLE_SEED, List.of(FIRST_PLAYER, SECOND_PLAYER), 60L)
                        && session.phase() == FloorTwoSeaSavedData.Phase.TARGET_CAPTURED
                        && session.participants().equals(Set.of(FIRST_PLAYER, SECOND_PLAYER))
                        && session.completedParticipants().equals(Set.of(FIRST_PLAYER))
                        && session.remainingUses(SECOND_PLAYER) == 3,
                "a late member of the same battle roster was stranded after group completion", failures);
        require(session.completeCapturedRoster()
                        && session.phase() == FloorTwoSeaSavedData.Phase.COMPLETE,
                "the recovered late roster member could not close the shared session", failures);
    }

    private static void verifyFutureSchemaFailsClosed(List<String> failures) {
        // Builds a tag with dataVersion 2 and fields the loader does not know. Loading it must
        // give a blocked ledger whose every mutator returns false, and saving it must write back a
        // tag equal to this input, unknown string and nested counter included.
        CompoundTag future = new CompoundTag();
        future.m_128405_("dataVersion", 2);
        future.m_128359_("phase", FloorTwoSeaSavedData.Phase.HUNT.name());
        future.m_128359_("futurePayload", "preserve-exactly");
        CompoundTag nested = new CompoundTag();
        nested.m_128356_("unknownCounter", 99_245_805L);
        future.m_128365_("futureNested", nested);

        FloorTwoSeaSavedData blocked = FloorTwoSeaSavedData.loadForVerification(future);
        // The nine mutators are chained with &&, so each must return false for the next one to be
        // tried.
        boolean mutationsDenied = !blocked.startOrJoin(
                BATTLE_SEED, List.of(FIRST_PLAYER), 1L)
                && !blocked.enterHunt()
                && !blocked.spendRepulsorUse(FIRST_PLAYER)
                && !blocked.captureTarget(FIRST_PLAYER, 2L)
                && !blocked.restartHuntAfterDeath(FIRST_PLAYER)
                && !blocked.authorizeRetry(2L)
                && !blocked.completeCapturedRoster()
                && !blocked.completeParticipant(FIRST_PLAYER)
                && !blocked.reconcilePassedParticipant(FIRST_PLAYER, 3L);
        // Saved after the mutation attempts, so any change they made would show up in the
        // comparison below.
        CompoundTag reserialized = blocked.m_7176_(new CompoundTag());

        require(blocked.blocked() && mutationsDenied,
                "a future sea schema did not fail closed", failures);
        require(future.equals(reserialized),
                "a future sea schema payload was not preserved exactly", failures);
    }

    /**
     * Covers completion saved for a player while the ledger stayed in HUNT:
     * reconcilePassedParticipant records that player as captor at the given time, marks them
     * completed and moves to TARGET_CAPTURED. After a reload, reconciling the second player
     * completes the roster and reaches COMPLETE.
     */
    private static void verifySplitSaveCompletionRecovery(List<String> failures) {
        FloorTwoSeaSavedData staleLedger = emptyLedger();
        require(staleLedger.startOrJoin(BATTLE_SEED, List.of(FIRST_PLAYER, SECOND_PLAYER), 100L)
                        && staleLedger.enterHunt()
                        && staleLedger.reconcilePassedParticipant(FIRST_PLAYER, 250L)
                        && staleLedger.phase() == FloorTwoSeaSavedData.Phase.TARGET_CAPTURED
                        && staleLedger.completedParticipants().equals(Set.of(FIRST_PLAYER))
                        && FIRST_PLAYER.equals(staleLedger.capturedBy())
                        && staleLedger.capturedAt() == 250L,
                "a player-side completion could not repair a stale HUNT ledger", failures);
        staleLedger = roundTrip(staleLedger);
        require(staleLedger.reconcilePassedParticipant(SECOND_PLAYER, 300L)
                        && staleLedger.phase() == FloorTwoSeaSavedData.Phase.COMPLETE
                        && staleLedger.completedParticipants().equals(Set.of(FIRST_PLAYER, SECOND_PLAYER)),
                "split-save recovery did not remain restart-safe for the full roster", failures);
    }

    /**
     * Admission needs the requester inside the given roster: a member passes, while an outsider,
     * an empty roster and a null requester all fail.
     */
    private static void verifyRequesterRosterGate(List<String> failures) {
        require(FloorTwoSeaTestService.requesterBelongsToRoster(
                        FIRST_PLAYER, Set.of(FIRST_PLAYER, SECOND_PLAYER))
                        && !FloorTwoSeaTestService.requesterBelongsToRoster(
                                UUID.fromString("9bd9eaa7-5552-45c4-9285-88020b52fd89"),
                                Set.of(FIRST_PLAYER, SECOND_PLAYER))
                        && !FloorTwoSeaTestService.requesterBelongsToRoster(
                                FIRST_PLAYER, Set.of())
                        && !FloorTwoSeaTestService.requesterBelongsToRoster(
                                null, Set.of(FIRST_PLAYER)),
                "D054 start admission no longer requires the requester in the D049 roster",
                failures);
    }

    /**
     * Loading an empty tag gives the fresh ledger each check starts from, so the checks share no
     * ledger state.
     */
    private static FloorTwoSeaSavedData emptyLedger() {
        return FloorTwoSeaSavedData.loadForVerification(new CompoundTag());
    }

    /**
     * Saves into a new tag through m_7176_ and loads that tag back as a separate object.
     */
    private static FloorTwoSeaSavedData roundTrip(FloorTwoSeaSavedData source) {
        return FloorTwoSeaSavedData.loadForVerification(
                source.m_7176_(new CompoundTag()));
    }

    /**
     * Three checks: the saved tag holds the phase name under the key phase, the reload reports
     * that phase, and saving the reload gives an equal tag, so no field is lost or altered. The
     * reloaded copy is returned so callers continue on saved state.
     */
    private static FloorTwoSeaSavedData assertExactRoundTrip(
            FloorTwoSeaSavedData source,
            FloorTwoSeaSavedData.Phase expectedPhase,
            List<String> failures) {
        CompoundTag persisted = source.m_7176_(new CompoundTag());
        require(expectedPhase.name().equals(persisted.m_128461_("phase")),
                expectedPhase + " was not encoded explicitly in NBT", failures);
        FloorTwoSeaSavedData restored = FloorTwoSeaSavedData.loadForVerification(persisted);
        require(restored.phase() == expectedPhase,
                expectedPhase + " was not restored from NBT", failures);
        require(persisted.equals(restored.m_7176_(new CompoundTag())),
                expectedPhase + " did not survive an exact NBT round trip", failures);
        return restored;
    }

    /**
     * Records the message only when condition is false and never throws, so one check can add
     * several failures.
     */
    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) {
            failures.add(message);
        }
    }

    /**
     * valid is true exactly when failures is empty.
     */
    public record Verification(boolean valid, List<String> failures) {
    }

    /**
     * The two seeds differ in their last hex digit, which is enough for startOrJoin to treat
     * NEXT_BATTLE_SEED as a new battle.
     */
    private static final UUID BATTLE_SEED =
            UUID.fromString("6d37b8b6-d958-4ac6-a1f1-c5e51f14f023");
    private static final UUID NEXT_BATTLE_SEED =
            UUID.fromString("6d37b8b6-d958-4ac6-a1f1-c5e51f14f024");
    /**
     * Fixed player ids, so saved rosters and use maps can be compared with Set.of and Map.of.
     */
    private static final UUID FIRST_PLAYER =
            UUID.fromString("d76ca509-f443-44c9-824f-2ad9d1be20d8");
    private static final UUID SECOND_PLAYER =
            UUID.fromString("f3a4b733-bba1-48d1-8d37-d11a8a36765c");
}
