/*
 * Implements a water-bound eel whose targeting, damage immunity and tether all depend on which of
 * three modes it is in. With a floor-two session id it attacks only players the sea test service
 * lists as participants, ignores all damage and can be repelled. In that mode it calls m_146870_
 * once the service stops reporting the session as live. With only an aquarium home it fights just
 * the active floor-one ball-test owner; with neither, it may target any player passing a basic
 * check. A telegraphed bite goal does the attacking, a higher-priority repel goal overrides it,
 * and home, session and repel state are saved to and loaded from NBT.
 */
package br.com.zalrerix.tog.entity;

import br.com.zalrerix.tog.tower.floor.one.test.FloorOneBallTestService;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaTestService;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class WhiteSteelEelEntity extends WaterAnimal implements GeoEntity {

    public static final String RESIDENT_TAG = "tog_ascension.floor_one.white_steel_eel";
    /**
     * Added by configureFloorTwoSea to mark sea-session eels.
     */
    public static final String FLOOR_TWO_RESIDENT_TAG = "tog_ascension.floor_two_sea.white_steel_eel";

    /**
     * NBT keys for m_7380_ and m_7378_; home and session are written only when set, but the repel
     * time and origin are written on every save.
     */
    private static final String TAG_AQUARIUM_HOME = "TogAquariumHome";
    private static final String TAG_FLOOR_TWO_SESSION = "TogFloorTwoSeaSession";
    private static final String TAG_REPELLED_UNTIL = "TogFloorTwoRepelledUntil";
    private static final String TAG_REPEL_X = "TogFloorTwoRepelX";
    private static final String TAG_REPEL_Y = "TogFloorTwoRepelY";
    private static final String TAG_REPEL_Z = "TogFloorTwoRepelZ";

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.white_steel_eel.idle_swim");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("animation.white_steel_eel.swim");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("animation.white_steel_eel.bite");
    private static final RawAnimation STUN = RawAnimation.begin().thenPlay("animation.white_steel_eel.stun");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * When non-null and no session id is set, the eel is in aquarium mode: restricted damage and
     * targets, plus the tether pull in m_8119_.
     */
    @Nullable
    private BlockPos aquariumHome;
    /**
     * When non-null the eel is a floor-two sea eel; this takes precedence over aquariumHome in
     * isValidTestTarget and m_6673_, and gates isRepelled and repelFrom.
     */
    @Nullable
    private UUID floorTwoSessionId;
    /**
     * End of the current repel, on the scale of the level's m_46467_ value; repelFrom only raises
     * it, and loading clamps it to at least 0.
     */
    private long repelledUntil;
    /**
     * Point that RepelledGoal flees from; saved as three doubles.
     */
    private Vec3 repelOrigin = Vec3.f_82478_;

    public WhiteSteelEelEntity(EntityType<? extends WhiteSteelEelEntity> entityType, Level level) {
        super(entityType, level);
        this.f_21364_ = 0;
        // These swimming move and look controls replace the ones set by the superclass
        // constructor.
        this.f_21342_ = new SmoothSwimmingMoveControl(this, 45, 8, 0.035F, 0.08F, true);
        this.f_21365_ = new SmoothSwimmingLookControl(this, 8);
        this.m_21530_();
        this.m_21553_(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 180.0)
                .m_22268_(Attributes.f_22284_, 12.0)
                .m_22268_(Attributes.f_22281_, 16.0)
                .m_22268_(Attributes.f_22279_, 1.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22278_, 0.9);
    }

    @Override
    protected void m_8099_() {
        // Priority 0 with MOVE, LOOK and TARGET flags lets the flee goal take the controls the
        // bite goal (priority 1, MOVE and LOOK) and the swim and look goals need whenever
        // isRepelled holds.
        this.f_21345_.m_25352_(0, new RepelledGoal(this));
        this.f_21345_.m_25352_(1, new TelegraphedBiteGoal(this, 1.2));
        this.f_21345_.m_25352_(4, new RandomSwimmingGoal(this, 0.9, 32));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 12.0F));
        // The predicate passes candidates through isValidTestTarget, so automatic targeting
        // follows the same mode rules as the bite goal and m_6779_.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                target -> this.isValidTestTarget(target)));
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new WaterBoundPathNavigation(this, level);
    }

    /**
     * Setting a home turns on aquarium mode unless a session id is also present.
     */
    public void setAquariumHome(BlockPos home) {
        this.aquariumHome = home.m_7949_();
    }

    /**
     * The session id must be set for the sea rules to apply; the home given here then serves only
     * the tether in m_8119_, because the session check comes first in both targeting and damage.
     */
    public void configureFloorTwoSea(UUID sessionId, BlockPos home) {
        this.floorTwoSessionId = sessionId;
        setAquariumHome(home);
        this.m_20049_(FLOOR_TWO_RESIDENT_TAG);
        this.m_21530_();
    }

    /**
     * False when expectedSession is null, and also for an eel with no session, since equals(null)
     * is false.
     */
    public boolean belongsToFloorTwoSession(UUID expectedSession) {
        return expectedSession != null && expectedSession.equals(this.floorTwoSessionId);
    }

    public boolean isFloorTwoSeaResident() {
        return this.floorTwoSessionId != null;
    }

    /**
     * Always false without a session, even if a loaded repelledUntil is large. Example: with
     * repelledUntil 1200, level time 1150 gives true and 1200 gives false.
     */
    public boolean isRepelled() {
        return this.floorTwoSessionId != null && this.m_9236_().m_46467_() < this.repelledUntil;
    }

    /**
     * Eels outside a sea session ignore repels. Math.max keeps the later end point (an active 1200
     * stays when 1100 arrives), but the origin is always replaced. The target and path are cleared
     * before the stun plays.
     */
    public void repelFrom(Vec3 source, long until) {
        if (this.floorTwoSessionId == null) {
            return;
        }
        this.repelOrigin = source;
        this.repelledUntil = Math.max(this.repelledUntil, until);
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        triggerStunAnimation();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return;
        }
        // A sea eel checks every tick that its session is still live; if not, it calls m_146870_
        // and skips the rest of the tick.
        if (this.floorTwoSessionId != null && !FloorTwoSeaTestService.isLiveSession(this.m_9236_().m_7654_(), this.floorTwoSessionId)) {
            this.m_146870_();
            return;
        }
        // Drops a target that has become invalid, for example a player who left the test, or any
        // target while repelled.
        LivingEntity target = this.m_5448_();
        if (target != null && (isRepelled() || !isValidTestTarget(target))) {
            this.m_6710_(null);
            this.m_21573_().m_26573_();
        }
        // Puxa a enguia de volta quando ela se afasta demais do aquário.
        if (this.aquariumHome != null) {
            // The horizontal gap is measured from a point with the eel's x and z but the home's y,
            // so height does not count in it. Either limit (196 horizontal, 10 vertical) re-issues
            // a move to home at speed 1.25 on every tick it is exceeded; for example, home y 60
            // and eel y 71.5 gives 11.5 and triggers the pull.
            Vec3 home = Vec3.m_82512_(this.aquariumHome);
            double horizontalDistance = new Vec3(this.m_20185_(), home.f_82480_, this.m_20189_()).m_82557_(home);
            double verticalDistance = Math.abs(this.m_20186_() - home.f_82480_);
            if (horizontalDistance > 196.0 || verticalDistance > 10.0) {
                this.m_21573_().m_26519_(home.f_82479_, home.f_82480_, home.f_82481_, 1.25);
            }
        }
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // The mode check runs first, so the parent check is reached only for allowed players.
        return isValidTestTarget(target) && super.m_6779_(target);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // A sea eel returns true for every source, whoever the attacker; an eel with neither mode
        // uses the parent rule.
        if (this.floorTwoSessionId != null) {
            return true;
        }
        if (this.aquariumHome == null) {
            return super.m_6673_(source);
        }
        // No aquário, só o dono do teste ativo consegue ferir a enguia.
        Entity attacker = source.m_7639_();
        if (!(attacker instanceof ServerPlayer serverPlayer) || !isTestActive(serverPlayer)) {
            return true;
        }
        return super.m_6673_(source);
    }

    @Override
    public boolean m_6785_(double distanceSquared) {
        return false;
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    protected void m_6229_(int airSupply) {
        this.m_20301_(this.m_6062_());
    }

    @Override
    public void m_7023_(Vec3 travelVector) {
        // When both checks pass, the input is applied at m_6113_ speed, the eel moves by its
        // motion vector, and that vector is then scaled by 0.9, so 0.5 decays to 0.45 and then
        // 0.405. With no target, an extra -0.002 on y each tick makes it sink slowly.
        if (this.m_21515_() && this.m_20069_()) {
            this.m_19920_(this.m_6113_(), travelVector);
            this.m_6478_(MoverType.SELF, this.m_20184_());
            this.m_20256_(this.m_20184_().m_82490_(0.9));
            if (this.m_5448_() == null) {
                this.m_20256_(this.m_20184_().m_82520_(0.0, -0.002, 0.0));
            }
        } else {
            super.m_7023_(travelVector);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.aquariumHome != null) {
            tag.m_128356_(TAG_AQUARIUM_HOME, this.aquariumHome.m_121878_());
        }
        if (this.floorTwoSessionId != null) {
            tag.m_128362_(TAG_FLOOR_TWO_SESSION, this.floorTwoSessionId);
        }
        tag.m_128356_(TAG_REPELLED_UNTIL, this.repelledUntil);
        tag.m_128347_(TAG_REPEL_X, this.repelOrigin.f_82479_);
        tag.m_128347_(TAG_REPEL_Y, this.repelOrigin.f_82480_);
        tag.m_128347_(TAG_REPEL_Z, this.repelOrigin.f_82481_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Type id 4 is the NBT long type, matching the long that m_7380_ writes from m_121878_.
        if (tag.m_128425_(TAG_AQUARIUM_HOME, 4)) {
            this.aquariumHome = BlockPos.m_122022_(tag.m_128454_(TAG_AQUARIUM_HOME));
        }
        // A missing session key resets the eel to non-session mode, instead of keeping any earlier
        // value.
        this.floorTwoSessionId = tag.m_128403_(TAG_FLOOR_TWO_SESSION) ? tag.m_128342_(TAG_FLOOR_TWO_SESSION) : null;
        // Negative stored values are clamped to 0.
        this.repelledUntil = Math.max(0L, tag.m_128454_(TAG_REPELLED_UNTIL));
        this.repelOrigin = new Vec3(tag.m_128459_(TAG_REPEL_X), tag.m_128459_(TAG_REPEL_Y), tag.m_128459_(TAG_REPEL_Z));
    }

    public void triggerStunAnimation() {
        triggerAnim("action", "stun");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Locomotion switches between SWIM and IDLE as the eel moves. Bite and stun share the
        // single action controller, which returns STOP unless one of them is triggered.
        controllers.add(
                new AnimationController<>(this, "locomotion", 6,
                        state -> state.setAndContinue(state.isMoving() ? SWIM : IDLE)),
                new AnimationController<WhiteSteelEelEntity>(this, "action", 1, state -> PlayState.STOP)
                        .triggerableAnim("bite", BITE)
                        .triggerableAnim("stun", STUN)
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    private static boolean isTestActive(ServerPlayer player) {
        return FloorOneBallTestService.isActiveOwner(player);
    }

    /**
     * Checks run in this order: session, then aquarium, then the default rule. A null target fails
     * the instanceof test, so callers may pass m_5448_() directly. The default rule requires
     * m_6084_ to be true and m_7500_ and m_5833_ to be false.
     */
    private boolean isValidTestTarget(LivingEntity target) {
        if (!(target instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        if (this.floorTwoSessionId != null) {
            return FloorTwoSeaTestService.isActiveParticipant(serverPlayer, this.floorTwoSessionId);
        }
        if (this.aquariumHome != null) {
            return isTestActive(serverPlayer);
        }
        return serverPlayer.m_6084_() && !serverPlayer.m_7500_() && !serverPlayer.m_5833_();
    }

    /**
     * While isRepelled holds, this goal re-aims each tick at a point 18 units further from
     * repelOrigin. It has no stop hook, so the other goals resume once the repel time passes.
     */
    private static final class RepelledGoal extends Goal {
        private final WhiteSteelEelEntity eel;

        private RepelledGoal(WhiteSteelEelEntity eel) {
            this.eel = eel;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            return this.eel.isRepelled();
        }

        @Override
        public boolean m_8045_() {
            return this.eel.isRepelled();
        }

        @Override
        public void m_8037_() {
            // Example: eel at (10, 60, 0) and origin (4, 60, 0) give away (6, 0, 0) and a
            // destination of (28, 60, 0). When the eel is almost on the origin, the fixed (1,
            // 0.12, 0) direction gives the normalisation a usable vector.
            Vec3 away = this.eel.m_20182_().m_82546_(this.eel.repelOrigin);
            if (away.m_82556_() < 0.01) {
                away = new Vec3(1.0, 0.12, 0.0);
            }
            Vec3 destination = this.eel.m_20182_().m_82549_(away.m_82541_().m_82490_(18.0));
            this.eel.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.45);
        }
    }

    /**
     * Bite cycle: once in reach with no recovery left, the eel stops and counts down 10 ticks,
     * strikes on the last one only if the target is still in reach, visible to m_142582_ and
     * valid, then waits 30 ticks of recovery before it may chase or telegraph again.
     */
    private static final class TelegraphedBiteGoal extends Goal {
        private static final int TELEGRAPH_TICKS = 10;
        private static final int RECOVERY_TICKS = 30;

        private final WhiteSteelEelEntity eel;
        private final double speedModifier;
        private int telegraphTicks;
        private int recoveryTicks;

        private TelegraphedBiteGoal(WhiteSteelEelEntity eel, double speedModifier) {
            this.eel = eel;
            this.speedModifier = speedModifier;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return !this.eel.isRepelled() && this.eel.isValidTestTarget(this.eel.m_5448_());
        }

        @Override
        public boolean m_8045_() {
            // isValidTestTarget is false for null, so target.m_6084_() is only reached with a real
            // target; the 32 * 32 bound compares against m_20280_ directly.
            LivingEntity target = this.eel.m_5448_();
            return !this.eel.isRepelled()
                    && this.eel.isValidTestTarget(target)
                    && target.m_6084_()
                    && this.eel.m_20280_(target) <= 32.0 * 32.0;
        }

        @Override
        public void m_8041_() {
            // Only the telegraph is reset; any remaining recovery carries over into the next
            // activation.
            this.telegraphTicks = 0;
            this.eel.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = this.eel.m_5448_();
            if (!this.eel.isValidTestTarget(target)) {
                return;
            }
            this.eel.m_21563_().m_24960_(target, 30.0F, 20.0F);
            if (this.recoveryTicks > 0) {
                this.recoveryTicks--;
            }
            double distanceSquared = this.eel.m_20280_(target);
            // Reach adds 1.2 times the eel's m_20205_ to the target's. For example, 1.0 and 0.6
            // give 1.8, so a distance squared of 3.0 is within 3.24.
            double reach = this.eel.m_20205_() * 1.2 + target.m_20205_();
            // Mordida telegrafada: para, anima e só acerta ao fim da contagem se o alvo seguir no alcance.
            if (this.telegraphTicks > 0) {
                this.eel.m_21573_().m_26573_();
                this.telegraphTicks--;
                // If the target moved out of reach or out of sight, no recovery is set, so the
                // next tick may start a new telegraph at once.
                if (this.telegraphTicks == 0 && distanceSquared <= reach * reach && this.eel.m_142582_(target)
                        && this.eel.isValidTestTarget(target)) {
                    this.eel.m_7327_(target);
                    this.recoveryTicks = RECOVERY_TICKS;
                }
                return;
            }
            // During recovery the eel neither chases nor telegraphs; it only keeps looking at the
            // target until the counter reaches 0.
            if (distanceSquared <= reach * reach && this.recoveryTicks == 0) {
                this.eel.m_21573_().m_26573_();
                this.telegraphTicks = TELEGRAPH_TICKS;
                this.eel.triggerAnim("action", "bite");
            } else if (this.recoveryTicks == 0) {
                this.eel.m_21573_().m_5624_(target, this.speedModifier);
            }
        }
    }
}
