/*
 * Neutralises harmful interactions wherever FloorTwoShinsooTestService reports the safe zone as
 * active: mob targeting, projectile hits, explosions, non-passing mob effects and knockback. Each
 * static handler is registered on the Forge event bus and queries the service on its own. The
 * handlers share no state, so no call order between them matters.
 */
package br.com.zalrerix.tog.tower.floor.two;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side enforcement for Shinsoo's protected zone.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FloorTwoShinsooSafeZoneEvents {
    private FloorTwoShinsooSafeZoneEvents() {
    }

    @SubscribeEvent
    public static void onTargetChange(LivingChangeTargetEvent event) {
        // Cancelling means the mob does not switch to the new target when the service says that
        // target must be left alone.
        if (FloorTwoShinsooTestService.shouldBlockTarget(event.getEntity(), event.getNewTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        // Ender pearls and experience bottles are exempt. Impacts outside a ServerLevel are
        // ignored because the location check below needs one.
        if (!hostileProjectile(projectile) || !(projectile.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        Entity hitEntity = event.getRayTraceResult() instanceof EntityHitResult entityHit ? entityHit.m_82443_() : null;
        // The impact is protected if the projectile, the entity it hit or the hit location is in
        // an active zone. This stops shots fired into the zone and shots fired out of it.
        // hitEntity is null for non-entity hits and is passed to the service as is.
        boolean protectedImpact = FloorTwoShinsooTestService.safeZoneActiveAt(projectile)
                || FloorTwoShinsooTestService.safeZoneActiveAt(hitEntity)
                || FloorTwoShinsooTestService.safeZoneActiveAt(level, event.getRayTraceResult().m_82450_());
        if (protectedImpact) {
            // Removing the projectile and stopping with no damage means a blocked shot neither
            // hurts its target nor keeps flying.
            projectile.m_146870_();
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
        }
    }

    @SubscribeEvent
    public static void onExplosionStart(ExplosionEvent.Start event) {
        // Only the explosion's centre is checked; cancelling the start prevents the whole
        // explosion.
        if (event.getLevel() instanceof ServerLevel level
                && FloorTwoShinsooTestService.safeZoneActiveAt(level, event.getExplosion().getPosition())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Explosions centred outside the zone still go off, but any entity for which the zone is
        // active is dropped from the affected list.
        event.getAffectedEntities().removeIf(FloorTwoShinsooTestService::safeZoneActiveAt);
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Effects whose type passes this check are still allowed; any other effect is denied for
        // an entity in an active zone.
        if (!event.getEffectInstance().m_19544_().m_19486_()
                && FloorTwoShinsooTestService.safeZoneActiveAt(event.getEntity())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (FloorTwoShinsooTestService.safeZoneActiveAt(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * The two exempt projectile types are never treated as hostile; every other projectile is.
     */
    private static boolean hostileProjectile(Projectile projectile) {
        return !(projectile instanceof ThrownEnderpearl) && !(projectile instanceof ThrownExperienceBottle);
    }
}
