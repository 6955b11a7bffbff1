/*
 * Keeps at most one pending narrative scene per player, each with a due time, and plays it once
 * that time is reached. The schedule methods and resumeOnLogin put entries into one static map.
 * The server calls tick, which removes each due entry and runs its scene only if the player is
 * online and still on floor one. run then reads the player's current story stage and destiny path
 * to choose a dialogue, the personality questionnaire or the destiny screen. cancel and clearAll
 * drop entries before they fire.
 */
package br.com.zalrerix.tog.tower.floor.one.dialogue;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.destiny.DestinyPath;
import br.com.zalrerix.tog.destiny.DestinyService;
import br.com.zalrerix.tog.destiny.PersonalityQuestionnaireService;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FloorOneNarrativeScheduler {
    /**
     * Keyed by player UUID, so a new schedule call replaces any scene already pending for that
     * player. Entries exist only in memory.
     */
    private static final Map<UUID, PendingScene> PENDING = new HashMap<>();

    private FloorOneNarrativeScheduler() {}

    public static void scheduleArrival(ServerPlayer player) {
        schedule(player, Scene.ARRIVAL, 20L);
    }

    public static void schedulePostBall(ServerPlayer player) {
        schedule(player, Scene.POST_BALL, 20L);
    }

    public static void scheduleProfileComplete(ServerPlayer player) {
        schedule(player, Scene.PROFILE_COMPLETE, 10L);
    }

    /**
     * Only players found in floor one with a stored profile get a scene. Stages not listed here
     * schedule nothing. HEADON_INTRO and POSITIONS_CHOSEN both queue RESUME_PRE_TEST, and run
     * later tells them apart by stage.
     */
    public static void resumeOnLogin(ServerPlayer player) {
        ITowerPlayerData data = TowerPlayerService.find(player).orElse(null);
        if (data == null || !player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE)) {
            return;
        }
        if (data.storyStage() == StoryStage.PULLED_TO_F1) {
            schedule(player, Scene.ARRIVAL, 20L);
        } else if (data.storyStage() == StoryStage.HEADON_INTRO) {
            schedule(player, Scene.RESUME_PRE_TEST, 20L);
        } else if (data.storyStage() == StoryStage.F1_CHARACTER_PENDING ||
            data.storyStage() == StoryStage.DESTINY_REVEALED) {
            schedule(player, Scene.RESUME_IDENTITY, 20L);
        } else if (data.storyStage() == StoryStage.POSITIONS_CHOSEN) {
            schedule(player, Scene.RESUME_PRE_TEST, 20L);
        }
    }

    /**
     * The entry due time is built from the same clock in schedule. For example, a scene scheduled
     * at time 1000 with delay 20 is due at 1020: a tick at 1019 skips it, and a tick at 1020
     * removes and runs it.
     */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        var iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (now < entry.getValue().dueGameTime()) {
                continue;
            }
            // The entry is removed before the player lookup, so a scene whose player is offline or
            // has left floor one is dropped rather than retried.
            iterator.remove();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player != null && player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE)) {
                run(player, entry.getValue().scene());
            }
        }
    }

    public static void cancel(UUID playerId) {
        PENDING.remove(playerId);
    }

    public static void clearAll() {
        PENDING.clear();
    }

    private static void schedule(ServerPlayer player, Scene scene, long delayTicks) {
        // The delay is raised to at least 1, so even a zero delay is due only after the clock
        // advances past the current value.
        long due = player.f_8924_.m_129783_().m_46467_() + Math.max(1L, delayTicks);
        PENDING.put(player.m_20148_(), new PendingScene(scene, due));
    }

    private static void run(ServerPlayer player, Scene scene) {
        // Stage and path are read again when the scene fires, because they may have changed during
        // the delay.
        ITowerPlayerData data = TowerPlayerService.find(player).orElse(null);
        if (data == null) {
            return;
        }
        if (scene == Scene.ARRIVAL) {
            // The first arrival moves the player out of PULLED_TO_F1 through beginHeadonIntro, and
            // the scene stops if that step fails. In any other stage the monologue simply starts
            // again.
            if (data.storyStage() == StoryStage.PULLED_TO_F1 && !TowerPlayerService.beginHeadonIntro(player)) {
                return;
            }
            FloorOneDialogueService.startHeadonMonologue(player);
        } else if (scene == Scene.RESUME_PRE_TEST) {
            if (data.storyStage() == StoryStage.HEADON_INTRO) {
                FloorOneDialogueService.startHeadonMonologue(player);
            } else {
                FloorOneDialogueService.startEquipmentBriefing(player);
            }
        } else if (scene == Scene.POST_BALL) {
            // The reveal runs only while the stage is still F1_CHARACTER_PENDING. Otherwise the
            // scene is dropped.
            if (data.storyStage() == StoryStage.F1_CHARACTER_PENDING) {
                FloorOneDialogueService.startPostBallReveal(player);
            }
        } else if (scene == Scene.PROFILE_COMPLETE) {
            FloorOneDialogueService.startProfileComplete(player);
        } else {
            if (data.destinyPath() == DestinyPath.SELF_KNOWLEDGE) {
                PersonalityQuestionnaireService.openOrResume(player);
            } else if (data.destinyPath() == DestinyPath.FATE ||
                (data.storyStage() == StoryStage.DESTINY_REVEALED && data.destinyCandidates().size() == 3)) {
                DestinyService.openOrResume(player);
            } else {
                FloorOneDialogueService.startPostBallReveal(player);
            }
        }
    }

    private enum Scene {
        ARRIVAL,
        RESUME_PRE_TEST,
        RESUME_IDENTITY,
        POST_BALL,
        PROFILE_COMPLETE
    }

    private record PendingScene(Scene scene, long dueGameTime) {
    }
}
