/*
 * Green April is a hook sword that lashes at range when used. A main-hand use on the server
 * triggers the lash animation and picks the nearest valid living target within 6.25 blocks along
 * the player's line of sight. It then attacks that target, swings the hand, starts a 28-tick
 * cooldown and takes one durability unless the attack already did. GeckoLib drives a looping idle
 * on a "base" controller. Lash and ignition are played only when triggered, on an "action"
 * controller.
 */
package br.com.zalrerix.tog.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.client.render.item.GreenAprilRenderer;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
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

public final class GreenAprilItem extends SwordItem implements TowerBoundWeapon, GeoItem {
    /**
     * The reach in blocks, used both to stretch the search box and as the length of the aim
     * segment.
     */
    private static final double LASH_REACH = 6.25D;
    /**
     * Added after every server lash, whether or not a target was hit.
     */
    private static final int LASH_COOLDOWN_TICKS = 28;
    private static final ResourceLocation BINDING_TYPE = TogAscension.id("hook/green_april");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.green_april.idle_compact");
    private static final RawAnimation LASH = RawAnimation.begin()
            .thenPlay("animation.green_april.extend")
            .thenPlay("animation.green_april.lash")
            .thenPlay("animation.green_april.retract");
    private static final RawAnimation IGNITE = RawAnimation.begin()
            .thenPlay("animation.green_april.ignition_start")
            .thenPlay("animation.green_april.ignition_loop")
            .thenPlay("animation.green_april.ignition_end");
    /**
     * Holds the GeckoLib animation state for this item.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public GreenAprilItem(Item.Properties properties) {
        super(Tiers.DIAMOND, 4, -2.4F, properties);
        // Registering the item as synced lets animations triggered on the server, such as lash and
        // ignite, play on clients.
        GeoItem.registerSyncedAnimatable(this);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Off-hand use and use during the cooldown fail on both sides before anything happens.
        if (hand != InteractionHand.MAIN_HAND || player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // The client only reports success. Targeting, damage and cooldown happen on the server.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            this.triggerAnim(serverPlayer, GeoItem.getOrAssignId(stack, serverPlayer.m_284548_()), "action", "lash");
            // Recording durability first lets the step below tell whether the attack already cost
            // durability.
            int damageBeforeLash = stack.m_41773_();
            // With no target in reach the lash still swings, starts the cooldown and costs
            // durability.
            findLashTarget(serverPlayer).ifPresent(serverPlayer::m_5706_);
            serverPlayer.m_21011_(hand, true);
            serverPlayer.m_36335_().m_41524_(this, LASH_COOLDOWN_TICKS);
            // One durability per lash; the callback plays the break effect for the hand in use. A
            // hit that already cost durability through the attack is not charged again.
            if (stack.m_41773_() == damageBeforeLash) {
                stack.m_41622_(1, serverPlayer, broken -> broken.m_21190_(hand));
            }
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
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The action controller's handler always returns STOP, so it plays only animations
        // triggered by name and blends in over 1 tick. The base controller loops IDLE with a
        // 5-tick blend.
        AnimationController<GreenAprilItem> action = new AnimationController<>(this, "action", 1,
                state -> PlayState.STOP)
                .triggerableAnim("lash", LASH)
                .triggerableAnim("ignite", IGNITE);
        controllers.add(
                new AnimationController<>(this, "base", 5, state -> state.setAndContinue(IDLE)),
                action);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    /**
     * Unlike Black March, this trigger has no ownership check.
     */
    public void triggerIgnition(ServerPlayer player, ItemStack stack) {
        this.triggerAnim(player, GeoItem.getOrAssignId(stack, player.m_284548_()), "action", "ignite");
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer is created on the first request and reused afterwards.
        consumer.accept(new IClientItemExtensions() {
            private GreenAprilRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (this.renderer == null) {
                    this.renderer = new GreenAprilRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.green_april.category")
                .m_130940_(ChatFormatting.DARK_GREEN));
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.green_april.reference")
                .m_130940_(ChatFormatting.GREEN));
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.green_april.lash")
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * A coarse box query gathers candidates, and a precise segment test keeps only those in the
     * line of aim. The segment runs from the eye position to a point 6.25 blocks along the look
     * vector. For example, looking straight along +X from x=0, it ends at x=6.25. Returns empty
     * when no candidate passes.
     */
    private Optional<LivingEntity> findLashTarget(ServerPlayer player) {
        Vec3 start = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 end = start.m_82549_(look.m_82490_(LASH_REACH));
        // The player's box is stretched 6.25 blocks along the look vector and grown by 1.35 on
        // every side, so targets slightly off the aim line are still fetched for the precise test.
        AABB searchBox = player.m_20191_().m_82369_(look.m_82490_(LASH_REACH)).m_82400_(1.35D);
        return player.m_284548_().m_6443_(LivingEntity.class, searchBox,
                        candidate -> candidate != player
                                && candidate.m_6084_()
                                && !candidate.m_5833_()
                                && !candidate.m_7307_(player)
                                && candidate.m_6087_()
                                && player.m_142582_(candidate))
                .stream()
                .filter(candidate -> candidate.m_20191_().m_82400_(0.75D).m_82371_(start, end).isPresent())
                .min(Comparator.comparingDouble(candidate -> candidate.m_20280_(player)));
    }
}
