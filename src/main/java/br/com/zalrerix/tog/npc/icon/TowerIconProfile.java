/*
 * Holds the fixed catalogue of thirteen tower character icons as enum constants. Each constant
 * carries combat stats, a hostility flag, an arm-model flag, two spawn egg colour values and three
 * named techniques. The constructor turns each path into a namespaced id and texture location, and
 * the static BY_ID map built from values() resolves a profile from its id. Public cap and minimum
 * constants give the bounds the entries are written within. The nested Effect and Technique types
 * say what each technique does and how far, how hard and how often it acts.
 */
package br.com.zalrerix.tog.npc.icon;

import br.com.zalrerix.tog.TogAscension;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/**
 * Immutable catalogue entry for one tower character icon: stats, spawn egg colours and techniques.
 */
public enum TowerIconProfile {
    /**
     * After path and rank key the arguments are: hostile, slim arms, max health, attack damage,
     * armour, movement speed, follow range, knockback resistance, and egg primary and secondary
     * colours, then the techniques. Each technique gives effect, telegraph ticks, cooldown ticks,
     * range and damage. For example, rachel_lighthouse_flash is a BIND with 8 telegraph ticks, 54
     * cooldown ticks, range 12.0 and damage 3.0.
     */
    RACHEL("rachel", "rank.tog_ascension.rachel", false, true,
            40.0D, 4.0D, 2.0D, 0.26D, 24.0D, 0.05D, 0xD7C49B, 0x7E2431,
            technique("rachel_lighthouse_flash", Effect.BIND, 8, 54, 12.0D, 3.0F),
            technique("rachel_light_barrier", Effect.BARRIER, 10, 120, 14.0D, 0.0F),
            technique("rachel_compressed_shinsoo", Effect.RANGED_BLAST, 9, 58, 13.0D, 7.0F)),
    KHUN_AGUERO_AGNIS("khun_aguero_agnis", "rank.tog_ascension.khun_aguero_agnis", false, true,
            70.0D, 7.0D, 6.0D, 0.30D, 28.0D, 0.12D, 0x86D9F2, 0x22375E,
            technique("khun_lighthouse_barrier", Effect.BARRIER, 9, 110, 16.0D, 0.0F),
            technique("khun_lighthouse_volley", Effect.RANGED_BLAST, 10, 62, 16.0D, 9.0F),
            technique("khun_tactical_step", Effect.DASH_STRIKE, 7, 48, 9.0D, 6.0F)),
    TWENTY_FIFTH_BAAM("twenty_fifth_baam", "rank.tog_ascension.twenty_fifth_baam", false, true,
            110.0D, 11.0D, 8.0D, 0.31D, 30.0D, 0.15D, 0x43352D, 0x48B9D7,
            technique("baam_shinsoo_orb", Effect.RANGED_BLAST, 10, 55, 18.0D, 13.0F),
            technique("baam_reverse_flow_control", Effect.BIND, 11, 74, 12.0D, 7.0F),
            technique("baam_blue_oar", Effect.DASH_STRIKE, 7, 44, 10.0D, 10.0F)),
    YURI_HA_HELL_TRAIN("yuri_ha_hell_train", "rank.tog_ascension.yuri_ha_hell_train", false, true,
            300.0D, 24.0D, 20.0D, 0.36D, 34.0D, 0.55D, 0x7B121B, 0xE7C6B2,
            technique("yuri_ha_reinforcement", Effect.ARMOR_STANCE, 8, 120, 14.0D, 0.0F),
            technique("yuri_nuclear_punch", Effect.DASH_STRIKE, 12, 66, 10.0D, 26.0F),
            technique("yuri_rose_shower", Effect.AREA_BURST, 14, 90, 12.0D, 22.0F)),
    /**
     * Urek is the only entry equal to every stat cap below (400, 32, 24, 0.40, 38, 0.75), and its
     * 36.0 punch is the highest technique damage. Lowering a cap below these values leaves this
     * entry above it.
     */
    UREK_MAZINO_FLOOR_21("urek_mazino_floor_21", "rank.tog_ascension.urek_mazino_floor_21", false, false,
            400.0D, 32.0D, 24.0D, 0.40D, 38.0D, 0.75D, 0xF2D6B0, 0xC7262E,
            technique("urek_spatial_step", Effect.DASH_STRIKE, 6, 40, 13.0D, 28.0F),
            technique("urek_mazino_punch", Effect.KNOCKBACK_STRIKE, 12, 64, 5.0D, 36.0F),
            technique("urek_shinsoo_storm", Effect.AREA_BURST, 15, 96, 14.0D, 30.0F)),
    /**
     * Data Zahard, White, Lo Po Bia Elaine and Karaka are the four entries flagged hostile; the
     * other nine get the neutral_retaliatory disposition.
     */
    DATA_ZAHARD("data_zahard", "rank.tog_ascension.data_zahard", true, false,
            260.0D, 22.0D, 18.0D, 0.35D, 34.0D, 0.48D, 0xD6B036, 0x721D22,
            technique("data_zahard_golden_needle", Effect.RANGED_BLAST, 10, 58, 17.0D, 24.0F),
            technique("data_zahard_cosmos_field", Effect.AREA_BURST, 13, 84, 12.0D, 22.0F),
            technique("data_zahard_royal_reinforcement", Effect.ARMOR_STANCE, 8, 108, 14.0D, 0.0F)),
    WHITE("white", "rank.tog_ascension.white", true, false,
            320.0D, 26.0D, 20.0D, 0.34D, 35.0D, 0.58D, 0xECE9E0, 0xA796C5,
            technique("white_soul_sword", Effect.RANGED_BLAST, 9, 54, 18.0D, 26.0F),
            technique("white_arie_slash", Effect.AREA_BURST, 12, 76, 12.0D, 24.0F),
            technique("white_soul_drain", Effect.DRAIN, 13, 92, 10.0D, 20.0F)),
    ENDORSI_ZAHARD("endorsi_zahard", "rank.tog_ascension.endorsi_zahard", false, true,
            130.0D, 14.0D, 10.0D, 0.34D, 30.0D, 0.25D, 0x4B2834, 0xDDA3AA,
            technique("endorsi_bong_bong_step", Effect.DASH_STRIKE, 6, 42, 12.0D, 13.0F),
            technique("endorsi_needle_rush", Effect.RANGED_BLAST, 9, 56, 13.0D, 12.0F),
            technique("endorsi_princess_kick", Effect.KNOCKBACK_STRIKE, 8, 50, 5.0D, 15.0F)),
    ANAAK_ZAHARD("anaak_zahard", "rank.tog_ascension.anaak_zahard", false, true,
            120.0D, 13.0D, 9.0D, 0.33D, 29.0D, 0.22D, 0x568E48, 0xD1B44A,
            technique("anaak_green_april_sweep", Effect.AREA_BURST, 11, 70, 10.0D, 14.0F),
            technique("anaak_princess_strength", Effect.ARMOR_STANCE, 8, 104, 13.0D, 0.0F),
            technique("anaak_needle_lunge", Effect.DASH_STRIKE, 7, 46, 9.0D, 13.0F)),
    EVANKHELL("evankhell", "rank.tog_ascension.evankhell", false, true,
            360.0D, 28.0D, 22.0D, 0.33D, 36.0D, 0.65D, 0x8F3029, 0xF28C3B,
            technique("evankhell_primeval_flame_orb", Effect.RANGED_BLAST, 12, 62, 19.0D, 30.0F),
            technique("evankhell_inferno_burst", Effect.AREA_BURST, 15, 88, 13.0D, 26.0F),
            technique("evankhell_flame_step", Effect.DASH_STRIKE, 7, 48, 11.0D, 20.0F)),
    DOWON("dowon", "rank.tog_ascension.dowon", false, true,
            220.0D, 20.0D, 14.0D, 0.32D, 33.0D, 0.38D, 0xDDAFC7, 0x86AF75,
            technique("dowon_floral_shinsoo_bomb", Effect.RANGED_BLAST, 11, 60, 18.0D, 22.0F),
            technique("dowon_flower_barrier", Effect.BARRIER, 10, 112, 15.0D, 0.0F),
            technique("dowon_petal_bind", Effect.BIND, 12, 76, 14.0D, 11.0F)),
    LO_PO_BIA_ELAINE("lo_po_bia_elaine", "rank.tog_ascension.lo_po_bia_elaine", true, true,
            180.0D, 17.0D, 12.0D, 0.33D, 32.0D, 0.32D, 0xD7D9E1, 0x5A6677,
            technique("elaine_spirit_wolf_hunt", Effect.DRAIN, 10, 64, 11.0D, 16.0F),
            technique("elaine_kaiser_needle_lunge", Effect.DASH_STRIKE, 8, 50, 10.0D, 18.0F),
            technique("elaine_name_hunt_mark", Effect.BIND, 11, 72, 15.0D, 9.0F)),
    /**
     * Karaka has the only SELF_HEAL technique; like every BARRIER and ARMOR_STANCE entry, it deals
     * 0.0 damage.
     */
    KARAKA("karaka", "rank.tog_ascension.karaka", true, false,
            300.0D, 24.0D, 24.0D, 0.32D, 35.0D, 0.70D, 0x1B1B1F, 0xAF2637,
            technique("karaka_world_of_darkness", Effect.AREA_BURST, 14, 84, 13.0D, 24.0F),
            technique("karaka_armored_body", Effect.ARMOR_STANCE, 8, 104, 15.0D, 0.0F),
            technique("karaka_heart_recovery", Effect.SELF_HEAL, 13, 140, 12.0D, 0.0F));

    /**
     * Thirteen constants are declared and each passes exactly three techniques, matching these
     * counts, though nothing in this enum checks them.
     */
    public static final int REQUIRED_PROFILE_COUNT = 13;
    public static final int TECHNIQUES_PER_PROFILE = 3;
    /**
     * Each stat cap equals the highest value any entry uses, so every profile lies at or under it.
     */
    public static final double MAX_HEALTH_CAP = 400.0D;
    public static final double MAX_ATTACK_DAMAGE_CAP = 32.0D;
    public static final double MAX_ARMOR_CAP = 24.0D;
    public static final double MAX_MOVEMENT_SPEED_CAP = 0.40D;
    public static final double MAX_FOLLOW_RANGE_CAP = 38.0D;
    public static final double MAX_KNOCKBACK_RESISTANCE_CAP = 0.75D;
    /**
     * Every technique stays within these bounds: the longest range is 19.0
     * (evankhell_primeval_flame_orb) and the largest damage is 36.0. urek_spatial_step sits at
     * both minimums, 6 telegraph ticks and 40 cooldown ticks.
     */
    public static final double MAX_TECHNIQUE_RANGE = 20.0D;
    public static final float MAX_TECHNIQUE_DAMAGE = 40.0F;
    public static final int MIN_TELEGRAPH_TICKS = 6;
    public static final int MIN_COOLDOWN_TICKS = 40;

    /**
     * Built once, after all constants exist. toUnmodifiableMap throws IllegalStateException on a
     * repeated key, so two entries sharing a path would stop the enum from initialising.
     */
    private static final Map<ResourceLocation, TowerIconProfile> BY_ID = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(TowerIconProfile::id, Function.identity()));

    private final ResourceLocation id;
    private final ResourceLocation texture;
    private final String rankKey;
    private final boolean hostile;
    private final boolean slimArms;
    private final double maxHealth;
    private final double attackDamage;
    private final double armor;
    private final double movementSpeed;
    private final double followRange;
    private final double knockbackResistance;
    private final int eggPrimaryColor;
    private final int eggSecondaryColor;
    private final List<Technique> techniques;

    TowerIconProfile(
            String path,
            String rankKey,
            boolean hostile,
            boolean slimArms,
            double maxHealth,
            double attackDamage,
            double armor,
            double movementSpeed,
            double followRange,
            double knockbackResistance,
            int eggPrimaryColor,
            int eggSecondaryColor,
            Technique... techniques) {
        // Both locations come from one path in the mod namespace; rachel yields the id rachel and
        // the texture textures/entity/tower_icons/rachel.png.
        this.id = TogAscension.id(path);
        this.texture = TogAscension.id("textures/entity/tower_icons/" + path + ".png");
        this.rankKey = rankKey;
        this.hostile = hostile;
        this.slimArms = slimArms;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
        this.armor = armor;
        this.movementSpeed = movementSpeed;
        this.followRange = followRange;
        this.knockbackResistance = knockbackResistance;
        this.eggPrimaryColor = eggPrimaryColor;
        this.eggSecondaryColor = eggSecondaryColor;
        // List.of copies the varargs array into an immutable list and rejects null elements, so
        // the list techniques() returns cannot be modified.
        this.techniques = List.of(techniques);
    }

    /**
     * Called only from the constant list; the path becomes the technique id, whose path nameKey
     * reads back.
     */
    private static Technique technique(String path, Effect effect, int telegraphTicks,
                                       int cooldownTicks, double range, float damage) {
        return new Technique(TogAscension.id(path), effect, telegraphTicks, cooldownTicks, range, damage);
    }

    public ResourceLocation id() {
        return id;
    }

    public ResourceLocation texture() {
        return texture;
    }

    public String rankKey() {
        return rankKey;
    }

    public boolean hostile() {
        return hostile;
    }

    /**
     * Chosen from the hostile flag alone: true gives the hostile key, false gives
     * neutral_retaliatory.
     */
    public String dispositionKey() {
        return hostile ? "disposition.tog_ascension.hostile"
                : "disposition.tog_ascension.neutral_retaliatory";
    }

    public boolean slimArms() {
        return slimArms;
    }

    public double maxHealth() {
        return maxHealth;
    }

    public double attackDamage() {
        return attackDamage;
    }

    public double armor() {
        return armor;
    }

    public double movementSpeed() {
        return movementSpeed;
    }

    public double followRange() {
        return followRange;
    }

    public double knockbackResistance() {
        return knockbackResistance;
    }

    public int eggPrimaryColor() {
        return eggPrimaryColor;
    }

    public int eggSecondaryColor() {
        return eggSecondaryColor;
    }

    public List<Technique> techniques() {
        return techniques;
    }

    /**
     * Returns null when no profile has that id.
     */
    public static TowerIconProfile byId(ResourceLocation id) {
        return BY_ID.get(id);
    }

    /** Effect families a technique can apply. */
    public enum Effect {
        RANGED_BLAST,
        BARRIER,
        DASH_STRIKE,
        BIND,
        AREA_BURST,
        DRAIN,
        KNOCKBACK_STRIKE,
        ARMOR_STANCE,
        SELF_HEAL
    }

    /**
     * The record does no validation, so its tick counts, range and damage stay in bounds only
     * through the values the constants pass.
     */
    public record Technique(
            ResourceLocation id,
            Effect effect,
            int telegraphTicks,
            int cooldownTicks,
            double range,
            float damage
    ) {
        /**
         * Uses only the id's path, dropping the namespace: rachel_lighthouse_flash gives
         * ability.tog_ascension.rachel_lighthouse_flash.
         */
        public String nameKey() {
            return "ability.tog_ascension." + id.m_135815_();
        }

        /**
         * BARRIER, ARMOR_STANCE and SELF_HEAL, the families every entry gives 0.0 damage, skip
         * line of sight; each other effect, including DRAIN and AREA_BURST, needs it.
         */
        public boolean needsLineOfSight() {
            return effect != Effect.BARRIER
                    && effect != Effect.ARMOR_STANCE
                    && effect != Effect.SELF_HEAL;
        }
    }
}
