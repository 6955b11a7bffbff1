/*
 * Implements a sword whose main-hand use cuts a straight line ahead on the server. It triggers a
 * synced GeckoLib animation, then hits up to three living targets inside a 7-block, 0.85-radius
 * cylinder along the look direction, applies an 80-tick effect and marks hits and the line with
 * crimson dust. use checks the hand and cooldown and calls performSeveringLine. That method
 * searches a box around the segment and filters candidates with isValidLineTarget and the static
 * isInsideSeveringLine. Targets are ranked by how far along the line they sit, not by straight
 * distance.
 */
package br.com.zalrerix.tog.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.client.render.item.ThirteenMonthItemRenderer;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.particles.DustParticleOptions;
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

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class RedOctoberItem extends SwordItem implements TowerBoundWeapon, GeoItem {
    /**
     * Length of the cut from the eye. It sets both the far end of the search segment and the
     * projection limit in isInsideSeveringLine.
     */
    private static final double LINE_REACH = 7.0D;
    /**
     * Maximum perpendicular distance from the line, compared squared as 0.7225.
     */
    private static final double LINE_RADIUS = 0.85D;
    /**
     * At most three targets are hit, nearest along the line first.
     */
    private static final int LINE_TARGET_CAP = 3;
    /**
     * 34 ticks is 1.7 seconds at 20 ticks per second.
     */
    private static final int LINE_COOLDOWN_TICKS = 34;
    private static final ResourceLocation BINDING_TYPE = TogAscension.id("sword/red_october");
    private static final ResourceLocation MODEL_ID = TogAscension.id("red_october");
    private static final ResourceLocation EMISSIVE_TEXTURE = TogAscension.id("textures/item/red_october_emissive.png");
    /**
     * Dust colour as RGB fractions, mostly red, at size 1.15. It is shared by the hit bursts and
     * the line trail.
     */
    private static final DustParticleOptions CRIMSON_DUST = new DustParticleOptions(
            new Vector3f(0.95F, 0.035F, 0.12F), 1.15F);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.red_october.idle");
    private static final RawAnimation SEVERING_LINE = RawAnimation.begin()
            .thenPlay("animation.red_october.sever_charge")
            .thenPlay("animation.red_october.sever_cut")
            .thenPlay("animation.red_october.sever_recover");
    private static final RawAnimation IGNITE = RawAnimation.begin()
            .thenPlay("animation.red_october.ignition_start")
            .thenPlay("animation.red_october.ignition_loop")
            .thenPlay("animation.red_october.ignition_end");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public RedOctoberItem(Item.Properties properties) {
        // Diamond tier plus 5 gives 8 added attack damage, and -2.45 speed gives 1.55 attacks per
        // second from the base 4. Synced registration lets the server-side animation triggers
        // reach clients.
        super(Tiers.DIAMOND, 5, -2.45F, properties);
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
            // Reads or creates the stack's animation id, so the triggered sequence plays on this
            // stack for watching clients.
            final long animationId = GeoItem.getOrAssignId(stack, serverPlayer.m_284548_());
            triggerAnim(serverPlayer, animationId, "action", "severing_line");
            // Runs the hit logic right after the animation trigger, in the same tick.
            performSeveringLine(serverPlayer);
            serverPlayer.m_21011_(hand, true);
            // The cooldown applies to the item itself, so every stack of it is locked for 34
            // ticks.
            serverPlayer.m_36335_().m_41524_(this, LINE_COOLDOWN_TICKS);
            // Costs 2 durability per use; a break is broadcast for the hand that was used.
            stack.m_41622_(2, serverPlayer, broken -> broken.m_21190_(hand));
            return InteractionResultHolder.m_19096_(stack);
        }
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
        // Trigger-only: the STOP predicate keeps this controller idle until severing_line or
        // ignite is triggered by name. It uses a 1-tick blend.
        final AnimationController<RedOctoberItem> action = new AnimationController<>(this, "action", 1,
                state -> PlayState.STOP)
                .triggerableAnim("severing_line", SEVERING_LINE)
                .triggerableAnim("ignite", IGNITE);
        // The idle clip loops here with a 5-tick blend, independent of the action controller.
        controllers.add(
                new AnimationController<>(this, "base", 5, state -> state.setAndContinue(IDLE)),
                action);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * Triggers the ignite sequence for the given stack, giving it an animation id first if needed.
     */
    public void triggerIgnition(final ServerPlayer player, final ItemStack stack) {
        triggerAnim(player, GeoItem.getOrAssignId(stack, player.m_284548_()), "action", "ignite");
    }

    @Override
    public void initializeClient(final Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Built lazily on the first render request, then kept for this extension object.
            private ThirteenMonthItemRenderer<RedOctoberItem> renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new ThirteenMonthItemRenderer<>(MODEL_ID, EMISSIVE_TEXTURE);
                }
                return renderer;
            }
        });
    }

    @Override
    public void m_7373_(final ItemStack stack, final Level level,
                        final List<Component> tooltip, final TooltipFlag flag) {
        // Adds red, yellow and gray translated lines; the stack's state does not change them.
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.red_october.category")
                .m_130940_(ChatFormatting.RED));
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.red_october.adaptation")
                .m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.red_october.line")
                .m_130940_(ChatFormatting.GRAY));
    }

    private void performSeveringLine(final ServerPlayer player) {
        final ServerLevel level = player.m_284548_();
        final Vec3 origin = player.m_146892_();
        final Vec3 forward = player.m_20154_().m_82541_();
        // Far end of the cut, 7 blocks along the normalised look vector.
        final Vec3 endpoint = origin.m_82549_(forward.m_82490_(LINE_REACH));
        // A box spanning the segment, widened by the radius sideways and by 1.1 vertically so the
        // cylinder fits inside. The exact test comes later.
        final AABB search = new AABB(origin, endpoint).m_82377_(LINE_RADIUS, 1.1D, LINE_RADIUS);
        // Deals 92 percent of the attack damage attribute, at least 1; an attribute of 9 gives
        // 8.28.
        final float damage = Math.max(1.0F, (float) player.m_21133_(Attributes.f_22281_) * 0.92F);
        // The sort key is the projection along the line. A target 2 blocks ahead but off to the
        // side comes before one 5 blocks ahead, whatever their straight-line distances.
        final List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                search,
                candidate -> isValidLineTarget(player, candidate, origin, forward)).stream()
                .sorted(Comparator.comparingDouble(candidate -> longitudinalDistance(origin, forward,
                        candidate.m_20191_().m_82399_())))
                .limit(LINE_TARGET_CAP)
                .toList();

        for (final LivingEntity target : targets) {
            // The effect and dust burst only follow a hit that actually did damage.
            if (target.m_6469_(level.m_269111_().m_269075_(player), damage)) {
                // Lasts 80 ticks (4 seconds) at amplifier 0, with particles hidden and the icon
                // shown.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0, false, false, true));
                final Vec3 center = target.m_20191_().m_82399_();
                // Seven dust particles spread around the target's box centre.
                level.m_8767_(CRIMSON_DUST, center.f_82479_, center.f_82480_, center.f_82481_, 7, 0.18D, 0.28D, 0.18D, 0.0D);
            }
        }

        // The line is drawn 0.32 below the eye, whether or not anything was hit.
        spawnCrimsonLine(level, origin.m_82520_(0.0D, -0.32D, 0.0D), forward);
        // Two sounds are layered at the player's position with different volume and pitch.
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.9F, 0.72F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144050_, SoundSource.PLAYERS, 0.48F, 0.55F);
    }

    private boolean isValidLineTarget(final ServerPlayer player, final LivingEntity candidate,
                                      final Vec3 origin, final Vec3 forward) {
        // The candidate must not be the user and must be alive, not spectating, not allied,
        // pickable and visible to the user. It must then pass the cylinder test on its box centre.
        return candidate != player
                && candidate.m_6084_()
                && !candidate.m_5833_()
                && !candidate.m_7307_(player)
                && candidate.m_6087_()
                && player.m_142582_(candidate)
                && isInsideSeveringLine(origin, forward, candidate.m_20191_().m_82399_());
    }

    /**
     * Public and static, so the cylinder can be tested on its own. The offset is projected on the
     * normalised forward vector to find how far along the line it lies, then the leftover sideways
     * part is measured. Example with forward along x: offset (4,0,0.5) projects to 4 and leaves
     * 0.25 squared, so it is inside; offset (4,0,1) leaves 1.0, above 0.7225, so it is outside.
     */
    public static boolean isInsideSeveringLine(final Vec3 origin, final Vec3 forward, final Vec3 target) {
        // A near-zero look vector has no usable direction, so nothing qualifies.
        if (forward.m_82556_() <= 0.001D) {
            return false;
        }
        final Vec3 direction = forward.m_82541_();
        final Vec3 offset = target.m_82546_(origin);
        final double longitudinal = offset.m_82526_(direction);
        // Targets behind the player, closer than 0.25 ahead or past 7 blocks are out, so the
        // cylinder has flat ends.
        if (longitudinal < 0.25D || longitudinal > LINE_REACH) {
            return false;
        }
        // Perpendicular distance from the line must stay within the radius
        final Vec3 transverse = offset.m_82546_(direction.m_82490_(longitudinal));
        return transverse.m_82556_() <= LINE_RADIUS * LINE_RADIUS;
    }

    /**
     * Signed distance along the normalised forward vector, the same projection used in
     * isInsideSeveringLine. It serves only as the sort key.
     */
    private static double longitudinalDistance(final Vec3 origin, final Vec3 forward, final Vec3 target) {
        return target.m_82546_(origin).m_82526_(forward.m_82541_());
    }

    /**
     * Places dust every 0.34 blocks from 0.55 up to 7: 0.55, 0.89 and so on to 6.67, which makes
     * 19 particles, each with a 0.015 spread.
     */
    private static void spawnCrimsonLine(final ServerLevel level, final Vec3 origin, final Vec3 forward) {
        for (double distance = 0.55D; distance <= LINE_REACH; distance += 0.34D) {
            final Vec3 point = origin.m_82549_(forward.m_82490_(distance));
            level.m_8767_(CRIMSON_DUST, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.015D, 0.015D, 0.015D, 0.0D);
        }
    }
}
