/*
 * Forge event handlers that advance and clean up the Yeon runtime state on the server. Each server
 * tick end advances that state with the current time. Hurt events reduce damage to players with an
 * active mantle and add a capped bonus to player attacks while temper is active. Death, logout,
 * dimension change, entities leaving a level and server stop clear stored entries so they do not
 * outlive their entity or the server.
 */
package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.TogAscension;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YeonRuntimeEvents {
    /**
     * Item tag under the mod's namespace; the temper bonus applies only when one of the attacker's
     * two checked item stacks is in this tag.
     */
    private static final TagKey<Item> YEON_COMPATIBLE_WEAPONS =
            TagKey.m_203882_(Registries.f_256913_, TogAscension.id("yeon_compatible_weapons"));

    private YeonRuntimeEvents() {
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the state advances once per server tick rather than
        // twice.
        if (event.phase == TickEvent.Phase.END) {
            YeonRuntimeState.tick(event.getServer(), event.getServer().m_129783_().m_46467_());
        }
    }

    @SubscribeEvent
    public static void livingHurt(LivingHurtEvent event) {
        // One time value, read from the hurt entity's level, is shared by the mantle and temper
        // checks.
        long now = event.getEntity().m_9236_().m_46467_();

        // Mantle: a hurt player with an active mantle takes 35% less damage from sources in either
        // of two damage-type tags. For example, 10 damage becomes 6.5.
        if (event.getEntity() instanceof ServerPlayer user
                && YeonRuntimeState.mantleActive(user, now)
                && (event.getSource().m_269533_(DamageTypeTags.f_268745_)
                || event.getSource().m_269533_(DamageTypeTags.f_268524_))) {
            event.setAmount(Math.max(0.0F, event.getAmount() * 0.65F));
        }

        // Temper: the attacker must be a player, the source must be one specific damage type,
        // temper must be active, a held stack must be in the weapon tag, and the target must not
        // be an ally. This runs after the mantle step, so on the same event the bonus uses the
        // already reduced amount.
        if (event.getSource().m_7639_() instanceof ServerPlayer user
                && event.getSource().m_276093_(DamageTypes.f_268464_)
                && YeonRuntimeState.temperActive(user, now)
                && (user.m_21205_().m_204117_(YEON_COMPATIBLE_WEAPONS)
                || user.m_21206_().m_204117_(YEON_COMPATIBLE_WEAPONS))
                && !YeonSkillExecutor.areAllies(user, event.getEntity())) {
            // The bonus is 25% of the damage, capped at 3, and the total is capped at 40. For
            // example, 8 becomes 10, 20 becomes 23, and 39 would be 42 but is capped to 40.
            float bonus = Math.min(3.0F, Math.max(0.0F, event.getAmount()) * 0.25F);
            event.setAmount(Math.min(40.0F, event.getAmount() + bonus));
            event.getEntity().m_20254_(3);
        }
    }

    @SubscribeEvent
    public static void livingDeath(LivingDeathEvent event) {
        // Every dying entity has its entity entries cleared, and a dying player also has its
        // player entries cleared.
        YeonRuntimeState.clearEntity(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer player) {
            YeonRuntimeState.clearPlayer(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            YeonRuntimeState.clearPlayer(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void dimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            YeonRuntimeState.clearPlayer(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void entityUnloaded(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        YeonRuntimeState.clearEntity(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Clears all stored state once the server stops, so none of it carries over to a later
        // server start in the same process.
        YeonRuntimeState.clearAll();
    }
}
