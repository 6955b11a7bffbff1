/*
 * Builds one creative mode tab through a deferred register, and its contents come from
 * visibleItems: a fixed ordered list of mod items, with the tower management seal added at the end
 * when the supplied boolean is true. The tab is created only after register attaches the deferred
 * register to the mod event bus. TogCreativeTabVerifier calls visibleItems with both flag values
 * to check the order, the seal's placement and the coverage.
 */
package br.com.zalrerix.tog.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class TogCreativeModeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "tog_ascension");

    /**
     * The tab shows these 38 entries in this order, and TogCreativeTabVerifier compares them entry
     * by entry with its own id list. Adding, removing or moving an item here needs the same change
     * there. The management seal belongs only in the privileged branch of visibleItems, never
     * here.
     */
    private static final List<RegistryObject<Item>> STANDARD_ITEMS = List.of(
            TogRegistries.HEADONS_INVITATION,
            TogRegistries.GATE_ECHO,
            TogRegistries.CLASS_XP_1000,
            TogRegistries.REGULAR_CITY_PASS,

            TogRegistries.TEST_NEEDLE,
            TogRegistries.SHINSOO_REPULSOR,

            TogRegistries.BLACK_MARCH,
            TogRegistries.GREEN_APRIL,
            TogRegistries.LUMINOUS_JUNE,
            TogRegistries.RED_OCTOBER,

            // Class weapons
            TogRegistries.FISHERMAN_CLASS_WEAPON,
            TogRegistries.HEADON_STAFF,
            TogRegistries.SPEAR_BEARER_CLASS_WEAPON,
            TogRegistries.SCOUT_CLASS_WEAPON,
            TogRegistries.LIGHT_BEARER_CLASS_WEAPON,
            TogRegistries.LIGHTHOUSE,
            TogRegistries.WAVE_CONTROLLER_CLASS_WEAPON,

            // Spawn eggs
            TogRegistries.REGULAR_SPAWN_EGG,
            TogRegistries.WHITE_STEEL_EEL_SPAWN_EGG,
            TogRegistries.BULL_SPAWN_EGG,
            TogRegistries.GIANT_MARSH_WORM_SPAWN_EGG,
            TogRegistries.STRIPED_GROUND_PIG_SPAWN_EGG,
            TogRegistries.NET_DOLPHIN_SPAWN_EGG,
            TogRegistries.UNDERWATER_FISH_SPAWN_EGG,
            TogRegistries.SHINSU_LUMENFISH_SPAWN_EGG,
            TogRegistries.RACHEL_SPAWN_EGG,
            TogRegistries.KHUN_AGUERO_AGNIS_SPAWN_EGG,
            TogRegistries.TWENTY_FIFTH_BAAM_SPAWN_EGG,
            TogRegistries.YURI_HA_HELL_TRAIN_SPAWN_EGG,
            TogRegistries.UREK_MAZINO_FLOOR_21_SPAWN_EGG,
            TogRegistries.DATA_ZAHARD_SPAWN_EGG,
            TogRegistries.WHITE_SPAWN_EGG,
            TogRegistries.ENDORSI_ZAHARD_SPAWN_EGG,
            TogRegistries.ANAAK_ZAHARD_SPAWN_EGG,
            TogRegistries.EVANKHELL_SPAWN_EGG,
            TogRegistries.DOWON_SPAWN_EGG,
            TogRegistries.LO_PO_BIA_ELAINE_SPAWN_EGG,
            TogRegistries.KARAKA_SPAWN_EGG);

    /**
     * The suppliers and lambdas call get() on TogRegistries objects only when the tab is built,
     * its icon is asked for or its contents are generated, not when this class loads. The contents
     * callback passes a boolean taken from its parameters into visibleItems and emits one entry
     * for each returned item, in list order.
     */
    public static final RegistryObject<CreativeModeTab> TOG_ASCENSION = CREATIVE_MODE_TABS.register("tog_ascension",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("creativetab.tog_ascension"))
                    .m_257737_(() -> TogRegistries.HEADONS_INVITATION.get().m_7968_())
                    .m_257501_((parameters, output) -> visibleItems(parameters.f_268429_())
                            .forEach(item -> output.m_246342_(item.get().m_7968_())))
                    .m_257652_());

    private TogCreativeModeTabs() {
    }

    /**
     * requireNonNull fails at once with the message "modBus" instead of failing later inside the
     * register.
     */
    public static void register(IEventBus modBus) {
        CREATIVE_MODE_TABS.register(Objects.requireNonNull(modBus, "modBus"));
    }

    /**
     * False returns the shared STANDARD_ITEMS list itself with 38 entries. True returns a new
     * 39-entry list with the seal last. Both results are unmodifiable, so callers can't change the
     * tab's contents through them.
     */
    static List<RegistryObject<Item>> visibleItems(boolean hasPermissions) {
        if (!hasPermissions) {
            return STANDARD_ITEMS;
        }
        // The capacity of size + 1 fits the one appended seal without the list having to grow.
        List<RegistryObject<Item>> visible = new ArrayList<>(STANDARD_ITEMS.size() + 1);
        visible.addAll(STANDARD_ITEMS);
        visible.add(TogRegistries.TOWER_MANAGEMENT_SEAL);
        return List.copyOf(visible);
    }
}
