// Plain stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonStructureResolver: not the class itself; only what this mod uses.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/** Works out which blocks a piston moves (a straight line of up to 12) and which it breaks. Sticky blocks are not modelled. */
public class PistonStructureResolver {
    private static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final BlockPos pistonPos;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.extending = extending;
        // Pushing starts at the block touching the piston; a pull starts past the extended head and moves blocks back.
        this.pushDirection = extending ? pistonDirection : pistonDirection.m_122424_();
        this.startPos = pistonPos.m_5484_(pistonDirection, extending ? 1 : 2); // relative
    }

    /** Fills the push and destroy lists; false when something immovable or too long a line is in the way. */
    public boolean m_60422_() { // resolve
        toPush.clear();
        toDestroy.clear();
        BlockState start = level.m_8055_(startPos);
        if (!canMove(start, startPos)) {
            if (extending && start.m_60811_() == PushReaction.DESTROY) {
                toDestroy.add(startPos);
                return true;
            }
            return false;
        }
        BlockPos current = startPos;
        while (true) {
            BlockState state = level.m_8055_(current);
            if (state.m_60795_()) return true;
            if (current.equals(pistonPos) || !canMove(state, current)) return false;
            if (state.m_60811_() == PushReaction.DESTROY) {
                toDestroy.add(current);
                return true;
            }
            toPush.add(current);
            if (toPush.size() > MAX_PUSH_DEPTH) return false;
            current = current.m_121945_(pushDirection);
        }
    }

    /** Whether a piston may move this block: inside the build height, breakable, no block entity, not marked immovable. */
    private boolean canMove(BlockState state, BlockPos pos) {
        if (state.m_60795_()) return true;
        int y = pos.m_123342_();
        // The game also refuses positions outside the world border and moves off the top or bottom
        // layer.
        if (y < level.m_141937_() || y >= level.m_151558_()) return false;
        if (state.m_60800_(level, pos) < 0.0F || state.m_155947_()) return false;
        PushReaction reaction = state.m_60811_();
        if (reaction == PushReaction.BLOCK) return false;
        return reaction != PushReaction.PUSH_ONLY || extending;
    }

    public List<BlockPos> m_60436_() { return toPush; } // getToPush
    public List<BlockPos> m_60437_() { return toDestroy; } // getToDestroy
}
