/*
 * Builds three Destiny candidates per roll from one shared SecureRandom. For each candidate the
 * lineage is rolled first, because the gift and quality rolls depend on it, and then come rarity
 * and attributes. The Irregular origin forces NO_FAMILY, an Irregular gift and a rarity of at
 * least 3; any other origin uses the Towerborn odds.
 */
package br.com.zalrerix.tog.destiny;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.admin.AdminCharacterCatalog;
import br.com.zalrerix.tog.character.TowerPlayerService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Rolls Destiny candidates from a cryptographically strong generator. */
final class DestinyRoller {
    private static final SecureRandom RANDOM = new SecureRandom();

    private DestinyRoller() {}

    static List<DestinyCandidate> roll(ResourceLocation originId) {
        boolean irregular = TowerPlayerService.IRREGULAR_ORIGIN.equals(originId);
        List<DestinyCandidate> candidates = new ArrayList<>(3);
        for (int index = 0; index < 3; index++) {
            ResourceLocation lineage = rollLineage(irregular);
            ResourceLocation gift = rollGift(irregular, lineage);
            ResourceLocation quality = rollQuality(lineage);
            int rarity = rollRarity(irregular);
            candidates.add(new DestinyCandidate(
                    TogAscension.id("destiny/" + UUID.randomUUID().toString().replace("-", "")),
                    lineage,
                    gift,
                    quality,
                    rarity,
                    rollAttributes()));
        }
        return List.copyOf(candidates);
    }

    private static ResourceLocation rollLineage(boolean irregular) {
        // Towerborn rolls give NO_FAMILY 42% of the time; otherwise the index runs from 1 to size
        // minus 1, which skips the list's first entry, and LINEAGES needs at least two entries or
        // nextInt(0) throws.
        if (irregular || RANDOM.nextInt(100) < 42) return DestinyCatalog.NO_FAMILY;
        List<ResourceLocation> lineages = AdminCharacterCatalog.LINEAGES;
        return lineages.get(1 + RANDOM.nextInt(lineages.size() - 1));
    }

    private static ResourceLocation rollGift(boolean irregular, ResourceLocation lineage) {
        if (irregular) {
            return DestinyCatalog.IRREGULAR_GIFTS.get(RANDOM.nextInt(DestinyCatalog.IRREGULAR_GIFTS.size()));
        }
        // For a yeon lineage, hwayeomsa_affinity comes out 55% plus 45% × 52% ÷ 9, about 57.6% in
        // all; any other Towerborn lineage gets a given standard gift 52% ÷ 9, about 5.8% of the
        // time.
        if (TogAscension.id("yeon").equals(lineage) && RANDOM.nextInt(100) < 55) {
            return TogAscension.id("hwayeomsa_affinity");
        }
        if (RANDOM.nextInt(100) < 48) return DestinyCatalog.NO_GIFT;
        return DestinyCatalog.STANDARD_GIFTS.get(RANDOM.nextInt(DestinyCatalog.STANDARD_GIFTS.size()));
    }

    private static ResourceLocation rollQuality(ResourceLocation lineage) {
        if (TogAscension.id("yeon").equals(lineage)) return TogAscension.id("quality/flame");
        if (TogAscension.id("arie").equals(lineage) || TogAscension.id("ari").equals(lineage)) {
            return TogAscension.id("quality/blade");
        }
        if (TogAscension.id("khun").equals(lineage)) {
            return RANDOM.nextBoolean()
                    ? TogAscension.id("quality/lightning")
                    : TogAscension.id("quality/ice");
        }
        return DestinyCatalog.QUALITIES.get(RANDOM.nextInt(DestinyCatalog.QUALITIES.size()));
    }

    private static int rollRarity(boolean irregular) {
        int roll = RANDOM.nextInt(100);
        // The bands on 0 to 99 give 4% rarity 5, 12% rarity 4, 27% rarity 3, 32% rarity 2 and 25%
        // rarity 1; the Irregular floor turns the bottom 84% into rarity 3.
        int rarity = roll < 4 ? 5 : roll < 16 ? 4 : roll < 43 ? 3 : roll < 75 ? 2 : 1;
        return irregular ? Math.max(3, rarity) : rarity;
    }

    private static List<Integer> rollAttributes() {
        // Nine attributes start at 6 and share a 90-point budget, each capped at 16.
        int[] values = new int[9];
        Arrays.fill(values, 6);
        // The start uses 54 of the 90 points, leaving 36 to spread; the caps leave room for 90
        // more, so the loop always ends with the total at exactly 90.
        int points = 90 - values.length * 6;
        while (points > 0) {
            int index = RANDOM.nextInt(values.length);
            if (values[index] >= 16) continue;
            values[index]++;
            points--;
        }
        return Arrays.stream(values).boxed().toList();
    }
}
