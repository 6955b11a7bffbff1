/*
 * A stationary Ball mob bound to one owner and session, whose damage and completion are gated by
 * FloorOneBallTestService. bindTo attaches the owner and session, and each server-side update
 * removes the Ball after a grace period unless it is bound and the service still tracks it. Hits
 * from players the service refuses are rejected with a throttled message. A finishing blow only
 * goes through when the service accepts completion; otherwise the Ball is left with 1.0 set via
 * m_21153_. Owner and session IDs persist through the entity tag.
 */
package br.com.zalrerix.tog.tower.floor.one.test;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FloorOneTestBallEntity extends Mob {
    public static final float DIAMETER = 4.2F;
    public static final String RESIDENT_TAG = "tog_ascension.floor_one.test_ball";
    private static final String TAG_OWNER = "TogBallOwner";
    private static final String TAG_SESSION = "TogBallSession";

    @Nullable
    private UUID ownerId;
    @Nullable
    private UUID sessionId;
    /**
     * Counts consecutive updates spent unbound or untracked and resets to zero once the Ball is
     * valid again.
     */
    private int inactiveTicks;
    /**
     * Starting at -20 lets the first denial show even at game time 0, since 0 - (-20) = 20 meets
     * the 20-tick gap.
     */
    private long lastDeniedMessageGameTime = -20L;

    public FloorOneTestBallEntity(EntityType<? extends FloorOneTestBallEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21557_(true);
        this.m_20242_(true);
        this.m_21530_();
        this.f_19794_ = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 36.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 0.0);
    }

    @Override
    protected void m_8099_() {
    }

    /**
     * Both IDs must be set here, and the service must track this Ball, for the self-removal
     * counter to stay at zero.
     */
    public void bindTo(UUID ownerId, UUID sessionId) {
        this.ownerId = ownerId;
        this.sessionId = sessionId;
        this.m_21153_(this.m_21233_());
        this.m_6593_(Component.m_237115_("entity.tog_ascension.floor_one_test_ball"));
        this.m_20340_(true);
        this.m_146915_(true);
        this.m_20049_(RESIDENT_TAG);
    }

    @Nullable
    public UUID ownerId() {
        return this.ownerId;
    }

    @Nullable
    public UUID sessionId() {
        return this.sessionId;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        if (this.m_9236_().f_46443_) {
            return;
        }
        // An unbound or untracked Ball removes itself after a short grace period.
        if (this.ownerId == null || this.sessionId == null || !FloorOneBallTestService.isTrackedBall(this)) {
            this.inactiveTicks++;
            if (this.inactiveTicks > 40) {
                this.m_146870_();
            }
        } else {
            this.inactiveTicks = 0;
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_().f_46443_ || amount <= 0.0F) {
            return false;
        }
        Entity responsible = source.m_7639_();
        if (responsible instanceof ServerPlayer player && FloorOneBallTestService.canDamageBall(this, player)) {
            // Permitted hits are capped per call, so a hit of 30 is passed on as 12.
            return super.m_6469_(source, Math.min(amount, 12.0F));
        }
        if (responsible instanceof ServerPlayer deniedPlayer) {
            long now = this.m_9236_().m_46467_();
            // Denial messages go out at most once every 20 game-time units across all denied
            // players, not per player.
            if (now - this.lastDeniedMessageGameTime >= 20L) {
                this.lastDeniedMessageGameTime = now;
                deniedPlayer.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.ball_denied")
                        .m_130940_(ChatFormatting.RED), true);
            }
        }
        return false;
    }

    @Override
    public void m_6667_(DamageSource source) {
        // The service must accept completion before the superclass handling runs; a non-player
        // source or a refused completion leaves the Ball in place instead.
        if (!(source.m_7639_() instanceof ServerPlayer player)
                || !FloorOneBallTestService.completeFromBall(this, player)) {
            this.m_21153_(1.0F);
            return;
        }
        super.m_6667_(source);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceSquared) {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Each ID is written only when set, so an unbound Ball saves neither key.
        if (this.ownerId != null) {
            tag.m_128362_(TAG_OWNER, this.ownerId);
        }
        if (this.sessionId != null) {
            tag.m_128362_(TAG_SESSION, this.sessionId);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key reloads as null, so a Ball saved unbound is still unbound after loading
        // and will remove itself after the grace period.
        this.ownerId = tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
        this.sessionId = tag.m_128403_(TAG_SESSION) ? tag.m_128342_(TAG_SESSION) : null;
        // Reapplies the flags the constructor sets, so a reloaded Ball matches a newly created
        // one.
        this.m_21557_(true);
        this.m_20242_(true);
        this.f_19794_ = true;
    }
}
