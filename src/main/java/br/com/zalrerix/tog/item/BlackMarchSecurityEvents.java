/*
 * Cancels any melee attack by a server player whose held stack is a Black March without an
 * authorized loan, and sends that player the shared denial message.
 */
package br.com.zalrerix.tog.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlackMarchSecurityEvents {
    private BlackMarchSecurityEvents() {
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        // Only server players are checked, because loan authorization needs the server's saved
        // data.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack held = player.m_21205_();
        if (held.m_41720_() instanceof BlackMarchItem && !BlackMarchItem.isAuthorizedLoan(player, held)) {
            // Cancelling the event stops the attack, so an unauthorized holder cannot deal damage
            // with the weapon.
            event.setCanceled(true);
            BlackMarchItem.notifyDenied(player);
        }
    }
}
