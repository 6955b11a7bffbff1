/*
 * Describes an inclusive, axis-aligned block box for a gate. The box is built from an anchor and
 * an entrance facing, tested for overlap and containment, and stored in a compound tag under "min"
 * and "max". The constructor rejects any box whose min exceeds its max on an axis, so every
 * instance keeps min <= max, including one read back by load.
 */
package br.com.zalrerix.tog.tower.gate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

public record GateBounds(BlockPos min, BlockPos max) {
    /**
     * Equal min and max on an axis is allowed, which gives a box one block thick.
     */
    public GateBounds {
        if (min.m_123341_() > max.m_123341_() || min.m_123342_() > max.m_123342_()
                || min.m_123343_() > max.m_123343_()) {
            throw new IllegalArgumentException("Invalid gate bounds: " + min + " -> " + max);
        }
    }

    /**
     * Maps four corners of a local box through GateOrientation: -80..79 on both horizontal axes
     * and -8..255 vertically, which is 160 x 264 x 160 positions inclusive. It then takes the
     * per-axis min and max, so the result passes the constructor in whatever order the mapped
     * corners come out.
     */
    public static GateBounds around(BlockPos anchor, Direction entranceFacing) {
        BlockPos first = GateOrientation.toWorld(anchor, entranceFacing, -80, -8, -80);
        BlockPos second = GateOrientation.toWorld(anchor, entranceFacing, 79, 255, 79);
        BlockPos third = GateOrientation.toWorld(anchor, entranceFacing, -80, -8, 79);
        BlockPos fourth = GateOrientation.toWorld(anchor, entranceFacing, 79, 255, -80);
        int minX = Math.min(Math.min(first.m_123341_(), second.m_123341_()), Math.min(third.m_123341_(), fourth.m_123341_()));
        int minY = Math.min(Math.min(first.m_123342_(), second.m_123342_()), Math.min(third.m_123342_(), fourth.m_123342_()));
        int minZ = Math.min(Math.min(first.m_123343_(), second.m_123343_()), Math.min(third.m_123343_(), fourth.m_123343_()));
        int maxX = Math.max(Math.max(first.m_123341_(), second.m_123341_()), Math.max(third.m_123341_(), fourth.m_123341_()));
        int maxY = Math.max(Math.max(first.m_123342_(), second.m_123342_()), Math.max(third.m_123342_(), fourth.m_123342_()));
        int maxZ = Math.max(Math.max(first.m_123343_(), second.m_123343_()), Math.max(third.m_123343_(), fourth.m_123343_()));
        return new GateBounds(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }

    /**
     * Inclusive on both ends: two boxes that only share a face still count as intersecting, such
     * as one ending at x = 10 and another starting at x = 10.
     */
    public boolean intersects(GateBounds other) {
        return min.m_123341_() <= other.max.m_123341_() && max.m_123341_() >= other.min.m_123341_()
                && min.m_123342_() <= other.max.m_123342_() && max.m_123342_() >= other.min.m_123342_()
                && min.m_123343_() <= other.max.m_123343_() && max.m_123343_() >= other.min.m_123343_();
    }

    /**
     * Both corners count as inside, so a box whose min equals its max contains exactly one
     * position.
     */
    public boolean contains(BlockPos position) {
        return position.m_123341_() >= min.m_123341_() && position.m_123341_() <= max.m_123341_()
                && position.m_123342_() >= min.m_123342_() && position.m_123342_() <= max.m_123342_()
                && position.m_123343_() >= min.m_123343_() && position.m_123343_() <= max.m_123343_();
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("min", min.m_121878_());
        tag.m_128356_("max", max.m_121878_());
        return tag;
    }

    static GateBounds load(CompoundTag tag) {
        return new GateBounds(BlockPos.m_122022_(tag.m_128454_("min")), BlockPos.m_122022_(tag.m_128454_("max")));
    }
}
