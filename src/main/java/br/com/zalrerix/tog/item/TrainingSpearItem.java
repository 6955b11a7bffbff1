/*
 * Throwable spear limited to holders of the SPEAR_BEARER position. While the item is drawn, the
 * two guard effects are reapplied every fourth game tick if the stack's active flags include
 * SHAFT_GUARD. A release after at least 8 ticks of drawing turns that draw time into charge and
 * speed through TrainingSpearBallistics and spawns a TrainingSpearEntity. Under PIPE_VOLLEY it
 * also spawns four angled echoes, then plays a sound and either clears enhancements or shrinks the
 * stack. SpearEnhancementState reads flags against the level's game time, and the inventory tick
 * clears stored data once nothing is active.
 */
package br.com.zalrerix.tog.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.skill.SkillCatalogVerifier;
import br.com.zalrerix.tog.skill.SkillService;
import br.com.zalrerix.tog.skill.spear.SpearEnhancementState;
import br.com.zalrerix.tog.skill.spear.SpearModifier;
import br.com.zalrerix.tog.skill.spear.TrainingSpearBallistics;
import br.com.zalrerix.tog.skill.spear.TrainingSpearEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;

public final class TrainingSpearItem extends TridentItem implements TowerBoundWeapon {
    /**
     * Offsets added to the player's m_146908_ rotation for the four PIPE_VOLLEY echoes, two on
     * each side of the aim.
     */
    private static final float[] VOLLEY_YAW_OFFSETS = {-9.0f, -4.5f, 4.5f, 9.0f};

    public TrainingSpearItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public ResourceLocation weaponBindingType() {
        return TogAscension.id("spear/training");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server checks the position here. The client side always starts using the item,
        // so m_5551_ repeats the check before anything is thrown.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && !SkillService.INSTANCE.hasPosition(serverPlayer, SkillCatalogVerifier.SPEAR_BEARER)) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.training_spear.position_required")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remainingUseTicks) {
        // Refresh the guard effects every 4 ticks while drawing
        if (level.f_46443_ || !(user instanceof ServerPlayer player) || level.m_46467_() % 4L != 0L) return;
        // Flags are taken at the current game time, so enhancements that lapse mid-draw stop
        // granting the guard.
        int modifiers = SpearEnhancementState.activeFlags(stack, level.m_46467_());
        if (!SpearModifier.has(modifiers, SpearModifier.SHAFT_GUARD)) return;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 0, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 0, false, false, false));
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        super.m_6883_(stack, level, holder, slot, selected);
        // Server-side clearing of stored data once nothing is active keeps m_5812_ from answering
        // true for a stack whose enhancements have all lapsed.
        if (!level.f_46443_ && SpearEnhancementState.hasStoredEnhancements(stack)
                && !SpearEnhancementState.hasAny(stack, level.m_46467_())) {
            SpearEnhancementState.clear(stack);
        }
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remainingUseTicks) {
        if (!(user instanceof Player player)) return;
        // Draw length is m_8105_ minus the remaining ticks. For example, 72000 with 71990
        // remaining gives 10, which passes the 8-tick minimum.
        int useTicks = m_8105_(stack) - remainingUseTicks;
        // Released too early: play a soft sound and throw nothing
        if (useTicks < 8) {
            // An early release only plays this sound on the server; nothing is thrown or consumed.
            if (!level.f_46443_) level.m_5594_(null, player.m_20183_(), SoundEvents.f_12515_, SoundSource.PLAYERS, 0.35f, 1.55f);
            return;
        }
        if (level.f_46443_) return;
        if (!(player instanceof ServerPlayer serverPlayer)
                || !SkillService.INSTANCE.hasPosition(serverPlayer, SkillCatalogVerifier.SPEAR_BEARER)) return;
        int modifiers = SpearEnhancementState.activeFlags(stack, level.m_46467_());
        float charge = TrainingSpearBallistics.charge(useTicks);
        float speed = TrainingSpearBallistics.launchSpeed(charge, modifiers);
        InteractionHand hand = player.m_7655_();
        TrainingSpearEntity spear = createProjectile(level, player, modifiers, charge, false, 0f, speed, hand);
        // If the main spear is not added to the level, no echoes, sound, stat or consumption
        // follow.
        if (!level.m_7967_(spear)) return;
        if (SpearModifier.has(modifiers, SpearModifier.PIPE_VOLLEY)) {
            for (float yaw : VOLLEY_YAW_OFFSETS) {
                // Echoes are flagged volleyEcho and fly at 92% of the main speed. Whether each one
                // is added is not checked.
                TrainingSpearEntity echo = createProjectile(level, player, modifiers, charge, true, yaw, speed * 0.92f, hand);
                level.m_7967_(echo);
            }
        }
        boolean horizon = SpearModifier.has(modifiers, SpearModifier.HORIZON_BREAKER);
        // HORIZON_BREAKER swaps in another sound at volume 1.1 and pitch 0.72 instead of 0.85 and
        // 1.12, played from the main spear.
        level.m_6269_(null, spear, horizon ? SoundEvents.f_215771_ : SoundEvents.f_12520_,
                SoundSource.PLAYERS, horizon ? 1.1f : 0.85f, horizon ? 0.72f : 1.12f);
        player.m_36246_(Stats.f_12982_.m_12902_(this));
        // When the m_150110_ f_35937_ flag is set, the stack is kept and only its enhancements are
        // cleared. Otherwise m_41774_ removes one item, which also discards whatever enhancement
        // data that item held.
        if (player.m_150110_().f_35937_) {
            SpearEnhancementState.clear(stack);
        } else {
            stack.m_41774_(1);
        }
    }

    private static TrainingSpearEntity createProjectile(Level level, Player player, int modifiers, float charge,
                                                        boolean volleyEcho, float yawOffset, float speed, InteractionHand hand) {
        TrainingSpearEntity spear = new TrainingSpearEntity(level, player, modifiers, charge, volleyEcho, hand);
        // Pitch comes unchanged from the player and only the yaw gets the offset, so volley echoes
        // fan out horizontally around the aim.
        spear.m_37251_(player, player.m_146909_(), player.m_146908_() + yawOffset, 0f, speed, 0f);
        return spear;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Stored enhancements make this return true even when the parent's m_5812_ would not.
        return super.m_5812_(stack) || SpearEnhancementState.hasStoredEnhancements(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.training_spear.original").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.training_spear.throw").m_130940_(ChatFormatting.GRAY));
        // Without a level the modifier lookup uses time 0.
        long now = level == null ? 0L : level.m_46467_();
        for (SpearModifier modifier : SpearEnhancementState.activeModifiers(stack, now)) {
            // Each active modifier adds one line: a dark aqua diamond followed by its translated
            // name in gold.
            tooltip.add(Component.m_237113_("◆ ").m_130940_(ChatFormatting.DARK_AQUA)
                    .m_7220_(Component.m_237115_(modifier.translationKey()).m_130940_(ChatFormatting.GOLD)));
        }
    }
}
