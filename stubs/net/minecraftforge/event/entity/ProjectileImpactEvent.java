// Plain stand-in for Forge's net.minecraftforge.event.entity.ProjectileImpactEvent: not the class itself; only what this mod uses.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

/** Posted when a projectile hits; the impact result tells the projectile how to go on. */
public class ProjectileImpactEvent extends EntityEvent {
    public enum ImpactResult { DEFAULT, SKIP_ENTITY, STOP_AT_CURRENT, STOP_AT_CURRENT_NO_DAMAGE }

    private final HitResult ray;
    private final Projectile projectile;
    private ImpactResult result = ImpactResult.DEFAULT;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.ray = ray;
        this.projectile = projectile;
    }

    public HitResult getRayTraceResult() { return ray; }

    public Projectile getProjectile() { return projectile; }

    public void setImpactResult(ImpactResult newResult) { result = newResult == null ? ImpactResult.DEFAULT : newResult; }

    public ImpactResult getImpactResult() { return result; }
}
