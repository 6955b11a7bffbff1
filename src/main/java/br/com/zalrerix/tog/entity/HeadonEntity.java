/*
 * Defines a stationary guide mob whose interaction handler sends each player to the tower service
 * that fits the dimension they are in and, on floor one, their story stage. On floor one the stage
 * comes from TowerPlayerService, with SPAWNED when there is no record. PULLED_TO_F1 is first moved
 * on to HEADON_INTRO, and the stage then picks the dialogue, destiny, ball-test or floor-two
 * service. In the regular city only an instance carrying the city tag answers, through
 * RegularCityService. Each handled interaction fires a one-shot GeckoLib animation, while the base
 * controller loops IDLE.
 */
package br.com.zalrerix.tog.entity;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.destiny.DestinyService;
import br.com.zalrerix.tog.tower.city.RegularCityService;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneDialogueService;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneBallTestService;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoProgressionService;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class HeadonEntity extends PathfinderMob implements GeoEntity {

    /**
     * Floor-one identification tag; the regular-city check in m_6071_ compares against its own
     * literal, not this constant.
     */
    public static final String RESIDENT_TAG = "tog_ascension.floor_one.headon";

    /**
     * IDLE loops on the base controller; TALK and SLIT_REVEAL play once and start only when
     * triggerAnim names them.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.headon.idle_watch");
    private static final RawAnimation TALK = RawAnimation.begin().thenPlay("animation.headon.talk_calm");
    private static final RawAnimation SLIT_REVEAL = RawAnimation.begin().thenPlay("animation.headon.slit_reveal");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public HeadonEntity(EntityType<? extends HeadonEntity> entityType, Level level) {
        super(entityType, level);
        this.f_21364_ = 0;
        this.m_21530_();
        this.m_20331_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 2048.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {
        // The lower number gives watching a nearby Player (range 18) precedence over the random
        // glances registered at 2.
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 18.0F, 1.0F));
        this.f_21345_.m_25352_(2, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // When f_46443_ is false, each tick stops navigation and rewrites the vector read by
        // m_20184_: x and z become 0 and y is clamped to at most 0, so the mob can sink but never
        // rise or slide. For example, (0.3, 0.4, -0.2) becomes (0, 0, 0) and (0, -0.08, 0.1)
        // becomes (0, -0.08, 0).
        if (!this.m_9236_().f_46443_) {
            this.m_21573_().m_26573_();
            this.m_20334_(0.0, Math.min(0.0, this.m_20184_().f_82480_), 0.0);
        }
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // With f_46443_ set, SUCCESS is returned at once; every tower service below is reached
        // only with a ServerPlayer.
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // The city branch needs both the REGULAR_CITY dimension and the city tag; an untagged
        // Headon there falls through to the wrong_floor message below.
        if (player instanceof ServerPlayer serverPlayer
                && serverPlayer.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY)
                && m_19880_().contains("tog_ascension.regular_city.headon")) {
            return RegularCityService.handleHeadonInteraction(serverPlayer, this)
                    ? InteractionResult.CONSUME
                    : InteractionResult.FAIL;
        }

        if (player instanceof ServerPlayer serverPlayer
                && serverPlayer.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE)) {
            // A player with no tower record counts as SPAWNED, which no branch below handles, so
            // they get the not_ready message.
            StoryStage stage = TowerPlayerService.find(serverPlayer)
                    .map(data -> data.storyStage())
                    .orElse(StoryStage.SPAWNED);
            boolean startedNow = false;
            // If beginHeadonIntro refuses, FAIL is returned with no message; on success the local
            // stage is switched so the HEADON_INTRO block runs in this same call with startedNow
            // true.
            if (stage == StoryStage.PULLED_TO_F1) {
                startedNow = TowerPlayerService.beginHeadonIntro(serverPlayer);
                if (!startedNow) {
                    return InteractionResult.FAIL;
                }
                stage = StoryStage.HEADON_INTRO;
            }

            if (stage == StoryStage.HEADON_INTRO) {
                // Primeiro encontro: revela a fenda e abre o monólogo; depois, só reabre o monólogo.
                triggerAnim("dialogue", "talk");
                // Only the call that started the intro plays the slit reveal, and it ignores the
                // monologue result; later visits show destiny_unavailable when the monologue
                // cannot open.
                if (startedNow) {
                    triggerAnim("reveal", "slit");
                    FloorOneDialogueService.startHeadonMonologue(serverPlayer);
                } else {
                    boolean opened = FloorOneDialogueService.startHeadonMonologue(serverPlayer);
                    if (!opened) {
                        serverPlayer.m_5661_(
                                Component.m_237115_("message.tog_ascension.headon.destiny_unavailable").m_130940_(ChatFormatting.RED),
                                false);
                    }
                }
                return InteractionResult.CONSUME;
            }

            if (stage == StoryStage.POSITIONS_CHOSEN) {
                triggerAnim("dialogue", "talk");
                FloorOneDialogueService.startEquipmentBriefing(serverPlayer);
                return InteractionResult.CONSUME;
            }

            // Both stages reopen or resume the destiny flow; a false result only adds a red
            // message, and the result is still CONSUME.
            if (stage == StoryStage.F1_CHARACTER_PENDING || stage == StoryStage.DESTINY_REVEALED) {
                triggerAnim("dialogue", "talk");
                boolean opened = DestinyService.openOrResume(serverPlayer);
                if (!opened) {
                    serverPlayer.m_5661_(Component.m_237115_("message.tog_ascension.headon.destiny_unavailable").m_130940_(ChatFormatting.RED), false);
                }
                return InteractionResult.CONSUME;
            }

            if (stage == StoryStage.F1_TEST_READY || stage == StoryStage.F1_TEST_ACTIVE) {
                triggerAnim("dialogue", "talk");
                FloorOneBallTestService.handleHeadonInteraction(serverPlayer);
                return InteractionResult.CONSUME;
            }

            // Once floor one is passed, the floor-two service's boolean becomes CONSUME or FAIL.
            if (stage == StoryStage.F1_PASSED) {
                triggerAnim("dialogue", "talk");
                return FloorTwoProgressionService.handleHeadonInteraction(serverPlayer)
                        ? InteractionResult.CONSUME
                        : InteractionResult.FAIL;
            }

            // Any other stage, SPAWNED included, ends here; not_ready and wrong_floor pass true as
            // the second m_5661_ argument, while the destiny message passes false.
            serverPlayer.m_5661_(Component.m_237115_("message.tog_ascension.headon.not_ready").m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.FAIL;
        }

        // Outside both handled dimensions only a ServerPlayer is told wrong_floor; any other
        // Player just gets FAIL.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_5661_(Component.m_237115_("message.tog_ascension.headon.wrong_floor").m_130940_(ChatFormatting.DARK_AQUA), true);
        }
        return InteractionResult.FAIL;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Unconditional: true for every source, unlike the eel's attacker-dependent version.
        return true;
    }

    @Override
    public boolean m_6785_(double distanceSquared) {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Only base runs on its own; dialogue and reveal return STOP from their state handlers, so
        // they play only when triggerAnim names them ("dialogue"/"talk", "reveal"/"slit", as used
        // in m_6071_). The third argument is each controller's transition length in ticks.
        controllers.add(
                new AnimationController<>(this, "base", 8, state -> state.setAndContinue(IDLE)),
                new AnimationController<HeadonEntity>(this, "dialogue", 3, state -> PlayState.STOP)
                        .triggerableAnim("talk", TALK),
                new AnimationController<HeadonEntity>(this, "reveal", 1, state -> PlayState.STOP)
                        .triggerableAnim("slit", SLIT_REVEAL)
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
