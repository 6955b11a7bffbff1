/*
 * Runs a self-check of the Floor One cameo setup and returns every failed expectation instead of
 * stopping at the first one. verify checks the two fixed home positions. It then drives one fresh
 * FloorOneCameoSavedData through reserve, resume, commit and authorization, and round-trips it
 * through m_7176_ and load. Finally it loads a tag with a higher schemaVersion to confirm that
 * loans are blocked and unknown keys are written back. Each check reports through require, so
 * Verification.valid is true only when no message was collected.
 */
package br.com.zalrerix.tog.tower.floor.one.cameo;

import br.com.zalrerix.tog.tower.floor.one.FloorOneArenaSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class FloorOneCameoVerifier {
    private FloorOneCameoVerifier() {
    }

    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        require(!FloorOneCameoService.YURI_HOME.equals(FloorOneCameoService.EVAN_HOME), "Yuri and Evan share the same home", failures);
        require(insideArena(FloorOneCameoService.YURI_HOME) && insideArena(FloorOneCameoService.EVAN_HOME), "a cameo home is outside Floor One", failures);

        // Fixed UUIDs keep every run repeatable, and owner and intruder are distinct so that
        // cross-player checks mean something.
        UUID yuri = UUID.fromString("80759042-4725-49a5-ab84-c5f8246089e4");
        UUID evan = UUID.fromString("68815dc0-623d-4ad7-9457-ad3ea3a225e7");
        UUID owner = UUID.fromString("2a5e87b1-2c34-4e9d-95c7-7911123954b1");
        UUID intruder = UUID.fromString("7725b381-ce9f-4f87-9f4d-e8fc3e7bdac4");
        FloorOneCameoSavedData data = new FloorOneCameoSavedData();
        data.recordYuri(yuri);
        data.recordEvan(evan);

        FloorOneCameoSavedData.LoanReservation first = data.reserveLoan(owner);
        // A second reserve by the same owner before commit must return PENDING with the same loan
        // ID rather than a new loan.
        FloorOneCameoSavedData.LoanReservation resumed = data.reserveLoan(owner);
        require(first.status() == FloorOneCameoSavedData.LoanStatus.RESERVED && first.loanId() != null, "first loan was not reserved", failures);
        require(resumed.status() == FloorOneCameoSavedData.LoanStatus.PENDING && first.loanId().equals(resumed.loanId()), "pending loan did not resume with the same ID", failures);
        // The intruder's attempt runs before the owner's commit, so a wrongly accepted foreign
        // commit shows up while the loan is still pending.
        require(!data.commitLoan(intruder, first.loanId()), "intruder committed another player's loan", failures);
        require(data.commitLoan(owner, first.loanId()) && data.authorizes(owner, first.loanId()) && !data.authorizes(intruder, first.loanId()),
            "loan ownership authorization failed", failures);
        // Once the loan is committed, reserving again must report COMMITTED, so one recipient
        // holds at most one loan.
        require(data.reserveLoan(owner).status() == FloorOneCameoSavedData.LoanStatus.COMMITTED,
            "a recipient received a second reservation", failures);

        // The data is saved into an empty tag and loaded as a new instance, so the checks below
        // see only what was persisted.
        FloorOneCameoSavedData restored = FloorOneCameoSavedData.load(data.m_7176_(new CompoundTag()));
        require(restored.yuriUuid().filter(yuri::equals).isPresent() && restored.evanUuid().filter(evan::equals).isPresent(),
            "cameo UUID index was not persisted", failures);
        require(restored.authorizes(owner, first.loanId()) && restored.reserveLoan(owner).status() == FloorOneCameoSavedData.LoanStatus.COMMITTED,
            "recipient idempotency was not persisted", failures);

        // The tag carries schemaVersion 2 and an unrecognized key; loading it must block loans,
        // and saving it must keep both values.
        CompoundTag future = new CompoundTag();
        future.m_128405_("schemaVersion", 2);
        future.m_128359_("futureSentinel", "keep-me");
        FloorOneCameoSavedData futureData = FloorOneCameoSavedData.load(future);
        CompoundTag preserved = futureData.m_7176_(new CompoundTag());
        require(futureData.blocked() && futureData.reserveLoan(owner).status() == FloorOneCameoSavedData.LoanStatus.BLOCKED
            && "keep-me".equals(preserved.m_128461_("futureSentinel")) && preserved.m_128451_("schemaVersion") == 2,
            "future cameo schema was not preserved fail-closed", failures);
        // copyOf hands callers an unmodifiable snapshot of the messages.
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    private static boolean insideArena(BlockPos position) {
        // Bounds are inclusive and measured from the arena anchor: x and z span -48..47 (96
        // blocks), y spans 0..49. For example, a local x of 47 passes and 48 fails.
        BlockPos local = position.m_121996_(FloorOneArenaSavedData.anchor());
        return local.m_123341_() >= -48 && local.m_123341_() <= 47
            && local.m_123342_() >= 0 && local.m_123342_() <= 49
            && local.m_123343_() >= -48 && local.m_123343_() <= 47;
    }

    /**
     * Collecting messages instead of throwing lets one run report all failures together.
     */
    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) failures.add(message);
    }

    public record Verification(boolean valid, List<String> failures) {
    }
}
