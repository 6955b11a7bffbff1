// Plain stand-in for Forge's net.minecraftforge.event.level.BlockEvent: not the class itself; only what this mod uses.
package net.minecraftforge.event.level;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    /** Posted when a player is about to break a block; cancelling keeps it. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }

    /** Posted when an entity has placed a block (the snapshot holds what was there); cancelling restores it. */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        @Nullable private final Entity entity;
        private final BlockSnapshot blockSnapshot;
        private final BlockState placedBlock;
        private final BlockState placedAgainst;

        public EntityPlaceEvent(BlockSnapshot blockSnapshot, BlockState placedAgainst, @Nullable Entity entity) {
            super(blockSnapshot.getLevel(), blockSnapshot.getPos(), blockSnapshot.getCurrentBlock());
            this.entity = entity;
            this.blockSnapshot = blockSnapshot;
            this.placedBlock = blockSnapshot.getCurrentBlock();
            this.placedAgainst = placedAgainst;
        }

        @Nullable public Entity getEntity() { return entity; }
    }

    /** Placement that changed several blocks (beds, doors); the first snapshot is the main position. */
    @Cancelable
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> blockSnapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> blockSnapshots, BlockState placedAgainst, @Nullable Entity entity) {
            super(blockSnapshots.get(0), placedAgainst, entity);
            this.blockSnapshots = List.copyOf(blockSnapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() { return blockSnapshots; }
    }

    /** Posted when a tool would change a block (strip, till, flatten); cancelling keeps the block as it is. */
    @Cancelable
    public static class BlockToolModificationEvent extends BlockEvent {
        private final UseOnContext context;
        private final ToolAction toolAction;
        private final boolean simulate;
        private final BlockState state;

        public BlockToolModificationEvent(BlockState originalState, UseOnContext context, ToolAction toolAction, boolean simulate) {
            super(context.m_43725_(), context.m_8083_(), originalState); // getLevel, getClickedPos
            this.context = context;
            this.toolAction = toolAction;
            this.simulate = simulate;
            this.state = originalState;
        }

        @Nullable public Player getPlayer() { return context.m_43723_(); } // getPlayer

        public UseOnContext getContext() { return context; }
    }

    /** Posted when a fluid is about to create a block (lava + water); cancelling prevents it. */
    @Cancelable
    public static class FluidPlaceBlockEvent extends BlockEvent {
        private final BlockPos liquidPos;
        private BlockState newState;
        private final BlockState origState;

        public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockPos liquidPos, BlockState state) {
            super(level, pos, state);
            this.liquidPos = liquidPos;
            this.newState = state;
            this.origState = level.m_8055_(pos); // getBlockState
        }
    }

    /** Posted when a nether portal is about to be lit; cancelling leaves it unlit. */
    @Cancelable
    public static class PortalSpawnEvent extends BlockEvent {
        public PortalSpawnEvent(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }
}
