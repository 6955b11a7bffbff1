/*
 * Gates a server-side admin entry point. Using the item first checks
 * TogPermissions.canUseAdminMenu and then calls AdminCharacterService.openForSelf. Either failure
 * shows a red translated action-bar-style message and returns m_19100_, while success returns
 * m_19096_. The constructor applies m_41487_ with 1 and m_41486_ to the properties, and m_5812_ is
 * true for every stack.
 */
package br.com.zalrerix.tog.item;

import br.com.zalrerix.tog.admin.AdminCharacterService;
import br.com.zalrerix.tog.command.TogPermissions;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class TowerManagementSealItem extends Item {
    public TowerManagementSealItem(Item.Properties properties) {
        super(properties.m_41487_(1).m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When m_5776_ holds on the level, m_19090_ is returned before any check, so permissions
        // and messages are handled only on the other side.
        if (level.m_5776_()) return InteractionResultHolder.m_19090_(stack);
        // A player that is not a ServerPlayer gets the same denied message as one lacking
        // permission.
        if (!(player instanceof ServerPlayer serverPlayer) || !TogPermissions.canUseAdminMenu(serverPlayer)) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.admin_seal.denied")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        // Reached only after permission passed, so a false result here means the
        // profile-unavailable message rather than the denied one.
        if (!AdminCharacterService.openForSelf(serverPlayer)) {
            serverPlayer.m_5661_(Component.m_237115_("message.tog_ascension.admin_seal.profile_unavailable")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
