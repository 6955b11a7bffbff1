/*
 * Plays the "self" path of Headon's identity choice end to end, building a fixed answer list as it
 * goes. Before each answer it checks that the stored answers equal those already given. Afterwards
 * it recomputes the result with PersonalityQuestionnaire.resolve on the towerborn origin and the
 * same list. The profile's single candidate, selection and both positions must match that result,
 * and reading the result dialogue must close every screen.
 */
package br.com.zalrerix.tog.destiny;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * After the ball test, Headon's reveal and the "self" answer start the questionnaire; the twenty questions
 * are answered in order on the client, the resolved candidate is committed (F1_PASSED, locked) and the result
 * dialogue is read.
 */
class PersonalityQuestionnaireTest {
    @Test
    void twentyAnswersCommitOneCandidateAndShowTheResult(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            FloorOnePlayerMoves.ballTestPassed(launcher, dev);

            FloorOnePlayerMoves.talkToHeadon(launcher, dev);
            FloorOnePlayerMoves.read(launcher);          // post-ball reveal -> identity choice
            FloorOnePlayerMoves.choose(launcher, 1);     // "self"
            List<Integer> answers = new ArrayList<>();
            // Checking before each choice proves the answers are stored one at a time and in
            // order, not all at the end.
            for (int question = 0; question < PersonalityQuestionnaire.QUESTION_COUNT; question++) {
                assertEquals(answers, profile(dev).personalityAnswers());
                // Gives a mixed pattern in 0..2: question 0 gives 0, question 1 gives 7 % 3 = 1,
                // question 2 gives 14 % 3 = 2, question 3 gives (21 + 1) % 3 = 1, and question 5
                // gives (35 + 1) % 3 = 0.
                answers.add((question * 7 + question / 3) % 3);
                // Choices are 1-based, so answer 0..2 picks option 1..3.
                FloorOnePlayerMoves.choose(launcher, answers.get(question) + 1);
            }

            ITowerPlayerData done = profile(dev);
            assertEquals(answers, done.personalityAnswers());
            assertEquals(StoryStage.F1_PASSED, done.storyStage());
            assertTrue(done.characterLocked());
            PersonalityQuestionnaire.Resolution expected =
                    PersonalityQuestionnaire.resolve(TowerPlayerService.TOWERBORN_ORIGIN, answers);
            // The candidate list holds only the resolved candidate, unlike the three-card fate
            // menu.
            assertEquals(List.of(expected.candidate().id()), done.destinyCandidateIds());
            assertEquals(expected.candidate().id(), done.selectedDestinyId().orElseThrow());
            assertEquals(expected.primaryPositionId(), done.primaryPositionId().orElseThrow());
            assertEquals(expected.secondaryPositionId(), done.secondaryPositionId().orElseThrow());

            FloorOnePlayerMoves.read(launcher);          // the result dialogue, read to its end
            // Once the result dialogue has been read to its end, no screen is left open.
            assertNull(Minecraft.m_91087_().f_91080_);
        } finally {
            launcher.stop();
        }
    }

    private static ITowerPlayerData profile(ServerPlayer player) {
        return TowerPlayerService.find(player).orElseThrow();
    }
}
