/*
 * Records one refused placement as its position, the id of the block found there and the reason,
 * with save and load to NBT.
 */
package br.com.zalrerix.tog.tower.gate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record GateConflict(BlockPos position,
        ResourceLocation foundBlock,
        GateConflictReason reason) {
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("position", position.m_121878_());
        tag.m_128359_("foundBlock", foundBlock.toString());
        tag.m_128359_("reason", reason.name());
        return tag;
    }

    static GateConflict load(CompoundTag tag) {
        // Load tolerates bad entries: an unparseable block id becomes minecraft:air, and an
        // unknown reason name becomes NON_REPLACEABLE.
        ResourceLocation found = ResourceLocation.m_135820_(tag.m_128461_("foundBlock"));
        if (found == null) {
            found = new ResourceLocation("minecraft", "air");
        }
        GateConflictReason loadedReason;
        try {
            loadedReason = GateConflictReason.valueOf(tag.m_128461_("reason"));
        } catch (IllegalArgumentException ignored) {
            loadedReason = GateConflictReason.NON_REPLACEABLE;
        }
        return new GateConflict(
                BlockPos.m_122022_(tag.m_128454_("position")),
                found,
                loadedReason);
    }
}
