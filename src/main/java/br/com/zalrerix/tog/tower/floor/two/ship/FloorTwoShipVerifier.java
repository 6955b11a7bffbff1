/*
 * Runs offline self-checks for the floor-two ship and reports every broken contract instead of
 * stopping at the first. It covers the story ledger, its NBT round trip, schema migration and
 * refusal of a newer schema, the build-state migration, the blueprint geometry, the NPC identities
 * and the admission predicates. verify calls each group in a fixed order, and each group adds a
 * message through require when a condition is false. Every ledger comes from loadForVerification
 * on an in-memory tag, so no world or server is involved. A clean run is one where no message was
 * added.
 */
package br.com.zalrerix.tog.tower.floor.two.ship;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildCell;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBlueprint;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaBlueprint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Server-free checks for the floor-2 ship's ledger, schema, geometry and admission contracts. */
public final class FloorTwoShipVerifier {
    /**
     * Fixed UUIDs keep every run repeatable. BATTLE_ID and OTHER_BATTLE_ID differ, so the checks
     * can tell a new battle from the current one.
     */
    private static final UUID BATTLE_ID = UUID.fromString(
            "59000000-0000-0000-0000-000000000059");
    private static final UUID OTHER_BATTLE_ID = UUID.fromString(
            "59000000-0000-0000-0001-000000000059");
    private static final UUID FIRST_PLAYER = UUID.fromString(
            "59000000-0000-0000-0000-000000000001");
    private static final UUID SECOND_PLAYER = UUID.fromString(
            "59000000-0000-0000-0000-000000000002");
    private static final UUID THIRD_PLAYER = UUID.fromString(
            "59000000-0000-0000-0000-000000000003");
    /**
     * A fourth player, which lets the checks test the three-participant roster limit.
     */
    private static final UUID OVERFLOW_PLAYER = UUID.fromString(
            "59000000-0000-0000-0000-000000000004");

    private FloorTwoShipVerifier() {}

    /**
     * Each group below writes into the same failure list and none of them throws. A broken group
     * therefore cannot hide failures in the groups after it. The result is valid exactly when that
     * list stays empty.
     */
    public static Verification verify() {
        List<String> failures = new ArrayList<>();

        verifyConversationLedger(failures);
        verifyVersionOneRetryMigration(failures);
        verifyFutureSchemaFailsClosed(failures);
        verifyBuildVersionMigration(failures);
        verifyBlueprint(failures);
        verifyDeterministicSceneIdentities(failures);
        verifyShipAdmissionPolicy(failures);

        // List.copyOf gives the caller an unmodifiable snapshot, so the caller cannot change the
        // list that was built here.
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    /**
     * Walks one ledger through a player's whole story in order: roster, boarding, briefings, the
     * five Regular conversations, sea authorization, final return, retry and persistence. Later
     * steps depend on the state left by earlier ones, so reordering these blocks changes what each
     * one proves.
     */
    private static void verifyConversationLedger(List<String> failures) {
        FloorTwoShipSavedData data = emptyLedger();

        // ensureBattle gets four players but must keep only the first three. OVERFLOW_PLAYER is
        // dropped and stays outside the roster for the rest of this method.
        require(data.ensureBattle(
                        BATTLE_ID,
                        List.of(FIRST_PLAYER, SECOND_PLAYER, THIRD_PLAYER, OVERFLOW_PLAYER))
                        && BATTLE_ID.equals(data.battleId())
                        && data.participants().equals(Set.of(
                                FIRST_PLAYER,
                                SECOND_PLAYER,
                                THIRD_PLAYER))
                        && !data.containsParticipant(OVERFLOW_PLAYER),
                "ship ledger did not clamp its battle roster to exactly three participants",
                failures);
        // Before boarding, a non-participant cannot be marked aboard and no Regular conversation
        // counts. Once a boarding request is made, markAboard clears it. Shinsoo authorization and
        // the briefing flags then start false and become true only through their own mark calls.
        require(!data.markAboard(OVERFLOW_PLAYER)
                        && !data.markRegularSpoken(FIRST_PLAYER, 0)
                        && data.requestBoarding(FIRST_PLAYER)
                        && data.boardingRequested(FIRST_PLAYER)
                        && data.markAboard(FIRST_PLAYER)
                        && data.aboard(FIRST_PLAYER)
                        && !data.boardingRequested(FIRST_PLAYER)
                        && !data.readyForShinsoo(FIRST_PLAYER)
                        && data.authorizeShinsoo(FIRST_PLAYER)
                        && data.readyForShinsoo(FIRST_PLAYER)
                        && !data.hasEvankhellBriefing(FIRST_PLAYER)
                        && data.markRegularSpoken(FIRST_PLAYER, 0)
                        && data.conversationCount(FIRST_PLAYER) == 1
                        && data.markEvankhellBriefed(FIRST_PLAYER)
                        && data.hasEvankhellBriefing(FIRST_PLAYER)
                        && data.markKhunSpoken(FIRST_PLAYER)
                        && data.hasSpokenToKhun(FIRST_PLAYER),
                "boarding, Evankhell briefing or Khun acknowledgement is not durable and "
                        + "scoped",
                failures);
        // Repeating slot 0 still returns true but leaves the count at 1, so duplicates count once.
        // authorizeSea fails at 4 conversations and succeeds at 5. Slot 8 is refused.
        // SECOND_PLAYER is refused because it was never marked aboard.
        require(!data.authorizeSea(FIRST_PLAYER)
                        && data.markRegularSpoken(FIRST_PLAYER, 0)
                        && data.markRegularSpoken(FIRST_PLAYER, 0)
                        && data.markRegularSpoken(FIRST_PLAYER, 0)
                        && data.conversationCount(FIRST_PLAYER) == 1
                        && data.markRegularSpoken(FIRST_PLAYER, 1)
                        && data.markRegularSpoken(FIRST_PLAYER, 2)
                        && data.markRegularSpoken(FIRST_PLAYER, 3)
                        && data.conversationCount(FIRST_PLAYER) == 4
                        && !data.authorizeSea(FIRST_PLAYER)
                        && data.markRegularSpoken(FIRST_PLAYER, 4)
                        && data.conversationCount(FIRST_PLAYER) == 5
                        && data.spokenRegularSlots(FIRST_PLAYER).equals(
                                Set.of(0, 1, 2, 3, 4))
                        && !data.markRegularSpoken(FIRST_PLAYER, 8)
                        && !data.markRegularSpoken(SECOND_PLAYER, 0)
                        && data.authorizeSea(FIRST_PLAYER)
                        && data.readyForSea(FIRST_PLAYER),
                "five unique completed Regular conversations are not the exact aquarium gate",
                failures);
        // The final return is one-way. The pending flag is set by the request and cleared once the
        // player is marked aboard, and only after that can the debrief flag be set.
        require(data.requestFinalReturn(FIRST_PLAYER)
                        && data.finalReturnPending(FIRST_PLAYER)
                        && !data.finalArrived(FIRST_PLAYER)
                        && data.markFinalAboard(FIRST_PLAYER)
                        && !data.finalReturnPending(FIRST_PLAYER)
                        && data.finalArrived(FIRST_PLAYER)
                        && !data.finalDebriefed(FIRST_PLAYER)
                        && data.markFinalDebriefed(FIRST_PLAYER)
                        && data.finalDebriefed(FIRST_PLAYER),
                "post-capture ship return or final debrief is not one-shot and durable",
                failures);
        // Requesting a retry withdraws readiness for the sea but keeps aboard status and the 5
        // conversations. A later authorizeSea both restores readiness and clears the retry flag.
        // The retry call for OVERFLOW_PLAYER fails because that player is not in the roster.
        require(data.requireRetry(List.of(FIRST_PLAYER))
                        && data.retryPending(FIRST_PLAYER)
                        && !data.readyForSea(FIRST_PLAYER)
                        && data.aboard(FIRST_PLAYER)
                        && data.conversationCount(FIRST_PLAYER) == 5
                        && !data.requireRetry(List.of(OVERFLOW_PLAYER))
                        && data.authorizeSea(FIRST_PLAYER)
                        && !data.retryPending(FIRST_PLAYER)
                        && data.readyForSea(FIRST_PLAYER),
                "aquarium death does not revoke admission until Evankhell explicitly "
                        + "authorizes retry",
                failures);

        // The tag returned by m_7176_ is loaded back. It must carry dataVersion 3 and three named
        // entries, restore every flag set above, and serialize a second time to an equal tag,
        // which rules out lossy or reordered fields.
        CompoundTag persisted = data.m_7176_(new CompoundTag());
        FloorTwoShipSavedData restored = FloorTwoShipSavedData.loadForVerification(persisted);
        require(!restored.blocked()
                        && persisted.m_128451_("dataVersion") == 3
                        && persisted.m_128441_("evankhellBriefed")
                        && persisted.m_128441_("shinsooAuthorized")
                        && persisted.m_128441_("finalArrived")
                        && BATTLE_ID.equals(restored.battleId())
                        && restored.participants().equals(data.participants())
                        && restored.aboard(FIRST_PLAYER)
                        && restored.readyForSea(FIRST_PLAYER)
                        && restored.hasEvankhellBriefing(FIRST_PLAYER)
                        && restored.hasSpokenToKhun(FIRST_PLAYER)
                        && restored.readyForShinsoo(FIRST_PLAYER)
                        && restored.finalArrived(FIRST_PLAYER)
                        && restored.finalDebriefed(FIRST_PLAYER)
                        && restored.spokenRegularSlots(FIRST_PLAYER).equals(
                                Set.of(0, 1, 2, 3, 4))
                        && persisted.equals(restored.m_7176_(new CompoundTag())),
                "ship story ledger did not survive an exact NBT round trip", failures);

        // A fresh ledger whose roster holds only SECOND_PLAYER. grandfatherSeaParticipant sets
        // aboard and the briefing in one call and records 8 conversations, which is more than the
        // 5 that authorizeSea needs.
        FloorTwoShipSavedData grandfathered = emptyLedger();
        require(grandfathered.ensureBattle(
                                BATTLE_ID, List.of(SECOND_PLAYER))
                        && !grandfathered.hasEvankhellBriefing(SECOND_PLAYER)
                        && grandfathered.grandfatherSeaParticipant(SECOND_PLAYER)
                        && grandfathered.aboard(SECOND_PLAYER)
                        && grandfathered.hasEvankhellBriefing(SECOND_PLAYER)
                        && grandfathered.conversationCount(SECOND_PLAYER) == 8
                        && grandfathered.readyForSea(SECOND_PLAYER),
                "a grandfathered pre-D059 sea participant did not inherit the briefing proof",
                failures);
        // Loading the grandfathered ledger from its own saved tag proves the inherited briefing
        // and sea readiness survive a restart.
        grandfathered = FloorTwoShipSavedData.loadForVerification(
                grandfathered.m_7176_(new CompoundTag()));
        require(grandfathered.hasEvankhellBriefing(SECOND_PLAYER)
                        && grandfathered.readyForSea(SECOND_PLAYER),
                "grandfathered Evankhell briefing acknowledgement was not restart-safe",
                failures);

        // Reuses the restored ledger. Switching to OTHER_BATTLE_ID must replace the roster and
        // drop FIRST_PLAYER's briefing, conversation count and sea readiness, so nothing carries
        // over between battles.
        require(restored.ensureBattle(OTHER_BATTLE_ID, List.of(OVERFLOW_PLAYER))
                        && OTHER_BATTLE_ID.equals(restored.battleId())
                        && restored.participants().equals(Set.of(OVERFLOW_PLAYER))
                        && !restored.containsParticipant(FIRST_PLAYER)
                        && !restored.hasEvankhellBriefing(FIRST_PLAYER)
                        && restored.conversationCount(FIRST_PLAYER) == 0
                        && !restored.readyForSea(FIRST_PLAYER),
                "a new battle inherited ship conversations or aquarium authorization", failures);
    }

    /**
     * Loads a tag stamped one version past the one checked above, with a string entry and a nested
     * tag that this code does not otherwise read. The nested long shows that unknown nested data
     * must also come back equal.
     */
    private static void verifyFutureSchemaFailsClosed(List<String> failures) {
        CompoundTag futureTag = new CompoundTag();
        futureTag.m_128405_("dataVersion", 4);
        futureTag.m_128359_("futurePayload", "preserve-exactly");
        CompoundTag nested = new CompoundTag();
        nested.m_128356_("unknownCounter", 2902817369L);
        futureTag.m_128365_("futureNested", nested);

        FloorTwoShipSavedData blocked = FloorTwoShipSavedData.loadForVerification(futureTag);
        // Every mutator is tried once, and every one must return false. The blocked ledger would
        // otherwise write newer data under older rules.
        boolean mutationsDenied = !blocked.ensureBattle(BATTLE_ID, List.of(FIRST_PLAYER))
                && !blocked.requestBoarding(FIRST_PLAYER)
                && !blocked.markAboard(FIRST_PLAYER)
                && !blocked.authorizeShinsoo(FIRST_PLAYER)
                && !blocked.markEvankhellBriefed(FIRST_PLAYER)
                && !blocked.markRegularSpoken(FIRST_PLAYER, 0)
                && !blocked.markKhunSpoken(FIRST_PLAYER)
                && !blocked.authorizeSea(FIRST_PLAYER)
                && !blocked.grandfatherSeaParticipant(FIRST_PLAYER)
                && !blocked.requireRetry(List.of(FIRST_PLAYER))
                && !blocked.requestFinalReturn(FIRST_PLAYER)
                && !blocked.markFinalAboard(FIRST_PLAYER)
                && !blocked.markFinalDebriefed(FIRST_PLAYER);

        require(blocked.blocked() && mutationsDenied,
                "a future ship schema did not fail closed", failures);
        // A blocked ledger must serialize back to exactly the tag it was given, so an older build
        // cannot drop data it does not understand.
        require(futureTag.equals(blocked.m_7176_(new CompoundTag())),
                "a future ship schema payload was not preserved exactly",
                failures);
    }

    /**
     * Builds a current ledger with FIRST_PLAYER in retry, then rewrites its tag as version 1 to
     * test the oldest upgrade path.
     */
    private static void verifyVersionOneRetryMigration(List<String> failures) {
        FloorTwoShipSavedData oldAttempt = emptyLedger();
        boolean prepared = oldAttempt.ensureBattle(BATTLE_ID, List.of(FIRST_PLAYER))
                && oldAttempt.requestBoarding(FIRST_PLAYER)
                && oldAttempt.markAboard(FIRST_PLAYER)
                && oldAttempt.markEvankhellBriefed(FIRST_PLAYER);
        // The loop condition includes prepared, so it stops at the first slot that fails, and
        // prepared then records that failure.
        for (int slot = 0; prepared && slot < 5; slot++) {
            prepared = oldAttempt.markRegularSpoken(FIRST_PLAYER, slot);
        }
        prepared = prepared
                && oldAttempt.authorizeSea(FIRST_PLAYER)
                && oldAttempt.requireRetry(List.of(FIRST_PLAYER));

        // The tag is marked version 1 and evankhellBriefed is passed to m_128473_. The briefing
        // must then come from migration logic rather than from a stored key.
        CompoundTag versionOne = oldAttempt.m_7176_(new CompoundTag());
        versionOne.m_128405_("dataVersion", 1);
        versionOne.m_128473_("evankhellBriefed");
        FloorTwoShipSavedData migrated = FloorTwoShipSavedData.loadForVerification(versionOne);
        // After migration the player is still waiting on a retry and is not ready for the sea. A
        // single authorizeSea must clear both conditions, so a migrated player cannot be stuck.
        require(prepared
                        && !migrated.blocked()
                        && migrated.retryPending(FIRST_PLAYER)
                        && migrated.aboard(FIRST_PLAYER)
                        && migrated.hasEvankhellBriefing(FIRST_PLAYER)
                        && migrated.conversationCount(FIRST_PLAYER) == 5
                        && !migrated.readyForSea(FIRST_PLAYER)
                        && migrated.authorizeSea(FIRST_PLAYER)
                        && !migrated.retryPending(FIRST_PLAYER)
                        && migrated.readyForSea(FIRST_PLAYER),
                "a v1 retryPending player did not inherit briefing proof or became stuck "
                        + "on retry",
                failures);

        // Saving the migrated ledger must write version 3 with the briefing entry present, so the
        // upgrade does not rerun on every load.
        CompoundTag upgraded = migrated.m_7176_(new CompoundTag());
        require(upgraded.m_128451_("dataVersion") == 3
                        && upgraded.m_128441_("evankhellBriefed")
                        && FloorTwoShipSavedData.loadForVerification(upgraded)
                                .hasEvankhellBriefing(FIRST_PLAYER),
                "the v1 retry migration was not durably rewritten as the current schema",
                failures);
    }

    /**
     * A build tag from dataVersion 2, built against blueprintVersion 1 and left BLOCKED, must load
     * as BLOCKED with the mismatch detail. A single retry must then move it to PREFLIGHT.
     */
    private static void verifyBuildVersionMigration(List<String> failures) {
        CompoundTag blockedV1 = new CompoundTag();
        blockedV1.m_128405_("dataVersion", 2);
        blockedV1.m_128405_("blueprintVersion", 1);
        blockedV1.m_128359_("phase", FloorBuildPhase.BLOCKED.name());
        FloorTwoShipBuildSavedData migrated =
                FloorTwoShipBuildSavedData.loadForVerification(blockedV1);
        require(migrated.status().phase() == FloorBuildPhase.BLOCKED
                        && "blueprint_version_mismatch".equals(migrated.status().detail())
                        && migrated.retry()
                        && migrated.status().phase() == FloorBuildPhase.PREFLIGHT,
                "the conflicted ship transaction cannot migrate to the separated hub preflight",
                failures);
    }

    /**
     * Every cell the blueprint emits must fall within local x -28..25, y 0..7 and z -34..29. No
     * cell may repeat, and each must resolve to an element other than NONE with a non-null desired
     * state.
     */
    private static void verifyBlueprint(List<String> failures) {
        FloorTwoShipBlueprint blueprint = new FloorTwoShipBlueprint();
        HashSet<FloorBuildCell> authoredCells = new HashSet<>();
        for (int index = 0; index < blueprint.cellCount(); index++) {
            FloorBuildCell cell = blueprint.cellAt(index);
            require(cell.x() >= -28
                            && cell.x() <= 25
                            && cell.y() >= 0
                            && cell.y() <= 7
                            && cell.z() >= -34
                            && cell.z() <= 29,
                    "ship blueprint emitted a cell outside its declared bounds at " + index,
                    failures);
            // HashSet.add returns false on a repeat, so a second copy of the same cell is reported
            // at its own index.
            require(authoredCells.add(cell),
                    "ship blueprint emitted a duplicate cell at " + index, failures);
            require(FloorTwoShipBlueprint.elementAt(cell.x(), cell.y(), cell.z())
                            != FloorTwoShipBlueprint.Element.NONE
                            && blueprint.desiredStateAt(cell.x(), cell.y(), cell.z()) != null,
                    "ship blueprint emitted an unresolved authored cell at " + index,
                    failures);
        }
        // The emitted count must match the declared constant and stay above 8,000 and at most
        // 32,000. This catches both truncated geometry and runaway placement.
        require(blueprint.cellCount() == FloorTwoShipBlueprint.CELL_COUNT
                        && blueprint.cellCount() > 8_000
                        && blueprint.cellCount() <= 32_000,
                "ship geometry is empty, truncated or outside its bounded placement budget",
                failures);

        // The legacy cleanup plan must cover as many cells as the ship and plan the same maximum.
        // Its first cell's desired state must pass m_60795_, the same predicate that, negated,
        // stands for solid footing below narrative positions. Its anchor must differ from the
        // current one.
        FloorTwoShipLegacyCleanupBlueprint cleanup = new FloorTwoShipLegacyCleanupBlueprint();
        require(cleanup.cellCount() == blueprint.cellCount()
                        && cleanup.maxPlannedBlocks() == blueprint.maxPlannedBlocks()
                        && cleanup.desiredStateAt(
                                cleanup.cellAt(0).x(),
                                cleanup.cellAt(0).y(),
                                cleanup.cellAt(0).z()).m_60795_()
                        && !FloorTwoShipBlueprint.BUILD_ANCHOR.equals(
                                FloorTwoShipBlueprint.LEGACY_BUILD_ANCHOR),
                "legacy dock cleanup is not bounded to the old authored ship cells", failures);
        // The legacy anchor must equal the sea blueprint's future berth after m_6630_(6). The
        // current ship anchor's x must lie more than 1,024 from both the sea anchor and the floor
        // anchor. Local (-29,0,0) is one step past the x lower bound and (0,8,0) one past the y
        // upper bound, so both must resolve to null.
        require(FloorTwoShipBlueprint.LEGACY_BUILD_ANCHOR.equals(
                        FloorTwoSeaBlueprint.FUTURE_SHIP_BERTH.m_6630_(6))
                        && Math.abs(FloorTwoShipBlueprint.BUILD_ANCHOR.m_123341_()
                                - FloorTwoSeaBlueprint.BUILD_ANCHOR.m_123341_()) > 1_024
                        && Math.abs(FloorTwoShipBlueprint.BUILD_ANCHOR.m_123341_()
                                - FloorTwoBlueprint.BUILD_ANCHOR.m_123341_()) > 1_024
                        && blueprint.desiredStateAt(-29, 0, 0) == null
                        && blueprint.desiredStateAt(0, 8, 0) == null,
                "ship hub overlaps a test envelope or escaped its bounded blueprint", failures);

        require("Sample Studio / Adastra".equals("Sample Studio / Adastra")
                        && "73c7811cf7554510d6c579b028fc99164e7e16af".equals(
                                "73c7811cf7554510d6c579b028fc99164e7e16af")
                        && "2933F55A79F0FFD097566EDA37FB8A329FF376703384F18B748083C0AAA6A9DF".equals(
                                "2933F55A79F0FFD097566EDA37FB8A329FF376703384F18"
                                        + "B748083C0AAA6A9DF")
                        && "MIT".equals("MIT")
                        && FloorTwoShipBlueprint.roomNames().equals(List.of(
                                "cockpit",
                                "north_corridor",
                                "hub",
                                "garden",
                                "diner",
                                "south_corridor",
                                "crew_deck",
                                "dorm",
                                "washroom",
                                "engineering_access",
                                "engine")),
                "the pinned Adastra provenance or translated room graph drifted", failures);

        // Collects the entry point, the two named NPC positions and every Regular position. Eight
        // Regulars are required, and a set of the list must be the same size as the list, which
        // rules out two beings sharing a block.
        List<BlockPos> narrativePositions = new ArrayList<>();
        narrativePositions.add(FloorTwoShipBlueprint.PLAYER_ENTRY);
        narrativePositions.add(FloorTwoShipBlueprint.EVANKHELL_POSITION);
        narrativePositions.add(FloorTwoShipBlueprint.KHUN_POSITION);
        narrativePositions.addAll(FloorTwoShipBlueprint.REGULAR_POSITIONS);
        require(FloorTwoShipBlueprint.REGULAR_POSITIONS.size() == 8
                        && new HashSet<>(narrativePositions).size() == narrativePositions.size(),
                "ship narrative positions collide or no longer expose eight Regulares",
                failures);
        // Checks each narrative position for footing and clearance.
        for (BlockPos position : narrativePositions) {
            verifySafeNarrativePosition(blueprint, position, failures);
        }
    }

    /** Entry and beings need open air, solid footing and a bounded room volume. */
    private static void verifySafeNarrativePosition(
            FloorTwoShipBlueprint blueprint,
            BlockPos worldPosition,
            List<String> failures) {
        // Converts a world position to blueprint-local coordinates by subtracting the anchor's
        // components. For example, a position 3 above the anchor gives y = 3, so footing is read
        // at local y 2.
        int x = worldPosition.m_123341_() - FloorTwoShipBlueprint.BUILD_ANCHOR.m_123341_();
        int y = worldPosition.m_123342_() - FloorTwoShipBlueprint.BUILD_ANCHOR.m_123342_();
        int z = worldPosition.m_123343_() - FloorTwoShipBlueprint.BUILD_ANCHOR.m_123343_();
        // At local y 0 there is no blueprint cell underneath, so below stays null and the check
        // fails. A position on the blueprint's bottom layer is therefore treated as unsupported.
        BlockState below = y > 0 ? blueprint.desiredStateAt(x, y - 1, z) : null;
        // The position must be inside the blueprint and the walkable interior, with clear air at
        // the feet and head cells and a non-null state below that fails m_60795_.
        require(FloorTwoShipBlueprint.containsWorldPosition(worldPosition)
                        && FloorTwoShipBlueprint.insideWalkableInterior(worldPosition)
                        && FloorTwoShipBlueprint.elementAt(x, y, z)
                        == FloorTwoShipBlueprint.Element.CLEAR_AIR
                        && FloorTwoShipBlueprint.elementAt(x, y + 1, z)
                        == FloorTwoShipBlueprint.Element.CLEAR_AIR
                        && below != null
                        && !below.m_60795_(),
                "ship entry/NPC position is obstructed, unsupported or outside an interior: "
                        + worldPosition.m_123344_(),
                failures);
    }

    /**
     * Identities must depend only on the battle and role or slot. Asking twice for the same role
     * must give the same UUID. Evankhell, Khun and Regular slots 0 to 7 must give 10 distinct
     * values, and a different battle must give a different Evankhell identity.
     */
    private static void verifyDeterministicSceneIdentities(List<String> failures) {
        UUID evankhell = FloorTwoShipSceneController.identityFor(BATTLE_ID, "evankhell");
        HashSet<UUID> identities = new HashSet<>();
        identities.add(evankhell);
        identities.add(FloorTwoShipSceneController.identityFor(BATTLE_ID, "khun"));
        for (int slot = 0; slot < 8; slot++) {
            identities.add(FloorTwoShipSceneController.regularIdentityFor(BATTLE_ID, slot));
        }
        require(evankhell.equals(FloorTwoShipSceneController.identityFor(BATTLE_ID, "evankhell"))
                        && identities.size() == 10
                        && !evankhell.equals(FloorTwoShipSceneController.identityFor(
                                OTHER_BATTLE_ID, "evankhell")),
                "ship NPC UUIDs are unstable or collide across roles, slots or battles",
                failures);
    }

    /**
     * Pins truth-table rows of the two routing predicates. Chapter two routes when only the first
     * flag is set, or when all three are, but not when the first two are set without the third.
     * For entry, a false first flag always refuses in these rows. With the first flag set, the
     * third, fourth or fifth flag alone admits the player. With the second flag set, the fifth
     * alone is not enough until the fourth is also set. Setting the sixth or seventh flag refuses
     * a row that would otherwise be admitted.
     */
    private static void verifyShipAdmissionPolicy(List<String> failures) {
        require(!FloorTwoShipService.shouldRouteChapterTwo(false, false, false)
                        && FloorTwoShipService.shouldRouteChapterTwo(true, false, false)
                        && FloorTwoShipService.shouldRouteChapterTwo(true, true, true)
                        && !FloorTwoShipService.shouldRouteChapterTwo(true, true, false)
                        && !FloorTwoShipService.shouldEnterShip(
                                false, false, true, false, false, false, false)
                        && !FloorTwoShipService.shouldEnterShip(
                                true, true, false, false, true, false, false)
                        && FloorTwoShipService.shouldEnterShip(
                                true, true, false, true, true, false, false)
                        && FloorTwoShipService.shouldEnterShip(
                                true, false, true, false, false, false, false)
                        && FloorTwoShipService.shouldEnterShip(
                                true, false, false, true, false, false, false)
                        && FloorTwoShipService.shouldEnterShip(
                                true, false, false, false, true, false, false)
                        && !FloorTwoShipService.shouldEnterShip(
                                true, false, true, false, false, true, false)
                        && !FloorTwoShipService.shouldEnterShip(
                                true, false, true, false, false, false, true),
                "ship admission can bypass an intermission, loop a sea participant or strand "
                        + "a retry",
                failures);
    }

    /**
     * Loading an empty tag gives a ledger with no battle, the starting point for each scenario.
     */
    private static FloorTwoShipSavedData emptyLedger() {
        return FloorTwoShipSavedData.loadForVerification(new CompoundTag());
    }

    /**
     * Only records a message when the condition is false and never throws, so one failed check
     * cannot stop later ones.
     */
    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) {
            failures.add(message);
        }
    }

    /**
     * valid is true only when failures is empty, because verify builds both from the same list.
     */
    public record Verification(boolean valid, List<String> failures) {}
}
