/*
 * Runs a swimming sea creature whose kind (one of six profiles in SeaShinheuhKind) sets its
 * hitbox, stats, speed, name and behaviour. Each creature is either bound to a session run by
 * FloorTwoSeaTestService or spawned standalone, and that choice decides whom it hunts and whether
 * it can be hurt. The server tick discards it once its session ends, retargets aggressive kinds,
 * and steers it home when it leaves the swim volume. Three custom goals drive it: aggressive kinds
 * stalk, telegraph and strike, they flee after repelFrom, and the lumenfish dims and dodges nearby
 * participants. Kind and dim state are synced to clients for sizing and GeckoLib animation, and
 * session, home, index and repel state are saved with the entity.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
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

public final class FloorTwoSeaShinheuhEntity extends WaterAnimal implements GeoEntity {
    /**
     * Scoreboard tag that configure adds to every session-spawned creature.
     */
    public static final String RESIDENT_TAG = "tog_ascension.floor_two_sea.resident";
    private static final String TAG_KIND = "TogSeaKind";
    private static final String TAG_STANDALONE = "TogSeaStandalone";
    private static final String TAG_SESSION = "TogSeaSession";
    private static final String TAG_HOME = "TogSeaHome";
    private static final String TAG_INDEX = "TogSeaIndex";
    private static final String TAG_REPELLED_UNTIL = "TogRepelledUntil";
    private static final String TAG_REPEL_X = "TogRepelX";
    private static final String TAG_REPEL_Y = "TogRepelY";
    private static final String TAG_REPEL_Z = "TogRepelZ";

    /**
     * Stores the kind's ordinal, so clients can size and render it. Saves use the constant's name
     * instead, so reordering the enum changes only this live value.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(
            FloorTwoSeaShinheuhEntity.class, EntityDataSerializers.f_135028_
    );
    /**
     * Set only while LumenEvasionGoal is running. applyKindProfile clears it.
     */
    private static final EntityDataAccessor<Boolean> DIMMED = SynchedEntityData.m_135353_(
            FloorTwoSeaShinheuhEntity.class, EntityDataSerializers.f_135035_
    );
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.floor_two_sea.idle");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("animation.floor_two_sea.swim");
    private static final RawAnimation ATTACK =
            RawAnimation.begin().thenPlay("animation.floor_two_sea.attack");
    private static final RawAnimation REPELLED =
            RawAnimation.begin().thenPlay("animation.floor_two_sea.repelled");
    private static final RawAnimation CAPTURE =
            RawAnimation.begin().thenPlay("animation.floor_two_sea.capture");
    /**
     * Ticks between the start of a capture and the discard, long enough for the capture animation
     * to play.
     */
    private static final int CAPTURE_DESPAWN_DELAY_TICKS = 30;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private UUID sessionId;
    @Nullable
    private BlockPos home;
    private int spawnIndex;
    private boolean standalone;
    private long repelledUntil;
    private Vec3 repelOrigin = Vec3.f_82478_;
    private int targetRefresh;
    /**
     * Long.MIN_VALUE means no capture has begun. Any other value is the game tick at which the
     * server tick discards the creature.
     */
    private long captureDiscardAt = Long.MIN_VALUE;

    /**
     * Gives no experience, installs smooth swimming controls, keeps the creature from despawning
     * and stops it picking up items.
     */
    public FloorTwoSeaShinheuhEntity(EntityType<? extends FloorTwoSeaShinheuhEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.f_21342_ = new SmoothSwimmingMoveControl(this, 35, 8, 0.05F, 0.1F, true);
        this.f_21365_ = new SmoothSwimmingLookControl(this, 12);
        m_21530_();
        m_21553_(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 260.0)
                .m_22268_(Attributes.f_22284_, 12.0)
                .m_22268_(Attributes.f_22281_, 22.0)
                .m_22268_(Attributes.f_22279_, 1.15)
                .m_22268_(Attributes.f_22277_, 42.0)
                .m_22268_(Attributes.f_22278_, 0.82);
    }

    @Override
    protected void m_8097_() {
        // Registers the synced defaults before any kind is applied, so a fresh entity reads as an
        // undimmed UNDERWATER_FISH.
        super.m_8097_();
        f_19804_.m_135372_(KIND, SeaShinheuhKind.UNDERWATER_FISH.ordinal());
        f_19804_.m_135372_(DIMMED, false);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // A kind change arriving on the client must resize the hitbox there too, because
        // getDimensions reads the synced kind.
        super.m_7350_(key);
        if (KIND.equals(key)) {
            m_6210_();
        }
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win. Fleeing at priority 0 needs the MOVE, LOOK and TARGET flags, so it
        // pre-empts hunting and evasion, and random swimming at priority 4 fills any idle time.
        f_21345_.m_25352_(0, new RepelledGoal(this));
        f_21345_.m_25352_(1, new TacticalPredatorGoal(this));
        f_21345_.m_25352_(1, new LumenEvasionGoal(this));
        f_21345_.m_25352_(4, new RandomSwimmingGoal(this, 0.82, 28));
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new WaterBoundPathNavigation(this, level);
    }

    /**
     * Binds a freshly spawned creature to a session. Negative indices are clamped to 0, and home
     * is copied as an immutable position.
     */
    public void configure(SeaShinheuhKind kind, UUID sessionId, int spawnIndex, BlockPos home) {
        applyKindProfile(kind, true);
        this.sessionId = sessionId;
        this.standalone = false;
        this.spawnIndex = Math.max(0, spawnIndex);
        this.home = home.m_7949_();
        m_20049_(RESIDENT_TAG);
    }

    /**
     * Resets the kind-dependent state: the synced kind, the dim flag, glowing (lumenfish only),
     * the name and the health, attack and speed base values. When fullHealth is false, current
     * health is capped at the new maximum instead of refilled, which keeps health that was already
     * loaded.
     */
    private void applyKindProfile(SeaShinheuhKind kind, boolean fullHealth) {
        setKind(kind);
        f_19804_.m_135381_(DIMMED, false);
        m_146915_(kind == SeaShinheuhKind.SHINSU_LUMENFISH);
        m_6593_(Component.m_237115_("entity.tog_ascension." + kind.path()));
        m_20340_(false);
        AttributeInstance health = m_21051_(Attributes.f_22276_);
        AttributeInstance attack = m_21051_(Attributes.f_22281_);
        AttributeInstance speed = m_21051_(Attributes.f_22279_);
        if (health != null) {
            health.m_22100_(kind.health());
            m_21153_(fullHealth ? (float) kind.health() : Math.min(m_21223_(), (float) kind.health()));
        }
        if (attack != null) {
            attack.m_22100_(kind.damage());
        }
        if (speed != null) {
            // This switch expression covers all six kinds with no default, so a new kind will not
            // compile until it is given a speed.
            speed.m_22100_(switch (kind) {
                case BULL -> 1.25;
                case STRIPED_GROUND_PIG -> 1.18;
                case GIANT_MARSH_WORM -> 0.82;
                case SHINSU_LUMENFISH -> 1.12;
                case NET_DOLPHIN -> 0.95;
                case UNDERWATER_FISH -> 0.78;
            });
        }
    }

    /**
     * Writes exactly the keys that the save reader checks, so an entity loaded from this tag comes
     * up standalone with that kind and no session.
     */
    static void writeStandaloneSpawnData(CompoundTag tag, SeaShinheuhKind kind) {
        tag.m_128359_(TAG_KIND, kind.name());
        tag.m_128379_(TAG_STANDALONE, true);
    }

    public SeaShinheuhKind kind() {
        return SeaShinheuhKind.fromOrdinal(f_19804_.m_135370_(KIND));
    }

    public void setKind(SeaShinheuhKind kind) {
        f_19804_.m_135381_(KIND, kind.ordinal());
        // Resizes the hitbox on the side that makes the change. Clients resize through the
        // synced-data callback.
        m_6210_();
    }

    public @Nullable UUID sessionId() { return sessionId; }
    public int spawnIndex() { return spawnIndex; }
    public boolean isLumenDimmed() { return f_19804_.m_135370_(DIMMED); }
    /**
     * A null session never matches, so standalone creatures belong to none.
     */
    public boolean belongsTo(@Nullable UUID session) { return session != null && session.equals(sessionId); }

    public boolean isRepelled() {
        // Passive kinds are never repelled, whatever repelledUntil holds.
        return kind().aggressive() && m_9236_().m_46467_() < repelledUntil;
    }

    public void repelFrom(Vec3 origin, long untilTick) {
        if (!kind().aggressive()) return;
        this.repelOrigin = origin;
        // Takes the later deadline, so a short repel never cuts a longer one short. The target and
        // the path are cleared so pursuit stops at once.
        this.repelledUntil = Math.max(this.repelledUntil, untilTick);
        m_6710_(null);
        m_21573_().m_26573_();
        triggerAnim("action", "repelled");
    }

    public void beginCaptureSequence() {
        // Runs only for a lumenfish on the server. AI is switched off and motion zeroed so the
        // creature stays still for the 30-tick animation.
        if (kind() != SeaShinheuhKind.SHINSU_LUMENFISH || m_9236_().f_46443_) return;
        captureDiscardAt = m_9236_().m_46467_() + CAPTURE_DESPAWN_DELAY_TICKS;
        m_21557_(true);
        m_20256_(Vec3.f_82478_);
        triggerAnim("action", "capture");
    }

    public boolean isCaptureSequenceRunning() {
        return captureDiscardAt != Long.MIN_VALUE && m_9236_().m_46467_() < captureDiscardAt;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All lifecycle and targeting logic runs on the server. Clients only animate.
        if (m_9236_().f_46443_) return;
        // This check comes before the session checks. A captured lumenfish therefore survives its
        // session's captured state and is discarded only when its own delay ends.
        if (captureDiscardAt != Long.MIN_VALUE) {
            m_20256_(Vec3.f_82478_);
            if (m_9236_().m_46467_() >= captureDiscardAt) m_146870_();
            return;
        }
        // A creature with neither a session nor the standalone flag has no owner and is removed.
        if (sessionId == null && !standalone) {
            m_146870_();
            return;
        }
        if (sessionId != null && !FloorTwoSeaTestService.isLiveSession(m_9236_().m_7654_(), sessionId)) {
            m_146870_();
            return;
        }
        if (sessionId != null && kind() == SeaShinheuhKind.SHINSU_LUMENFISH
                && FloorTwoSeaTestService.targetCaptured(m_9236_().m_7654_(), sessionId)) {
            m_146870_();
            return;
        }
        // Retargets every 20 ticks, or at once when the current target stops qualifying. Session
        // creatures pick the nearest active participant within 42 blocks, and standalone ones pick
        // the nearest eligible player.
        if (kind().aggressive() && !isRepelled()) {
            if (--targetRefresh <= 0 || !validTarget(m_5448_())) {
                targetRefresh = 20;
                m_6710_(sessionId != null
                        ? FloorTwoSeaTestService.nearestActiveParticipant(this, sessionId, 42.0)
                        : nearestStandaloneTarget());
            }
        } else if (m_5448_() != null) {
            // Repelled or passive creatures drop any target they hold.
            m_6710_(null);
        }

        // Once the session's target is captured, net dolphins head for their guide point.
        if (sessionId != null && kind() == SeaShinheuhKind.NET_DOLPHIN
                && FloorTwoSeaTestService.targetCaptured(m_9236_().m_7654_(), sessionId)) {
            Vec3 orbit = FloorTwoSeaTestService.dolphinGuidePoint(sessionId, spawnIndex);
            m_21573_().m_26519_(orbit.f_82479_, orbit.f_82480_, orbit.f_82481_, 1.05);
        }
        // Issued after the guide-point move, so leaving the swim volume takes priority and the
        // creature heads for the centre of its home block.
        if (home != null && !FloorTwoSeaTestService.insideSwimVolume(m_20183_())) {
            Vec3 center = Vec3.m_82512_(home);
            m_21573_().m_26519_(center.f_82479_, center.f_82480_, center.f_82481_, 1.25);
        }
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Applies the same eligibility rules as target selection, on top of the base checks.
        return kind().aggressive() && validTarget(target) && super.m_6779_(target);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Only standalone creatures fall back to the normal invulnerability rules.
        return sessionId != null || !standalone || super.m_6673_(source);
    }

    @Override
    public boolean m_6785_(double distanceSq) {
        // Never despawns by distance, which matches the persistence set in the constructor.
        return false;
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    protected void m_6229_(int airSupply) {
        // Keeps air at its maximum every tick, so time spent out of water never drains it.
        m_20301_(m_6062_());
    }

    @Override
    public void m_7023_(Vec3 travelVector) {
        // When in water under server AI, applies its own swim physics: accelerate along the input
        // at the creature's speed, move, then damp velocity by 10% each tick. Without a target it
        // sinks by 0.0015 per tick, so idle creatures drift slowly down.
        if (m_21515_() && m_20069_()) {
            m_19920_(m_6113_(), travelVector);
            m_6478_(MoverType.SELF, m_20184_());
            m_20256_(m_20184_().m_82490_(0.9));
            if (m_5448_() == null) m_20256_(m_20184_().m_82520_(0.0, -0.0015, 0.0));
        } else {
            super.m_7023_(travelVector);
        }
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only the lumenfish handles interaction itself. Every other kind uses the default
        // handling.
        if (kind() != SeaShinheuhKind.SHINSU_LUMENFISH) return super.m_6071_(player, hand);
        // The client reports success at once, and the server decides the real result through
        // tryCapture.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        return player instanceof ServerPlayer serverPlayer
                && FloorTwoSeaTestService.tryCapture(serverPlayer, this)
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        SeaShinheuhKind kind = kind();
        // Size comes from the synced kind, so both sides agree once the kind is synced and
        // dimensions are refreshed.
        return EntityDimensions.m_20395_(kind.width(), kind.height());
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_(TAG_KIND, kind().name());
        // The session and home are written only when set. The reader uses whether those keys exist
        // to restore null.
        if (sessionId != null) tag.m_128362_(TAG_SESSION, sessionId);
        if (home != null) tag.m_128356_(TAG_HOME, home.m_121878_());
        tag.m_128405_(TAG_INDEX, spawnIndex);
        tag.m_128379_(TAG_STANDALONE, standalone);
        tag.m_128356_(TAG_REPELLED_UNTIL, repelledUntil);
        tag.m_128347_(TAG_REPEL_X, repelOrigin.f_82479_);
        tag.m_128347_(TAG_REPEL_Y, repelOrigin.f_82480_);
        tag.m_128347_(TAG_REPEL_Z, repelOrigin.f_82481_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Runs after the base reader has restored health, so passing false keeps that health and
        // caps it at the kind's maximum.
        applyKindProfile(SeaShinheuhKind.fromName(tag.m_128461_(TAG_KIND)), false);
        sessionId = tag.m_128403_(TAG_SESSION) ? tag.m_128342_(TAG_SESSION) : null;
        // A saved session always wins over the standalone flag.
        standalone = tag.m_128471_(TAG_STANDALONE) && sessionId == null;
        // Type id 4 is a long tag, so a home saved under another type is ignored.
        home = tag.m_128425_(TAG_HOME, 4) ? BlockPos.m_122022_(tag.m_128454_(TAG_HOME)) : null;
        spawnIndex = Math.max(0, tag.m_128451_(TAG_INDEX));
        repelledUntil = Math.max(0L, tag.m_128454_(TAG_REPELLED_UNTIL));
        repelOrigin = new Vec3(tag.m_128459_(TAG_REPEL_X), tag.m_128459_(TAG_REPEL_Y), tag.m_128459_(TAG_REPEL_Z));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Locomotion blends over 5 ticks between swim and idle. The action controller plays
        // nothing by itself and runs only the named animations that triggerAnim fires.
        controllers.add(
                new AnimationController<>(this, "locomotion", 5, state ->
                        state.setAndContinue(state.isMoving() ? SWIM : IDLE)),
                new AnimationController<>(this, "action", 1, state -> PlayState.STOP)
                        .triggerableAnim("attack", ATTACK)
                        .triggerableAnim("repelled", REPELLED)
                        .triggerableAnim("capture", CAPTURE)
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * Only living server players qualify. Session creatures accept only active participants of
     * their session, and standalone ones accept anyone not in creative or spectator mode.
     */
    private boolean validTarget(@Nullable LivingEntity candidate) {
        if (!(candidate instanceof ServerPlayer player) || !player.m_6084_()) return false;
        if (sessionId != null) return FloorTwoSeaTestService.isActiveParticipant(player, sessionId);
        return standalone && !player.m_7500_() && !player.m_5833_();
    }

    private @Nullable ServerPlayer nearestStandaloneTarget() {
        // Searches a box grown by 42 blocks and keeps the player closest by squared distance.
        return m_9236_().m_6443_(ServerPlayer.class, m_20191_().m_82400_(42.0), this::validTarget)
                .stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
    }

    /**
     * Flees from repelOrigin for as long as isRepelled holds.
     */
    private static final class RepelledGoal extends Goal {
        private final FloorTwoSeaShinheuhEntity mob;

        private RepelledGoal(FloorTwoSeaShinheuhEntity mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
        }

        @Override public boolean m_8036_() { return mob.isRepelled(); }
        @Override public boolean m_8045_() { return mob.isRepelled(); }

        @Override
        public void m_8037_() {
            // The fallback direction applies when the creature sits on the repel origin, where
            // normalising a zero vector would be meaningless.
            Vec3 away = mob.m_20182_().m_82546_(mob.repelOrigin);
            if (away.m_82556_() < 0.01) away = new Vec3(1.0, 0.15, 0.0);
            away = away.m_82541_();
            // Aims 14 blocks further out horizontally. The marsh worm aims 3.36 blocks down (-0.42
            // × 8) and other kinds 1.44 blocks up.
            double vertical = mob.kind() == SeaShinheuhKind.GIANT_MARSH_WORM ? -0.42 : 0.18;
            Vec3 destination = mob.m_20182_().m_82520_(away.f_82479_ * 14.0, vertical * 8.0, away.f_82481_ * 14.0);
            mob.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.45);
        }
    }

    /**
     * Lets a session-bound lumenfish dim and swim away from the nearest visible active
     * participant.
     */
    private static final class LumenEvasionGoal extends Goal {
        private final FloorTwoSeaShinheuhEntity fish;
        @Nullable private ServerPlayer threat;

        private LumenEvasionGoal(FloorTwoSeaShinheuhEntity fish) {
            this.fish = fish;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (fish.kind() != SeaShinheuhKind.SHINSU_LUMENFISH || fish.sessionId == null) return false;
            // Caches the threat so the continue check and tick follow the same player.
            threat = FloorTwoSeaTestService.nearestVisibleActiveParticipant(fish, fish.sessionId, 15.0);
            return threat != null;
        }

        @Override
        public boolean m_8045_() {
            // Keeps evading while the threat still qualifies, stays in sight and is within 22
            // blocks. That range is wider than the 15-block start range, so the fish does not
            // flicker between on and off near the edge.
            return threat != null && fish.validTarget(threat) && fish.m_142582_(threat)
                    && fish.m_20280_(threat) < 22.0 * 22.0;
        }

        @Override public void m_8056_() { fish.f_19804_.m_135381_(DIMMED, true); }
        @Override public void m_8041_() { fish.f_19804_.m_135381_(DIMMED, false); threat = null; }

        @Override
        public void m_8037_() {
            if (threat == null) return;
            // Points away from the threat. When the two overlap, the fish falls back to +Z.
            Vec3 away = fish.m_20182_().m_82546_(threat.m_20182_());
            if (away.m_82556_() < 0.01) away = new Vec3(0.0, 0.0, 1.0);
            away = away.m_82541_();

            // Even and odd spawn indices veer to opposite sides of the threat.
            double coverSide = (fish.spawnIndex & 1) == 0 ? 5.0 : -5.0;
            // Adds 15 blocks straight away plus 5 blocks sideways, using the away vector rotated a
            // quarter turn. For away (1,0,0) at an even index the offset is (15, y, 5). Vertically
            // it moves against the threat: a threat 10 blocks above clamps to 4, so the fish drops
            // 2.6 blocks.
            Vec3 cover = fish.m_20182_().m_82520_(
                    away.f_82479_ * 15.0 - away.f_82481_ * coverSide,
                    Mth.m_14008_(threat.m_20186_() - fish.m_20186_(), -4.0, 4.0) * -0.65,
                    away.f_82481_ * 15.0 + away.f_82479_ * coverSide
            );
            fish.m_21573_().m_26519_(cover.f_82479_, cover.f_82480_, cover.f_82481_, 1.30);
        }
    }

    /**
     * Runs a pursue, telegraph, strike and recover cycle against the current target of an
     * aggressive kind.
     */
    private static final class TacticalPredatorGoal extends Goal {
        private final FloorTwoSeaShinheuhEntity mob;
        private int telegraphTicks;
        private int recoveryTicks;

        private TacticalPredatorGoal(FloorTwoSeaShinheuhEntity mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return mob.kind().aggressive() && !mob.isRepelled() && mob.validTarget(mob.m_5448_());
        }

        @Override public boolean m_8045_() {
            // Gives up once the target is more than 48 blocks away, even if it still qualifies.
            return m_8036_() && mob.m_20280_(mob.m_5448_()) <= 48.0 * 48.0;
        }

        /**
         * Stopping clears a pending telegraph but leaves recoveryTicks counting.
         */
        @Override public void m_8041_() { telegraphTicks = 0; mob.m_21573_().m_26573_(); }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (!mob.validTarget(target)) return;
            mob.m_21563_().m_24960_(target, 35.0F, 28.0F);
            if (recoveryTicks > 0) recoveryTicks--;
            // Within 11 blocks, and outside a telegraph, the marsh worm adds 0.075 per tick to the
            // target's velocity towards itself.
            if (mob.kind() == SeaShinheuhKind.GIANT_MARSH_WORM && mob.m_20280_(target) <= 11.0 * 11.0
                    && telegraphTicks == 0) {
                Vec3 traction = mob.m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(0.075);
                target.m_20256_(target.m_20184_().m_82549_(traction));
            }
            double reach = switch (mob.kind()) {
                case BULL -> 3.4;
                case STRIPED_GROUND_PIG -> 3.1;
                case GIANT_MARSH_WORM -> 4.8;
                default -> 2.0;
            };
            // While telegraphing, the creature holds still and counts down. On the last tick it
            // strikes only if the target is still within reach, in sight and valid.
            if (telegraphTicks > 0) {
                mob.m_21573_().m_26573_();
                telegraphTicks--;
                if (telegraphTicks == 0) {
                    if (mob.m_20280_(target) <= reach * reach && mob.m_142582_(target) && mob.validTarget(target)) {
                        mob.m_7327_(target);
                        Vec3 push = target.m_20182_().m_82546_(mob.m_20182_()).m_82541_()
                                .m_82490_(mob.kind() == SeaShinheuhKind.BULL ? 1.25 : 0.72);
                        target.m_5997_(push.f_82479_, 0.25, push.f_82481_);
                        // Recovery begins only after a hit that lands. A miss leaves recoveryTicks
                        // at 0, so a new telegraph can start on the next tick.
                        recoveryTicks = mob.kind() == SeaShinheuhKind.BULL ? 34 : 28;
                    }
                }
                return;
            }
            // Reach is compared squared. A bull at 3.4 reach winds up once within 11.56 squared
            // distance, taking 9 ticks against 13 for other kinds.
            if (mob.m_20280_(target) <= reach * reach && recoveryTicks == 0) {
                telegraphTicks = mob.kind() == SeaShinheuhKind.BULL ? 9 : 13;
                mob.triggerAnim("action", "attack");
                return;
            }
            // During recovery no new path is issued, so the creature does not close in again right
            // after a strike.
            if (recoveryTicks > 0) return;

            Vec3 targetVelocity = target.m_20184_();
            // Aims ahead of the target by its velocity times 8 ticks for a bull, or 4 for other
            // kinds.
            double lead = mob.kind() == SeaShinheuhKind.BULL ? 8.0 : 4.0;
            Vec3 predicted = target.m_20182_().m_82549_(targetVelocity.m_82490_(lead));
            // The pig adds 28% of its distance to the target sideways, with the side chosen by
            // spawn-index parity, and aims 1.6 blocks low. For a target 10 blocks away along +X at
            // an even index, that shifts the aim 2.8 blocks along +Z.
            if (mob.kind() == SeaShinheuhKind.STRIPED_GROUND_PIG) {
                Vec3 flank = target.m_20182_().m_82546_(mob.m_20182_());
                double side = (mob.spawnIndex & 1) == 0 ? 1.0 : -1.0;
                predicted = predicted.m_82520_(-flank.f_82481_ * 0.28 * side, -1.6, flank.f_82479_ * 0.28 * side);
            } else if (mob.kind() == SeaShinheuhKind.GIANT_MARSH_WORM) {
                predicted = predicted.m_82520_(0.0, -4.5, 0.0);
            }
            mob.m_21573_().m_26519_(predicted.f_82479_, predicted.f_82480_, predicted.f_82481_,
                    mob.kind() == SeaShinheuhKind.BULL ? 1.36 : 1.08);
        }
    }
}
