/*
 * Fixed ID lists for Destiny rolls: four Irregular gifts, nine standard gifts and nine Shinsoo
 * qualities, plus position, no-family and no-gift values taken straight from
 * AdminCharacterCatalog. DestinyRoller draws from these lists, and DestinyCatalogVerifier checks
 * rolled candidates against them.
 */
package br.com.zalrerix.tog.destiny;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.admin.AdminCharacterCatalog;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Immutable Destiny ID pools. */
public final class DestinyCatalog {
    private DestinyCatalog() {}

    /**
     * The four Irregular constants must stay declared above IRREGULAR_GIFTS, because static fields
     * initialize in order and List.of throws on a null element.
     */
    public static final ResourceLocation IRREGULAR_SOVEREIGNTY =
            TogAscension.id("irregular_shinsoo_sovereignty");
    public static final ResourceLocation IRREGULAR_BODY =
            TogAscension.id("irregular_monster_body");
    public static final ResourceLocation IRREGULAR_SPELLBREAKER =
            TogAscension.id("irregular_spellbreaker");
    public static final ResourceLocation IRREGULAR_REVOLUTION =
            TogAscension.id("irregular_revolution");

    public static final List<ResourceLocation> IRREGULAR_GIFTS = List.of(
            IRREGULAR_SOVEREIGNTY,
            IRREGULAR_BODY,
            IRREGULAR_SPELLBREAKER,
            IRREGULAR_REVOLUTION);
    /**
     * DestinyRoller picks one of these nine uniformly once a Towerborn roll gets past the no-gift
     * chance.
     */
    public static final List<ResourceLocation> STANDARD_GIFTS = List.of(
            TogAscension.id("exceptional_shinsoo_resistance"),
            TogAscension.id("plus_tendency"),
            TogAscension.id("jeonsulsa_affinity"),
            TogAscension.id("hwayeomsa_affinity"),
            TogAscension.id("anima_talent"),
            TogAscension.id("ignition_compatibility"),
            TogAscension.id("spell_affinity"),
            TogAscension.id("flow_reading"),
            TogAscension.id("unusual_shinsoo_quality"));
    /**
     * Outside the fixed lineage qualities, DestinyRoller picks uniformly here, so each quality has
     * a 1 in 9 chance, about 11.1%.
     */
    public static final List<ResourceLocation> QUALITIES = List.of(
            TogAscension.id("quality/pure_flow"),
            TogAscension.id("quality/water"),
            TogAscension.id("quality/lightning"),
            TogAscension.id("quality/ice"),
            TogAscension.id("quality/flame"),
            TogAscension.id("quality/wind"),
            TogAscension.id("quality/crystal"),
            TogAscension.id("quality/orb"),
            TogAscension.id("quality/blade"));

    /**
     * These alias AdminCharacterCatalog's own fields, so a comparison against either class sees
     * the same values.
     */
    public static final List<ResourceLocation> POSITIONS = AdminCharacterCatalog.POSITIONS;
    public static final ResourceLocation NO_FAMILY = AdminCharacterCatalog.NO_FAMILY;
    public static final ResourceLocation NO_GIFT = AdminCharacterCatalog.NO_GIFT;
}
