/*
 * Shared base for needle weapons: a sword whose main-hand use on the server performs a thrust. A
 * thrust triggers the "thrust" animation and attacks the nearest eligible living entity along the
 * eye ray. It then nudges the player forward, starts the subclass's cooldown and charges at most
 * one durability point. Subclasses pass reach and cooldown through the constructor and supply
 * idleAnimation and thrustAnimation. registerControllers turns these into a looping "base"
 * controller and an "action" controller that stays stopped until triggered, and the GeckoLib cache
 * is created once per item instance.
 */
package br.com.zalrerix.tog.item;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class ThrustNeedleItem extends SwordItem implements TowerBoundWeapon, GeoItem {
    private final double thrustReach;
    private final int thrustCooldownTicks;
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    protected ThrustNeedleItem(Tier tier, int attackDamageModifier, float attackSpeedModifier,
                               Item.Properties properties, double thrustReach, int cooldownTicks) {
        super(tier, attackDamageModifier, attackSpeedModifier, properties);
        this.thrustReach = thrustReach;
        this.thrustCooldownTicks = cooldownTicks;
        // Registering as a synced animatable in the constructor is what lets the server-side
        // triggerAnim call reach the client, keyed by the id from GeoItem.getOrAssignId on the
        // stack.
        GeoItem.registerSyncedAnimatable(this);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.m_21120_(usedHand);
        // Off-hand use fails before any side check, and so does use while m_41519_ holds for this
        // item on the player's m_36335_ tracker. Neither side animates or attacks during the
        // cooldown set further down.
        if (usedHand != InteractionHand.MAIN_HAND || player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.m_19100_(stack);

        triggerAnim(serverPlayer, GeoItem.getOrAssignId(stack, serverPlayer.m_284548_()), "action", "thrust");
        // Durability is sampled before the attack so the check at the end can tell whether the hit
        // already cost a point. Example: if damage is 4 and the attack raises it to 5, no further
        // point is taken; if no target was hit, it stays 4 and becomes 5 below.
        int damageBeforeThrust = stack.m_41773_();
        // At most one entity is attacked. With no target, the push, cooldown and durability steps
        // still run.
        findThrustTarget(serverPlayer).ifPresent(serverPlayer::m_5706_);
        // Small forward lunge along the look direction
        Vec3 look = serverPlayer.m_20154_();
        // Horizontal look components are scaled by 0.18. The vertical one is clamped at 0 before
        // scaling by 0.06, so looking downward never pushes the player down.
        serverPlayer.m_5997_(look.f_82479_ * 0.18, Math.max(0, look.f_82480_) * 0.06, look.f_82481_ * 0.18);
        serverPlayer.f_19864_ = true;
        serverPlayer.m_21011_(usedHand, true);
        // The cooldown is set only on the server path, after the attack, with the subclass's tick
        // count, for example 14 for TestNeedleItem.
        serverPlayer.m_36335_().m_41524_(this, thrustCooldownTicks);
        // When the stack breaks, the break event is sent for the hand that used it. A hit that
        // already cost durability through the attack is not charged again.
        if (stack.m_41773_() == damageBeforeThrust) {
            stack.m_41622_(1, serverPlayer, broken -> broken.m_21190_(usedHand));
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The state handler always returns STOP, so this controller plays nothing until
        // triggerAnim names "thrust" or a trigger added by a subclass.
        AnimationController<ThrustNeedleItem> action = new AnimationController<>(this, "action", 1, state -> PlayState.STOP)
                .triggerableAnim("thrust", thrustAnimation());
        // The hook runs before the controller is registered, so subclasses can add more
        // triggerable animations to the same "action" controller. The default adds none.
        addExtraTriggerableAnimations(action);
        controllers.add(new AnimationController<>(this, "base", 5, state -> state.setAndContinue(idleAnimation())), action);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    protected abstract RawAnimation idleAnimation();
    protected abstract RawAnimation thrustAnimation();
    protected void addExtraTriggerableAnimations(AnimationController<ThrustNeedleItem> controller) {}

    // Nearest valid living entity whose slightly inflated hitbox intersects the eye ray up to thrustReach
    private Optional<LivingEntity> findThrustTarget(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 view = player.m_20154_();
        Vec3 end = eye.m_82549_(view.m_82490_(thrustReach));
        // The coarse search box is the player's box stretched by the full reach along the view and
        // grown by 1.0 on every side. The per-entity ray test below narrows this down.
        AABB scan = player.m_20191_().m_82369_(view.m_82490_(thrustReach)).m_82400_(1.0d);
        // The filter drops the player itself and any entity failing m_6084_, m_6087_ or the
        // m_142582_ check from the player. It also drops entities for which m_5833_ or m_7307_
        // with the player holds.
        List<LivingEntity> targets = player.m_284548_().m_6443_(LivingEntity.class, scan, target ->
                target != player && target.m_6084_() && !target.m_5833_()
                        && !target.m_7307_(player) && target.m_6087_() && player.m_142582_(target));
        // Each candidate's box is grown by 0.35 and clipped against the segment from eye to end.
        // Among hits, the smallest m_20280_ value to the player wins, and no hits gives
        // Optional.empty.
        return targets.stream()
                .filter(target -> target.m_20191_().m_82400_(0.35d).m_82371_(eye, end).isPresent())
                .min(Comparator.comparingDouble(target -> target.m_20280_(player)));
    }
}
