/*
 * Lists the ids the admin character menu may offer (origins, lineages, gifts and positions) and
 * the rules that a chosen set of ids and an attribute spread must meet. The service uses it both
 * to fill defaults when opening the menu and to check a commit.
 */
package br.com.zalrerix.tog.admin;

import br.com.zalrerix.tog.TogAscension;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class AdminCharacterCatalog {
/**
 * Each of the nine attributes must lie in 6..16 inclusive, and all nine must sum to exactly 90;
 * the default of nine tens meets both rules.
 */
public static final int ATTRIBUTE_MIN = 6;
    public static final int ATTRIBUTE_MAX = 16;
    public static final int ATTRIBUTE_BUDGET = 90;

    /**
     * NO_FAMILY and NO_GIFT are sentinel entries that the service saves as an empty lineage or
     * gift.
     */
    public static final ResourceLocation NO_FAMILY = TogAscension.id("no_family");
    public static final ResourceLocation NO_GIFT = TogAscension.id("no_gift");
    public static final ResourceLocation YEON_LINEAGE = TogAscension.id("yeon");
    public static final ResourceLocation PRIMEVAL_DESTROYING_ECHO = TogAscension.id("primeval_destroying_echo");

    public static final List<ResourceLocation> ORIGINS = List.of(
        TogAscension.id("towerborn"),
        TogAscension.id("irregular"));

    public static final List<ResourceLocation> LINEAGES = List.of(
        NO_FAMILY,
        TogAscension.id("khun"),
        TogAscension.id("ha"),
        TogAscension.id("arie"),
        TogAscension.id("eurasia"),
        TogAscension.id("po_bidau"),
        YEON_LINEAGE,
        TogAscension.id("tu_perie"),
        TogAscension.id("ari"),
        TogAscension.id("lo_po_bia"),
        TogAscension.id("hendo_lok"));

    public static final List<ResourceLocation> GIFTS = List.of(
        NO_GIFT,
        TogAscension.id("exceptional_shinsoo_resistance"),
        TogAscension.id("plus_tendency"),
        TogAscension.id("jeonsulsa_affinity"),
        TogAscension.id("hwayeomsa_affinity"),
        TogAscension.id("anima_talent"),
        TogAscension.id("ignition_compatibility"),
        TogAscension.id("spell_affinity"),
        TogAscension.id("flow_reading"),
        TogAscension.id("unusual_shinsoo_quality"),
        TogAscension.id("irregular_shinsoo_sovereignty"),
        TogAscension.id("irregular_monster_body"),
        TogAscension.id("irregular_spellbreaker"),
        TogAscension.id("irregular_revolution"),
        PRIMEVAL_DESTROYING_ECHO);

    public static final List<ResourceLocation> POSITIONS = List.of(
        TogAscension.id("fisherman"),
        TogAscension.id("spear_bearer"),
        TogAscension.id("light_bearer"),
        TogAscension.id("scout"),
        TogAscension.id("wave_controller"));

    public static final List<Integer> DEFAULT_ATTRIBUTES = List.of(10, 10, 10, 10, 10, 10, 10, 10, 10);

    private AdminCharacterCatalog() {
    }

    public static boolean isValidSelection(
        ResourceLocation origin,
        ResourceLocation lineage,
        ResourceLocation gift,
        ResourceLocation primary,
        ResourceLocation secondary) {
        // The primeval destroying echo gift passes only with the Yeon lineage, and other gifts
        // pass regardless of lineage. Equal primary and secondary positions are not rejected here.
        return ORIGINS.contains(origin)
            && LINEAGES.contains(lineage)
            && GIFTS.contains(gift)
            && (!PRIMEVAL_DESTROYING_ECHO.equals(gift) || YEON_LINEAGE.equals(lineage))
            && POSITIONS.contains(primary)
            && POSITIONS.contains(secondary);
    }

    public static boolean hasValidAttributeBudget(List<Integer> attributes) {
        // Null or a size other than nine fails before summing. With nine tens, changing one to 16
        // and another to 4 keeps the sum at 90 but fails the range check.
        if (attributes == null || attributes.size() != 9) {
            return false;
        }
        int sum = 0;
        for (Integer value : attributes) {
            if (value == null || value < ATTRIBUTE_MIN || value > ATTRIBUTE_MAX) {
                return false;
            }
            sum += value;
        }
        return sum == ATTRIBUTE_BUDGET;
    }
}
