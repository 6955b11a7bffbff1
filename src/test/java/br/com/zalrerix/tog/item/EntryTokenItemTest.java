/*
 * Uses Headon's Invitation before and after the Rachel answer, and Gate Echo far from any gate,
 * checking the action-bar message each use sends. Before the answer the Invitation only warns in
 * red that the player is not authorised. After answer 2 it reports the gate's x, z and distance
 * and moves the invitation state to GATE_LOCATED. An immediate second use returns PASS with no new
 * message, and Gate Echo at x 10000 reports that no gate is registered.
 */
package br.com.zalrerix.tog.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.InvitationState;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;

import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player.ReceivedMessage;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Headon's Invitation (after the player turned Rachel down) points to the gate on the action
 * bar, then cools down; Gate Echo far from any gate reports that none is registered.
 */
class EntryTokenItemTest {
    @Test
    void invitationGuidesToTheGateWithCooldownAndEchoFindsNone(@TempDir Path world) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(world.toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        launcher.tick(5);
        ItemStack invitation = new ItemStack(TogRegistries.HEADONS_INVITATION.get());
        dev.m_21008_(InteractionHand.MAIN_HAND, invitation);
        // The result is ignored here; only the red warning matters before the Rachel answer.
        use(dev, invitation);
        assertTrue(dev.receivedMessages.contains(new ReceivedMessage(
                Component.m_237115_("message.tog_ascension.entry.not_authorized").m_130940_(ChatFormatting.RED), true)));

        // Choice 2 is the answer after which the Invitation starts guiding.
        FloorOnePlayerMoves.answerRachel(launcher, dev, 2);
        dev.m_6021_(0.5, 67.5, -164.5); // 100 blocks south of the portal block 0,67,-65
        int before = dev.receivedMessages.size();
        assertEquals(InteractionResult.SUCCESS, use(dev, invitation));
        // The arguments are the gate's x and z and the distance: from z -164.5 to the portal
        // block's centre at -64.5 is exactly 100, with x equal at 0.5.
        assertEquals(new ReceivedMessage(Component.m_237110_(
                "message.tog_ascension.entry.guidance", 0, -65, 100).m_130940_(ChatFormatting.AQUA), true),
                dev.receivedMessages.get(before));
        assertEquals(InvitationState.GATE_LOCATED,
                TowerPlayerService.find(dev).orElseThrow().invitationState());
        // An immediate reuse returns PASS and adds no message, which is the cooldown.
        assertEquals(InteractionResult.PASS, use(dev, invitation));
        assertEquals(before + 1, dev.receivedMessages.size());

        launcher.tick(100);
        // x 10000 puts the player far from the only gate, so Gate Echo finds none.
        dev.m_6021_(10000.5, 65.0, 0.5);
        ItemStack echo = new ItemStack(TogRegistries.GATE_ECHO.get());
        dev.m_21008_(InteractionHand.MAIN_HAND, echo);
        // Finding no gate still counts as a successful use; the answer is the last action-bar
        // message.
        assertEquals(InteractionResult.SUCCESS, use(dev, echo));
        assertEquals(new ReceivedMessage(Component.m_237115_(
                "message.tog_ascension.entry.no_gate_registered").m_130940_(ChatFormatting.AQUA), true),
                dev.receivedMessages.get(dev.receivedMessages.size() - 1));
        launcher.stop();
    }

    /**
     * Uses the stack in the main hand through the player's f_8941_ and returns the
     * InteractionResult, so callers can tell SUCCESS from PASS.
     */
    private static InteractionResult use(ServerPlayer player, ItemStack stack) {
        return player.f_8941_.m_6261_(player, player.m_284548_(), stack, InteractionHand.MAIN_HAND);
    }
}
