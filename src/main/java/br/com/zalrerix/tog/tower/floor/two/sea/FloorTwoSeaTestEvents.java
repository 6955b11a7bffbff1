/*
 * Routes Forge server events into the floor-two sea test. The END phase of each server tick drives
 * FloorTwoSeaTestService.tick, and login, respawn and dimension change all pass the player to
 * onPlayerAvailable. Attack, death, drop and toss handlers read FloorTwoSeaSavedData for the
 * running session id and its participants, then cancel damage between active participants and keep
 * the SHINSOO_REPULSOR with participants. Non-ServerPlayer entities are ignored.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import br.com.zalrerix.tog.registry.TogRegistries;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge bus for modid tog_ascension so the static handlers need no instance; the
 * private constructor prevents instantiation.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FloorTwoSeaTestEvents {
    private FloorTwoSeaTestEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire in both START and END phases, so this filter makes tick run once per
        // server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        FloorTwoSeaTestService.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            FloorTwoSeaTestService.onPlayerAvailable(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn and dimension change reuse the login hook, so the service sees the player again
        // after either one.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            FloorTwoSeaTestService.onPlayerAvailable(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            FloorTwoSeaTestService.onPlayerAvailable(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onParticipantAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer target)
                || !(event.getSource().m_7639_() instanceof ServerPlayer attacker)) {
            return;
        }

        // Participants of the running session cannot hurt each other
        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(target.f_8924_);
        // Both sides must be active participants of the same running session; a participant hit by
        // an outsider, or the reverse, still takes damage.
        if (data.sessionId() != null
                && FloorTwoSeaTestService.isActiveParticipant(target, data.sessionId())
                && FloorTwoSeaTestService.isActiveParticipant(attacker, data.sessionId())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onParticipantDeathDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(player.f_8924_);
        // This checks participant membership but not completion, so repulsors are removed from the
        // drops even for completed participants.
        if (data.sessionId() != null && data.containsParticipant(player.m_20148_())) {
            event.getDrops().removeIf(drop -> drop.m_32055_().m_150930_(TogRegistries.SHINSOO_REPULSOR.get()));
        }
    }

    @SubscribeEvent
    public static void onParticipantDeath(LivingDeathEvent event) {
        // Every ServerPlayer death is forwarded; onParticipantDeath decides whether it matters to
        // a session.
        if (event.getEntity() instanceof ServerPlayer player) {
            FloorTwoSeaTestService.onParticipantDeath(player);
        }
    }

    @SubscribeEvent
    public static void onParticipantToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)
                || !event.getEntity().m_32055_().m_150930_(TogRegistries.SHINSOO_REPULSOR.get())) {
            return;
        }

        FloorTwoSeaSavedData data = FloorTwoSeaSavedData.get(player.f_8924_);
        // Tosses go ahead when no session runs, the player isn't a participant, or the player has
        // already completed.
        if (data.sessionId() == null || !data.containsParticipant(player.m_20148_()) || data.completed(player.m_20148_())) {
            return;
        }

        // Unfinished participants keep the repulsor: cancel the toss and give it back
        event.setCanceled(true);
        player.m_150109_().m_150079_(event.getEntity().m_32055_());
    }
}
