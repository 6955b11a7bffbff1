/*
 * Samples DestinyRoller 32 times for the Towerborn origin and 32 times for the Irregular origin.
 * It records a message for each rule a candidate breaks: three distinct IDs, the attribute budget,
 * a known quality, the origin-specific lineage, gift and rarity rules, and an NBT round trip. The
 * result is valid only when no message was recorded.
 */
package br.com.zalrerix.tog.destiny;

import br.com.zalrerix.tog.admin.AdminCharacterCatalog;
import br.com.zalrerix.tog.character.TowerPlayerService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Runtime check that sampled Destiny rolls respect the catalog rules. */
public final class DestinyCatalogVerifier {
    private DestinyCatalogVerifier() {}

    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        verifyOrigin(TowerPlayerService.TOWERBORN_ORIGIN, false, failures);
        verifyOrigin(TowerPlayerService.IRREGULAR_ORIGIN, true, failures);
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    private static void verifyOrigin(
            ResourceLocation origin,
            boolean irregular,
            List<String> failures) {
        for (int sample = 0; sample < 32; sample++) {
            List<DestinyCandidate> candidates = DestinyRoller.roll(origin);
            // A wrong count or a repeated ID stops sampling for this origin at once, so each
            // origin adds at most one such message.
            if (candidates.size() != 3 || candidates.stream().map(DestinyCandidate::id).distinct().count() != 3L) {
                failures.add(origin + " did not produce three unique candidate IDs");
                return;
            }
            // The remaining checks are not deduplicated, so a rule that keeps failing adds one
            // message per failing candidate across the samples.
            for (DestinyCandidate candidate : candidates) {
                if (!AdminCharacterCatalog.hasValidAttributeBudget(candidate.attributes())) {
                    failures.add(candidate.id() + " violates the 90-point attribute budget");
                }
                if (!DestinyCatalog.QUALITIES.contains(candidate.shinsooQualityId())) {
                    failures.add(candidate.id() + " has an unknown Shinsoo quality");
                }
                // Irregular candidates need NO_FAMILY, one of the four Irregular gifts and a
                // rarity of 3 or more, which matches the floor in DestinyRoller.rollRarity.
                if (irregular && (!DestinyCatalog.NO_FAMILY.equals(candidate.lineageId())
                        || !DestinyCatalog.IRREGULAR_GIFTS.contains(candidate.giftId())
                        || candidate.rarity() < 3)) {
                    failures.add(candidate.id() + " violates Irregular roll rules");
                }
                if (!irregular && (!AdminCharacterCatalog.LINEAGES.contains(candidate.lineageId())
                        || !AdminCharacterCatalog.GIFTS.contains(candidate.giftId())
                        || DestinyCatalog.IRREGULAR_GIFTS.contains(candidate.giftId()))) {
                    failures.add(candidate.id() + " violates Towerborn roll whitelists");
                }
                // The filter keeps the loaded record only when it equals the original, so both a
                // failed load and a changed field end up here.
                if (DestinyCandidate.load(candidate.save()).filter(candidate::equals).isEmpty()) {
                    failures.add(candidate.id() + " failed its NBT round trip");
                }
            }
        }
    }

    public record Verification(boolean valid, List<String> failures) {}
}
