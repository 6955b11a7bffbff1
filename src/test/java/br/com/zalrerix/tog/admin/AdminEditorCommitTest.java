/*
 * Drives the admin editor through StandInLauncher with simulated clicks and keystrokes on the real
 * screen. Dev's profile is first rewritten and reloaded so the primary is catalog position 1. A
 * confirmed edit must change attributes, origin and positions and write one audit line. A forged
 * commit must leave the profile, syncRevision and audit untouched, and cancelling must clear the
 * session. The watchInbox listener captures the open packet so the forged commit can copy its
 * fields.
 */
package br.com.zalrerix.tog.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.admin.network.AdminMenuCommitC2S;
import br.com.zalrerix.tog.admin.network.AdminMenuOpenS2C;
import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.client.screen.AdminRpgScreen;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The seal opens the editor (a second-position primary gets a different secondary); an edited commit changes
 * the profile and is audited; a commit whose attributes do not sum to 90 (sent by a modified client) changes nothing;
 * cancel ends the session; a non-op is refused.
 */
class AdminEditorCommitTest {
    /**
     * Latest AdminMenuOpenS2C seen by watchInbox; read when building the forged commit.
     */
    private static final AtomicReference<AdminMenuOpenS2C> OPENED = new AtomicReference<>();
    /**
     * Kept in a field so the same instance that was registered can be passed to unregister at the
     * end.
     */
    private static final Consumer<TickEvent.ClientTickEvent> WATCH = AdminEditorCommitTest::watchInbox;

    @Test
    void sealEditorCommitsAuditsCancelsAndRefusesNonOps(@TempDir Path dir) throws Exception {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, WATCH);
        ServerPlayer dev = launcher.login("Dev", 4);
        // Dev's saved profile has the second position as primary and no secondary, and stands mid character
        // creation with the destiny cards revealed.
        CompoundTag saved = dev.m_20240_(new CompoundTag());
        // The edit goes into the saved tag under ForgeCaps and tog_ascension:player_data and is
        // loaded back on the next line, so the capability now holds catalog position 1 as primary.
        saved.m_128469_("ForgeCaps").m_128469_("tog_ascension:player_data")
                .m_128359_("primaryPositionId", AdminCharacterCatalog.POSITIONS.get(1).toString());
        dev.m_20258_(saved);
        // Starting at DESTINY_REVEALED lets the later POSITIONS_CHOSEN check show that applying
        // the profile finishes creation.
        FloorOnePlayerMoves.placeAtStage(dev, StoryStage.DESTINY_REVEALED);
        launcher.runCommand(dev, "/tog admin tool give Dev");
        Minecraft client = Minecraft.m_91087_();

        // Uses the seal Dev holds in the main hand; two ticks let the open packet reach the client
        // and the screen appear.
        dev.f_8941_.m_6261_(dev, dev.m_9236_(), dev.m_21205_(), InteractionHand.MAIN_HAND);
        launcher.tick(2);
        assertInstanceOf(AdminRpgScreen.class, client.f_91080_);
        List<AbstractWidget> widgets = client.f_91080_.m_6702_().stream()
                .filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
        // Origin cycled once; strength 10 -> 14 and the next attribute 10 -> 6 keep the sum at 90.
        AbstractWidget originCycle = widgets.stream().filter(CycleButton.class::isInstance).findFirst().orElseThrow();
        press(client, originCycle);
        // EditBoxes keep screen order, so box 0 is strength and box 1 the next attribute, matching
        // the first two entries of the expected list.
        List<AbstractWidget> boxes = widgets.stream().filter(EditBox.class::isInstance).toList();
        retype(client, boxes.get(0), "14");
        retype(client, boxes.get(1), "6");
        launcher.tick(1);
        press(client, button(widgets, "screen.tog_ascension.admin_rpg.confirm"));
        launcher.tick(2);

        ITowerPlayerData data = TowerPlayerService.find(dev).orElseThrow();
        // 14 + 6 + 7 × 10 = 90, the required sum.
        assertEquals(List.of(14, 6, 10, 10, 10, 10, 10, 10, 10), data.attributes());
        assertEquals(Optional.of(AdminCharacterCatalog.ORIGINS.get(1)), data.originId());
        assertEquals(Optional.of(AdminCharacterCatalog.POSITIONS.get(1)), data.primaryPositionId());
        // With position 1 as primary and no secondary saved, the editor set position 0 as
        // secondary instead of repeating the primary.
        assertEquals(Optional.of(AdminCharacterCatalog.POSITIONS.get(0)), data.secondaryPositionId()); // a different secondary
        assertEquals(StoryStage.POSITIONS_CHOSEN, data.storyStage()); // the applied profile ends the creation
        assertNull(client.f_91080_); // AdminMenuResultS2C closed the screen
        assertTrue(client.f_91074_.receivedMessages.stream().anyMatch(m -> Component.Serializer.m_130703_(m.text())
                .contains(AdminCommitStatus.SUCCESS.translationKey())));
        // The audit file sits under logs beside the world folder; one accepted commit gives one
        // line, and that line must mention Dev's id.
        List<String> audit = Files.readAllLines(dir.resolve("logs/tog-ascension-admin.jsonl"));
        assertEquals(1, audit.size());
        assertTrue(audit.get(0).contains(dev.m_20148_().toString()));

        // Reopen; a modified client sends the session's nonce with every attribute at its 16 cap (sum 144).
        dev.f_8941_.m_6261_(dev, dev.m_9236_(), dev.m_21205_(), InteractionHand.MAIN_HAND);
        launcher.tick(2);
        AdminMenuOpenS2C open = OPENED.get();
        // Captured before the forged commit so an unchanged revision afterwards shows nothing was
        // applied.
        long revision = TowerPlayerService.find(dev).orElseThrow().syncRevision();
        // Every field except attributes is copied from the captured opening, so only the sum, 9 ×
        // 16 = 144 rather than 90, can cause the rejection.
        TogNetwork.sendAdminMenuCommit(new AdminMenuCommitC2S(open.nonce(), open.baseRevision(), open.originId(),
                open.lineageId(), open.giftId(), open.primaryPositionId(), open.secondaryPositionId(),
                List.of(16, 16, 16, 16, 16, 16, 16, 16, 16)));
        launcher.tick(2);
        data = TowerPlayerService.find(dev).orElseThrow();
        assertEquals(List.of(14, 6, 10, 10, 10, 10, 10, 10, 10), data.attributes());
        assertEquals(revision, data.syncRevision());
        assertTrue(client.f_91074_.receivedMessages.stream().anyMatch(m -> Component.Serializer.m_130703_(m.text())
                .contains(AdminCommitStatus.INVALID_ATTRIBUTES.translationKey())));
        // Still one line, so the rejected commit wrote no audit entry.
        assertEquals(1, Files.readAllLines(dir.resolve("logs/tog-ascension-admin.jsonl")).size());

        // Reopen and cancel: the session is gone.
        dev.f_8941_.m_6261_(dev, dev.m_9236_(), dev.m_21205_(), InteractionHand.MAIN_HAND);
        launcher.tick(2);
        // Exactly one session is active while the editor is open, so the earlier openings left
        // none behind.
        assertEquals(1, AdminCharacterService.activeSessionCountForTests());
        press(client, button(client.f_91080_.m_6702_().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).toList(), "gui.cancel"));
        launcher.tick(2);
        assertNull(client.f_91080_);
        assertEquals(0, AdminCharacterService.activeSessionCountForTests());

        // A non-op holding the seal is refused.
        ServerPlayer guest = launcher.login("Guest", 0);
        // Guest is given the item Dev holds, so the permission level is the only difference from
        // Dev's successful use.
        guest.m_150109_().m_36054_(dev.m_21205_().m_41777_());
        guest.f_8941_.m_6261_(guest, guest.m_9236_(), guest.m_21205_(), InteractionHand.MAIN_HAND);
        launcher.tick(2);
        assertTrue(guest.receivedMessages.stream().anyMatch(m -> Component.Serializer.m_130703_(m.text())
                .contains("message.tog_ascension.admin_seal.denied")));
        // The denial opened no session and wrote no audit line.
        assertEquals(0, AdminCharacterService.activeSessionCountForTests());
        assertEquals(1, Files.readAllLines(dir.resolve("logs/tog-ascension-admin.jsonl")).size());
        // Removes the listener from the shared event bus so it does not fire after this test.
        MinecraftForge.EVENT_BUS.unregister(WATCH);
        launcher.stop();
    }

    /** Notes each editor opening before the mod's client events take it from the inbox, and puts it back. */
    private static void watchInbox(TickEvent.ClientTickEvent event) {
        // Only START is handled, and putting the packet back with acceptOpen is what lets the
        // screen still open after it is recorded.
        if (event.phase == TickEvent.Phase.START) {
            AdminClientInbox.pollOpen().ifPresent(open -> {
                OPENED.set(open);
                AdminClientInbox.acceptOpen(open);
            });
        }
    }

    private static AbstractWidget button(List<AbstractWidget> widgets, String key) {
        // Only a Button whose m_6035_ equals the component built from the key matches; if none
        // does, orElseThrow fails the test.
        return widgets.stream().filter(w -> w instanceof Button && w.m_6035_().equals(Component.m_237115_(key)))
                .findFirst().orElseThrow();
    }

    private static void press(Minecraft client, AbstractWidget widget) {
        client.click(widget.m_252754_() + 2, widget.m_252907_() + 2, 0);
    }

    private static void retype(Minecraft client, AbstractWidget box, String text) {
        // The box is clicked first so the following key events go to it.
        press(client, box);
        client.key(259, 1, 0);
        client.key(259, 1, 0);
        for (char c : text.toCharArray()) client.type(c);
    }
}
