/*
 * Checks, without changing anything, that TogCreativeModeTabs.visibleItems yields the expected
 * contents for both flag values. Each rule that fails adds a message, and checking goes on past
 * the first failure. The rules cover the exact standard order, where the seal is placed, duplicate
 * ids, hidden items and full coverage of the entries registered in TogRegistries.ITEMS. The result
 * reports valid only when no message was added.
 */
package br.com.zalrerix.tog.registry;

import br.com.zalrerix.tog.TogAscension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.RegistryObject;

public final class TogCreativeTabVerifier {
    /**
     * Holds 38 ids in the same order as STANDARD_ITEMS. List.equals checks both length and
     * position, so a swapped, missing or extra item fails.
     */
    private static final List<ResourceLocation> EXPECTED_STANDARD_ORDER = List.of(
            TogAscension.id("headons_invitation"),
            TogAscension.id("gate_echo"),
            TogAscension.id("class_xp_1000"),
            TogAscension.id("regular_city_pass"),
            TogAscension.id("test_needle"),
            TogAscension.id("shinsoo_repulsor"),
            TogAscension.id("black_march"),
            TogAscension.id("green_april"),
            TogAscension.id("luminous_june"),
            TogAscension.id("red_october"),
            TogAscension.id("fisherman_class_weapon"),
            TogAscension.id("headon_staff"),
            TogAscension.id("spear_bearer_class_weapon"),
            TogAscension.id("scout_class_weapon"),
            TogAscension.id("light_bearer_class_weapon"),
            TogAscension.id("lighthouse"),
            TogAscension.id("wave_controller_class_weapon"),
            TogAscension.id("regular_spawn_egg"),
            TogAscension.id("white_steel_eel_spawn_egg"),
            TogAscension.id("bull_spawn_egg"),
            TogAscension.id("giant_marsh_worm_spawn_egg"),
            TogAscension.id("striped_ground_pig_spawn_egg"),
            TogAscension.id("net_dolphin_spawn_egg"),
            TogAscension.id("underwater_fish_spawn_egg"),
            TogAscension.id("shinsu_lumenfish_spawn_egg"),
            TogAscension.id("rachel_spawn_egg"),
            TogAscension.id("khun_aguero_agnis_spawn_egg"),
            TogAscension.id("twenty_fifth_baam_spawn_egg"),
            TogAscension.id("yuri_ha_hell_train_spawn_egg"),
            TogAscension.id("urek_mazino_floor_21_spawn_egg"),
            TogAscension.id("data_zahard_spawn_egg"),
            TogAscension.id("white_spawn_egg"),
            TogAscension.id("endorsi_zahard_spawn_egg"),
            TogAscension.id("anaak_zahard_spawn_egg"),
            TogAscension.id("evankhell_spawn_egg"),
            TogAscension.id("dowon_spawn_egg"),
            TogAscension.id("lo_po_bia_elaine_spawn_egg"),
            TogAscension.id("karaka_spawn_egg"));

    // Registered items that must never appear in a creative tab.
    private static final Set<ResourceLocation> HIDDEN_NARRATIVE_ITEMS =
            Set.of(TogAscension.id("manbarondenna"));

    private TogCreativeTabVerifier() {
    }

    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        ResourceLocation sealId = TogAscension.id("tower_management_seal");
        List<ResourceLocation> standard = ids(TogCreativeModeTabs.visibleItems(false));
        List<ResourceLocation> privileged = ids(TogCreativeModeTabs.visibleItems(true));

        if (!standard.equals(EXPECTED_STANDARD_ORDER)) {
            // The message includes the actual id list, so the point where it differs can be found.
            failures.add("standard item order changed: " + standard);
        }
        if (standard.contains(sealId)) {
            failures.add("management seal leaked into the normal creative tab");
        }
        // Because || short-circuits, subList and get run only when privileged is exactly one
        // longer than standard, so neither can go out of range. Example: standard has 38 entries,
        // so privileged must have 39, its first 38 must equal standard, and entry 38 must be the
        // seal.
        if (privileged.size() != standard.size() + 1
                || !privileged.subList(0, standard.size()).equals(standard)
                || !privileged.get(privileged.size() - 1).equals(sealId)) {
            failures.add("permission-bearing contents must append exactly one management seal");
        }
        // Copying into a HashSet drops repeats, so a set smaller than its list means that some id
        // occurs twice.
        if (new HashSet<>(standard).size() != standard.size()
                || new HashSet<>(privileged).size() != privileged.size()) {
            failures.add("creative tab contains duplicate item IDs");
        }
        if (standard.stream().anyMatch(HIDDEN_NARRATIVE_ITEMS::contains)
                || privileged.stream().anyMatch(HIDDEN_NARRATIVE_ITEMS::contains)) {
            failures.add("hidden narrative prop leaked into a creative tab");
        }

        // Every registered id except the hidden ones must appear in the privileged tab. An item
        // that is registered but not listed fails, and so does one that is listed but not
        // registered. Because sets are compared, repeats are caught only by the duplicate check
        // above.
        Set<ResourceLocation> registered = new HashSet<>();
        TogRegistries.ITEMS.getEntries().stream().map(RegistryObject::getId).forEach(registered::add);
        registered.removeAll(HIDDEN_NARRATIVE_ITEMS);
        if (!new HashSet<>(privileged).equals(registered)) {
            failures.add("privileged creative tab does not cover every player-facing mod item exactly once");
        }

        // valid is true exactly when failures is empty, and the copied list can't be changed by
        // the caller.
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    /**
     * Keeps the order of the input so that the order checks stay meaningful, and returns an
     * unmodifiable list.
     */
    private static List<ResourceLocation> ids(List<RegistryObject<Item>> items) {
        return items.stream().map(RegistryObject::getId).toList();
    }

    /**
     * failures holds one readable message for each broken rule and is empty when valid is true.
     */
    public record Verification(boolean valid, List<String> failures) {
    }
}
