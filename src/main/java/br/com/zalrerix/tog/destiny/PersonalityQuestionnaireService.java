/*
 * Steps a floor-one player on the self-knowledge destiny path through the twenty-question
 * questionnaire, then turns the answers into a destiny candidate and commits it. openOrResume
 * reads the stored story stage and does one of three things: it replays a locked result, finishes
 * a pending commit, or opens the next question. answer checks and records one reply, then calls
 * openOrResume to move on. On completion the candidate is persisted first and committed second.
 * Both steps recompute the resolution from the origin and the answers instead of passing it along.
 */
package br.com.zalrerix.tog.destiny;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.skill.SkillService;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneDialogueService;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Drives the self-knowledge questionnaire and commits its deterministic result. */
public final class PersonalityQuestionnaireService {
    private PersonalityQuestionnaireService() {
    }

    /** Opens the next questionnaire step, or commits the deterministic result when all twenty are done. */
    public static boolean openOrResume(ServerPlayer player) {
        // Rejects null players and anyone whose level key is not FLOOR_ONE, so every later branch
        // runs only on floor one.
        if (player == null || !player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE)) return false;
        ITowerPlayerData data = TowerPlayerService.find(player).orElse(null);
        if (data == null || !data.schemaSupported() || data.destinyPath() != DestinyPath.SELF_KNOWLEDGE) return false;
        // The order of checks matters. A passed, locked character only replays its result and
        // writes nothing, and a revealed destiny resumes the commit; both are handled before the
        // pending stage is required.
        if (data.storyStage() == StoryStage.F1_PASSED && data.characterLocked()) return showResult(player, data.personalityAnswers());
        if (data.storyStage() == StoryStage.DESTINY_REVEALED) return commitResolvedProfile(player, data.personalityAnswers());
        if (data.storyStage() != StoryStage.F1_CHARACTER_PENDING) return false;
        // Twenty stored answers means the questionnaire is done. Otherwise the answer count is
        // also the index of the next question, so three stored answers opens question 3.
        if (data.personalityAnswers().size() == 20) return persistAndCommit(player, data);
        FloorOneDialogueService.startQuestionnaireQuestion(player, data.personalityAnswers().size());
        return true;
    }

    /** Records one answer only after the question/answer IDs match the server-owned index. */
    public static boolean answer(ServerPlayer player, int questionIndex, String questionId,
            String answerId) {
        // Both the index range and the question ID must match before anything is recorded, so a
        // reply aimed at a different question is dropped.
        if (questionIndex < 0 || questionIndex >= 20) return false;
        PersonalityQuestionnaire.Question question = PersonalityQuestionnaire.question(questionIndex);
        if (!question.id().equals(questionId)) return false;
        // Stays -1 when no answer ID of this question matches, which makes the whole call fail.
        int answerIndex = -1;
        for (int index = 0; index < question.answers().size(); index++) {
            if (question.answers().get(index).id().equals(answerId)) {
                answerIndex = index;
                break;
            }
        }
        // Short-circuits, so openOrResume runs only after the answer is recorded. It then opens
        // the next question or commits after the twentieth.
        return answerIndex >= 0 && TowerPlayerService.recordPersonalityAnswer(player, questionIndex, answerIndex)
                && openOrResume(player);
    }

    private static boolean persistAndCommit(ServerPlayer player, ITowerPlayerData data) {
        // The resolution depends on the origin, so without one nothing is persisted. The single
        // candidate must be persisted before commitResolvedProfile runs.
        ResourceLocation origin = data.originId().orElse(null);
        if (origin == null) return false;
        PersonalityQuestionnaire.Resolution resolution =
                PersonalityQuestionnaire.resolve(origin, data.personalityAnswers());
        if (!TowerPlayerService.persistDestinyProfiles(player, List.of(resolution.candidate()))) return false;
        return commitResolvedProfile(player, data.personalityAnswers());
    }

    private static boolean commitResolvedProfile(ServerPlayer player, List<Integer> answers) {
        // Re-reads the player data so that the sync revision handed to commitDestiny comes from a
        // read taken after any persist call.
        ITowerPlayerData current = TowerPlayerService.find(player).orElse(null);
        ResourceLocation origin = current == null ? null : current.originId().orElse(null);
        if (current == null || origin == null || answers.size() != 20) return false;
        PersonalityQuestionnaire.Resolution resolution =
                PersonalityQuestionnaire.resolve(origin, answers);
        if (!TowerPlayerService.commitDestiny(player, current.syncRevision(),
                resolution.candidate().id(), resolution.primaryPositionId(),
                resolution.secondaryPositionId())) {
            return false;
        }
        // Tier-one skill grants and the result dialogue follow only a successful commit.
        SkillService.INSTANCE.ensureTierOneGrants(player);
        FloorOneDialogueService.startQuestionnaireResult(player, resolution);
        return true;
    }

    /**
     * Recomputes the resolution only for display; nothing is persisted or committed here.
     */
    private static boolean showResult(ServerPlayer player, List<Integer> answers) {
        ITowerPlayerData current = TowerPlayerService.find(player).orElse(null);
        ResourceLocation origin = current == null ? null : current.originId().orElse(null);
        if (origin == null || answers.size() != 20) return false;
        FloorOneDialogueService.startQuestionnaireResult(player,
                PersonalityQuestionnaire.resolve(origin, answers));
        return true;
    }
}
