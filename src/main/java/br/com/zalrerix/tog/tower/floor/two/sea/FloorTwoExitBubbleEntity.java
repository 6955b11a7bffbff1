/*
 * Keeps an entity alive only while FloorTwoSeaTestService.targetCaptured reports true for its
 * session. It passes nearby or interacting server players to FloorTwoSeaTestService.useExitBubble
 * and spawns orbiting particles. configure must be called after construction to bind the session
 * UUID, which m_7380_ and m_7378_ persist under the "TogSeaSession" key. Without a session, the
 * first server-side m_8119_ call removes it.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public final class FloorTwoExitBubbleEntity extends Entity {
    /** Width and height of the bubble's hitbox. */
    public static final float DIAMETER = 2.8F;

    @Nullable
    private UUID sessionId;

    public FloorTwoExitBubbleEntity(EntityType<? extends FloorTwoExitBubbleEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public void configure(UUID sessionId) {
        this.sessionId = sessionId;
        // The entity id handed to m_20084_ is computed from the session UUID by
        // FloorTwoSeaRules.exitBubbleId; m_7378_ does not repeat this call when loading.
        this.m_20084_(FloorTwoSeaRules.exitBubbleId(sessionId));
    }

    @Nullable
    public UUID sessionId() {
        return sessionId;
    }

    @Override
    protected void m_8097_() { }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20334_(0.0D, 0.0D, 0.0D);
        // Only the superclass step and m_20334_ run on a non-ServerLevel; the session check,
        // player handling and particles run only on a ServerLevel.
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The bubble only exists while its session's target is captured.
        if (sessionId == null || !FloorTwoSeaTestService.targetCaptured(level.m_7654_(), sessionId)) {
            m_146870_();
            return;
        }
        // Player lookup runs on even f_19797_ values, every second call, over the box from
        // m_20191_ passed through m_82400_(0.45D), keeping only entities that pass
        // LivingEntity::m_6084_.
        if (this.f_19797_ % 2 == 0) {
            for (ServerPlayer player : level.m_6443_(ServerPlayer.class,
                    m_20191_().m_82400_(0.45D), LivingEntity::m_6084_)) {
                // m_6096_ makes the same call, but here its boolean result is ignored.
                FloorTwoSeaTestService.useExitBubble(player, this);
            }
        }
        // Every sixth counter value spawns particles, and the angle advances 0.22 rad per step. At
        // f_19797_ 30 the angle is 6.6, so the dust sits 1.45 out along cos/sin 6.6, at about 1.40
        // + 0.65·sin(4.62) ≈ 0.75 above the base.
        if (this.f_19797_ % 6 == 0) {
            double angle = this.f_19797_ * 0.22D;
            level.m_8767_(new DustParticleOptions(new Vector3f(0.10F, 0.88F, 1.0F), 1.25F),
                    m_20185_() + Math.cos(angle) * 1.45D,
                    m_20186_() + 1.40D + Math.sin(angle * 0.7D) * 0.65D,
                    m_20189_() + Math.sin(angle) * 1.45D, 2, 0.10D, 0.10D, 0.10D, 0.01D);
            level.m_8767_(ParticleTypes.f_123774_, m_20185_(), m_20186_() + 0.4D, m_20189_(),
                    4, 0.75D, 0.85D, 0.75D, 0.03D);
        }
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // When f_46443_ is true, SUCCESS is returned without asking the service. Otherwise the
        // result is CONSUME if useExitBubble accepts and FAIL in every other case, including any
        // non-ServerPlayer.
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        return player instanceof ServerPlayer serverPlayer
                && FloorTwoSeaTestService.useExitBubble(serverPlayer, this)
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Both hitbox dimensions are DIAMETER for every pose.
        return EntityDimensions.m_20395_(DIAMETER, DIAMETER);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing key leaves sessionId null, so the next server-side m_8119_ calls m_146870_.
        this.sessionId = tag.m_128403_("TogSeaSession") ? tag.m_128342_("TogSeaSession") : null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // A null sessionId writes no key, so a save-and-load round trip keeps it null.
        if (sessionId != null) {
            tag.m_128362_("TogSeaSession", sessionId);
        }
    }
}
