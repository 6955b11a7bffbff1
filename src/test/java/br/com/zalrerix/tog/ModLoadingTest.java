/*
 * Loads the mod through StandInLauncher without a world and checks that TogAscension is the first
 * mod class and that every registered entry resolved. It also checks fixed counts of mod-owned ids
 * and network message types, and that a client-side subscriber exists. Only then does it start a
 * server, read the server config and require each of the four tower levels to exist.
 */
package br.com.zalrerix.tog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.config.TogConfig;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.npc.TogCharacterRegistries;
import br.com.zalrerix.tog.registry.TogCreativeModeTabs;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.registry.TogSoundEvents;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher loads the mod, fills its registries (creative tab included) and starts the tower levels. */
class ModLoadingTest {
    @Test
    void modLoadsAndServerStartsWithTheTowerLevels(@TempDir Path world) throws Exception {
        StandInLauncher launcher = StandInLauncher.load(true);
        assertEquals(TogAscension.class, launcher.mods().get(0).modClass());
        // Character entities and each tower icon's entity type join the deferred registers'
        // entries, so one presence loop covers them all.
        List<RegistryObject<?>> entries = new ArrayList<>(List.of(TogCharacterRegistries.YURI, TogCharacterRegistries.EVAN));
        TogCharacterRegistries.towerIcons().forEach(icon -> entries.add(icon.entityType()));
        for (DeferredRegister<?> register : List.<DeferredRegister<?>>of(TogRegistries.ITEMS, TogRegistries.BLOCKS,
                TogRegistries.ENTITY_TYPES, TogSoundEvents.SOUND_EVENTS, TogCreativeModeTabs.CREATIVE_MODE_TABS)) {
            // An empty register would pass the presence loop without checking anything, so each
            // register must hold at least one entry.
            assertFalse(register.getEntries().isEmpty());
            entries.addAll(register.getEntries());
        }
        for (RegistryObject<?> entry : entries) assertTrue(entry.isPresent(), entry.getId().toString());
        // Only ids whose m_135827_ equals MOD_ID are counted, so adding or removing mod entries in
        // these two registries means updating the expected 1 and 26.
        assertEquals(1, BuiltInRegistries.f_256975_.m_6566_().stream().filter(id -> id.m_135827_().equals(TogAscension.MOD_ID)).count());
        assertEquals(26, BuiltInRegistries.f_256780_.m_6566_().stream().filter(id -> id.m_135827_().equals(TogAscension.MOD_ID)).count());
        assertTrue(ForgeRegistries.SOUND_EVENTS.containsKey(TogAscension.id("menu/title_menu_opening")));
        // No public surface counts the channel's messages: read the stand-in channel's table.
        Field channel = TogNetwork.class.getDeclaredField("CHANNEL");
        channel.setAccessible(true);
        Field messages = channel.getType().getDeclaredField("byType");
        messages.setAccessible(true);
        // Each registered message type adds one entry, so adding a packet to TogNetwork means
        // raising 31.
        assertEquals(31, ((Map<?, ?>) messages.get(channel.get(null))).size());
        // Requiring a type name containing ".client." shows the launcher also picked up
        // client-side event subscribers.
        assertTrue(launcher.subscribers().stream().anyMatch(type -> type.getName().contains(".client.")));

        MinecraftServer server = launcher.startServer(world.toFile(), false);
        // The config value is read only after the server has started and must be 4.
        assertEquals(4, TogConfig.SERVER.adminMenuPermissionLevel.get());
        for (ResourceKey<Level> key : List.of(TowerFloorKeys.FLOOR_ONE, TowerFloorKeys.FLOOR_TWO,
                TowerFloorKeys.FLOOR_THREE, TowerFloorKeys.REGULAR_CITY)) {
            assertNotNull(server.m_129880_(key), key.toString());
        }
        launcher.stop();
    }
}
