/*
 * Implements a pass item bound to one player's UUID, stored in the stack's tag under a fixed key.
 * bind writes the owner, owner reads it back as an Optional, and isBoundTo compares it with a
 * player id. On the server, using the pass lets a creative player claim an unowned pass, then
 * hands the stack to RegularCityService.useReturnPass. That call's boolean result decides between
 * consume and pass. The pass always shows the enchantment glint, and its tooltip reports whether
 * it is bound.
 */
package br.com.zalrerix.tog.item;

import br.com.zalrerix.tog.tower.city.RegularCityService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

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

public final class RegularCityPassItem extends Item {
    /**
     * Tag key that holds the owner UUID; bind and owner must use the same key.
     */
    private static final String OWNER_TAG = "TogRegularCityOwner";

    public RegularCityPassItem(final Item.Properties properties) {
        super(properties);
    }

    /**
     * Does nothing for an empty stack or a null owner. Otherwise it creates the tag if needed and
     * overwrites any existing owner.
     */
    public static void bind(final ItemStack stack, final UUID owner) {
        if (stack.m_41619_() || owner == null) {
            return;
        }
        stack.m_41784_().m_128362_(OWNER_TAG, owner);
    }

    /**
     * Empty when the stack has no tag or the key does not hold a UUID; otherwise returns the
     * stored UUID.
     */
    public static Optional<UUID> owner(final ItemStack stack) {
        if (!stack.m_41782_() || !stack.m_41783_().m_128403_(OWNER_TAG)) {
            return Optional.empty();
        }
        return Optional.of(stack.m_41783_().m_128342_(OWNER_TAG));
    }

    /**
     * Returns false for an unbound pass. playerId must not be null, since the method reference
     * dereferences it when created.
     */
    public static boolean isBoundTo(final ItemStack stack, final UUID playerId) {
        return owner(stack).filter(playerId::equals).isPresent();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Creative players bind an unowned pass to themselves on use
            if (owner(stack).isEmpty() && serverPlayer.m_150110_().f_35937_) {
                // Binding happens before the service call, so useReturnPass already sees this
                // player as the owner.
                bind(stack, serverPlayer.m_20148_());
            }
            // The service's result alone decides whether the use counts as consumed or passes.
            return RegularCityService.useReturnPass(serverPlayer, stack)
                    ? InteractionResultHolder.m_19096_(stack)
                    : InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public boolean m_5812_(final ItemStack stack) {
        // Always true, so every pass renders with the enchantment glint.
        return true;
    }

    @Override
    public void m_7373_(final ItemStack stack, @Nullable final Level level,
                        final List<Component> tooltip, final TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.tog_ascension.regular_city_pass.tooltip_1")
                .m_130940_(ChatFormatting.AQUA));
        // The second line switches its key and colour on ownership: gold when bound, gray when
        // unbound. The owner itself is not shown.
        tooltip.add(Component.m_237115_(owner(stack).isPresent()
                        ? "item.tog_ascension.regular_city_pass.bound"
                        : "item.tog_ascension.regular_city_pass.unbound")
                .m_130940_(owner(stack).isPresent() ? ChatFormatting.GOLD : ChatFormatting.GRAY));
    }
}
