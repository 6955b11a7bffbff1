/*
 * Listens on the Forge event bus for living-entity deaths and passes the dead entity to
 * ClassXpService.awardKillAndNotify, but only when the killer resolved from the damage source is a
 * server-side player.
 */
package br.com.zalrerix.tog.skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClassXpEvents {
    private ClassXpEvents() { }

    /**
     * LOWEST priority makes this listener run after any higher-priority handlers of the same
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void livingDeath(LivingDeathEvent event) {
        // Class XP goes to the player credited as the source of the killing blow.
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            ClassXpService.awardKillAndNotify(player, event.getEntity());
        }
    }
}
