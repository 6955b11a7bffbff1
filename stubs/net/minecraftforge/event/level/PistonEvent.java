// Plain stand-in for Forge's net.minecraftforge.event.level.PistonEvent: not the class itself; only what this mod uses.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {
    public enum PistonMoveType {
        EXTEND(true), RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) { this.isExtend = isExtend; }
    }

    private final Direction direction;
    private final PistonMoveType moveType;

    public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.m_8055_(pos)); // getBlockState
        this.direction = direction;
        this.moveType = moveType;
    }

    public Direction getDirection() { return direction; }

    /** The block in front of the piston face. */
    public BlockPos getFaceOffsetPos() { return getPos().m_121945_(direction); } // relative

    public PistonMoveType getPistonMoveType() { return moveType; }

    /** A resolver for the blocks this move would push or destroy, or null when the level is not a full Level. */
    public PistonStructureResolver getStructureHelper() {
        LevelAccessor level = getLevel();
        return level instanceof Level full ? new PistonStructureResolver(full, getPos(), direction, moveType.isExtend) : null;
    }

    /** Posted before a piston moves; cancelling stops the move. */
    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) { super(level, pos, direction, moveType); }
    }
}
