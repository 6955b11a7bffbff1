/*
 * Schedules server-side outline color work. When an AllianceOutlineParticipant joins a level whose
 * m_5776_ check is false, it is passed to AllianceOutlineService.seedAndMarkDirty. markDirty, the
 * only method here that adds to the two level sets, puts a level in both of them. At each server
 * tick end, every level's dirty flag is drained, and a refresh runs only if some level is tracked
 * and either the interval is hit or a level was dirty. A false refresh result stops tracking until
 * markDirty runs again, and server stop clears both sets.
 */
package br.com.zalrerix.tog.entity.alliance;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles join seeding and the low-frequency server-side dirty refresh.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AllianceOutlineEvents {
    private static final int REFRESH_INTERVAL_TICKS = 5;
    /**
     * Weak-keyed sets: a level that nothing else references can be collected without an explicit
     * removal here.
     */
    private static final Set<ServerLevel> DIRTY_LEVELS = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<ServerLevel> TRACKED_LEVELS = Collections.newSetFromMap(new WeakHashMap<>());

    private AllianceOutlineEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Seed a color right away; the dirty refresh then resolves collisions.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof AllianceOutlineParticipant) {
            AllianceOutlineService.seedAndMarkDirty(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // With an interval of 5, counter values 0, 5 and 10 always qualify. At 7, a refresh runs
        // only if some level was marked dirty since the previous tick.
        boolean interval = event.getServer().m_129921_() % REFRESH_INTERVAL_TICKS == 0;
        boolean movementSinceLastRefresh = false;
        boolean trackedLevel = false;

        // Drain the dirty flag of every level each tick so changes between
        // periodic refreshes are not lost.
        for (ServerLevel level : event.getServer().m_129785_()) {
            // remove returns true only when the level was present, so one call both clears the
            // flag and reports it.
            movementSinceLastRefresh |= DIRTY_LEVELS.remove(level);
            trackedLevel |= TRACKED_LEVELS.contains(level);
        }
        if (!trackedLevel || !interval && !movementSinceLastRefresh) return;

        if (!AllianceOutlineService.refresh(event.getServer())) {
            // Stop refreshing until markDirty tracks a level again.
            for (ServerLevel level : event.getServer().m_129785_()) {
                TRACKED_LEVELS.remove(level);
            }
        }
    }

    static void markDirty(ServerLevel level) {
        TRACKED_LEVELS.add(level);
        DIRTY_LEVELS.add(level);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DIRTY_LEVELS.clear();
        TRACKED_LEVELS.clear();
    }
}
