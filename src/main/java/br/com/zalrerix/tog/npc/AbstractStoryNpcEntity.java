/*
 * Base behaviour for story NPC entities: a server-side interaction handler, a per-tick tether to
 * an optional home position, home persistence in NBT and GeckoLib animation controllers. The
 * handler applies a cooldown, picks a dialogue path from the player's story stage and cameo
 * ledger, then calls the subclass hooks. Subclasses supply characterId, which selects contextual
 * dialogue, and triggerInteractionAnimation, which runs after every served interaction.
 * afterServerDialogue is an optional extra hook, and the trailing overrides each return false or
 * do nothing.
 */
package br.com.zalrerix.tog.npc;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.tower.floor.one.cameo.FloorOneCameoSavedData;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneDialogueService;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Shared behaviour for Tower story NPCs.
 *
 * These NPCs are story actors, not combat mobs. They are persistent, invulnerable
 * and non-hostile; dialogue is handled on the server.
 */
public abstract class AbstractStoryNpcEntity extends PathfinderMob implements GeoEntity {
    /**
     * Cooldown length in units of f_19797_; for example, an interaction accepted at 100 blocks
     * further ones until 110.
     */
    private static final int INTERACTION_COOLDOWN_TICKS = 10;
    private static final String TAG_STORY_HOME = "TogStoryHome";
    private static final String TAG_STORY_HOME_RADIUS = "TogStoryHomeRadius";
    private static final int MAX_HOME_RADIUS = 24;

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.regular.idle");
    private static final RawAnimation WALK =
            RawAnimation.begin().thenLoop("animation.regular.walk");
    private static final RawAnimation TALK =
            RawAnimation.begin().thenPlay("animation.regular.talk");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Starts at 0 and is advanced by each accepted interaction; it is not written to NBT, so it
     * resets on reload.
     */
    private int nextInteractionTick;
    /**
     * Stays null until setStoryHome is called; while it is null, the tick tether is skipped and
     * nothing home-related is saved.
     */
    private BlockPos storyHome;
    private int storyHomeRadius = 6;

    protected AbstractStoryNpcEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0; // Story NPCs grant no experience.
        this.m_21553_(false);
        this.m_21530_();
        this.m_20331_(true);
    }

    @Override
    protected void m_8099_() {
        // No hostile, aggressive, player-targeting or retaliatory goal is ever registered.
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 12.0F, 1.0F));
        this.f_21345_.m_25352_(2, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.f_21345_.m_25352_(3, new RandomLookAroundGoal(this));
    }

    @Override
    protected final InteractionResult m_6071_(Player player, InteractionHand hand) {
        // When the level's f_46443_ flag is set, the call reports SUCCESS immediately; cooldown,
        // stage lookup and dialogue run only on the other side.
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        // Inside the cooldown the interaction is consumed silently, so repeated clicks neither
        // restart dialogue nor retrigger the talk animation.
        if (this.f_19797_ < this.nextInteractionTick) {
            return InteractionResult.CONSUME;
        }
        this.nextInteractionTick = this.f_19797_ + INTERACTION_COOLDOWN_TICKS;
        // The controller and animation names must match the "action" controller and "talk" trigger
        // registered in registerControllers.
        this.triggerAnim("action", "talk");

        // A player with no Tower data is treated as SPAWNED, which matches none of the three
        // first-meeting stages below.
        StoryStage stage = TowerPlayerService.find(serverPlayer)
                .map(data -> data.storyStage())
                .orElse(StoryStage.SPAWNED);

        // Players without a cameo loan at these stages get the scripted first meeting.
        FloorOneCameoSavedData ledger = FloorOneCameoSavedData.get(serverPlayer.f_8924_);
        boolean hasLoan = ledger.recipient(serverPlayer.m_20148_());
        // This branch ignores characterId, so it is shared by every subclass. For example, a
        // player at POSITIONS_CHOSEN without a loan gets startYuriEvanMeeting whichever story NPC
        // they click.
        if (!hasLoan && (stage == StoryStage.HEADON_INTRO
                || stage == StoryStage.POSITIONS_CHOSEN
                || stage == StoryStage.F1_TEST_READY)) {
            FloorOneDialogueService.startYuriEvanMeeting(serverPlayer);
        } else {
            // Otherwise the dialogue depends on the character and the player's story stage.
            FloorOneDialogueService.handleContextualCameoDialogue(serverPlayer, characterId(), stage);
        }

        // The player's m_6144_ result is read once and passed to both hooks, so they always agree
        // on the gesture flag.
        boolean characteristicGesture = serverPlayer.m_6144_();
        triggerInteractionAnimation(characteristicGesture);
        afterServerDialogue(serverPlayer, stage, characteristicGesture);
        // Every server-player interaction past the cooldown ends with CONSUME, whichever dialogue
        // branch ran.
        return InteractionResult.CONSUME;
    }

    /**
     * Character-specific server-only hook run after dialogue. The default
     * implementation does nothing.
     */
    protected void afterServerDialogue(ServerPlayer player, StoryStage stage, boolean characteristicGesture) {
    }

    /**
     * The radius is clamped to 1..MAX_HOME_RADIUS: 30 becomes 24, and 0 or any negative value
     * becomes 1. The stored home is home.m_7949_(), and the same pair goes to m_21446_ here and
     * again every tick.
     */
    public final void setStoryHome(BlockPos home, int radius) {
        this.storyHome = home.m_7949_();
        this.storyHomeRadius = Math.max(1, Math.min(MAX_HOME_RADIUS, radius));
        this.m_21446_(this.storyHome, this.storyHomeRadius);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Homeless NPCs return here, so they move under their goals alone.
        if (this.m_9236_().f_46443_ || this.storyHome == null) {
            return;
        }
        this.m_21446_(this.storyHome, this.storyHomeRadius);
        // The snap-back limit is 3 blocks past the radius and is compared squared, which avoids a
        // square root. With radius 6 the limit is 9, so a squared distance of 100 triggers it and
        // 81 does not.
        double maximumDistance = this.storyHomeRadius + 3.0;
        if (this.m_20182_().m_82557_(Vec3.m_82539_(this.storyHome)) > maximumDistance * maximumDistance) {
            this.m_21573_().m_26573_();
            // Places the entity at the home block's centre in x and z at its base y, keeping its
            // current m_146908_ and m_146909_ values.
            this.m_7678_(this.storyHome.m_123341_() + 0.5, this.storyHome.m_123342_(),
                    this.storyHome.m_123343_() + 0.5, this.m_146908_(), this.m_146909_());
        }
    }

    /**
     * Passed to handleContextualCameoDialogue to choose this character's lines.
     */
    protected abstract String characterId();

    protected abstract ChatFormatting dialogueColor();

    /**
     * Runs on the server after the dialogue service returns, with the same gesture flag later
     * given to afterServerDialogue.
     */
    protected abstract void triggerInteractionAnimation(boolean characteristicGesture);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // "locomotion" runs continuously with a transition length of 5. "action" returns STOP on
        // its own and plays TALK only when triggered by name from the interaction handler.
        controllers.add(
                new AnimationController<>(this, "locomotion", 5, this::locomotion),
                new AnimationController<>(this, "action", 2, state -> PlayState.STOP)
                        .triggerableAnim("talk", TALK));
    }

    private PlayState locomotion(AnimationState<AbstractStoryNpcEntity> state) {
        if (state.isMoving()) {
            return state.setAndContinue(WALK);
        }
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Home and radius are written only when a home exists, so an NPC saved without one loads
        // without one.
        if (this.storyHome != null) {
            tag.m_128356_(TAG_STORY_HOME, this.storyHome.m_121878_());
            tag.m_128405_(TAG_STORY_HOME_RADIUS, this.storyHomeRadius);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // 4 is the NBT long tag type.
        if (tag.m_128425_(TAG_STORY_HOME, 4)) {
            // Loading goes through setStoryHome, so a stored radius outside 1..24 is clamped again
            // and m_21446_ is applied at once.
            this.setStoryHome(BlockPos.m_122022_(tag.m_128454_(TAG_STORY_HOME)),
                    tag.m_128451_(TAG_STORY_HOME_RADIUS));
        }
    }

    /**
     * Each override from here to the end returns false or has an empty body, replacing the
     * inherited behaviour for every story NPC.
     */
    @Override
    protected boolean m_6125_() { return false; }

    @Override
    public boolean m_6149_() { return false; }

    @Override
    protected void m_5907_() { }

    @Override
    public boolean m_6785_(double distanceSquared) { return false; }

    @Override
    public boolean m_8028_() { return false; }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    public boolean m_6573_(Player player) { return false; }

    @Override
    public boolean m_6779_(LivingEntity target) { return false; }

    @Override
    public boolean m_7327_(Entity target) { return false; }
}
