/*
 * A drinkable item that grants 1000 raw class XP when its use finishes. Use can only start for a
 * player whose tower profile has a primary and a secondary position that are both set and differ
 * from each other. When the 24-tick use completes on the server, ClassXpService decides whether
 * the award applies. Only then is one item consumed and the primary and secondary amounts
 * reported, and a refused award leaves the stack untouched.
 */
package br.com.zalrerix.tog.item;

import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.skill.ClassXpService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class ClassXpItem extends Item {
    /**
     * The use runs for this many ticks before the finish method applies the award.
     */
    private static final int USE_DURATION_TICKS = 24;

    public ClassXpItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The position check is made only for a server player. A player without valid positions
        // gets a red message and never starts using the item.
        if (player instanceof ServerPlayer serverPlayer && !hasChosenPositions(serverPlayer)) {
            serverPlayer.m_5661_(Component.m_237115_("message.tog_ascension.class_xp.positions_required")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        // Starting the use here is what later leads to the finish method once the duration has run
        // out.
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            // The amount granted is the same 1000 returned by rawXpAmount.
            ClassXpService.Award award = ClassXpService.awardRaw(player, 1_000L);
            // The service can still refuse the award at finish time, so the item is returned
            // without being consumed and the same message as at the start is shown.
            if (!award.applied()) {
                player.m_5661_(Component.m_237115_("message.tog_ascension.class_xp.positions_required")
                        .m_130940_(ChatFormatting.RED), true);
                return stack;
            }
            // One item is consumed only after the award has been applied.
            stack.m_41774_(1);
            player.m_5661_(Component.m_237110_(
                    "message.tog_ascension.class_xp.consumed",
                    award.primaryAwarded(),
                    award.secondaryAwarded()), true);
        }
        return stack;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return USE_DURATION_TICKS;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.tog_ascension.class_xp_1000.tooltip").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("item.tog_ascension.class_xp_1000.secondary").m_130940_(ChatFormatting.GRAY));
    }

    public long rawXpAmount() {
        return 1_000L;
    }

    /**
     * Returns false when the player has no profile. Otherwise both positions must be present and
     * different, so a profile with the same position as primary and secondary is rejected.
     */
    private static boolean hasChosenPositions(ServerPlayer player) {
        return TowerPlayerService.find(player)
                .map(profile -> profile.primaryPositionId().isPresent()
                        && profile.secondaryPositionId().isPresent()
                        && !profile.primaryPositionId().equals(profile.secondaryPositionId()))
                .orElse(false);
    }
}
