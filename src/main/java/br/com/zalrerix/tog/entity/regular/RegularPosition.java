/*
 * Lists the Regular professions. Each constant holds an id, a class weapon id and exactly three
 * skill ids in a fixed order. The lookup methods map random rolls, ids or user text back to a
 * constant, and translationKey builds the screen text key from the id.
 */
package br.com.zalrerix.tog.entity.regular;

import br.com.zalrerix.tog.TogAscension;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** Regular profile with its class weapon and three skills. */
public enum RegularPosition {
    FISHERMAN(
            "fisherman",
            "fisherman_class_weapon",
            "fisherman_center_stance",
            "fisherman_needle_thrust",
            "fisherman_entry"),
    SPEAR_BEARER(
            "spear_bearer",
            "spear_bearer_class_weapon",
            "spear_pipe_inventory",
            "spear_trajectory_calculation",
            "spear_piercing_throw"),
    SCOUT(
            "scout",
            "scout_class_weapon",
            "scout_deploy_observer",
            "scout_current_reading",
            "scout_recon_step"),
    LIGHT_BEARER(
            "light_bearer",
            "light_bearer_class_weapon",
            "light_deploy_lighthouse",
            "light_remote_view",
            "light_information_link"),
    WAVE_CONTROLLER(
            "wave_controller",
            "wave_controller_class_weapon",
            "wave_shinsoo_baang",
            "wave_shinsoo_reinforcement",
            "wave_shinsoo_orb");

    /**
     * An immutable snapshot made once, so random can index it without copying the values() array
     * on every call.
     */
    private static final List<RegularPosition> VALUES = List.of(values());

    private final ResourceLocation id;
    private final ResourceLocation classWeaponId;
    private final List<ResourceLocation> skillIds;

    RegularPosition(
            final String path,
            final String classWeaponPath,
            final String firstSkillPath,
            final String secondSkillPath,
            final String thirdSkillPath) {
        this.id = TogAscension.id(path);
        this.classWeaponId = TogAscension.id(classWeaponPath);
        // The order is kept as given, first to third, so callers can use the list index as the
        // skill slot.
        this.skillIds = List.of(
                TogAscension.id(firstSkillPath),
                TogAscension.id(secondSkillPath),
                TogAscension.id(thirdSkillPath));
    }

    public ResourceLocation id() { return this.id; }

    public List<ResourceLocation> skillIds() { return this.skillIds; }

    public ResourceLocation classWeaponId() { return this.classWeaponId; }

    public String translationKey() {
        // The key is built from this constant's id, so renaming an id also changes which
        // translation entry is looked up.
        return "screen.tog_ascension.destiny.value.position." + this.id.m_135815_();
    }

    public static RegularPosition random(final RandomSource random) {
        // Each constant has the same chance, since the index is drawn from the full list size.
        return VALUES.get(random.m_188503_(VALUES.size()));
    }

    public static Optional<RegularPosition> byId(final ResourceLocation id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst();
    }

    /**
     * Normalizes text the same way RegularBodyType.parse does, with a default namespace and
     * lowercase, then matches through byId. Null, blank or unknown input gives an empty result.
     */
    public static Optional<RegularPosition> parse(final String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        final String normalized = raw.trim().toLowerCase(Locale.ROOT);
        final ResourceLocation id = ResourceLocation.m_135820_(
                normalized.indexOf(':') >= 0 ? normalized :
                        "tog_ascension:" + normalized);
        return id == null ? Optional.empty() : byId(id);
    }
}
