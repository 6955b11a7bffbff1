/*
 * Implements a sword whose main-hand use performs a radiant cleave on the server. It triggers a
 * synced GeckoLib animation, damages up to five living targets in a forward cone, slows them,
 * knocks them back and draws a particle arc. use checks the hand and cooldown, then calls
 * performRadiantCleave. That method gathers candidates in an inflated box and filters them through
 * isValidCleaveTarget and the static isInsideRadiantCleave cone test. Two animation controllers
 * run side by side: one loops the idle clip, and the other only plays the cleave or ignition
 * sequences when triggered by name.
 */
package br.com.zalrerix.tog.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.client.render.item.ThirteenMonthItemRenderer;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class LuminousJuneItem extends SwordItem implements TowerBoundWeapon, GeoItem {
    /**
     * Used both as the search box half-width and as the maximum distance from the eye.
     * isInsideRadiantCleave rejects anything farther, so box corners beyond this radius never
     * count.
     */
    private static final double CLEAVE_REACH = 5.25D;
    /**
     * Minimum cosine between the look direction and the direction to the target. acos(0.42) is
     * about 65.2 degrees, so the cone is roughly 130 degrees wide.
     */
    private static final double CLEAVE_DOT_THRESHOLD = 0.42D;
    /**
     * Only the nearest five valid targets, by squared distance to the player, are hit.
     */
    private static final int CLEAVE_TARGET_CAP = 5;
    /**
     * 36 ticks is 1.8 seconds at the normal 20 ticks per second.
     */
    private static final int CLEAVE_COOLDOWN_TICKS = 36;
    private static final ResourceLocation BINDING_TYPE = TogAscension.id("sword/luminous_june");
    private static final ResourceLocation MODEL_ID = TogAscension.id("luminous_june");
    private static final ResourceLocation EMISSIVE_TEXTURE = TogAscension.id("textures/item/luminous_june_emissive.png");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.luminous_june.idle");
    /**
     * Played in order as one triggerable sequence on the action controller. All three clip names
     * must exist in the loaded animations for the sequence to play.
     */
    private static final RawAnimation RADIANT_CLEAVE = RawAnimation.begin()
            .thenPlay("animation.luminous_june.radiant_charge")
            .thenPlay("animation.luminous_june.radiant_cleave")
            .thenPlay("animation.luminous_june.radiant_recover");
    private static final RawAnimation IGNITE = RawAnimation.begin()
            .thenPlay("animation.luminous_june.ignition_start")
            .thenPlay("animation.luminous_june.ignition_loop")
            .thenPlay("animation.luminous_june.ignition_end");

    /**
     * Holds the animation state for this item and is returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public LuminousJuneItem(Item.Properties properties) {
        // Diamond tier plus 5 gives 8 added attack damage (5 plus the tier's 3), and -2.5 speed
        // turns the base 4 into 1.5 attacks per second. Registering as a synced animatable lets
        // the server-side triggerAnim calls below reach clients.
        super(Tiers.DIAMOND, 5, -2.5F, properties);
        GeoItem.registerSyncedAnimatable(this);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.m_21120_(hand);
        if (hand != InteractionHand.MAIN_HAND || player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // The id is stored on the stack on first use and then reused, so the sequence plays
            // for this exact stack on watching clients.
            final long animationId = GeoItem.getOrAssignId(stack, serverPlayer.m_284548_());
            this.triggerAnim(serverPlayer, animationId, "action", "radiant_cleave");
            this.performRadiantCleave(serverPlayer);
            // Swings the arm, and with true the swing is also shown to the user's own client.
            serverPlayer.m_21011_(hand, true);
            // The cooldown is keyed by the item, so every stack of this item is blocked for 36
            // ticks.
            serverPlayer.m_36335_().m_41524_(this, CLEAVE_COOLDOWN_TICKS);
            // Each use costs 2 durability. If that breaks the stack, the callback broadcasts the
            // break for the hand that was used.
            stack.m_41622_(2, serverPlayer, broken -> broken.m_21190_(hand));
            return InteractionResultHolder.m_19096_(stack);
        }
        // Reached only when a server-side Player is not a ServerPlayer.
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public ResourceLocation weaponBindingType() {
        return BINDING_TYPE;
    }

    @Override
    public boolean isIgnitionWeapon() {
        return true;
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // Uses a 1-tick transition. The predicate returns STOP, so this controller stays idle
        // until triggerAnim names one of its two sequences.
        final AnimationController<LuminousJuneItem> action = new AnimationController<>(this, "action", 1,
                state -> PlayState.STOP)
                .triggerableAnim("radiant_cleave", RADIANT_CLEAVE)
                .triggerableAnim("ignite", IGNITE);
        // The base controller keeps the idle loop running with a 5-tick blend, alongside any
        // triggered action.
        controllers.add(
                new AnimationController<>(this, "base", 5, state -> state.setAndContinue(IDLE)),
                action);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    /**
     * Plays the ignition sequence on the action controller for the given stack, assigning the
     * stack an animation id first if it has none, as use does.
     */
    public void triggerIgnition(final ServerPlayer player, final ItemStack stack) {
        this.triggerAnim(player, GeoItem.getOrAssignId(stack, player.m_284548_()), "action", "ignite");
    }

    @Override
    public void initializeClient(final Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Created on the first getCustomRenderer call and reused after that for this extension
            // object.
            private ThirteenMonthItemRenderer<LuminousJuneItem> renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (this.renderer == null) {
                    this.renderer = new ThirteenMonthItemRenderer<>(MODEL_ID, EMISSIVE_TEXTURE);
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void m_7373_(final ItemStack stack, final Level level,
                        final List<Component> tooltip, final TooltipFlag flag) {
        // Adds three translated lines in a fixed order, coloured aqua, yellow and gray. Stack,
        // level and flag are not consulted.
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.luminous_june.category")
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.luminous_june.adaptation")
                .m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.luminous_june.cleave")
                .m_130940_(ChatFormatting.GRAY));
    }

    private void performRadiantCleave(final ServerPlayer player) {
        final ServerLevel level = player.m_284548_();
        // The eye position is both the cone apex and the base of the arc, so targets are measured
        // from the head, not the feet.
        final Vec3 origin = player.m_146892_();
        // Normalised here, and normalised again inside isInsideRadiantCleave.
        final Vec3 forward = player.m_20154_().m_82541_();
        // The player's box is widened 5.25 blocks horizontally and 2.25 vertically. This only
        // narrows the search; the cone test decides.
        final AABB search = player.m_20191_().m_82377_(CLEAVE_REACH, 2.25D, CLEAVE_REACH);
        // Deals 82 percent of the attack damage attribute, never below 1. With the attribute at 9
        // the hit deals 7.38, and any value under about 1.22 is raised to 1.
        final float damage = Math.max(1.0F, (float) player.m_21133_(Attributes.f_22281_) * 0.82F);
        // Candidates are filtered first, then sorted nearest first and cut to five, so a closer
        // valid target always beats a farther one.
        final List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                search,
                candidate -> isValidCleaveTarget(player, candidate, origin, forward)).stream()
                .sorted(Comparator.comparingDouble(candidate -> candidate.m_20280_(player)))
                .limit(CLEAVE_TARGET_CAP)
                .toList();

        for (final LivingEntity target : targets) {
            // Slowness and knockback only follow a hit that actually lands, so a target that takes
            // no damage gets neither.
            if (target.m_6469_(level.m_269111_().m_269075_(player), damage)) {
                // The effect lasts 60 ticks (3 seconds) at amplifier 0, with particles hidden and
                // the icon shown.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, false, false, true));
                // Passing the player-minus-target offset pushes the target away from the player
                // with strength 0.35.
                target.m_147240_(0.35D, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
            }
        }

        // Particles and sound play even when no target was hit.
        this.spawnRadiantArc(level, origin, forward);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.55F, 1.65F);
    }

    private boolean isValidCleaveTarget(final ServerPlayer player, final LivingEntity candidate,
                                        final Vec3 origin, final Vec3 forward) {
        // Excludes the user, dead or spectating entities, allies of the user, entities that cannot
        // be picked and anything out of the user's line of sight.
        if (candidate == player || !candidate.m_6084_() || candidate.m_5833_()
                || candidate.m_7307_(player) || !candidate.m_6087_()
                || !player.m_142582_(candidate)) {
            return false;
        }
        // The cone test runs on the centre of the candidate's bounding box, which is where origin
        // plus this offset lands.
        final Vec3 offset = candidate.m_20191_().m_82399_().m_82546_(origin);
        return isInsideRadiantCleave(origin, forward, origin.m_82549_(offset));
    }

    /**
     * Public and static, so the cone can be tested with any origin; forward need not be
     * normalised. Example with forward along x: offset (3,0,3) has length 4.24 and cosine 0.707,
     * so it is inside; offset (1,0,3) has cosine 0.316, below 0.42, so it is outside.
     */
    public static boolean isInsideRadiantCleave(final Vec3 origin, final Vec3 forward, final Vec3 target) {
        final Vec3 offset = target.m_82546_(origin);
        final double distance = offset.m_82553_();
        // The tiny-distance guard avoids dividing by nearly zero below. A zero forward vector has
        // no direction, so nothing is inside.
        if (distance <= 0.001D || distance > CLEAVE_REACH || forward.m_82556_() <= 0.001D) {
            return false;
        }
        // Cone check: angle between look direction and target must be within the threshold
        return forward.m_82541_().m_82526_(offset.m_82490_(1.0D / distance)) >= CLEAVE_DOT_THRESHOLD;
    }

    /**
     * Draws 17 particles 0.35 below the eye along an arc from -56 to +56 degrees around the
     * vertical axis, 7 degrees apart. The radius shrinks by 0.035 per step away from the middle,
     * from 5.25 at the centre to 4.97 at the ends.
     */
    private void spawnRadiantArc(final ServerLevel level, final Vec3 origin, final Vec3 forward) {
        final Vec3 center = origin.m_82520_(0.0D, -0.35D, 0.0D);
        for (int step = -8; step <= 8; step++) {
            final double angle = Math.toRadians(step * 7.0D);
            final Vec3 direction = forward.m_82524_((float) angle).m_82541_();
            final double distance = CLEAVE_REACH - Math.abs(step) * 0.035D;
            final Vec3 point = center.m_82549_(direction.m_82490_(distance));
            // One particle per point, with a small 0.03 spread and zero speed.
            level.m_8767_(ParticleTypes.f_123810_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.03D, 0.03D, 0.03D, 0.0D);
        }
        // Marks the centre line at 1.0, 1.65, 2.3, 2.95, 3.6, 4.25 and 4.9 blocks. 5.55 fails the
        // bound, so this loop draws seven particles.
        for (double distance = 1.0D; distance < CLEAVE_REACH; distance += 0.65D) {
            final Vec3 point = center.m_82549_(forward.m_82490_(distance));
            level.m_8767_(ParticleTypes.f_175827_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }
}
