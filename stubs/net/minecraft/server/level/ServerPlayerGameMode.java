// Plain stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: not the class itself; only what this mod uses.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** A server player's game mode and its block/item actions (breaking, using an item, using an item on a block). */
public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_; // player
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    public GameType m_9290_() { return this.gameModeForPlayer; } // getGameModeForPlayer

    /** Sets the mode and the matching abilities; false when it was already that mode. */
    public boolean m_143473_(GameType mode) { // changeGameModeForPlayer
        if (mode == this.gameModeForPlayer) return false;
        this.gameModeForPlayer = mode;
        var a = this.f_9245_.m_150110_();
        a.f_35937_ = mode == GameType.CREATIVE;
        a.f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        a.f_35936_ = a.f_35934_;
        a.f_35935_ = mode == GameType.SPECTATOR || (a.f_35935_ && a.f_35936_);
        a.f_35938_ = mode != GameType.ADVENTURE && mode != GameType.SPECTATOR;
        this.f_9245_.m_6885_();
        return true;
    }

    /** The player breaks the block: BlockEvent.BreakEvent first (cancellable), then the block is destroyed (drops unless creative). */
    public boolean m_9280_(BlockPos pos) { // destroyBlock
        Level level = this.f_9245_.m_9236_();
        BlockState state = level.m_8055_(pos);
        // Adventure mode always refuses here. The real class lets an adventure player break a
        // block that the held item's CanDestroy list allows.
        if (state.m_60795_() || this.gameModeForPlayer == GameType.SPECTATOR || this.gameModeForPlayer == GameType.ADVENTURE) return false;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, this.f_9245_))) return false;
        return level.m_46961_(pos, this.gameModeForPlayer != GameType.CREATIVE);
    }

    /** The player uses the item in hand (right-click in the air); the hand gets the item's result stack. */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) { // useItem
        // No PlayerInteractEvent.RightClickItem is posted here, unlike Forge's useItem, which lets
        // that event cancel the use.
        if (this.gameModeForPlayer == GameType.SPECTATOR || stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(level, player, hand);
        if (result.m_19095_() != stack || result.m_19095_().m_41619_()) player.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }

    /** The player right-clicks a block with the item in hand: PlayerInteractEvent.RightClickBlock (cancellable), then the item's useOn. */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) { // useItemOn
        if (this.gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.m_82425_(), hit))) return InteractionResult.PASS;
        if (stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        // The block's own use action is skipped here. The real method tries it before the item's
        // useOn unless the player is sneaking.
        return stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
    }
}
