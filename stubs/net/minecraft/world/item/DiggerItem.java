// Plain stand-in for Minecraft's net.minecraft.world.item.DiggerItem (the axe, shovel and hoe): not the class itself;
// only what this host needs.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.event.level.BlockEvent;

/**
 * A tool that changes the block it is used on: the axe strips a log, the shovel flattens grass into a path, the hoe
 * tills soil. Forge's BlockEvent.BlockToolModificationEvent is posted first; cancelled, the block stays. Otherwise the
 * block becomes its changed form (a pillar keeps its axis) and the tool takes one point of wear.
 */
public class DiggerItem extends TieredItem {
    private final ToolAction action;
    private final Map<Block, Block> changes;

    /** Host: the tool action it performs and what each block it acts on becomes. */
    public DiggerItem(Tier tier, ToolAction action, Map<Block, Block> changes, Item.Properties properties) {
        super(tier, properties);
        this.action = action;
        this.changes = changes;
    }

    @Override public InteractionResult m_6225_(UseOnContext context) { // useOn
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = level.m_8055_(pos);
        // Minecraft flattens or tills only with air above and not from below; this stub changes
        // the block regardless.
        Block changed = changes.get(state.m_60734_());
        if (changed == null) return InteractionResult.PASS;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BlockToolModificationEvent(state, context, action, false))) return InteractionResult.PASS;
        BlockState result = changed.m_49966_();
        if (state.m_60734_() instanceof RotatedPillarBlock && changed instanceof RotatedPillarBlock) {
            result = result.m_61124_(RotatedPillarBlock.AXIS, state.m_61143_(RotatedPillarBlock.AXIS));
        }
        level.m_7731_(pos, result, 11);
        Player player = context.m_43723_();
        if (player != null) context.m_43722_().m_41622_(1, player, broken -> { });
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
