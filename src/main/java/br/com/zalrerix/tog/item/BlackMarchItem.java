/*
 * Black March is a thrust-needle weapon that is lent to one player and only works for that
 * borrower. bindLoan writes an owner ID and a loan ID onto the stack. isAuthorizedLoan then
 * requires that the owner ID equals the holder's UUID and that FloorOneCameoSavedData still
 * authorizes that owner and loan pair. Use, ignition and, through BlackMarchSecurityEvents, melee
 * attacks all run this check on the server and show the same red denial message when it fails. Its
 * GeckoLib animations are idle, thrust and a three-stage ignition that is triggered by name on the
 * "action" controller.
 */
package br.com.zalrerix.tog.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.client.render.item.BlackMarchRenderer;
import br.com.zalrerix.tog.tower.floor.one.cameo.FloorOneCameoSavedData;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

public final class BlackMarchItem extends ThrustNeedleItem {
    /**
     * Owner and loan IDs are stored under separate keys, and both keys must be present for
     * matchesLoan or isAuthorizedLoan to return true.
     */
    private static final String TAG_LOAN_OWNER = "TogBlackMarchOwner";
    private static final String TAG_LOAN_ID = "TogBlackMarchLoan";
    /**
     * Returned by weaponBindingType, which marks this weapon as a lent needle rather than an
     * ordinary bound weapon.
     */
    private static final ResourceLocation BINDING_TYPE = TogAscension.id("needle/black_march_loan");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.black_march.idle");
    private static final RawAnimation THRUST = RawAnimation.begin().thenPlay("animation.black_march.thrust");
    /**
     * Each stage plays once, in order, and is registered under the name "ignite" in
     * addExtraTriggerableAnimations.
     */
    private static final RawAnimation IGNITE = RawAnimation.begin()
            .thenPlay("animation.black_march.ignition_start")
            .thenPlay("animation.black_march.ignition_loop")
            .thenPlay("animation.black_march.ignition_end");

    public BlackMarchItem(Item.Properties properties) {
        super(Tiers.DIAMOND, 3, -2.2F, properties, 4.25, 18);
    }

    /**
     * The checks run before anything is written, so a wrong item or a null ID throws without
     * changing the stack.
     */
    public static void bindLoan(ItemStack stack, UUID ownerId, UUID loanId) {
        if (!(stack.m_41720_() instanceof BlackMarchItem) || ownerId == null || loanId == null) {
            throw new IllegalArgumentException("Black March loan binding requires item, owner and loan IDs");
        }
        stack.m_41784_().m_128362_(TAG_LOAN_OWNER, ownerId);
        stack.m_41784_().m_128362_(TAG_LOAN_ID, loanId);
    }

    /**
     * Compares only the IDs stored on the stack and never consults the saved data, so a match does
     * not mean the loan is still authorized. A null argument or a stack with no tag returns false
     * instead of throwing.
     */
    public static boolean matchesLoan(ItemStack stack, UUID ownerId, UUID loanId) {
        return stack.m_41720_() instanceof BlackMarchItem
                && ownerId != null
                && loanId != null
                && stack.m_41783_() != null
                && stack.m_41783_().m_128403_(TAG_LOAN_OWNER)
                && stack.m_41783_().m_128403_(TAG_LOAN_ID)
                && ownerId.equals(stack.m_41783_().m_128342_(TAG_LOAN_OWNER))
                && loanId.equals(stack.m_41783_().m_128342_(TAG_LOAN_ID));
    }

    /**
     * Returns false for a null player or when either ID is missing. Otherwise both conditions must
     * hold: the holder is the stored owner, and the server's saved data still authorizes that loan
     * ID for that owner.
     */
    public static boolean isAuthorizedLoan(ServerPlayer player, ItemStack stack) {
        if (player == null || stack.m_41783_() == null
                || !stack.m_41783_().m_128403_(TAG_LOAN_OWNER) || !stack.m_41783_().m_128403_(TAG_LOAN_ID)) {
            return false;
        }
        UUID ownerId = stack.m_41783_().m_128342_(TAG_LOAN_OWNER);
        UUID loanId = stack.m_41783_().m_128342_(TAG_LOAN_ID);
        // The cheap owner comparison comes first, so the saved-data lookup only runs when the
        // holder matches.
        return ownerId.equals(player.m_20148_())
                && FloorOneCameoSavedData.get(player.f_8924_).authorizes(ownerId, loanId);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Authorization is checked only for a ServerPlayer on the server side. Other calls go
        // straight to the parent.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            if (!isAuthorizedLoan(serverPlayer, stack)) {
                notifyDenied(serverPlayer);
                // Returning a failure here keeps ThrustNeedleItem's use from running for anyone
                // who is not the authorized borrower.
                return InteractionResultHolder.m_19100_(stack);
            }
        }
        return super.m_7203_(level, player, hand);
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
    protected RawAnimation idleAnimation() {
        return IDLE;
    }

    @Override
    protected RawAnimation thrustAnimation() {
        return THRUST;
    }

    @Override
    protected void addExtraTriggerableAnimations(AnimationController<ThrustNeedleItem> action) {
        // triggerIgnition fires this on the controller named "action", so the controller passed in
        // must carry that name for ignition to play.
        action.triggerableAnim("ignite", IGNITE);
    }

    /**
     * False means the holder was denied and already notified. True only means the ignite animation
     * was triggered.
     */
    public boolean triggerIgnition(ServerPlayer player, ItemStack stack) {
        if (!isAuthorizedLoan(player, stack)) {
            notifyDenied(player);
            return false;
        }
        this.triggerAnim(player, GeoItem.getOrAssignId(stack, player.m_284548_()), "action", "ignite");
        return true;
    }

    /**
     * Shared with BlackMarchSecurityEvents so that every denied action shows the same red
     * translated message.
     */
    public static void notifyDenied(ServerPlayer player) {
        player.m_5661_(Component.m_237115_("message.tog_ascension.black_march.not_owner")
                .m_130940_(ChatFormatting.RED), true);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Each extension creates its renderer on the first request and reuses it afterwards.
        consumer.accept(new IClientItemExtensions() {
            private BlackMarchRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (this.renderer == null) {
                    this.renderer = new BlackMarchRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.black_march.category").m_130940_(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.black_march.loan").m_130940_(ChatFormatting.GOLD));
        // Bound or unbound depends only on whether an owner ID is present, not on authorization,
        // so a stack whose loan was withdrawn still reads as bound.
        tooltip.add(Component.m_237115_(stack.m_41783_() != null && stack.m_41783_().m_128403_(TAG_LOAN_OWNER)
                ? "tooltip.tog_ascension.black_march.bound" : "tooltip.tog_ascension.black_march.unbound")
                .m_130940_(stack.m_41783_() != null && stack.m_41783_().m_128403_(TAG_LOAN_OWNER)
                        ? ChatFormatting.AQUA : ChatFormatting.RED));
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.needle.thrust").m_130940_(ChatFormatting.GRAY));
    }
}
