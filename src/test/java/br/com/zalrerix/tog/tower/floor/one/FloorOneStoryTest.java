/*
 * Drives an irregular player from the gate pull on Floor One through to the identity question,
 * checking the story stage after each step. It reads each dialogue with the shared
 * FloorOnePlayerMoves helpers. It counts the cameo characters inside a 40-block box around the
 * arena anchor. It then runs the Ball Test, where a second logged-in player's needle hit must
 * leave the ball at full health and the owner must hit it until it dies. The helpers stage, heard
 * and blackMarchSlot read the stored profile, match received chat by its text, and find the loaned
 * Black March.
 */
package br.com.zalrerix.tog.tower.floor.one;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.item.BlackMarchItem;
import br.com.zalrerix.tog.npc.EvanEntity;
import br.com.zalrerix.tog.npc.YuriEntity;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneBallTestLayout;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneTestBallEntity;
import br.com.zalrerix.tog.tower.gate.runtime.GateAnchorSavedData;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An irregular player pulled into Floor One hears Headon's monologue, meets Yuri and Evan, is loaned Black
 * March, passes the Ball Test with it (another player's needle does nothing to the ball), gets 250 XP back at the
 * checkpoint, and after Headon's post-ball reveal is asked the identity question.
 */
class FloorOneStoryTest {
    @Test
    void irregularPlayerGoesFromArrivalToTheIdentityChoice(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            FloorOnePlayerMoves.answerRachel(launcher, dev, 2);     // took Rachel's invitation: irregular
            BlockPos portal = GateAnchorSavedData.get(launcher.server()).anchors().get(0).portal();
            dev.m_6021_(portal.m_123341_() + 0.5, portal.m_123342_(), portal.m_123343_() + 3.5);
            // Ticks at most 200 times until the stage becomes PULLED_TO_F1; the level check below
            // catches a pull that never happened.
            for (int i = 0; i < 200 && stage(dev) != StoryStage.PULLED_TO_F1; i++) launcher.tick();
            ServerLevel floor = launcher.server().m_129880_(TowerFloorKeys.FLOOR_ONE);
            assertEquals(floor, dev.m_284548_());

            launcher.tick(25);                                      // the arrival scene opens the monologue
            assertEquals(StoryStage.HEADON_INTRO, stage(dev));
            FloorOnePlayerMoves.read(launcher);                     // Headon's monologue
            // The same box, the arena anchor grown by 40 blocks, is used later to find the test
            // ball.
            AABB cameoArea = new AABB(FloorOneArenaSavedData.anchor()).m_82400_(40.0);
            // Exactly one Yuri and one Evan must be present; a duplicate spawn would fail these
            // counts.
            assertEquals(1, floor.m_45976_(YuriEntity.class, cameoArea).size());
            assertEquals(1, floor.m_45976_(EvanEntity.class, cameoArea).size());
            FloorOnePlayerMoves.read(launcher);                     // Yuri and Evan arrive
            FloorOnePlayerMoves.read(launcher);                     // Yuri's Black March loan and the briefing
            assertEquals(StoryStage.F1_TEST_READY, stage(dev));
            // blackMarchSlot searches the whole inventory and returns -1 when no loan is found, so
            // this range check covers both a missing loan and a loan outside the hotbar, which
            // could not be selected.
            int slot = blackMarchSlot(dev);
            assertTrue(slot >= 0 && slot < 9);
            dev.m_150109_().f_35977_ = slot;

            FloorOnePlayerMoves.talkToHeadon(launcher, dev);        // the Ball Test starts
            assertEquals(StoryStage.F1_TEST_ACTIVE, stage(dev));
            List<FloorOneTestBallEntity> balls = floor.m_45976_(FloorOneTestBallEntity.class, cameoArea);
            assertEquals(1, balls.size());
            FloorOneTestBallEntity ball = balls.get(0);
            // A second player carrying a test needle hits the ball; its health must stay at
            // maximum because only the test's owner can damage it.
            ServerPlayer guest = launcher.login("Guest", 0);
            guest.m_8999_(floor, ball.m_20185_(), ball.m_20186_() - 2, ball.m_20189_(), 0.0F, 0.0F);
            guest.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(TogRegistries.TEST_NEEDLE.get()));
            guest.m_5706_(ball);
            assertEquals(ball.m_21233_(), ball.m_21223_());

            // Tries at most 80 hits, each followed by 11 ticks, and stops as soon as the ball is
            // no longer alive; the assertion after the loop fails the test if the ball outlasted
            // them.
            for (int hit = 0; hit < 80 && ball.m_6084_(); hit++) {
                dev.m_5706_(ball);
                launcher.tick(11);
            }
            assertFalse(ball.m_6084_());
            ITowerPlayerData data = TowerPlayerService.find(dev).orElseThrow();
            assertEquals(StoryStage.F1_CHARACTER_PENDING, data.storyStage());
            // The 250 XP award matches the amount in the completion message checked on the next
            // line.
            assertEquals(250L, data.generalXp());
            assertTrue(heard(dev, Component.m_237110_("message.tog_ascension.ball_test.completed", 250L)));
            assertTrue(dev.m_20182_().m_82557_(FloorOneBallTestLayout.checkpoint()) <= 4.0);

            launcher.tick(25);                                      // Headon's post-ball reveal
            FloorOnePlayerMoves.read(launcher);
            FloorOnePlayerMoves.dialogue();                         // the identity question waits for a choice
            assertEquals(StoryStage.F1_CHARACTER_PENDING, stage(dev));
            assertTrue(heard(guest, Component.m_237115_("message.tog_ascension.ball_test.ball_denied")),
                    "the owner-only ball rule tells a denied player so");
        } finally {
            launcher.stop();
        }
    }

    private static StoryStage stage(ServerPlayer player) {
        return TowerPlayerService.find(player).orElseThrow().storyStage();
    }

    private static boolean heard(ServerPlayer player, Component message) {
        // Compares the resolved string of each received message with the expected component's
        // string, so a translatable key and its arguments match by the text they produce.
        return player.receivedMessages.stream().anyMatch(m -> m.text().getString().equals(message.getString()));
    }

    private static int blackMarchSlot(ServerPlayer player) {
        // Takes the first slot in the whole inventory whose item is Black March and whose stack
        // passes the loan check for this player.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() instanceof BlackMarchItem && BlackMarchItem.isAuthorizedLoan(player, stack)) return slot;
        }
        return -1;
    }
}
