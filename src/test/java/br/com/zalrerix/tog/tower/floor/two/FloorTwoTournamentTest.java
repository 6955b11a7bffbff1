/*
 * Drives one player through the Floor Two tournament on a test server started with a client, from
 * the Floor One pass to the hall. The player is moved on, and the test then alternates reading
 * whatever cinematic dialogue is open with single ticks until the battle's saved phase is HALL.
 * Afterwards it checks the survivor count, where the survivors stand and their reward ranks
 * against both the battle saved data and the living entities. The `stage` helper reads the story
 * stage from the tower profile, and the `heard` helper compares messages by their rendered text.
 */
package br.com.zalrerix.tog.tower.floor.two;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.client.dialogue.CinematicDialogueScreen;
import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A player who passed Floor One talks to Headon, is taken to the Floor Two arena, reads the ranker
 * briefings, hears the countdown, and the 200 Regulars fight until 100 remain; the top three get their reward
 * ranks, the survivors stand in the hall and the player moves to chapter 2.
 */
class FloorTwoTournamentTest {
    @Test
    void headonSendsThePlayerToTheTournamentWhichEndsInTheHall(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            FloorOnePlayerMoves.floorOnePassed(launcher, dev);
            FloorOnePlayerMoves.talkToHeadon(launcher, dev);
            // Ticks until the stage leaves F1_PASSED, for at most 200 ticks; the next asserts
            // catch a transfer that never happened.
            for (int i = 0; i < 200 && stage(dev) == StoryStage.F1_PASSED; i++) launcher.tick();
            ServerLevel floor = launcher.server().m_129880_(TowerFloorKeys.FLOOR_TWO);
            assertEquals(floor, dev.m_284548_());
            assertEquals(StoryStage.F2_CHAPTER_1, stage(dev));

            FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(launcher.server());
            int dialogues = 0;
            // Each pass either reads one open dialogue or advances one tick, so a dialogue screen
            // never stalls the loop; a pass spent reading does not tick.
            for (int i = 0; i < 40_000 && battle.phase() != FloorTwoBattleSavedData.Phase.HALL; i++) {
                if (Minecraft.m_91087_().f_91080_ instanceof CinematicDialogueScreen) {
                    FloorOnePlayerMoves.read(launcher);
                    dialogues++;
                } else {
                    launcher.tick();
                }
            }
            assertEquals(FloorTwoBattleSavedData.Phase.HALL, battle.phase());
            assertTrue(dialogues >= 3, "briefing, reinforcements and release were read");
            assertTrue(heard(dev, Component.m_237110_("message.tog_ascension.floor_two.countdown", 5)));
            assertEquals(StoryStage.F2_CHAPTER_2, stage(dev));
            // The hall opens the Shinsoo test, which may already have taken one survivor out as the player's stand-in.
            int replaced = FloorTwoShinsooTestSavedData.get(launcher.server()).replacementRegularId() == null ? 0 : 1;
            assertEquals(FloorTwoProgressionService.SURVIVOR_TARGET, battle.combatantCount() + replaced);
            // The box spans x and z from -400 to 400 and y from -64 to 320; only living tournament
            // participants are counted.
            List<RegularEntity> survivors = floor.m_6443_(RegularEntity.class, new AABB(-400, -64, -400, 400, 320, 400),
                    regular -> regular.m_6084_() && regular.isTournamentParticipant());
            assertEquals(battle.combatantCount(), survivors.size());
            Vec3 hall = Vec3.m_82539_(FloorTwoBlueprint.SURVIVOR_FORMATION_CENTER);
            // Compares squared distance with 40 squared, so every survivor must stand within 40
            // blocks of the formation centre.
            assertTrue(survivors.stream().allMatch(regular -> regular.m_20238_(hall) < 40.0 * 40.0));
            // Ranks of 0 or below mean no reward; exactly one survivor each must hold 1, 2 and 3,
            // so a repeated rank fails.
            assertEquals(List.of(1, 2, 3), survivors.stream().map(RegularEntity::rewardRank)
                    .filter(rank -> rank > 0).sorted().toList());
        } finally {
            // Runs in finally, so the server stops even when an assertion fails.
            launcher.stop();
        }
    }

    private static StoryStage stage(ServerPlayer player) {
        return TowerPlayerService.find(player).orElseThrow().storyStage();
    }

    /**
     * Matches on rendered strings, so any received message with the same text counts, whatever its
     * component type or style.
     */
    private static boolean heard(ServerPlayer player, Component message) {
        return player.receivedMessages.stream().anyMatch(m -> m.text().getString().equals(message.getString()));
    }
}
