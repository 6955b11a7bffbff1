/*
 * Runs fixed checks on the spawn distance band, the surface height choice and candidate
 * generation. It records a message for each failed check rather than stopping at the first one.
 * Only the static helpers of SelectionGateSpawnService are called, so no running world is needed.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Deterministic verifier for the 300-600 block spawn selection rules. */
public final class SelectionGateSpawnVerifier {
    private SelectionGateSpawnVerifier() {}

    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        BlockPos anchor = new BlockPos(0, 64, 0);
        // Tests the exact boundary radii along the X axis with varied Y values, since only X and Z
        // count.
        require(SelectionGateSpawnService.isWithinRequiredDistance(anchor, new BlockPos(300, 80, 0)),
                "minimum spawn radius was rejected", failures);
        require(SelectionGateSpawnService.isWithinRequiredDistance(anchor, new BlockPos(600, -20, 0)),
                "maximum spawn radius was rejected", failures);
        require(!SelectionGateSpawnService.isWithinRequiredDistance(anchor, new BlockPos(299, 80, 0)),
                "spawn radius below 300 was accepted", failures);
        require(!SelectionGateSpawnService.isWithinRequiredDistance(anchor, new BlockPos(601, 80, 0)),
                "spawn radius above 600 was accepted", failures);
        // surfaceHeight must return the larger height whichever argument holds it.
        require(SelectionGateSpawnService.surfaceHeight(42, 91) == 91,
                "surface selection preferred a cave-level motion height", failures);
        require(SelectionGateSpawnService.surfaceHeight(104, 80) == 104,
                "surface selection ignored the higher motion-blocking height", failures);

        UUID playerId = UUID.fromString("cb014a29-0117-4f77-b3a5-59aca68f28b4");
        // Mixes a fixed constant with a fixed UUID the same way placeInitialSpawn mixes its
        // inputs.
        long identitySeed = 0xD032L ^ playerId.getMostSignificantBits()
                ^ Long.rotateLeft(playerId.getLeastSignificantBits(), 23);
        // 512 attempts go past the highest index the service uses, 191; each candidate is
        // generated twice to check determinism and then checked against the band.
        for (int attempt = 0; attempt < 512; attempt++) {
            SelectionGateSpawnService.HorizontalCandidate first =
                    SelectionGateSpawnService.candidate(identitySeed, anchor, attempt);
            SelectionGateSpawnService.HorizontalCandidate second =
                    SelectionGateSpawnService.candidate(identitySeed, anchor, attempt);
            BlockPos position = new BlockPos(first.x(), 80, first.z());
            require(first.equals(second), "spawn candidate is not deterministic at attempt " + attempt, failures);
            require(SelectionGateSpawnService.isWithinRequiredDistance(anchor, position),
                    "generated spawn escaped the 300-600 annulus at attempt " + attempt, failures);
        }
        return new Verification(failures.isEmpty(), failures);
    }

    private static void require(boolean condition, String failure, List<String> failures) {
        if (!condition) failures.add(failure);
    }

    public record Verification(boolean valid, List<String> failures) {
        /**
         * The failure list is copied and made unmodifiable, so later changes to the caller's list
         * do not show up in the result.
         */
        public Verification { failures = Collections.unmodifiableList(List.copyOf(failures)); }
    }
}
