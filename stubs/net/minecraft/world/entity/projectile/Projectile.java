// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: not the class itself; only what this mod uses.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

/** An entity with an owner that hits entities and blocks; subclasses move it and call onHit. */
public abstract class Projectile extends Entity {
    @Nullable
    private UUID ownerUUID;
    @Nullable
    private Entity cachedOwner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(@Nullable Entity owner) { // setOwner
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.m_20148_();
    }

    @Nullable
    public Entity m_19749_() { // getOwner
        if (this.cachedOwner != null && !this.cachedOwner.m_213877_()) return this.cachedOwner;
        if (this.ownerUUID != null && this.m_9236_() instanceof ServerLevel level) {
            this.cachedOwner = level.m_8791_(this.ownerUUID);
            return this.cachedOwner;
        }
        return null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        if (this.ownerUUID != null) tag.m_128362_("Owner", this.ownerUUID);
        if (this.leftOwner) tag.m_128379_("LeftOwner", true);
    }

    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        if (tag.m_128403_("Owner")) {
            this.ownerUUID = tag.m_128342_("Owner");
            this.cachedOwner = null;
        }
        this.leftOwner = tag.m_128471_("LeftOwner");
    }

    @Override
    public void m_8119_() { // tick
        if (!this.leftOwner) this.leftOwner = this.checkLeftOwner();
        super.m_8119_();
    }

    /** The projectile has left its owner once their boxes no longer overlap. */
    private boolean checkLeftOwner() {
        Entity owner = this.m_19749_();
        // Minecraft also treats anything sharing the owner's root vehicle as still touching; this
        // stub checks only the owner's own box.
        return owner == null || !owner.m_20191_().m_82381_(this.m_20191_().m_82369_(this.m_20184_()).m_82400_(1.0));
    }

    /** Aims along (x, y, z) at the given speed, with a random spread growing with inaccuracy. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) { // shoot
        Vec3 dir = new Vec3(x, y, z).m_82541_();
        var random = this.m_217043_();
        dir = dir.m_82520_(random.m_188583_() * 0.0075 * inaccuracy, random.m_188583_() * 0.0075 * inaccuracy,
                random.m_188583_() * 0.0075 * inaccuracy).m_82490_(velocity);
        this.m_20256_(dir);
        this.updateRotationFrom(dir);
    }

    /** Shoots along the shooter's view (pitch xRot, yaw yRot), adding the shooter's own horizontal motion. */
    public void m_37251_(Entity shooter, float xRot, float yRot, float zRotOffset, float velocity, float inaccuracy) { // shootFromRotation
        double rx = Math.toRadians(xRot), ry = Math.toRadians(yRot), rz = Math.toRadians(xRot + zRotOffset);
        this.m_6686_(-Math.sin(ry) * Math.cos(rx), -Math.sin(rz), Math.cos(ry) * Math.cos(rx), velocity, inaccuracy);
        Vec3 m = shooter.m_20184_();
        this.m_20256_(this.m_20184_().m_82520_(m.f_82479_, shooter.m_20096_() ? 0.0 : m.f_82480_, m.f_82481_));
    }

    protected void updateRotationFrom(Vec3 v) {
        double horizontal = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        this.m_146922_((float) (Math.atan2(v.f_82479_, v.f_82481_) * 180.0 / Math.PI));
        this.m_146926_((float) (Math.atan2(v.f_82480_, horizontal) * 180.0 / Math.PI));
    }

    /** Posts ProjectileImpactEvent and, unless a listener stops it, hands the hit to onHit. Returns whether the hit went ahead. */
    protected boolean hitOrImpact(HitResult hit) {
        ProjectileImpactEvent event = new ProjectileImpactEvent(this, hit);
        MinecraftForge.EVENT_BUS.post(event);
        switch (event.getImpactResult()) {
            case SKIP_ENTITY:
                if (hit.m_6662_() == HitResult.Type.ENTITY) return false;
                break;
            case STOP_AT_CURRENT:
            case STOP_AT_CURRENT_NO_DAMAGE:
                this.m_20256_(Vec3.f_82478_);
                return false;
            default:
                break;
        }
        if (this.m_213877_()) return false;
        this.m_6532_(hit);
        return true;
    }

    protected void m_6532_(HitResult hit) { // onHit
        if (hit.m_6662_() == HitResult.Type.ENTITY) this.m_5790_((EntityHitResult) hit);
        else if (hit.m_6662_() == HitResult.Type.BLOCK) this.m_8060_((BlockHitResult) hit);
    }

    protected void m_5790_(EntityHitResult hit) {} // onHitEntity

    protected void m_8060_(BlockHitResult hit) {} // onHitBlock

    /** Living, pickable, non-spectator entities, but not the owner until the projectile has left it. */
    protected boolean m_5603_(Entity target) { // canHitEntity
        if (!target.m_6084_() || target.m_5833_() || !target.m_6087_()) return false;
        Entity owner = this.m_19749_();
        return owner == null || this.leftOwner || (owner != target && !owner.m_20363_(target) && !target.m_20363_(owner));
    }
}
