/*
 * Implements the Regular mob: a fighter with capped stats, a synced identity (position, variant,
 * visual scale), a downed state in place of death, tournament battle and squad membership, and a
 * Shinsoo profile derived per UUID. Combat runs through RegularSkillGoal, which alternates basic
 * strikes with techniques picked round-robin by nextTechnique and recorded in the shared cooldown
 * map. m_6779_, m_7307_ and m_6469_ apply battle rules that FloorTwoProgressionService decides. A
 * lethal hit calls enterDownedState, and the Regular then stays at 1 health until another accepted
 * hit or the 600-tick timer in m_8119_ reaches finishDowned, which credits the kill once.
 * enforceHardCaps and restoreProfileWeapon run at spawn, on load and periodically, and saving
 * writes a versioned compound that a newer-version record replaces whole.
 */
package br.com.zalrerix.tog.entity.regular;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.entity.alliance.AllianceOutlineKey;
import br.com.zalrerix.tog.entity.alliance.AllianceOutlineParticipant;
import br.com.zalrerix.tog.entity.alliance.AllianceOutlineService;
import br.com.zalrerix.tog.entity.regular.card.RegularCardService;
import br.com.zalrerix.tog.skill.ClassXpService;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoProgressionService;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipService;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class RegularEntity extends PathfinderMob implements GeoEntity, AllianceOutlineParticipant {
    /**
     * Written into every saved record; m_7378_ keeps a record with a higher stored version
     * untouched, and reads the Shinsoo profile and trial state only from records at version 4 or
     * later.
     */
    public static final int DATA_VERSION = 4;
    /**
     * The six caps serve both as the base values in createAttributes and as the limits
     * enforceHardCaps re-applies, so changing one changes the spawn value and the periodic clamp
     * together.
     */
    public static final double MAX_HEALTH_CAP = 18.0D;
    public static final double ATTACK_DAMAGE_CAP = 3.0D;
    public static final double ARMOR_CAP = 2.0D;
    public static final double MOVEMENT_SPEED_CAP = 0.25D;
    public static final double FOLLOW_RANGE_CAP = 20.0D;
    public static final double KNOCKBACK_RESISTANCE_CAP = 0.10D;
    /** Range of the random visual scale. */
    public static final float MIN_VISUAL_SCALE = 0.94F;
    public static final float MAX_VISUAL_SCALE = 1.06F;
    /**
     * Added to every Regular through m_20049_ in the constructor.
     */
    public static final String NO_CAMPAIGN_CREDIT_TAG = "tog_ascension.no_campaign_credit";
    /** Data-driven list of entity types Regulars will not target. */
    public static final TagKey<EntityType<?>> PROTECTED_TARGETS = TagKey.m_203882_(Registries.f_256939_,
            TogAscension.id("regular_protected_targets"));

    /**
     * Root key of the Regular's own compound inside the entity record; the other TAG_ keys live
     * inside it, except the five attribute keys and the gift key, which live in the nested profile
     * compound.
     */
    private static final String TAG_ROOT = "TogRegular";
    private static final String TAG_VERSION = "dataVersion";
    private static final String TAG_POSITION = "positionId";
    private static final String TAG_VARIANT = "variantId";
    private static final String TAG_COOLDOWNS = "cooldowns";
    private static final String TAG_SKILL = "skillId";
    private static final String TAG_UNTIL = "until";
    private static final String TAG_GLOBAL_UNTIL = "globalUntil";
    private static final String TAG_SCALE = "scale";
    private static final String TAG_DOWNED = "downed";
    private static final String TAG_BATTLE_ID = "battleId";
    private static final String TAG_SQUAD_ID = "squadId";
    private static final String TAG_ALLIED_PLAYER = "alliedPlayer";
    private static final String TAG_DOWNED_BY = "downedBy";
    private static final String TAG_DOWNED_AT = "downedAt";
    private static final String TAG_KILLS = "tournamentKills";
    private static final String TAG_REWARD_RANK = "rewardRank";
    private static final String TAG_SHINSOO_PROFILE = "shinsooProfile";
    private static final String TAG_SHINSOO_TRIAL_STATE = "shinsooTrialState";
    private static final String TAG_SHINSOO_VITALITY = "vitality";
    private static final String TAG_SHINSOO_WILLPOWER = "willpower";
    private static final String TAG_SHINSOO_CAPACITY = "capacity";
    private static final String TAG_SHINSOO_CONTROL = "control";
    private static final String TAG_SHINSOO_RESISTANCE = "resistance";
    private static final String TAG_SHINSOO_EXCEPTIONAL_GIFT = "exceptionalResistanceGift";
    /**
     * Inclusive bounds for each Shinsoo attribute, 11 possible values from 6 to 16, enforced by
     * the ShinsooProfile constructor.
     */
    private static final int SHINSOO_ATTRIBUTE_MIN = 6;
    private static final int SHINSOO_ATTRIBUTE_MAX = 16;
    /**
     * Health a downed Regular is held at; m_8119_ pulls health back down to it on each tick while
     * downed.
     */
    private static final float DOWNED_HEALTH = 1.0F;
    /** A downed Regular is finished off after this many ticks. */
    private static final long DOWNED_DECISION_TICKS = 20L * 30L;
    /**
     * Upper bound on how far ahead a loaded cooldown may end, 72,000 ticks, applied by
     * clampCooldown.
     */
    private static final long MAX_PERSISTED_COOLDOWN_TICKS = 20L * 60L * 60L;
    /**
     * Squared distances avoid square roots: 128 blocks to keep pursuing, and 3.2 blocks (10.24
     * squared) for the basic weapon strike.
     */
    private static final double MAX_PURSUIT_DISTANCE_SQR = 128.0D * 128.0D;
    private static final double BASIC_WEAPON_RANGE_SQR = 3.2D * 3.2D;
    /**
     * Minimum ticks between basic weapon strikes in RegularSkillGoal.
     */
    private static final int BASIC_WEAPON_COOLDOWN_TICKS = 24;
    /**
     * Horizontal reach of the search box in alertNearbyAllies; the vertical reach there is 6.
     */
    private static final double ALLY_DEFENSE_RANGE = 16.0D;
    /**
     * System id that scopes outline keys, so squads from different battles get separate keys.
     */
    private static final ResourceLocation OUTLINE_ALLIANCE_SYSTEM = TogAscension.id("regular_squad_outline");

    /**
     * Synced values whose defaults are set in m_8097_. Position and variant are stored as id
     * strings and parsed back on every read, falling back to FISHERMAN and VARIANT_01.
     */
    private static final EntityDataAccessor<String> POSITION_ID = SynchedEntityData.m_135353_(RegularEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> VARIANT_ID = SynchedEntityData.m_135353_(RegularEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.m_135353_(RegularEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DOWNED = SynchedEntityData.m_135353_(RegularEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Zero means no outline color; setAllianceOutlineColor stores only values from 1 to 0xFFFFFF.
     */
    private static final EntityDataAccessor<Integer> OUTLINE_COLOR = SynchedEntityData.m_135353_(RegularEntity.class, EntityDataSerializers.f_135028_);

    /**
     * The thenLoop clips drive the locomotion controller; the thenPlay ones are one-shots
     * triggered by name on the action controller.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.regular.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.regular.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.regular.run");
    private static final RawAnimation TALK = RawAnimation.begin().thenPlay("animation.regular.talk");
    private static final RawAnimation MELEE = RawAnimation.begin().thenPlay("animation.regular.melee");
    private static final RawAnimation CAST = RawAnimation.begin().thenPlay("animation.regular.cast");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("animation.regular.hurt");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlay("animation.regular.death");
    private static final RawAnimation DOWNED_ANIMATION = RawAnimation.begin().thenLoop("animation.regular.downed");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Maps a skill id to the game tick its cooldown ends, in insertion order. It is pruned every
     * 20 ticks in m_8119_, and only the current position's skills are saved.
     */
    private final Map<ResourceLocation, Long> cooldowns = new LinkedHashMap<>();
    /**
     * Set by setIdentity; while it is false, the server rolls a random position and variant at
     * spawn or on the next tick.
     */
    private boolean identityAssigned;
    /**
     * Set by setRegularScale; cleared when a loaded record has no scale, so that m_8119_ picks a
     * random one.
     */
    private boolean scaleAssigned;
    /** Set when a newer record is preserved as-is; skills then stay off. */
    private boolean skillsDisabled;
    /**
     * Index where nextTechnique starts its round-robin search; it is not saved.
     */
    private int techniqueCursor;
    /**
     * Tick before which no technique may start; commitTechnique sets it 18 ticks ahead.
     */
    private long globalCooldownUntil;
    @Nullable private UUID battleId;
    @Nullable private UUID squadId;
    @Nullable private UUID alliedPlayer;
    @Nullable private UUID downedBy;
    /**
     * Game tick when the Regular was downed; 0 means no downed timer runs.
     */
    private long downedAt;
    private int tournamentKills;
    /** Reward rank 1..3; 0 means no reward assigned. */
    private int rewardRank;
    /**
     * Lets finishDowned credit the final kill at most once per downing; enterDownedState resets
     * it, and it is not saved.
     */
    private boolean killCredited;
    /** Resolved lazily from the UUID when no profile was stored. */
    @Nullable private ShinsooProfile shinsooProfile;
    /**
     * Reset to WAITING on each load before any stored value is parsed.
     */
    private ShinsooTrialState shinsooTrialState = ShinsooTrialState.WAITING;
    /** Unknown newer data must survive an old-build read/write cycle without being partially interpreted. */
    @Nullable private CompoundTag preservedFutureData;

    public RegularEntity(EntityType<? extends RegularEntity> type, Level level) {
        super(type, level);
        // The same two assignments are repeated at the end of enforceHardCaps, so they hold after
        // every cap pass and not only at construction.
        this.f_21364_ = 0;
        m_21553_(false);
        m_20049_(NO_CAMPAIGN_CREDIT_TAG);
    }

    /**
     * Base values equal the hard caps, so a fresh Regular starts exactly at each limit.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, MAX_HEALTH_CAP)
                .m_22268_(Attributes.f_22281_, ATTACK_DAMAGE_CAP)
                .m_22268_(Attributes.f_22284_, ARMOR_CAP)
                .m_22268_(Attributes.f_22279_, MOVEMENT_SPEED_CAP)
                .m_22268_(Attributes.f_22277_, FOLLOW_RANGE_CAP)
                .m_22268_(Attributes.f_22278_, KNOCKBACK_RESISTANCE_CAP);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Placeholder synced defaults; the real identity and scale come from m_6518_, m_8119_ or a
        // loaded record.
        this.f_19804_.m_135372_(POSITION_ID, RegularPosition.FISHERMAN.id().toString());
        this.f_19804_.m_135372_(VARIANT_ID, RegularVariant.VARIANT_01.id().toString());
        this.f_19804_.m_135372_(SCALE, 1.0F);
        this.f_19804_.m_135372_(DOWNED, false);
        this.f_19804_.m_135372_(OUTLINE_COLOR, 0);
    }

    @Override
    protected void m_8099_() {
        // The skill goal (priority 1) outranks following the allied player (priority 2), so combat
        // wins while a valid target exists; both goals claim MOVE and LOOK.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new RegularSkillGoal(this));
        this.f_21345_.m_25352_(2, new FollowAlliedPlayerGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.75D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Every target finder filters through m_6779_, so battle rules, the protected tag and
        // alliance checks decide who is picked; Regulars are sought before players, and players
        // before monsters.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, RegularEntity.class, 10, true, false, this::m_6779_));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::m_6779_));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, 12, true, false, this::m_6779_));
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag entityData) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, entityData);
        // A preserved newer record keeps its stored identity, so no random identity is rolled over
        // it.
        if (!this.identityAssigned && this.preservedFutureData == null) {
            setIdentity(RegularPosition.random(level.m_213780_()), RegularVariant.random(level.m_213780_()));
        }
        if (!this.scaleAssigned) {
            setRegularScale(randomScale(level.m_213780_()));
        }
        // The weapon is restored after the identity because the class weapon depends on the
        // position, and caps are applied last so nothing set above exceeds them.
        restoreProfileWeapon();
        enforceHardCaps();
        return result;
    }

    /** Sets position and variant on the server unless newer data is being preserved. */
    public void setIdentity(RegularPosition position, RegularVariant variant) {
        // Also refuses while newer data is preserved, so the synced identity cannot drift from the
        // record written back on save.
        if (this.m_9236_().f_46443_ || this.preservedFutureData != null) return;
        this.f_19804_.m_135381_(POSITION_ID, Objects.requireNonNull(position, "position").id().toString());
        this.f_19804_.m_135381_(VARIANT_ID, Objects.requireNonNull(variant, "variant").id().toString());
        this.identityAssigned = true;
        // Re-equips the hand, so a change of position also swaps the class weapon.
        restoreProfileWeapon();
    }

    public RegularPosition regularPosition() {
        // An id that fails to parse falls back to FISHERMAN instead of failing.
        return RegularPosition.parse(this.f_19804_.m_135370_(POSITION_ID)).orElse(RegularPosition.FISHERMAN);
    }

    public RegularVariant regularVariant() {
        return RegularVariant.parse(this.f_19804_.m_135370_(VARIANT_ID)).orElse(RegularVariant.VARIANT_01);
    }

    public RegularBodyType regularBodyType() {
        return regularVariant().bodyType();
    }

    public boolean skillsDisabled() {
        return this.skillsDisabled;
    }

    @Override
    public void m_8119_() {
        // Covers Regulars that reach a server tick without m_6518_ having assigned an identity.
        if (!this.m_9236_().f_46443_ && !this.identityAssigned && this.preservedFutureData == null) {
            setIdentity(RegularPosition.random(this.m_217043_()), RegularVariant.random(this.m_217043_()));
        }
        if (!this.m_9236_().f_46443_ && !this.scaleAssigned) {
            setRegularScale(randomScale(this.m_217043_()));
        }
        // While downed, health is pinned at 1 and the pose is reapplied on each tick; on the
        // server, the Regular is finished once DOWNED_DECISION_TICKS have passed. Example: downed
        // at tick 1000, it is finished at tick 1600 or later.
        if (isDowned()) {
            if (this.m_21223_() > DOWNED_HEALTH) this.m_21153_(DOWNED_HEALTH);
            setDownedPose();
            if (!this.m_9236_().f_46443_ && this.downedAt > 0L
                    && this.m_9236_().m_46467_() - this.downedAt >= DOWNED_DECISION_TICKS) {
                finishDowned(this.m_269291_().m_269264_());
            }
        }
        // Every 20 ticks, attributes and equipment are clamped again and cooldowns that ended more
        // than 200 ticks ago are dropped. Example: a cooldown ending at 1000 is kept at now=1200,
        // because 1200 is not below 1200, and removed at 1201.
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 20 == 0) {
            enforceHardCaps();
            long now = this.m_9236_().m_46467_();
            this.cooldowns.entrySet().removeIf(entry -> entry.getValue() + 200L < now);
        }
        // Every 10 ticks, a Regular that is not downed re-checks whether to defend its allied
        // player.
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 10 == 0 && !isDowned()) updateAlliedPlayerDefense();
        super.m_8119_();
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The ship service gets the first claim on a player interaction; when it handles one,
        // nothing else runs.
        if (player instanceof ServerPlayer serverPlayer && FloorTwoShipService.tryInteractRegular(this, serverPlayer)) {
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        // A downed tournament Regular opens its card screen for the player instead of the default
        // interaction, and the result still reports the interaction as handled.
        if (isDowned() && isTournamentParticipant()) {
            if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
                RegularCardService.open(serverPlayer, this);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        return super.m_6071_(player, hand);
    }

    /** Regulars and players are judged by the battle rules; other entities by tag, alliance and vanilla. */
    @Override
    public boolean m_6779_(LivingEntity target) {
        if (!target.m_6084_() || target == this) return false;
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) return false;
        if (target instanceof RegularEntity || target instanceof Player) {
            // Battle rules need a ServerLevel, so on any other level Regulars and players are not
            // valid targets.
            if (!(this.m_9236_() instanceof ServerLevel)) return false;
            return FloorTwoProgressionService.canBattleAttack(this, target);
        }
        // Any other entity must be outside the PROTECTED_TARGETS tag, not allied to this Regular,
        // and accepted by super's check.
        return !target.m_6095_().m_204039_(PROTECTED_TARGETS) && !this.m_7307_(target) && super.m_6779_(target);
    }

    /** Regulars outside tournaments are all allied; inside one, only those of the same battle and squad. */
    @Override
    public boolean m_7307_(Entity other) {
        if (other instanceof RegularEntity regular) {
            // Example: two Regulars with no battle or squad ids are allied. If only one has both
            // ids, sameBattle or sameSquad fails and they are not allied. Two Regulars in the same
            // battle also need the same squad.
            if (!this.isTournamentParticipant() && !regular.isTournamentParticipant()) return true;
            return sameBattle(regular) && sameSquad(regular);
        }
        // Players count as allied through isAlliedToPlayer; everything else falls back to super.
        if (other instanceof Player player && this.isAlliedToPlayer(player.m_20148_())) return true;
        return super.m_7307_(other);
    }

    @Nullable
    @Override
    public AllianceOutlineKey allianceOutlineKey() {
        // Only Regulars with both ids get an outline key, scoped to battle and squad so that squad
        // mates share it.
        return this.battleId != null && this.squadId != null
                ? AllianceOutlineKey.scoped(OUTLINE_ALLIANCE_SYSTEM, this.battleId, this.squadId)
                : null;
    }

    @Override
    public int allianceOutlineColor() {
        return this.f_19804_.m_135370_(OUTLINE_COLOR);
    }

    @Override
    public void setAllianceOutlineColor(int rgb) {
        if (this.m_9236_().f_46443_) return;
        // Out-of-range values, negatives included, collapse to 0; the synced value is written only
        // when it changes, so an unchanged color is not sent again.
        int color = rgb > 0 && rgb <= 0xFFFFFF ? rgb : 0;
        if (this.f_19804_.m_135370_(OUTLINE_COLOR) != color) this.f_19804_.m_135381_(OUTLINE_COLOR, color);
    }

    @Override
    public int m_19876_() {
        int color = allianceOutlineColor();
        // A stored outline color replaces super's value, and 0 defers to super.
        return color != 0 ? color : super.m_19876_();
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Deals a fixed ATTACK_DAMAGE_CAP (3.0) whatever the attribute holds, through a damage
        // source built from this Regular, and only to targets that m_6779_ accepts.
        return target instanceof LivingEntity living && m_6779_(living)
                && living.m_6469_(this.m_269291_().m_269333_(this), (float) ATTACK_DAMAGE_CAP);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage from Regulars and players is refused (false) unless battle rules allow it. A
        // Regular attacker must pass canBattleAttack; a player must be a ServerPlayer taking part
        // in this Regular's active battle and must not be allied with it. Other sources, including
        // ones with no entity, pass this gate.
        Entity sourceEntity = source.m_7639_();
        if (sourceEntity instanceof RegularEntity attacker) {
            if (!this.isTournamentParticipant()
                    || !FloorTwoProgressionService.canBattleAttack(attacker, this)) return false;
        } else if (sourceEntity instanceof Player player) {
            if (!this.isTournamentParticipant()
                    || !(player instanceof ServerPlayer serverPlayer)
                    || !FloorTwoProgressionService.isBattleActive(this.battleId, serverPlayer.f_8924_)
                    || !FloorTwoProgressionService.isParticipant(serverPlayer, this.battleId)
                    || m_7307_(player)) return false;
        }
        // Any accepted hit on a downed Regular finishes it, and the hit is reported as accepted
        // whichever side runs it.
        if (isDowned()) {
            if (!this.m_9236_().f_46443_) finishDowned(source);
            return true;
        }
        // A lethal hit downs the Regular instead of killing it. The raw amount is compared before
        // super runs, so with 3 health a hit of 3 downs it and super never applies the damage.
        if (!this.m_9236_().f_46443_ && this.m_21223_() <= amount) {
            // Allies are alerted before the Regular enters the downed state, which clears this
            // Regular's own target.
            if (sourceEntity instanceof LivingEntity livingAttacker) alertNearbyAllies(livingAttacker);
            enterDownedState(sourceEntity instanceof LivingEntity living ? living : null);
            if (sourceEntity instanceof RegularEntity regular) {
                // Only Regular attackers are reported as NPC downings; a downing by a player goes
                // through enterDownedState alone.
                FloorTwoProgressionService.resolveNpcDowning(regular, this);
            }
            return true;
        }
        boolean accepted = super.m_6469_(source, amount);
        // Only accepted hits that leave the Regular alive alert allies and play the hurt clip.
        if (accepted && !this.m_9236_().f_46443_ && this.m_6084_()) {
            if (sourceEntity instanceof LivingEntity livingAttacker) alertNearbyAllies(livingAttacker);
            triggerAnim("action", "hurt");
        }
        return accepted;
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (!this.m_9236_().f_46443_) triggerAnim("action", "death");
        super.m_6667_(source);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // A newer record is written back as it was under TAG_ROOT, so no field from this version
        // overwrites it.
        if (this.preservedFutureData != null) {
            tag.m_128365_(TAG_ROOT, this.preservedFutureData.m_6426_());
            return;
        }
        CompoundTag root = new CompoundTag();
        root.m_128405_(TAG_VERSION, DATA_VERSION);
        root.m_128359_(TAG_POSITION, regularPosition().id().toString());
        root.m_128359_(TAG_VARIANT, regularVariant().id().toString());
        root.m_128350_(TAG_SCALE, regularScale());
        root.m_128379_(TAG_DOWNED, isDowned());
        // The four UUIDs are written only when set, and m_7378_ reads each one only when present.
        if (this.battleId != null) root.m_128362_(TAG_BATTLE_ID, this.battleId);
        if (this.squadId != null) root.m_128362_(TAG_SQUAD_ID, this.squadId);
        if (this.alliedPlayer != null) root.m_128362_(TAG_ALLIED_PLAYER, this.alliedPlayer);
        if (this.downedBy != null) root.m_128362_(TAG_DOWNED_BY, this.downedBy);
        root.m_128356_(TAG_DOWNED_AT, this.downedAt);
        root.m_128405_(TAG_KILLS, this.tournamentKills);
        root.m_128405_(TAG_REWARD_RANK, this.rewardRank);
        // shinsooProfile() derives a profile first if none is held, so every record saved at this
        // version carries an explicit profile.
        root.m_128365_(TAG_SHINSOO_PROFILE, writeShinsooProfile(shinsooProfile()));
        root.m_128359_(TAG_SHINSOO_TRIAL_STATE, this.shinsooTrialState.name());
        root.m_128356_(TAG_GLOBAL_UNTIL, globalCooldownUntil);
        ListTag cooldownList = new ListTag();
        // Only cooldowns for the current position's skills that have a positive end tick are
        // saved; entries for other skills are dropped on save.
        regularPosition().skillIds().forEach(skillId -> {
            Long until = cooldowns.get(skillId);
            if (until != null && until > 0L) {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_(TAG_SKILL, skillId.toString());
                entry.m_128356_(TAG_UNTIL, until);
                cooldownList.add(entry);
            }
        });
        root.m_128365_(TAG_COOLDOWNS, cooldownList);
        tag.m_128365_(TAG_ROOT, root);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // All tournament, downed and Shinsoo state is reset first, so fields missing from the
        // record end up at their defaults instead of keeping values from before the load.
        this.cooldowns.clear();
        this.identityAssigned = false;
        this.skillsDisabled = false;
        this.preservedFutureData = null;
        this.battleId = this.squadId = this.alliedPlayer = this.downedBy = null;
        this.downedAt = 0L;
        this.tournamentKills = 0;
        this.rewardRank = 0;
        this.killCredited = false;
        this.shinsooProfile = null;
        this.shinsooTrialState = ShinsooTrialState.WAITING;
        // NBT type ids: 10 = compound, 99 = any numeric
        if (!tag.m_128425_(TAG_ROOT, 10)) {
            // With no Regular compound at all, the entity keeps its defaults, and its identity and
            // scale are rolled on a later server tick.
            restoreProfileWeapon();
            enforceHardCaps();
            AllianceOutlineService.seedAndMarkDirty(this);
            return;
        }
        CompoundTag root = tag.m_128469_(TAG_ROOT);
        // A missing or non-numeric version reads as 0, so such records take the older paths below.
        int version = root.m_128425_(TAG_VERSION, 99) ? root.m_128451_(TAG_VERSION) : 0;
        // For newer versions, the whole root is kept and skills are switched off. identityAssigned
        // stays false, but m_6518_ and m_8119_ skip identity rolls while preservedFutureData is
        // set.
        if (version > DATA_VERSION) {
            this.preservedFutureData = root.m_6426_();
            this.skillsDisabled = true;
            enforceHardCaps();
            AllianceOutlineService.seedAndMarkDirty(this);
            return;
        }
        RegularPosition position = RegularPosition.parse(root.m_128461_(TAG_POSITION)).orElse(RegularPosition.FISHERMAN);
        RegularVariant variant = RegularVariant.parse(root.m_128461_(TAG_VARIANT)).orElse(RegularVariant.VARIANT_01);
        // setIdentity also restores the class weapon. rewardRank was reset to 0 above, so a saved
        // reward weapon is equipped again further down by awardTournamentReward.
        setIdentity(position, variant);
        // A record without a numeric scale gets a random one on the next server tick.
        if (root.m_128425_(TAG_SCALE, 99)) setRegularScale(root.m_128457_(TAG_SCALE));
        else this.scaleAssigned = false;
        setDowned(root.m_128471_(TAG_DOWNED));
        this.battleId = root.m_128403_(TAG_BATTLE_ID) ? root.m_128342_(TAG_BATTLE_ID) : null;
        this.squadId = root.m_128403_(TAG_SQUAD_ID) ? root.m_128342_(TAG_SQUAD_ID) : null;
        this.alliedPlayer = root.m_128403_(TAG_ALLIED_PLAYER) ? root.m_128342_(TAG_ALLIED_PLAYER) : null;
        this.downedBy = root.m_128403_(TAG_DOWNED_BY) ? root.m_128342_(TAG_DOWNED_BY) : null;
        // Negative saved values are floored at 0, and the rank is clamped, so a stored 7 loads as
        // 3 and -1 loads as 0.
        this.downedAt = Math.max(0L, root.m_128454_(TAG_DOWNED_AT));
        this.tournamentKills = Math.max(0, root.m_128451_(TAG_KILLS));
        this.rewardRank = Mth.m_14045_(root.m_128451_(TAG_REWARD_RANK), 0, 3);
        if (version >= 4 && root.m_128425_(TAG_SHINSOO_PROFILE, 10)) {
            this.shinsooProfile = readShinsooProfile(root.m_128469_(TAG_SHINSOO_PROFILE));
        } else {
            // Older records get the deterministic profile derived from the UUID.
            this.shinsooProfile = deterministicShinsooProfile(this.m_20148_());
        }
        // Unknown names parse to WAITING; records older than version 4 keep the WAITING reset
        // above.
        if (version >= 4) this.shinsooTrialState = ShinsooTrialState.parse(root.m_128461_(TAG_SHINSOO_TRIAL_STATE));
        // Equips the reward weapon again for a saved rank.
        if (this.rewardRank > 0) awardTournamentReward(this.rewardRank);
        long now = this.m_9236_().m_46467_();
        // Loaded end ticks are clamped into [now, now + 72,000], as clampCooldown shows.
        this.globalCooldownUntil = clampCooldown(root.m_128454_(TAG_GLOBAL_UNTIL), now);
        ListTag cooldownList = root.m_128437_(TAG_COOLDOWNS, 10);
        // Only the first three persisted cooldown entries are read.
        for (int index = 0; index < Math.min(cooldownList.size(), 3); index++) {
            CompoundTag entry = cooldownList.m_128728_(index);
            ResourceLocation skillId = ResourceLocation.m_135820_(entry.m_128461_(TAG_SKILL));
            // Entries whose ids fail to parse or belong to another position are skipped, but they
            // still count toward the three entries read.
            if (skillId != null && regularPosition().skillIds().contains(skillId)) {
                cooldowns.put(skillId, clampCooldown(entry.m_128454_(TAG_UNTIL), now));
            }
        }
        // setDowned does nothing when the flag is unchanged, so the pose is reapplied here for a
        // Regular that was already marked downed before the load.
        if (isDowned()) setDownedPose();
        enforceHardCaps();
        AllianceOutlineService.seedAndMarkDirty(this);
    }

    /**
     * Each of these overrides replaces super's behaviour with a constant result or a no-op.
     */
    @Override protected boolean m_6125_() { return false; }
    @Override public boolean m_6149_() { return false; }
    @Override protected void m_5907_() { }
    @Override public boolean m_21531_() { return false; }
    @Override public boolean m_6573_(Player player) { return false; }
    @Override public boolean m_8028_() { return false; }
    @Override public int m_5792_() { return 2; }

    private RegularSkillPolicy.Technique nextTechnique(LivingEntity target, long now) {
        // Returns null while skills are disabled or while the shared 18-tick gap is running.
        if (this.skillsDisabled || now < this.globalCooldownUntil) return null;
        List<RegularSkillPolicy.Technique> techniques = RegularSkillPolicy.techniques(regularPosition());
        // Round-robin from techniqueCursor: each technique is tried at most once, skipping any
        // that is on cooldown, out of range or fails m_142582_. Example: with three techniques,
        // cursor 2, technique 2 on cooldown and technique 0 usable, index floorMod(3, 3)=0 is
        // returned and the cursor moves to 1.
        for (int offset = 0; offset < techniques.size(); offset++) {
            int index = Math.floorMod(this.techniqueCursor + offset, techniques.size());
            RegularSkillPolicy.Technique technique = techniques.get(index);
            if (cooldowns.getOrDefault(technique.id(), 0L) > now) continue;
            // Range is compared squared against m_20280_, so a range of 6 allows up to 36.
            if (m_20280_(target) > technique.range() * technique.range() || !m_142582_(target)) continue;
            this.techniqueCursor = (index + 1) % techniques.size();
            return technique;
        }
        return null;
    }

    private void commitTechnique(RegularSkillPolicy.Technique technique, long now) {
        // Called by RegularSkillGoal when the technique fires, not when it is chosen; it also
        // opens an 18-tick gap before any technique.
        cooldowns.put(technique.id(), now + technique.cooldownTicks());
        globalCooldownUntil = now + 18L;
    }

    private void enforceHardCaps() {
        // Base and maximum are the same cap for each attribute.
        capAttribute(Attributes.f_22276_, MAX_HEALTH_CAP, MAX_HEALTH_CAP);
        capAttribute(Attributes.f_22281_, ATTACK_DAMAGE_CAP, ATTACK_DAMAGE_CAP);
        capAttribute(Attributes.f_22284_, ARMOR_CAP, ARMOR_CAP);
        capAttribute(Attributes.f_22279_, MOVEMENT_SPEED_CAP, MOVEMENT_SPEED_CAP);
        capAttribute(Attributes.f_22277_, FOLLOW_RANGE_CAP, FOLLOW_RANGE_CAP);
        capAttribute(Attributes.f_22278_, KNOCKBACK_RESISTANCE_CAP, KNOCKBACK_RESISTANCE_CAP);
        // Health above 18 is cut to 18 directly.
        if (this.m_21223_() > MAX_HEALTH_CAP) this.m_21153_((float) MAX_HEALTH_CAP);
        // Every slot except the main hand is emptied and the main hand is reset to the expected
        // weapon, so after each pass the Regular holds only its profile weapon.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot != EquipmentSlot.MAINHAND && !this.m_6844_(slot).m_41619_()) {
                this.m_8061_(slot, ItemStack.f_41583_);
            }
        }
        restoreProfileWeapon();
        this.f_21364_ = 0;
        m_21553_(false);
    }

    public float regularScale() { return this.f_19804_.m_135370_(SCALE); }
    public boolean isDowned() { return this.f_19804_.m_135370_(DOWNED); }

    private void setDowned(boolean downed) {
        // Does nothing when the flag already matches, so the pose changes run only on a real
        // transition.
        if (this.f_19804_.m_135370_(DOWNED) == downed) return;
        this.f_19804_.m_135381_(DOWNED, downed);
        if (!this.m_9236_().f_46443_) {
            if (downed) setDownedPose();
            else { m_21557_(false); m_20124_(Pose.STANDING); }
        }
    }

    private void setRegularScale(float scale) {
        // Example: 1.2 is stored as 1.06, and 0.5 as 0.94.
        float clamped = Mth.m_14036_(scale, MIN_VISUAL_SCALE, MAX_VISUAL_SCALE);
        this.f_19804_.m_135381_(SCALE, clamped);
        this.scaleAssigned = true;
        // m_6972_ multiplies dimensions by this scale, so m_6210_ runs once the new value is
        // stored.
        m_6210_();
    }

    private float randomScale(RandomSource random) {
        // Uniform across the scale range: a random 0.5 gives 0.94 + 0.5 × 0.12 = 1.00.
        return MIN_VISUAL_SCALE + random.m_188501_() * (MAX_VISUAL_SCALE - MIN_VISUAL_SCALE);
    }

    /**
     * Called at spawn, on identity changes, on every cap pass and at tournament setup, so the main
     * hand is repeatedly forced back to the expected stack.
     */
    void restoreProfileWeapon() {
        ItemStack expected;
        // A reward rank takes precedence over the class weapon.
        if (this.rewardRank > 0) expected = tournamentRewardStack(this.rewardRank);
        else {
            Item item = BuiltInRegistries.f_257033_.m_7745_(regularPosition().classWeaponId());
            // An id that resolves to Items.f_41852_ leaves the expectation empty, which clears the
            // hand.
            expected = item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
        }
        ItemStack current = m_6844_(EquipmentSlot.MAINHAND);
        if (expected.m_41619_()) {
            if (!current.m_41619_()) m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        } else if (!current.m_150930_(expected.m_41720_())
                || current.m_41613_() != expected.m_41613_()
                || current.m_41773_() != expected.m_41773_()
                || !hasOnlyCanonicalDamageTag(current)) {
            m_8061_(EquipmentSlot.MAINHAND, expected);
        }
    }

    public static boolean hasOnlyCanonicalDamageTag(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag or an empty tag passes.
        if (tag == null || tag.m_128456_()) return true;
        // NBT type id 3 = int
        return stack.m_41763_()
                && tag.m_128440_() == 1
                && tag.m_128425_("Damage", 3)
                && tag.m_128451_("Damage") == 0;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The hitbox follows the synced visual scale, from 0.94 to 1.06 of the type's size.
        return super.m_6972_(pose).m_20388_(regularScale());
    }

    private void enterDownedState(@Nullable LivingEntity attacker) {
        setDowned(true);
        m_21153_(DOWNED_HEALTH);
        // Recorded so that finishDowned can still credit the downer when the final blow has no
        // living source, as with the timeout.
        this.downedBy = attacker == null ? null : attacker.m_20148_();
        // Starts the DOWNED_DECISION_TICKS timer that m_8119_ checks.
        this.downedAt = this.m_9236_().m_46467_();
        this.killCredited = false;
        setDownedPose();
        triggerAnim("action", "hurt");
        // Clearing the target stops a downed Regular from fighting.
        m_6710_(null);
    }

    private void setDownedPose() {
        m_21557_(true);
        this.m_21573_().m_26573_();
        m_20124_(Pose.SWIMMING);
        // Horizontal motion and any upward motion are cancelled, while a falling Regular keeps its
        // downward speed: vy=0.4 becomes 0, and vy=-0.3 stays.
        m_20334_(0.0D, Math.min(0.0D, this.m_20184_().f_82480_), 0.0D);
    }

    /** Credits the final kill once, then kills this Regular. */
    public void finishDowned(DamageSource source) {
        // Returns at once when the Regular is no longer alive, so repeated hits or a late timer
        // cannot kill or credit it twice.
        if (!this.m_6084_()) return;
        if (!this.killCredited) {
            // Credit goes to the living source of this blow, or else to the entity recorded at
            // downing, looked up by UUID; it is null when neither is found.
            LivingEntity credited = source.m_7639_() instanceof LivingEntity living ? living : resolveDowningEntity();
            FloorTwoProgressionService.creditFinalKill(this, credited);
            // Only server players receive class XP.
            if (credited instanceof ServerPlayer player) ClassXpService.awardKillAndNotify(player, this);
            this.killCredited = true;
        }
        // Health is set to 0 and then m_6667_ runs with the same source, which also triggers the
        // death clip on the server.
        m_21153_(0.0F);
        m_6667_(source);
    }

    @Nullable
    private LivingEntity resolveDowningEntity() {
        // Resolves only on a ServerLevel, and only while the downer is still there as a living
        // entity.
        if (this.downedBy == null || !(this.m_9236_() instanceof ServerLevel serverLevel)) return null;
        Entity entity = serverLevel.m_8791_(this.downedBy);
        return entity instanceof LivingEntity living ? living : null;
    }

    /** Up to two nearest allied Regulars take on the attacker. */
    private void alertNearbyAllies(LivingEntity attacker) {
        // Skipped when this Regular would not target the attacker itself.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || !m_6779_(attacker)) return;
        AABB area = this.m_20191_().m_82377_(ALLY_DEFENSE_RANGE, 6.0D, ALLY_DEFENSE_RANGE);
        // Each ally must be another Regular that is alive, not downed, allied with this one and
        // able to target the attacker itself. Sorting by distance from this Regular means the
        // closest two respond and the rest keep their targets.
        serverLevel.m_6443_(RegularEntity.class, area, ally ->
                ally != this
                        && ally.m_6084_()
                        && !ally.isDowned()
                        && ally.m_7307_(this)
                        && ally.m_6779_(attacker))
                .stream()
                .sorted(Comparator.comparingDouble(this::m_20280_))
                .limit(2)
                .forEach(ally -> ally.m_6710_(attacker));
    }

    private void updateAlliedPlayerDefense() {
        ServerPlayer player = alliedPlayerEntity();
        if (player == null) return;
        LivingEntity current = this.m_5448_();
        // A current target that is still valid is kept; an invalid one is cleared before looking
        // for the player's threat.
        if (current != null && m_6779_(current)) return;
        if (current != null) this.m_6710_(null);
        // The player's m_21188_ entity is preferred, with m_21214_ as the fallback, and the chosen
        // one must pass m_6779_.
        LivingEntity threat = player.m_21188_();
        if (threat == null || !m_6779_(threat)) threat = player.m_21214_();
        if (threat != null && m_6779_(threat)) this.m_6710_(threat);
    }

    @Nullable
    private ServerPlayer alliedPlayerEntity() {
        if (this.alliedPlayer == null || !(this.m_9236_() instanceof ServerLevel serverLevel)) return null;
        // Looked up by UUID in the server's player list; a dead player, or one in another level,
        // counts as absent.
        ServerPlayer player = serverLevel.m_7654_().m_6846_().m_11259_(this.alliedPlayer);
        return player != null && player.m_6084_() && player.m_9236_() == this.m_9236_() ? player : null;
    }

    private void capAttribute(Attribute attribute, double baseValue, double maximum) {
        AttributeInstance instance = m_21051_(attribute);
        // Skipped when the entity lacks the attribute.
        if (instance == null) return;
        instance.m_22100_(baseValue);
        // The base is reset first; if the computed value still exceeds the maximum, m_22132_ is
        // called and the base is set again.
        if (instance.m_22135_() > maximum) {
            instance.m_22132_();
            instance.m_22100_(baseValue);
        }
    }

    private static long clampCooldown(long requested, long now) {
        // Caps the end at now + 72,000 ticks, using Long.MAX_VALUE when that sum would overflow.
        // Example: now=1,000 gives [1,000, 73,000], so 100,000 becomes 73,000 and 500 becomes
        // 1,000.
        long maximum = Long.MAX_VALUE - now < MAX_PERSISTED_COOLDOWN_TICKS ? Long.MAX_VALUE : now + MAX_PERSISTED_COOLDOWN_TICKS;
        return Math.max(now, Math.min(maximum, requested));
    }

    private PlayState locomotion(AnimationState<RegularEntity> state) {
        // Being downed overrides motion; otherwise an m_165925_ of the velocity above 0.045 picks
        // RUN over WALK.
        if (isDowned()) return state.setAndContinue(DOWNED_ANIMATION);
        if (!state.isMoving()) return state.setAndContinue(IDLE);
        return state.setAndContinue(this.m_20184_().m_165925_() > 0.045D ? RUN : WALK);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The action controller never plays by itself: its clips start only through triggerAnim
        // with these names, which must match the strings used in m_6469_, m_6667_,
        // enterDownedState and RegularSkillGoal. 5 and 2 are the transition ticks.
        controllers.add(
                new AnimationController<>(this, "locomotion", 5, this::locomotion),
                new AnimationController<RegularEntity>(this, "action", 2, state -> PlayState.STOP)
                        .triggerableAnim("talk", TALK)
                        .triggerableAnim("melee", MELEE)
                        .triggerableAnim("cast", CAST)
                        .triggerableAnim("hurt", HURT)
                        .triggerableAnim("death", DEATH));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.animationCache; }

    /** Marks a Regular as participating in the given battle and squad. */
    public void setupTournament(UUID battleId, UUID squadId) {
        // Ignored for preserved records, so a newer record is never partly rewritten.
        if (this.m_9236_().f_46443_ || this.preservedFutureData != null) return;
        this.battleId = Objects.requireNonNull(battleId, "battleId");
        this.squadId = Objects.requireNonNull(squadId, "squadId");
        // Entering a tournament drops any player alliance and earlier results, stands the Regular
        // up, clears its target and re-equips it.
        this.alliedPlayer = null;
        this.tournamentKills = 0;
        this.rewardRank = 0;
        setDowned(false);
        m_6710_(null);
        restoreProfileWeapon();
        // Tournament participants must not despawn.
        m_21530_();
        // The outline service is seeded again whenever battle or squad ids change: here, in both
        // squad-joining methods and on load.
        AllianceOutlineService.seedAndMarkDirty(this);
    }

    /**
     * Taking part needs both ids; outline keys and alliance rules use the same pair.
     */
    public boolean isTournamentParticipant() { return this.battleId != null && this.squadId != null; }
    @Nullable public UUID battleId() { return this.battleId; }
    @Nullable public UUID squadId() { return this.squadId; }
    /**
     * Both return false when this Regular's id is null, even if the other's is null too.
     */
    public boolean sameBattle(RegularEntity other) { return this.battleId != null && this.battleId.equals(other.battleId); }
    public boolean sameSquad(RegularEntity other) { return this.squadId != null && this.squadId.equals(other.squadId); }

    public boolean isAlliedToPlayer(UUID playerId) {
        // The player id is not checked; any Regular in a player squad counts as allied.
        return isAlliedToPlayerSquad();
    }

    public boolean isAlliedToPlayerSquad() {
        // A player squad is recognised by a squad id equal to the battle id together with a
        // recorded allied player.
        return this.battleId != null && this.battleId.equals(this.squadId) && this.alliedPlayer != null;
    }

    /** Moves this Regular into an NPC squad and drops its player alliance. */
    public void joinNpcSquad(@Nullable UUID newSquadId) {
        // A null squad id is ignored, leaving the current squad and alliance in place.
        if (newSquadId == null || this.m_9236_().f_46443_) return;
        this.squadId = newSquadId;
        this.alliedPlayer = null;
        m_6710_(null);
        AllianceOutlineService.seedAndMarkDirty(this);
    }

    /** Allies this Regular with a player and moves it into that player's squad. */
    public void joinPlayerSquad(UUID playerId, UUID playerSquadId) {
        if (this.m_9236_().f_46443_) return;
        // battleId is left as it is; for isAlliedToPlayerSquad to hold, playerSquadId must equal
        // it.
        this.alliedPlayer = Objects.requireNonNull(playerId, "playerId");
        this.squadId = Objects.requireNonNull(playerSquadId, "playerSquadId");
        m_6710_(null);
        m_21530_();
        AllianceOutlineService.seedAndMarkDirty(this);
    }

    public void reviveFromDowned() {
        if (this.m_9236_().f_46443_) return;
        // Clearing downedAt stops the decision timer.
        this.downedBy = null;
        this.downedAt = 0L;
        setDowned(false);
        // Half of max health, but never below 1; at the 18 cap that is 9.
        m_21153_((float) Math.max(DOWNED_HEALTH, this.m_21233_() * 0.5D));
        m_6710_(null);
    }

    /** Revives and clears combat and movement state before the Regular enters the hall. */
    public void prepareForHall() {
        if (isDowned()) reviveFromDowned();
        // Clears the m_21557_ flag set by setDownedPose, stops navigation and stands the Regular
        // up even when it was not downed.
        m_21557_(false);
        m_6710_(null);
        this.m_21573_().m_26573_();
        m_20124_(Pose.STANDING);
    }

    public ShinsooProfile shinsooProfile() {
        // Derived lazily, so a Regular never loaded with a profile still gets the same values for
        // its UUID.
        if (this.shinsooProfile == null) this.shinsooProfile = deterministicShinsooProfile(this.m_20148_());
        return this.shinsooProfile;
    }

    public boolean setShinsooProfile(ShinsooProfile profile) {
        // Refused (false) on the non-server side, for preserved records, or for null.
        if (this.m_9236_().f_46443_ || this.preservedFutureData != null || profile == null) return false;
        this.shinsooProfile = profile;
        return true;
    }

    public ShinsooTrialState shinsooTrialState() {
        return this.shinsooTrialState;
    }

    public boolean setShinsooTrialState(ShinsooTrialState next) {
        if (this.m_9236_().f_46443_ || this.preservedFutureData != null || next == null) return false;
        // Setting the current state succeeds without change, PASSED and GAVE_UP are final, and
        // CROSSING cannot return to WAITING. Example: WAITING to CROSSING succeeds, CROSSING to
        // PASSED succeeds, PASSED to CROSSING returns false.
        if (this.shinsooTrialState == next) return true;
        if (this.shinsooTrialState.terminal()) return false;
        if (this.shinsooTrialState == ShinsooTrialState.CROSSING
                && next == ShinsooTrialState.WAITING) return false;
        this.shinsooTrialState = next;
        // Reaching a final state stops fighting and movement.
        if (next.terminal()) {
            this.m_6710_(null);
            this.m_21573_().m_26573_();
        }
        return true;
    }

    /** Derives a reproducible profile from the Regular's UUID. */
    public static ShinsooProfile deterministicShinsooProfile(UUID regularId) {
        UUID safeId = Objects.requireNonNull(regularId, "regularId");
        // The two UUID halves are combined with a rotation and a fixed constant, then mixed, so
        // the same UUID always yields the same seed and profile.
        long seed = mixShinsooSeed(
                safeId.getMostSignificantBits()
                        ^ Long.rotateLeft(safeId.getLeastSignificantBits(), 23)
                        ^ 0x53A9D4E2B71C608FL);
        // Each attribute mixes the seed with its own index from 0 to 4, so one seed gives five
        // separate values.
        int vitality = deterministicShinsooAttribute(seed, 0);
        int willpower = deterministicShinsooAttribute(seed, 1);
        int capacity = deterministicShinsooAttribute(seed, 2);
        int control = deterministicShinsooAttribute(seed, 3);
        int resistance = deterministicShinsooAttribute(seed, 4);
        // A separate mix of the seed decides the gift, which is granted when the result modulo 16
        // is 0, for about one Regular in 16.
        boolean exceptionalGift =
                Math.floorMod(mixShinsooSeed(seed ^ 0x2D358DCCAA6C78A5L), 16L) == 0L;
        return new ShinsooProfile(
                vitality, willpower, capacity, control, resistance, exceptionalGift);
    }

    private static int deterministicShinsooAttribute(long seed, int index) {
        // Index i shifts the seed by (i + 1) times a fixed constant before mixing; floorMod by the
        // span of 11 keeps the result non-negative, giving 6 to 16.
        long mixed = mixShinsooSeed(seed + (long) (index + 1) * -7046029254386353131L);
        int span = SHINSOO_ATTRIBUTE_MAX - SHINSOO_ATTRIBUTE_MIN + 1;
        return SHINSOO_ATTRIBUTE_MIN + (int) Math.floorMod(mixed, (long) span);
    }

    private static long mixShinsooSeed(long value) {
        // Alternating xor-shifts and multiplications by fixed odd constants spread every input bit
        // across the output; the function is pure, with no shared state.
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    private static CompoundTag writeShinsooProfile(ShinsooProfile profile) {
        // Keys match readShinsooProfile exactly, so a profile survives a save and load unchanged.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(TAG_SHINSOO_VITALITY, profile.vitality());
        tag.m_128405_(TAG_SHINSOO_WILLPOWER, profile.willpower());
        tag.m_128405_(TAG_SHINSOO_CAPACITY, profile.capacity());
        tag.m_128405_(TAG_SHINSOO_CONTROL, profile.control());
        tag.m_128405_(TAG_SHINSOO_RESISTANCE, profile.resistance());
        tag.m_128379_(TAG_SHINSOO_EXCEPTIONAL_GIFT, profile.exceptionalResistanceGift());
        return tag;
    }

    private static ShinsooProfile readShinsooProfile(CompoundTag tag) {
        // Missing keys read as 0 and the record constructor clamps them, so an empty compound
        // gives every attribute 6 and no gift.
        return new ShinsooProfile(
                tag.m_128451_(TAG_SHINSOO_VITALITY),
                tag.m_128451_(TAG_SHINSOO_WILLPOWER),
                tag.m_128451_(TAG_SHINSOO_CAPACITY),
                tag.m_128451_(TAG_SHINSOO_CONTROL),
                tag.m_128451_(TAG_SHINSOO_RESISTANCE),
                tag.m_128471_(TAG_SHINSOO_EXCEPTIONAL_GIFT));
    }

    public enum ShinsooTrialState {
        WAITING,
        CROSSING,
        PASSED,
        GAVE_UP;

        public boolean terminal() {
            // setShinsooTrialState treats these states as final and clears the target when one is
            // entered.
            return this == PASSED || this == GAVE_UP;
        }

        private static ShinsooTrialState parse(String serialized) {
            try {
                // Unknown names fall back to WAITING instead of failing the load.
                return ShinsooTrialState.valueOf(serialized);
            } catch (IllegalArgumentException exception) {
                return WAITING;
            }
        }
    }

    /** Per-character Shinsoo attributes, each clamped to the attribute range. */
    public record ShinsooProfile(
            int vitality,
            int willpower,
            int capacity,
            int control,
            int resistance,
            boolean exceptionalResistanceGift) {

        public ShinsooProfile {
            // Out-of-range values are clamped, not rejected: 20 becomes 16 and 0 becomes 6.
            vitality = Mth.m_14045_(vitality, SHINSOO_ATTRIBUTE_MIN, SHINSOO_ATTRIBUTE_MAX);
            willpower = Mth.m_14045_(willpower, SHINSOO_ATTRIBUTE_MIN, SHINSOO_ATTRIBUTE_MAX);
            capacity = Mth.m_14045_(capacity, SHINSOO_ATTRIBUTE_MIN, SHINSOO_ATTRIBUTE_MAX);
            control = Mth.m_14045_(control, SHINSOO_ATTRIBUTE_MIN, SHINSOO_ATTRIBUTE_MAX);
            resistance = Mth.m_14045_(resistance, SHINSOO_ATTRIBUTE_MIN, SHINSOO_ATTRIBUTE_MAX);
        }

        /** Pressure slots without a Shinsoo attribute are filled with a baseline of 10. */
        public List<Integer> pressureAttributes() {
            // Nine slots: the profile fills zero-based slots 2, 5, 6, 7 and 8, and the gift flag
            // is not used here.
            return List.of(10, 10, vitality, 10, 10, willpower, capacity, control, resistance);
        }
    }

    public int tournamentKills() { return this.tournamentKills; }
    public void incrementTournamentKills() { this.tournamentKills = Math.min(Integer.MAX_VALUE, this.tournamentKills + 1); }
    public int rewardRank() { return this.rewardRank; }

    /** Stores the reward rank and equips the matching reward weapon. */
    public void awardTournamentReward(int rank) {
        // Ranks outside 1 to 3 are clamped, so 0 becomes 1 and 5 becomes 3.
        this.rewardRank = Mth.m_14045_(rank, 1, 3);
        m_146915_(true);
        // Equips the stack directly; restoreProfileWeapon later expects the same reward stack, so
        // the weapon stays.
        m_8061_(EquipmentSlot.MAINHAND, tournamentRewardStack(this.rewardRank));
    }

    private static ItemStack tournamentRewardStack(int rank) {
        // Rank 1, rank 2 and anything clamped to 3 each map to one reward item.
        Item reward = switch (Mth.m_14045_(rank, 1, 3)) {
            case 1 -> Items.f_42388_;
            case 2 -> Items.f_42383_;
            default -> Items.f_42430_;
        };
        return new ItemStack(reward);
    }

    /** Follows the allied player while the Regular has no valid target. */
    private static final class FollowAlliedPlayerGoal extends Goal {
        /**
         * Squared thresholds: following starts beyond 6 blocks, stops within 3 and gives up beyond
         * 440. The gap between start and stop keeps it from switching on and off every tick.
         */
        private static final double START_DISTANCE_SQR = 6.0D * 6.0D;
        private static final double STOP_DISTANCE_SQR = 3.0D * 3.0D;
        private static final double MAX_FOLLOW_DISTANCE_SQR = 440.0D * 440.0D;

        private final RegularEntity regular;
        @Nullable private ServerPlayer player;

        private FollowAlliedPlayerGoal(RegularEntity regular) {
            this.regular = regular;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Does not start while downed, or while there is a target this Regular may attack,
            // which leaves combat to RegularSkillGoal.
            if (regular.isDowned()) return false;
            LivingEntity target = regular.m_5448_();
            if (target != null && regular.m_6779_(target)) return false;
            player = regular.alliedPlayerEntity();
            if (player == null) return false;
            double distance = regular.m_20280_(player);
            return distance > START_DISTANCE_SQR && distance <= MAX_FOLLOW_DISTANCE_SQR;
        }

        @Override
        public boolean m_8045_() {
            // Continuing is stricter than starting: any target at all, valid or not, stops the
            // following.
            return player != null
                    && player.m_6084_()
                    && player.m_9236_() == regular.m_9236_()
                    && regular.m_5448_() == null
                    && regular.m_20280_(player) > STOP_DISTANCE_SQR
                    && regular.m_20280_(player) <= MAX_FOLLOW_DISTANCE_SQR;
        }

        @Override
        public void m_8037_() {
            if (player == null) return;
            regular.m_21563_().m_24960_(player, 30.0F, 25.0F);
            // Paths toward the player again on each tick at a speed factor of 1.02.
            regular.m_21573_().m_5624_(player, 1.02D);
        }

        @Override
        public void m_8041_() {
            // Dropping the player makes the next start look the allied player up again.
            player = null;
            regular.m_21573_().m_26573_();
        }
    }

    private static final class RegularSkillGoal extends Goal {
        /**
         * Ticks of pause after a technique fires, before the next action.
         */
        private static final int RECOVERY_TICKS = 10;
        private final RegularEntity regular;
        @Nullable private RegularSkillPolicy.Technique active;
        private int telegraphTicks;
        private int recoveryTicks;
        /**
         * Game tick of the next allowed basic strike; it starts at 0, so the first strike waits on
         * nothing.
         */
        private long nextWeaponStrikeAt;

        private RegularSkillGoal(RegularEntity regular) {
            this.regular = regular;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override public boolean m_8036_() { return validTarget(); }
        @Override public boolean m_8045_() {
            // Pursuit stops once the target is more than 128 blocks away.
            return validTarget() && regular.m_20280_(regular.m_5448_()) <= MAX_PURSUIT_DISTANCE_SQR;
        }

        @Override
        public void m_8041_() {
            // A technique still telegraphing is cleared here, so it never fires and its cooldown
            // is never recorded.
            this.active = null;
            this.telegraphTicks = 0;
            this.recoveryTicks = 0;
            regular.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = regular.m_5448_();
            // Each tick runs one phase and then returns: telegraph countdown, recovery, basic
            // strike, starting a technique, or moving.
            if (target == null || !regular.m_6779_(target)) return;
            regular.m_21563_().m_24960_(target, 30.0F, 25.0F);
            if (this.telegraphTicks > 0) {
                // Hold still while the technique is telegraphed.
                regular.m_21573_().m_26573_();
                this.telegraphTicks--;
                // The technique fires when the countdown reaches zero, and its cooldowns are
                // recorded only then, using the tick it fired.
                if (this.telegraphTicks == 0 && this.active != null) {
                    RegularSkillExecutor.execute(regular, target, this.active);
                    long now = regular.m_9236_().m_46467_();
                    regular.commitTechnique(this.active, now);
                    this.active = null;
                    this.recoveryTicks = RECOVERY_TICKS;
                }
                return;
            }
            if (this.recoveryTicks > 0) {
                this.recoveryTicks--;
                regular.m_21573_().m_26573_();
                return;
            }
            long now = regular.m_9236_().m_46467_();
            // Within 3.2 blocks, with line of sight and past the strike cooldown, a basic hit goes
            // before techniques. Example: a strike at tick 100 allows the next at tick 124.
            if (regular.m_20280_(target) <= BASIC_WEAPON_RANGE_SQR && regular.m_142582_(target)
                    && now >= this.nextWeaponStrikeAt) {
                regular.m_21573_().m_26573_();
                regular.triggerAnim("action", "melee");
                regular.m_7327_(target);
                this.nextWeaponStrikeAt = now + BASIC_WEAPON_COOLDOWN_TICKS;
                return;
            }
            RegularSkillPolicy.Technique selected = regular.nextTechnique(target, now);
            if (selected == null) {
                // With no technique ready, the Regular holds still if already in strike range with
                // sight, and otherwise paths toward the target at 0.92.
                if (regular.m_20280_(target) <= BASIC_WEAPON_RANGE_SQR && regular.m_142582_(target)) regular.m_21573_().m_26573_();
                else regular.m_21573_().m_5624_(target, 0.92D);
                return;
            }
            this.active = selected;
            // The chosen technique holds the Regular still for its telegraph ticks before firing.
            this.telegraphTicks = selected.telegraphTicks();
            regular.m_21573_().m_26573_();
            // Example: damage 4 at range 3 plays melee, while damage 0, or range 8, plays cast.
            regular.triggerAnim("action", selected.damage() > 0.0F && selected.range() <= 5.0D ? "melee" : "cast");
        }

        private boolean validTarget() {
            LivingEntity target = regular.m_5448_();
            // Start and continue share this check, so the goal stops as soon as the target fails
            // m_6779_.
            return target != null && regular.m_6779_(target);
        }
    }
}
