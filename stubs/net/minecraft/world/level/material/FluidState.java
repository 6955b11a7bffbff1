// Plain stand-in for Minecraft's net.minecraft.world.level.material.FluidState: not the class itself; only what this mod uses.
package net.minecraft.world.level.material;

import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/** The fluid in a block: its kind, amount (1..8, 8 = full) and whether it is falling. */
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    /** Host-internal: the fluid state for a level value of a liquid block (0 = source, 1..7 flowing, 8+ falling). */
    public static FluidState ofLevel(Fluid source, Fluid flowing, int level) {
        if (level == 0) return source.m_76145_();
        return new FluidState(flowing, level >= 8 ? 8 : 8 - level, level >= 8);
    }

    public Fluid m_76152_() { return type; } // getType
    public boolean m_76178_() { return type.family().isEmpty(); } // isEmpty
    public boolean m_76170_() { return type.m_7444_(this); } // isSource
    public float m_76182_() { return amount / 9.0F; } // getOwnHeight

    /**
     * ofLevel makes new instances, so compare with equals; Minecraft shares fluid states, so ==
     * works there.
     */
    @Override public boolean equals(Object o) { return o instanceof FluidState f && f.type == type && f.amount == amount && f.falling == falling; }
    @Override public int hashCode() { return Objects.hash(type, amount, falling); }
    @Override public String toString() { return type + "[amount=" + amount + (falling ? ",falling" : "") + "]"; }
}
