// Plain stand-in for Minecraft's net.minecraft.world.item.BlockItem: not the class itself; only what this host needs.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

/**
 * A block's item form. Used on a block face, it places its block in the clicked cell when that cell can be replaced,
 * else in the cell beside the face, then posts BlockEvent.EntityPlaceEvent: a cancelled placement puts the old block
 * back and keeps the stack; otherwise one item is used up (not in creative).
 */
public class BlockItem extends Item {
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block m_40614_() { return block; } // getBlock

    /** Host: the item form of a block, air when it has none. */
    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.f_41852_); }

    @Override public InteractionResult m_6225_(UseOnContext context) { // useOn
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        if (!level.m_8055_(pos).m_247087_()) pos = pos.m_121945_(context.m_43719_());
        if (!level.m_8055_(pos).m_247087_()) return InteractionResult.FAIL;
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        // The block's default state is always placed; Minecraft asks the block for its placement
        // state, such as facing or axis.
        if (!level.m_7731_(pos, block.m_49966_(), 11)) return InteractionResult.FAIL;
        BlockState placedAgainst = level.m_8055_(pos.m_121945_(context.m_43719_().m_122424_()));
        Player player = context.m_43723_();
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, placedAgainst, player))) {
            snapshot.restore();
            return InteractionResult.FAIL;
        }
        if (player == null || !player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
