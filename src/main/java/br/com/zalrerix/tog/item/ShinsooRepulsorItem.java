/*
 * Gives an item whose server-side handling passes the held stack to
 * FloorTwoSeaTestService.activateRepulsor, answering m_19096_ only when that call returns true and
 * m_19100_ otherwise. The constructor applies 1 and 3 to the properties through m_41487_ and
 * m_41503_. m_7373_ appends two translated lines, one aqua and one gray. m_8120_ returns false for
 * every stack.
 */
package br.com.zalrerix.tog.item;

import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaTestService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class ShinsooRepulsorItem extends Item {
    public ShinsooRepulsorItem(Item.Properties properties) {
        super(properties.m_41487_(1).m_41503_(3));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When the level's f_46443_ flag is set, the stack goes back through m_19090_ before the
        // service is reached, so activateRepulsor only runs where that flag is clear.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        // The pattern binding needs a ServerPlayer. Any other Player skips the service and falls
        // through to m_19100_, as does a false answer from activateRepulsor.
        if (player instanceof ServerPlayer serverPlayer && FloorTwoSeaTestService.activateRepulsor(serverPlayer, stack)) {
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("item.tog_ascension.shinsoo_repulsor.tooltip_1").m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("item.tog_ascension.shinsoo_repulsor.tooltip_2").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return false;
    }
}
