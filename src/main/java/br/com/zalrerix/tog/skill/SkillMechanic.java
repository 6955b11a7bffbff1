/*
 * Lists every skill mechanic a skill definition may name, each paired with the lower-case string
 * id used in data. There are sixty in all, in six prefix groups of ten: fisherman, spear, scout,
 * light, wave and yeon. CODEC decodes by scanning values() for an exact, case-sensitive id match
 * and encodes by writing the id, so data refers to mechanics only through these strings.
 */
package br.com.zalrerix.tog.skill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;

public enum SkillMechanic {
    FISHERMAN_CENTER_STANCE("fisherman_center_stance"),
    FISHERMAN_NEEDLE_THRUST("fisherman_needle_thrust"),
    FISHERMAN_ENTRY("fisherman_entry"),
    FISHERMAN_REEL_CONTROL("fisherman_reel_control"),
    FISHERMAN_CAPTURE_HOOK("fisherman_capture_hook"),
    FISHERMAN_BODY_REINFORCEMENT("fisherman_body_reinforcement"),
    FISHERMAN_TAKE_HIGH_GROUND("fisherman_take_high_ground"),
    FISHERMAN_REEL_NET("fisherman_reel_net"),
    FISHERMAN_CLOSE_BREAK("fisherman_close_break"),
    FISHERMAN_APEX("fisherman_apex"),
    SPEAR_PIPE_INVENTORY("spear_pipe_inventory"),
    SPEAR_TRAJECTORY_CALCULATION("spear_trajectory_calculation"),
    SPEAR_PIERCING_THROW("spear_piercing_throw"),
    SPEAR_SHAFT_GUARD("spear_shaft_guard"),
    SPEAR_PIERCING_LINE("spear_piercing_line"),
    SPEAR_HUNTER_AIM("spear_hunter_aim"),
    SPEAR_LIGHTHOUSE_CORRECTION("spear_lighthouse_correction"),
    SPEAR_REINFORCEMENT("spear_reinforcement"),
    SPEAR_PIPE_VOLLEY("spear_pipe_volley"),
    SPEAR_HORIZON_BREAKER("spear_horizon_breaker"),
    SCOUT_DEPLOY_OBSERVER("scout_deploy_observer"),
    SCOUT_CURRENT_READING("scout_current_reading"),
    SCOUT_RECON_STEP("scout_recon_step"),
    SCOUT_MARK_WEAKNESS("scout_mark_weakness"),
    SCOUT_INTERFERENCE_PULSE("scout_interference_pulse"),
    SCOUT_OBSERVER_PROJECTION("scout_observer_projection"),
    SCOUT_COMBAT_WINDOW("scout_combat_window"),
    SCOUT_CUT_THE_EYES("scout_cut_the_eyes"),
    SCOUT_OBSERVER_NETWORK("scout_observer_network"),
    SCOUT_GHOST_ROUTE("scout_ghost_route"),
    LIGHT_DEPLOY_LIGHTHOUSE("light_deploy_lighthouse"),
    LIGHT_REMOTE_VIEW("light_remote_view"),
    LIGHT_INFORMATION_LINK("light_information_link"),
    LIGHT_BARRIER("light_barrier"),
    LIGHT_REINFORCEMENT("light_reinforcement"),
    LIGHT_FLOW_CONTROL("light_flow_control"),
    LIGHT_SECOND_LIGHTHOUSE("light_second_lighthouse"),
    LIGHT_TRAJECTORY_GUIDE("light_trajectory_guide"),
    LIGHT_SHORT_TRANSPOSITION("light_short_transposition"),
    LIGHT_NO_BLIND_SPOTS("light_no_blind_spots"),
    WAVE_SHINSOO_BAANG("wave_shinsoo_baang"),
    WAVE_SHINSOO_REINFORCEMENT("wave_shinsoo_reinforcement"),
    WAVE_SHINSOO_ORB("wave_shinsoo_orb"),
    WAVE_SHINSOO_RAIN("wave_shinsoo_rain"),
    WAVE_REVERSE_FLOW("wave_reverse_flow"),
    WAVE_SECOND_BAANG("wave_second_baang"),
    WAVE_SOO_COMPRESSION("wave_soo_compression"),
    WAVE_MYUN_EXPANSION("wave_myun_expansion"),
    WAVE_MANIFEST_QUALITY("wave_manifest_quality"),
    WAVE_TIDE_DOMAIN("wave_tide_domain"),
    YEON_SPARK_GUARD("yeon_spark_guard"),
    YEON_INCANDESCENT_PULSE("yeon_incandescent_pulse"),
    YEON_FLAME_STEP("yeon_flame_step"),
    YEON_BODY_MANTLE("yeon_body_mantle"),
    YEON_WEAPON_TEMPER("yeon_weapon_temper"),
    YEON_BURNING_WINGS("yeon_burning_wings"),
    YEON_HEART_KILN("yeon_heart_kiln"),
    YEON_HWAYEOMSA_DOMAIN("yeon_hwayeomsa_domain"),
    YEON_PRIMEVAL_AWAKENING("yeon_primeval_awakening"),
    YEON_PRIMEVAL_DESTRUCTIVE_FLAME("yeon_primeval_destructive_flame");

    /**
     * An id not in the list gives a DataResult error rather than a default, so renaming an id
     * makes existing data that uses the old string fail to decode. Ids must also stay unique:
     * findFirst returns the earliest match, so a later constant sharing an id could never be
     * decoded.
     */
    public static final Codec<SkillMechanic> CODEC = Codec.STRING.comapFlatMap(
            value -> Arrays.stream(values())
                    .filter(mechanic -> mechanic.id.equals(value))
                    .findFirst()
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown registered mechanic: " + value)),
            SkillMechanic::id);

    /**
     * The id is set once per constant in the constructor and returned unchanged by id, and it is
     * also the encoded form.
     */
    private final String id;

    SkillMechanic(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
