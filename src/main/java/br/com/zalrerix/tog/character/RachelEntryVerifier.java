/*
 * Runs self-checks of the Rachel entry flow against fresh TowerPlayerData instances, with no world
 * or player involved. Each scenario pushes the data through its mutators and then asserts on the
 * resulting state, and every failed check appends its message to a shared list instead of
 * stopping, so a single run reports every failure. The scenarios cover accepting Rachel's direct
 * entry with a save/load round trip, declining into the Irregular invitation, and loading
 * hand-built version 6 tags through migration.
 */
package br.com.zalrerix.tog.character;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Server-authoritative checks for the Towerborn and Irregular Rachel routes. */
public final class RachelEntryVerifier {
    private RachelEntryVerifier() {
    }

    /**
     * valid is true only when no check in any scenario failed; the returned list is an
     * unmodifiable copy of the collected messages.
     */
    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        verifyRegularRoute(failures);
        verifyIrregularRoute(failures);
        verifyVersionSixMigration(failures);
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    private static void verifyRegularRoute(List<String> failures) {
        var data = new TowerPlayerData();
        var firstRachel = UUID.fromString("a9483d18-160a-4aa7-b8c5-8c43074f45a2");
        var replacementRachel = UUID.fromString("860797f2-6528-48a4-a3ea-7627a6512169");
        require(data.markInitialSpawnPrepared(), "initial spawn could not be prepared", failures);
        require(data.bindInitialRachel(firstRachel), "initial Rachel could not be linked", failures);
        // Binding a second id must succeed and replace the first, so a Rachel that went missing
        // can be re-bound without error.
        require(data.bindInitialRachel(replacementRachel)
                && data.initialRachelId().filter(replacementRachel::equals).isPresent(),
                "a missing initial Rachel could not be replaced idempotently", failures);
        // Accepting must set the Towerborn origin as locked and hidden, move the invitation to
        // ACCEPTED at stage REGULAR_RACHEL_ENTRY_ACCEPTED, and clear the Rachel link.
        require(data.acceptRachelEntry(), "Rachel direct entry was rejected", failures);
        require(data.originId().filter(TowerPlayerService.TOWERBORN_ORIGIN::equals).isPresent(),
                "Rachel direct entry did not persist the regular origin", failures);
        require(data.originLocked() && !data.originRevealed(),
                "Rachel direct entry did not keep the regular origin locked and hidden", failures);
        require(data.invitationIssued() && data.invitationState() == InvitationState.ACCEPTED,
                "Rachel direct entry did not persist accepted authorization", failures);
        require(data.storyStage() == StoryStage.REGULAR_RACHEL_ENTRY_ACCEPTED,
                "Rachel direct entry persisted the wrong story stage", failures);
        require(data.initialRachelId().isEmpty(), "resolved Rachel link was not cleared", failures);
        // Once the choice is resolved, neither accept nor decline may apply again; both calls must
        // return false.
        require(!data.acceptRachelEntry() && !data.declineRachelEntry(),
                "resolved Rachel choice could be applied twice", failures);
        // Round-trips through save and load into a new instance to confirm that the accepted state
        // is persisted and not just held in memory.
        var restored = new TowerPlayerData();
        restored.load(data.save());
        require(restored.initialSpawnPrepared()
                        && restored.storyStage() == StoryStage.REGULAR_RACHEL_ENTRY_ACCEPTED
                        && restored.invitationState() == InvitationState.ACCEPTED,
                "Rachel direct entry did not survive save/load", failures);
    }

    private static void verifyIrregularRoute(List<String> failures) {
        var data = new TowerPlayerData();
        require(data.markInitialSpawnPrepared(), "irregular route spawn could not be prepared", failures);
        require(data.bindInitialRachel(UUID.fromString("8cdf0734-9279-42a3-9344-fe77c219103e")),
                "irregular route Rachel could not be linked", failures);
        // Declining sets the Irregular origin but leaves the invitation at ISSUED, whereas the
        // accept path reaches ACCEPTED.
        require(data.declineRachelEntry(), "Rachel invitation decline was rejected", failures);
        require(data.originId().filter(TowerPlayerService.IRREGULAR_ORIGIN::equals).isPresent(),
                "normal Invitation route did not persist the Irregular origin", failures);
        require(data.invitationState() == InvitationState.ISSUED
                        && data.storyStage() == StoryStage.IRREGULAR_INVITATION_DELIVERED,
                "normal Invitation route persisted the wrong authorization state", failures);
        require(!data.declineRachelEntry() && !data.acceptRachelEntry(),
                "Irregular route choice could be applied twice", failures);
    }

    /**
     * Builds raw version 6 tags to check migration: a profile that already has an invitation
     * issued must come out as spawned, while one still at SPAWNED with no invitation must not.
     */
    private static void verifyVersionSixMigration(List<String> failures) {
        var initializedV6 = new CompoundTag();
        initializedV6.m_128405_("dataVersion", 6);
        initializedV6.m_128379_("invitationIssued", true);
        initializedV6.m_128359_("storyStage", StoryStage.IRREGULAR_GATE_ECHO_DELIVERED.id());
        var initialized = new TowerPlayerData();
        initialized.load(initializedV6);
        // Loading must raise the version to 9 and infer initialSpawnPrepared, which this tag does
        // not set, from invitationIssued being true.
        require(initialized.dataVersion() == 9
                        && initialized.initialSpawnPrepared(),
                "initialized v6 profile was not preserved by the v7 migration", failures);

        var virginV6 = new CompoundTag();
        virginV6.m_128405_("dataVersion", 6);
        virginV6.m_128359_("storyStage", StoryStage.SPAWNED.id());
        var virgin = new TowerPlayerData();
        virgin.load(virginV6);
        require(!virgin.initialSpawnPrepared() && !virgin.invitationIssued(),
                "virgin v6 profile was incorrectly marked as already spawned", failures);
    }

    /**
     * Records the failure rather than throwing, so later checks still run after an earlier one
     * fails.
     */
    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) {
            failures.add(message);
        }
    }

    public record Verification(boolean valid, List<String> failures) {
    }
}
