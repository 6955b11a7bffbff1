/*
 * Runs the server side of the destiny-choice menu and keeps at most one pending menu session per
 * player in the shared static SESSIONS map. openOrResume first moves a player out of
 * F1_CHARACTER_PENDING: it starts the post-ball dialogue, opens the questionnaire, or rolls and
 * persists destiny profiles. If the profile is then DESTINY_REVEALED with three candidates, it
 * records a session (random nonce, profile sync revision, three-minute deadline) and sends the
 * menu. commit consumes that session through validateAndCommit and always answers with a status
 * and the latest revision, while cancel, cancelAllFor and clearAll only drop sessions.
 */
package br.com.zalrerix.tog.destiny;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.destiny.network.DestinyMenuCommitC2S;
import br.com.zalrerix.tog.destiny.network.DestinyMenuOpenS2C;
import br.com.zalrerix.tog.destiny.network.DestinyMenuResultS2C;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.skill.SkillService;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneDialogueService;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneNarrativeScheduler;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class DestinyService {
    /**
     * 180000 ms; this deadline is sent to the client and checked again on commit.
     */
    private static final long SESSION_LIFETIME_MILLIS = Duration.ofMinutes(3).toMillis();
    /**
     * Keyed per player, so a new open replaces any earlier session and the earlier nonce stops
     * matching.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private DestinyService() {
    }

    public static boolean openOrResume(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        var data = TowerPlayerService.find(player);
        if (data.isEmpty() || !data.get().schemaSupported()) {
            return false;
        }
        var state = data.get();
        // A pending player is either handed to another flow or has candidates rolled and persisted
        // here; only the roll path falls through to the checks below.
        if (state.storyStage() == StoryStage.F1_CHARACTER_PENDING) {
            if (state.destinyPath() == DestinyPath.UNDECIDED) {
                return FloorOneDialogueService.startPostBallReveal(player);
            }
            if (state.destinyPath() == DestinyPath.SELF_KNOWLEDGE) {
                return PersonalityQuestionnaireService.openOrResume(player);
            }
            var originId = state.originId().orElse(null);
            if (originId == null
                    || !TowerPlayerService.persistDestinyProfiles(player, DestinyRoller.roll(originId))) {
                return false;
            }
            // Reread after persisting so the stage, candidates and revision checked below reflect
            // the freshly rolled profiles rather than the stale snapshot.
            state = TowerPlayerService.find(player).orElse(null);
            if (state == null) {
                return false;
            }
        }
        if (state.storyStage() == StoryStage.F1_PASSED || state.characterLocked()) {
            player.m_5661_(
                    Component.m_237115_("message.tog_ascension.destiny.already_chosen"),
                    false
            );
            return false;
        }
        var candidates = state.destinyCandidates();
        var originId = state.originId().orElse(null);
        // Requires exactly three candidates and a FATE or UNDECIDED path; anything else returns
        // false without sending a menu.
        if (state.storyStage() != StoryStage.DESTINY_REVEALED
                || originId == null
                || candidates.size() != 3
                || (state.destinyPath() != DestinyPath.FATE
                && state.destinyPath() != DestinyPath.UNDECIDED)) {
            return false;
        }

        // Pruning here keeps expired entries from other players from piling up, since nothing else
        // removes them on a timer.
        pruneExpired();
        long now = System.currentTimeMillis();
        var session = new Session(
                UUID.randomUUID(),
                state.syncRevision(),
                now + SESSION_LIFETIME_MILLIS
        );
        SESSIONS.put(player.m_20148_(), session);
        TogNetwork.sendDestinyMenuOpen(
                player,
                new DestinyMenuOpenS2C(
                        session.nonce,
                        session.baseRevision,
                        session.expiresAtEpochMillis,
                        originId,
                        candidates
                )
        );
        return true;
    }

    public static void commit(ServerPlayer player, DestinyMenuCommitC2S request) {
        var status = validateAndCommit(player, request);
        // Read after validateAndCommit, so a successful commit reports the revision it produced; 0
        // means no profile was found.
        long revision = TowerPlayerService.find(player)
                .map(ITowerPlayerData::syncRevision)
                .orElse(0L);
        TogNetwork.sendDestinyMenuResult(
                player,
                new DestinyMenuResultS2C(status, revision)
        );
    }

    private static DestinyCommitStatus validateAndCommit(
            ServerPlayer player,
            DestinyMenuCommitC2S request
    ) {
        var current = SESSIONS.get(player.m_20148_());
        if (current == null) {
            return DestinyCommitStatus.NO_SESSION;
        }
        // A wrong nonce also ends the session, so the client must reopen the menu before trying
        // again.
        if (!current.nonce.equals(request.nonce())) {
            SESSIONS.remove(player.m_20148_());
            return DestinyCommitStatus.NONCE_MISMATCH;
        }
        // The nonce is single-use regardless of the rest of the submission.
        SESSIONS.remove(player.m_20148_());
        // Checked after removal, so an expired session is gone either way; opened at t, a commit
        // at t + 180001 ms returns SESSION_EXPIRED.
        if (System.currentTimeMillis() > current.expiresAtEpochMillis) {
            return DestinyCommitStatus.SESSION_EXPIRED;
        }
        if (request.baseRevision() != current.baseRevision) {
            return DestinyCommitStatus.REVISION_CONFLICT;
        }

        var data = TowerPlayerService.find(player);
        if (data.isEmpty() || !data.get().schemaSupported()) {
            return DestinyCommitStatus.PROFILE_UNAVAILABLE;
        }
        var state = data.get();
        // The request matched the session above; this catches profile changes made between opening
        // and committing.
        if (state.syncRevision() != current.baseRevision) {
            return DestinyCommitStatus.REVISION_CONFLICT;
        }
        // The chosen id must be one of the stored candidates; the stage check rejects commits
        // after the profile has moved on.
        if (state.storyStage() != StoryStage.DESTINY_REVEALED
                || state.destinyCandidates().stream()
                .noneMatch(candidate -> candidate.id().equals(request.candidateId()))) {
            return DestinyCommitStatus.INVALID_CANDIDATE;
        }
        // Both positions must be catalog positions and must differ.
        if (!DestinyCatalog.POSITIONS.contains(request.primaryPositionId())
                || !DestinyCatalog.POSITIONS.contains(request.secondaryPositionId())
                || request.primaryPositionId().equals(request.secondaryPositionId())) {
            return DestinyCommitStatus.INVALID_POSITIONS;
        }

        // commitDestiny receives the session's revision, and any failure there is reported as a
        // revision conflict.
        if (!TowerPlayerService.commitDestiny(
                player,
                current.baseRevision,
                request.candidateId(),
                request.primaryPositionId(),
                request.secondaryPositionId()
        )) {
            return DestinyCommitStatus.REVISION_CONFLICT;
        }
        // Grants and narrative scheduling happen only after the commit has succeeded.
        SkillService.INSTANCE.ensureTierOneGrants(player);
        FloorOneNarrativeScheduler.scheduleProfileComplete(player);
        return DestinyCommitStatus.SUCCESS;
    }

    public static void cancel(UUID playerId, UUID nonce, long baseRevision) {
        var current = SESSIONS.get(playerId);
        // All three values must match, so a cancel from an older menu cannot close a newer
        // session.
        if (current == null || !current.nonce.equals(nonce)
                || current.baseRevision != baseRevision) {
            return;
        }
        SESSIONS.remove(playerId);
    }

    public static void cancelAllFor(UUID playerId) {
        SESSIONS.remove(playerId);
    }

    public static void clearAll() {
        SESSIONS.clear();
    }

    /**
     * Prunes first so expired sessions are not counted.
     */
    static int activeSessionCountForTests() {
        pruneExpired();
        return SESSIONS.size();
    }

    private static void pruneExpired() {
        long now = System.currentTimeMillis();
        // Strictly greater, matching commit: a session is still valid at its exact deadline
        // millisecond.
        SESSIONS.values().removeIf(session -> now > session.expiresAtEpochMillis);
    }

    private record Session(UUID nonce, long baseRevision, long expiresAtEpochMillis) {
    }
}
