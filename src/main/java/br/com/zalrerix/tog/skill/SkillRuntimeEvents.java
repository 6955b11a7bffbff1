/*
 * Connects the skill system to Forge server events: registers the definition loader on reload,
 * clears per-player runtime trackers on logout, death clone and dimension change, and clears all
 * of them when the server stops. On login and dimension change it runs tier-one grants and then
 * sends the player a fresh skill snapshot. Each server tick it advances the marker tracker and
 * wave controller, and every 20 game ticks it regenerates each online player and resends state
 * only when grants or resources changed.
 */
package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.skill.network.SkillPacketRateLimiter;
import br.com.zalrerix.tog.skill.wave.WaveControllerService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SkillRuntimeEvents {
    private SkillRuntimeEvents() {
    }

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        event.addListener(SkillDefinitionLoader.INSTANCE);
    }

    /**
     * Drops rate-limit, marker and wave state for the leaving player so none of it carries past
     * the session.
     */
    @SubscribeEvent
    public static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SkillPacketRateLimiter.clear(player.m_20148_());
            SkillMarkerTracker.clear(player.m_20194_(), player.m_20148_());
            WaveControllerService.clearPlayer(player);
        }
    }

    /**
     * Grants run before the snapshot is built so the first state sent already reflects them; this
     * send passes true where the other sends pass false.
     */
    @SubscribeEvent
    public static void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SkillService.INSTANCE.ensureTierOneGrants(player);
            TogNetwork.sendSkillState(player, SkillSnapshotFactory.create(player, true));
        }
    }

    /**
     * Non-death clones leave wave state untouched.
     */
    @SubscribeEvent
    public static void playerCloned(PlayerEvent.Clone event) {
        if (event.isWasDeath() && event.getOriginal() instanceof ServerPlayer original) {
            WaveControllerService.clearPlayer(original);
        }
    }

    @SubscribeEvent
    public static void playerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WaveControllerService.clearPlayer(player);
            SkillService.INSTANCE.ensureTierOneGrants(player);
            TogNetwork.sendSkillState(player, SkillSnapshotFactory.create(player, false));
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Skips the START phase so the work below runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final MinecraftServer server = event.getServer();
        final long gameTime = server.m_129783_().m_46467_();
        SkillMarkerTracker.tick(server, gameTime);
        WaveControllerService.tick(server);
        // Runs on ticks whose game time is a multiple of 20: at 40 it regenerates, at 41 it does
        // not.
        if (gameTime % 20L == 0L) {
            server.m_6846_().m_11314_().forEach(player -> {
                boolean grantsChanged = SkillService.INSTANCE.ensureTierOneGrants(player);
                // Resources are read before and after regeneration so a packet goes out only on a
                // real change; a player full in both pools gets none unless grants changed.
                int beforeShinsoo = SkillService.INSTANCE.state(player).shinsoo();
                int beforeStamina = SkillService.INSTANCE.state(player).stamina();
                RuntimeSkillPlayerAdapter.INSTANCE.regenerate(player);
                var after = SkillService.INSTANCE.state(player);
                if (grantsChanged || beforeShinsoo != after.shinsoo()
                        || beforeStamina != after.stamina()) {
                    TogNetwork.sendSkillState(player, SkillSnapshotFactory.create(player, false));
                }
            });
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        WaveControllerService.clearAll(event.getServer());
        SkillMarkerTracker.clearAll(event.getServer());
        SkillPacketRateLimiter.clearAll();
    }
}
