/*
 * Runs one ordered scenario through a launched server and its client. It opens the title screen
 * and checks the opening music until the Dev login, then checks key mappings, entity renderer
 * providers and item client extensions. Next it counts HUD draw calls around a title card sent
 * over the network, and last it starts a Khun cutscene that takes the client's camera entity and
 * gives it back. The title card and the cutscene both target the player logged in during the music
 * stage, so the stages must run in this order.
 */
package br.com.zalrerix.tog.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.client.hud.SkillKeyMappings;
import br.com.zalrerix.tog.client.khun.KhunCutsceneCameraController;
import br.com.zalrerix.tog.dialogue.network.TitleCardS2C;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.npc.TogCharacterRegistries;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.registry.TogSoundEvents;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunCutsceneInstruction;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's key bindings and renderers are registered and build; the title screen plays its opening music;
 * a title card draws for its duration; a Khun cutscene borrows and returns the camera.
 */
class ClientPresentationTest {
    @Test
    void clientPresentationRunsFromServerMessagesAndInput(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        // @TempDir gives the test a fresh directory, so the world starts with no saved state from
        // earlier runs.
        launcher.startServer(dir.resolve("world").toFile(), false);
        Minecraft client = Minecraft.m_91087_();

        // Title screen: the opening music replaces the menu music while the screen is open.
        client.m_91152_(new TitleScreen());
        // The newest entry in played is taken as the sound started by opening the screen; the cast
        // fails the test if that entry is not a SimpleSoundInstance.
        SimpleSoundInstance music = (SimpleSoundInstance) client.m_91106_().played.get(client.m_91106_().played.size() - 1);
        assertSame(TogSoundEvents.TITLE_MENU_OPENING.get(), music.sound);
        assertTrue(client.m_91106_().m_120403_(music));
        ServerPlayer dev = launcher.login("Dev", 4); // joining the world closes the title screen
        // The assertion below expects the music to have stopped by the end of this single tick.
        launcher.tick(1);
        assertFalse(client.m_91106_().m_120403_(music));

        // Key bindings and renderers.
        assertTrue(client.f_91066_.keyMappings.containsAll(List.of(SkillKeyMappings.OPEN_MENU, SkillKeyMappings.ABILITY_MODE)));
        // The event is built here and posted on the first mod's event bus, so
        // renderers.providers() holds whatever the mod's listener registered.
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        launcher.mods().get(0).context().getModEventBus().post(renderers);
        // The list covers every registered entity type plus Yuri, Evan and each tower icon's type,
        // so all of them need a provider.
        List<EntityType<?>> types = new ArrayList<>();
        TogRegistries.ENTITY_TYPES.getEntries().forEach(entry -> types.add(entry.get()));
        types.add(TogCharacterRegistries.YURI.get());
        types.add(TogCharacterRegistries.EVAN.get());
        TogCharacterRegistries.towerIcons().forEach(icon -> types.add(icon.entityType().get()));
        Map<EntityType<?>, EntityRendererProvider<?>> providers = renderers.providers();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(new ItemRenderer());
        // Every provider is built with the same Context, and type.toString() names the type in the
        // failure message.
        for (EntityType<?> type : types) assertNotNull(providers.get(type).m_174009_(context), type.toString());
        for (Item item : List.of(TogRegistries.TEST_NEEDLE.get(), TogRegistries.BLACK_MARCH.get(), TogRegistries.GREEN_APRIL.get(),
                TogRegistries.LUMINOUS_JUNE.get(), TogRegistries.RED_OCTOBER.get())) {
            List<IClientItemExtensions> extensions = new ArrayList<>();
            // initializeClient passes each extension to the consumer; only the first one collected
            // is checked, so an item must register at least one.
            item.initializeClient(extensions::add);
            assertNotNull(extensions.get(0).getCustomRenderer(), item.toString());
        }

        // A title card from the server is drawn over the HUD until its duration runs out.
        AtomicInteger drawn = new AtomicInteger();
        // The listener stores drawCalls with set rather than adding, so drawn holds the count of
        // the latest render only.
        Consumer<RenderGuiEvent.Post> countDraws = event -> drawn.set(event.getGuiGraphics().drawCalls);
        // LOWEST priority makes the count the one seen after listeners of higher priority have
        // run.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, countDraws);
        client.render(0.0F, 0, 0);
        // plainHud is the baseline count with no title card, which the later renders are compared
        // against.
        int plainHud = drawn.get();
        TogNetwork.sendTitleCard(dev, new TitleCardS2C("title.tog_ascension.f1_arrival.title",
                "title.tog_ascension.f1_arrival.subtitle", -3102126, -11346459, 60));
        // With a duration of 60, the card is still showing after 30 ticks, so this render draws
        // more than the baseline.
        launcher.tick(30);
        client.render(0.0F, 0, 0);
        assertTrue(drawn.get() > plainHud);
        // 31 more ticks make 61 in all, one past the duration of 60, so the card is gone and the
        // count returns to plainHud.
        launcher.tick(31);
        client.render(0.0F, 0, 0);
        assertEquals(plainHud, drawn.get());
        MinecraftForge.EVENT_BUS.unregister(countDraws);

        // A Khun cutscene borrows the camera and returns it to the player when it ends.
        Zombie camera = EntityType.f_20501_.m_20615_(dev.m_284548_());
        // The camera entity stands three blocks along x from the player, at the same y and z.
        camera.m_7678_(dev.m_20185_() + 3, dev.m_20186_(), dev.m_20189_(), 0.0F, 0.0F);
        camera.m_21557_(true);
        dev.m_284548_().m_7967_(camera);
        TogNetwork.sendKhunCutscene(dev, KhunCutsceneInstruction.start(UUID.randomUUID(), camera, 40));
        // Two ticks let the start instruction reach the client before the controller is checked.
        launcher.tick(2);
        assertTrue(KhunCutsceneCameraController.isActive());
        assertSame(camera, client.m_91288_());
        // 42 more ticks make 44 in all, past the cutscene length of 40, so the controller has
        // ended and the camera is back on f_91074_.
        launcher.tick(42);
        assertFalse(KhunCutsceneCameraController.isActive());
        assertSame(client.f_91074_, client.m_91288_());

        launcher.stop();
    }
}
