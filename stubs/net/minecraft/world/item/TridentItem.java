// Plain stand-in for Minecraft's net.minecraft.world.item.TridentItem: not the class itself; only what this mod uses.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A held-and-released throwing weapon: use starts charging unless it is about to break. */
public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) { super(properties); }

    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.SPEAR; } // getUseAnimation
    @Override public int m_8105_(ItemStack stack) { return 72000; } // getUseDuration

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { // use
        ItemStack stack = player.m_21120_(hand);
        // Minecraft also refuses a riptide trident outside water and rain; that is unchecked here.
        if (stack.m_41763_() && stack.m_41773_() >= stack.m_41776_() - 1) return InteractionResultHolder.m_19100_(stack);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }
}
