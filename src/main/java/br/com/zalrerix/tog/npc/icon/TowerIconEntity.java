/*
 * Implements a profile-driven tower mob: the TowerIconProfile given at construction sets its
 * attributes, hostility, techniques and interaction routing. A custom combat goal picks techniques
 * in rotation through nextTechnique and shows a telegraph, then waits the technique's telegraph
 * ticks. It then executes through TowerIconSkillExecutor and records per-slot and global cooldowns
 * with commitTechnique. Cooldowns and the rotation cursor are saved under a versioned compound and
 * clamped on load, and profile attribute values are re-applied on load and every 20 ticks. Player
 * interaction is first offered to the floor and entry services, falling back to chat lines
 * describing the profile.
 */
package br.com.zalrerix.tog.npc.icon;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.entity.HeadonEntity;
import br.com.zalrerix.tog.entity.alliance.AllianceOutlineKey;
import br.com.zalrerix.tog.entity.alliance.AllianceOutlineParticipant;
import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.entry.RachelEntryService;
import br.com.zalrerix.tog.npc.AbstractStoryNpcEntity;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoKhunService;
import br.com.zalrerix.tog.tower.floor.two.dialogue.FloorTwoDialogueService;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipService;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class TowerIconEntity extends PathfinderMob implements AllianceOutlineParticipant {
    public static final int DATA_VERSION = 1;
    /**
     * Applied to every instance in the constructor through m_20049_.
     */
    public static final String NO_CAMPAIGN_CREDIT_TAG = "tog_ascension.no_campaign_credit";
    /**
     * Persistent-data keys that mark the Rachel set up by markInitialRachel and record the UUID
     * passed to it as owner.
     */
    private static final String TAG_INITIAL_RACHEL = "tog_ascension.initial_rachel";
    private static final String TAG_INITIAL_RACHEL_OWNER = "tog_ascension.initial_rachel_owner";
    private static final String TAG_ROOT = "TogTowerIcon";
    private static final String TAG_VERSION = "dataVersion";
    private static final String TAG_CURSOR = "techniqueCursor";
    private static final String TAG_GLOBAL_UNTIL = "globalUntil";
    private static final String TAG_COOLDOWN_PREFIX = "cooldown";
    /**
     * Upper bound on how far beyond the current game time a loaded cooldown may end: 72,000 ticks,
     * one hour at 20 ticks per second.
     */
    private static final long MAX_PERSISTED_COOLDOWN_TICKS = 72_000L;
    /**
     * Ticks the combat goal holds still after a technique fires before it may select another.
     */
    private static final int RECOVERY_TICKS = 8;
    private static final AllianceOutlineKey OUTLINE_ALLIANCE =
            AllianceOutlineKey.global(TogAscension.id("tower_icon_outline"));
    /**
     * Synced outline colour; 0 means no outline, and m_19876_ then falls back to the superclass
     * value.
     */
    private static final EntityDataAccessor<Integer> OUTLINE_COLOR =
            SynchedEntityData.m_135353_(TowerIconEntity.class, EntityDataSerializers.f_135028_);

    private final TowerIconProfile profile;
    /**
     * Game time at which each technique slot is usable again, indexed by the technique's position
     * in profile.techniques().
     */
    private final long[] cooldowns = new long[3];
    /**
     * Slot where the next technique search begins; moved just past each technique that gets
     * chosen.
     */
    private int techniqueCursor;
    /**
     * Game time before which no technique may be chosen, set 16 ticks after each execution.
     */
    private long globalCooldownUntil;

    /**
     * Rejects a null profile. Profiles other than RACHEL call m_21530_ here, while a Rachel only
     * gets that call from markInitialRachel. f_21364_ and m_21553_ are reset again by
     * enforceProfileCaps.
     */
    public TowerIconEntity(EntityType<? extends TowerIconEntity> entityType, Level level, TowerIconProfile profile) {
        super(entityType, level);
        this.profile = Objects.requireNonNull(profile, "profile");
        this.f_21364_ = 0;
        this.m_21553_(false);
        if (profile != TowerIconProfile.RACHEL) {
            this.m_21530_();
        }
        this.m_20049_(NO_CAMPAIGN_CREDIT_TAG);
    }

    /**
     * Builds the six base attribute values from the profile; enforceProfileCaps writes the same
     * six values back, so the base values stay equal to the profile.
     */
    public static AttributeSupplier.Builder createAttributes(TowerIconProfile profile) {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, profile.maxHealth())
                .m_22268_(Attributes.f_22281_, profile.attackDamage())
                .m_22268_(Attributes.f_22284_, profile.armor())
                .m_22268_(Attributes.f_22279_, profile.movementSpeed())
                .m_22268_(Attributes.f_22277_, profile.followRange())
                .m_22268_(Attributes.f_22278_, profile.knockbackResistance());
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Default 0 means no outline colour until setAllianceOutlineColor stores one.
        this.f_19804_.m_135372_(OUTLINE_COLOR, 0);
    }

    public TowerIconProfile profile() {
        return this.profile;
    }

    /**
     * Stores the initial-Rachel flag and owner in persistent data and applies three extra flag
     * calls. isInitialRachel reads the flag back, and m_6785_ then returns false for this entity.
     */
    public void markInitialRachel(UUID ownerId) {
        this.getPersistentData().m_128379_(TAG_INITIAL_RACHEL, true);
        this.getPersistentData().m_128362_(TAG_INITIAL_RACHEL_OWNER, ownerId);
        this.m_21530_();
        this.m_21557_(true);
        this.m_20331_(true);
    }

    public boolean isInitialRachel() {
        // Also requires the RACHEL profile, so the flag has no effect on any other profile.
        return this.profile == TowerIconProfile.RACHEL
                && this.getPersistentData().m_128471_(TAG_INITIAL_RACHEL);
    }

    public Optional<UUID> initialRachelOwner() {
        // Empty when no owner UUID was ever stored, meaning markInitialRachel was not called for
        // this entity.
        return this.getPersistentData().m_128403_(TAG_INITIAL_RACHEL_OWNER)
                ? Optional.of(this.getPersistentData().m_128342_(TAG_INITIAL_RACHEL_OWNER))
                : Optional.empty();
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new TowerIconCombatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.78));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Player candidates are filtered by isUnprovokedPlayerTarget, so a non-hostile profile
        // only acquires targets through HurtByTargetGoal.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                this::isUnprovokedPlayerTarget));
    }

    /**
     * False for null or non-player targets. Otherwise a target passes only when the profile is
     * hostile, m_6084_ holds and both m_7500_ and m_5833_ are false for the player.
     */
    public boolean isUnprovokedPlayerTarget(@Nullable LivingEntity target) {
        return this.attacksPlayersWithoutProvocation()
                && target instanceof Player player
                && player.m_6084_()
                && !player.m_7500_()
                && !player.m_5833_();
    }

    public boolean attacksPlayersWithoutProvocation() {
        return this.profile.hostile();
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Refuses itself, targets failing m_6084_, other tower icons, story NPCs, Regulars,
        // Headons, and players for which m_7500_ or m_5833_ holds; everything else defers to the
        // superclass. The combat goal checks this every tick, so a target that becomes excluded
        // stops the goal.
        if (!target.m_6084_() || target == this || target instanceof TowerIconEntity || target instanceof AbstractStoryNpcEntity
                || target instanceof RegularEntity || target instanceof HeadonEntity
                || target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
            return false;
        }
        return super.m_6779_(target);
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Treats the same four entity families as allies that m_6779_ refuses to target.
        return other instanceof TowerIconEntity || other instanceof AbstractStoryNpcEntity
                || other instanceof RegularEntity || other instanceof HeadonEntity || super.m_7307_(other);
    }

    @Override
    public AllianceOutlineKey allianceOutlineKey() {
        return OUTLINE_ALLIANCE;
    }

    @Override
    public int allianceOutlineColor() {
        return this.f_19804_.m_135370_(OUTLINE_COLOR);
    }

    @Override
    public void setAllianceOutlineColor(int rgb) {
        // Only the server writes the value, which is synced to clients.
        if (this.m_9236_().f_46443_) {
            return;
        }
        // Values outside 1..0xFFFFFF collapse to 0, so -1 or 0x1000000 both clear the outline; the
        // write is skipped when the value is unchanged.
        int sanitized = rgb > 0 && rgb <= 0xFFFFFF ? rgb : 0;
        if (this.f_19804_.m_135370_(OUTLINE_COLOR) != sanitized) {
            this.f_19804_.m_135381_(OUTLINE_COLOR, sanitized);
        }
    }

    @Override
    public int m_19876_() {
        int color = this.allianceOutlineColor();
        return color != 0 ? color : super.m_19876_();
    }

    @Override
    public boolean m_7327_(Entity target) {
        // A hit needs a living target that m_6779_ accepts within 3 blocks (9.0 is the squared
        // distance). It deals the profile's attack damage and returns the target's m_6469_ result.
        return target instanceof LivingEntity living
                && this.m_6779_(living)
                && this.m_20280_(living) <= 9.0
                && living.m_6469_(this.m_269291_().m_269333_(this), (float) this.profile.attackDamage());
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage whose source entity is another tower icon is rejected, so icons cannot hurt one
        // another.
        if (source.m_7639_() instanceof TowerIconEntity) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The client side only reports success; all handling happens on the server.
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // The ship service gets first refusal for every profile, then one service matched to the
        // profile; the first that handles the interaction ends it.
        if (FloorTwoShipService.tryInteractIcon(this, serverPlayer)) {
            return InteractionResult.CONSUME;
        }
        if (this.profile == TowerIconProfile.RACHEL && RachelEntryService.tryInteract(this, serverPlayer)) {
            return InteractionResult.CONSUME;
        }
        if (this.profile == TowerIconProfile.KHUN_AGUERO_AGNIS && FloorTwoKhunService.tryInteract(this, serverPlayer)) {
            return InteractionResult.CONSUME;
        }
        if (this.profile == TowerIconProfile.EVANKHELL && FloorTwoDialogueService.tryInteract(this, serverPlayer)) {
            return InteractionResult.CONSUME;
        }
        // Fallback: four chat lines with name and rank, stats, disposition in red for hostile or
        // green otherwise, and the technique list.
        serverPlayer.m_213846_(Component.m_237110_("message.tog_ascension.tower_icon.header",
                this.m_5446_(), Component.m_237115_(this.profile.rankKey())).m_130940_(ChatFormatting.GOLD));
        serverPlayer.m_213846_(Component.m_237110_("message.tog_ascension.tower_icon.stats",
                number(this.profile.maxHealth()), number(this.profile.attackDamage()),
                number(this.profile.armor()), number(this.profile.movementSpeed())));
        serverPlayer.m_213846_(Component.m_237110_("message.tog_ascension.tower_icon.disposition",
                        Component.m_237115_(this.profile.dispositionKey()))
                .m_130940_(this.profile.hostile() ? ChatFormatting.RED : ChatFormatting.GREEN));
        serverPlayer.m_213846_(Component.m_237110_("message.tog_ascension.tower_icon.abilities",
                techniqueList()));
        return InteractionResult.CONSUME;
    }

    /**
     * Joins technique name keys with a bullet separator, so three techniques read A • B • C; an
     * empty list gives an empty aqua component.
     */
    private MutableComponent techniqueList() {
        MutableComponent result = Component.m_237119_();
        for (int index = 0; index < this.profile.techniques().size(); index++) {
            if (index > 0) {
                result.m_7220_(Component.m_237113_(" • "));
            }
            result.m_7220_(Component.m_237115_(this.profile.techniques().get(index).nameKey()));
        }
        return result.m_130940_(ChatFormatting.AQUA);
    }

    private static String number(double value) {
        // Whole values print with no decimals and others with two, using a dot: 80.0 prints 80,
        // 0.28 prints 0.28, and 0.125 rounds half up to 0.13.
        return String.format(Locale.ROOT, value == Math.rint(value) ? "%.0f" : "%.2f", value);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Server only, and only when f_19797_ is a multiple of 20, which limits how often caps are
        // re-applied.
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 20 == 0) {
            this.enforceProfileCaps();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        CompoundTag data = new CompoundTag();
        data.m_128405_(TAG_VERSION, DATA_VERSION);
        data.m_128405_(TAG_CURSOR, this.techniqueCursor);
        data.m_128356_(TAG_GLOBAL_UNTIL, this.globalCooldownUntil);
        for (int index = 0; index < this.cooldowns.length; index++) {
            data.m_128356_(TAG_COOLDOWN_PREFIX + index, this.cooldowns[index]);
        }
        tag.m_128365_(TAG_ROOT, data);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // State is reset first, so a tag without a TogTowerIcon compound (type 10) loads with no
        // cooldowns and cursor 0.
        this.techniqueCursor = 0;
        this.globalCooldownUntil = 0L;
        Arrays.fill(this.cooldowns, 0L);
        if (tag.m_128425_(TAG_ROOT, 10)) {
            CompoundTag data = tag.m_128469_(TAG_ROOT);
            // floorMod wraps a stored cursor into 0..2; for example, -1 becomes 2.
            this.techniqueCursor = Math.floorMod(data.m_128451_(TAG_CURSOR), this.cooldowns.length);
            long now = this.m_9236_().m_46467_();
            this.globalCooldownUntil = clampCooldown(data.m_128454_(TAG_GLOBAL_UNTIL), now);
            for (int index = 0; index < this.cooldowns.length; index++) {
                this.cooldowns[index] = clampCooldown(data.m_128454_(TAG_COOLDOWN_PREFIX + index), now);
            }
        }
        // Runs whether or not saved data was found, so loaded attribute values are pulled back to
        // the profile.
        this.enforceProfileCaps();
    }

    private static long clampCooldown(long requested, long now) {
        // Clamps into the range 0 to now + 72000. With now = 1000, a stored 500000 becomes 73000
        // and a negative value becomes 0.
        return Math.max(0L, Math.min(requested, now + MAX_PERSISTED_COOLDOWN_TICKS));
    }

    /**
     * Sets each of the six base values back to the profile and trims current health to the new
     * maximum when it is higher. It then repeats the constructor's f_21364_ and m_21553_ settings,
     * undoing outside changes.
     */
    private void enforceProfileCaps() {
        this.setBase(Attributes.f_22276_, this.profile.maxHealth());
        this.setBase(Attributes.f_22281_, this.profile.attackDamage());
        this.setBase(Attributes.f_22284_, this.profile.armor());
        this.setBase(Attributes.f_22279_, this.profile.movementSpeed());
        this.setBase(Attributes.f_22277_, this.profile.followRange());
        this.setBase(Attributes.f_22278_, this.profile.knockbackResistance());
        if (this.m_21223_() > this.m_21233_()) {
            this.m_21153_(this.m_21233_());
        }
        this.f_21364_ = 0;
        this.m_21553_(false);
    }

    private void setBase(Attribute attribute, double expected) {
        AttributeInstance instance = this.m_21051_(attribute);
        // Skips attributes the entity lacks. It only writes when the base differs, using
        // Double.compare, which distinguishes NaN and signed zero exactly.
        if (instance != null && Double.compare(instance.m_22115_(), expected) != 0) {
            instance.m_22100_(expected);
        }
    }

    @Override
    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_6149_() {
        return false;
    }

    @Override
    protected void m_5907_() {
    }

    @Override
    public boolean m_21531_() {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceSquared) {
        // Only a Rachel not marked by markInitialRachel returns true; every other icon returns
        // false.
        return this.profile == TowerIconProfile.RACHEL && !this.isInitialRachel();
    }

    @Override
    public boolean m_8028_() {
        return false;
    }

    @Override
    public int m_5792_() {
        return 1;
    }

    /**
     * Returns null during the global cooldown. Otherwise it tries each technique once from the
     * cursor, skipping slots still on cooldown, out of range (compared squared) or needing line of
     * sight that m_142582_ denies. The first usable slot is returned and the cursor moves past it.
     * For example, three techniques with cursor 1, slot 1 cooling and slot 2 usable gives index 2
     * and cursor 0. The cursor stays put on null.
     */
    @Nullable
    private SelectedTechnique nextTechnique(LivingEntity target, long now) {
        if (now < this.globalCooldownUntil) {
            return null;
        }
        for (int offset = 0; offset < this.profile.techniques().size(); offset++) {
            int index = Math.floorMod(this.techniqueCursor + offset, this.profile.techniques().size());
            TowerIconProfile.Technique technique = this.profile.techniques().get(index);
            if (this.cooldowns[index] > now
                    || this.m_20280_(target) > technique.range() * technique.range()
                    || technique.needsLineOfSight() && !this.m_142582_(target)) {
                continue;
            }
            this.techniqueCursor = (index + 1) % this.profile.techniques().size();
            return new SelectedTechnique(index, technique);
        }
        return null;
    }

    /**
     * Called only after execution, so cooldowns start when a technique fires rather than when it
     * is telegraphed. At now = 2000 with cooldownTicks 60, that slot reopens at 2060 and any slot
     * at 2016.
     */
    private void commitTechnique(SelectedTechnique selected, long now) {
        this.cooldowns[selected.index()] = now + selected.technique().cooldownTicks();
        this.globalCooldownUntil = now + 16L;
    }

    private void showTelegraph(TowerIconProfile.Technique technique) {
        // Telegraph visuals need a ServerLevel, so nothing is shown when the level is not one.
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            TowerIconSkillExecutor.telegraph(serverLevel, this, technique);
        }
    }

    private record SelectedTechnique(int index, TowerIconProfile.Technique technique) {
    }

    /**
     * Runs one phase per tick: telegraph countdown, then recovery countdown, then selecting a
     * technique or chasing the target. active holds the technique waiting for its telegraph to
     * end.
     */
    private static final class TowerIconCombatGoal extends Goal {
        private final TowerIconEntity mob;
        @Nullable
        private SelectedTechnique active;
        private int telegraphTicks;
        private int recoveryTicks;

        private TowerIconCombatGoal(TowerIconEntity mob) {
            this.mob = mob;
            // Claims movement and looking while it runs.
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return this.validTarget();
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = this.mob.m_5448_();
            return this.validTarget()
                    && target != null
                    && this.mob.m_20280_(target)
                    <= this.mob.profile.followRange() * this.mob.profile.followRange();
        }

        @Override
        public void m_8041_() {
            // Dropping the pending technique means a stopped goal never fires it later; its
            // cooldowns were never committed, so the slot stays available.
            this.active = null;
            this.telegraphTicks = 0;
            this.recoveryTicks = 0;
            this.mob.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = this.mob.m_5448_();
            // Leaves all counters untouched when the target is gone or no longer accepted; m_8045_
            // then ends the goal.
            if (target == null || !this.mob.m_6779_(target)) {
                return;
            }
            this.mob.m_21563_().m_24960_(target, 30.0F, 25.0F);
            // While telegraphing the mob stands still. When the count reaches 0, the technique
            // fires at the current target, cooldowns are committed and 8 recovery ticks follow.
            if (this.telegraphTicks > 0) {
                this.mob.m_21573_().m_26573_();
                this.telegraphTicks--;
                if (this.telegraphTicks == 0 && this.active != null) {
                    TowerIconSkillExecutor.execute(this.mob, target, this.active.technique());
                    this.mob.commitTechnique(this.active, this.mob.m_9236_().m_46467_());
                    this.active = null;
                    this.recoveryTicks = RECOVERY_TICKS;
                }
                return;
            }
            if (this.recoveryTicks > 0) {
                this.recoveryTicks--;
                this.mob.m_21573_().m_26573_();
                return;
            }

            // With no usable technique the mob paths toward the target at speed 1.0 and tries
            // again next tick.
            SelectedTechnique selected = this.mob.nextTechnique(target, this.mob.m_9236_().m_46467_());
            if (selected == null) {
                this.mob.m_21573_().m_5624_(target, 1.0);
                return;
            }
            this.active = selected;
            // Stops movement and shows the telegraph at the moment the technique is chosen; it
            // fires only after the telegraph ticks run out.
            this.telegraphTicks = selected.technique().telegraphTicks();
            this.mob.m_21573_().m_26573_();
            this.mob.showTelegraph(selected.technique());
        }

        private boolean validTarget() {
            LivingEntity target = this.mob.m_5448_();
            return target != null && this.mob.m_6779_(target);
        }
    }
}
