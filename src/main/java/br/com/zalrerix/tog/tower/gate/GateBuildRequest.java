/*
 * Immutable request for one gate job: target dimension, anchor block, entrance facing, seed and
 * mode, with an NBT round trip. The compact constructor rejects null fields and normalizes facing
 * and anchor, so a request read back with load compares equal to the one saved; the queue relies
 * on that equality to recognise resubmitted job ids.
 */
package br.com.zalrerix.tog.tower.gate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record GateBuildRequest(
        ResourceKey<Level> dimension,
        BlockPos anchor,
        Direction entranceFacing,
        long seed,
        GateBuildMode mode) {
    public GateBuildRequest {
        if (dimension == null || anchor == null || entranceFacing == null || mode == null) {
            throw new IllegalArgumentException("Gate build request fields cannot be null");
        }
        // Any facing that normalize does not keep becomes NORTH, e.g. UP is stored as NORTH.
        entranceFacing = GateOrientation.normalize(entranceFacing);
        anchor = anchor.m_7949_();
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dimension", dimension.m_135782_().toString());
        // The anchor is packed into one long and unpacked with BlockPos.m_122022_ in load.
        tag.m_128356_("anchor", anchor.m_121878_());
        tag.m_128359_("entranceFacing", entranceFacing.m_122433_());
        tag.m_128356_("seed", seed);
        tag.m_128359_("mode", mode.name());
        return tag;
    }

    static GateBuildRequest load(CompoundTag tag) {
        // An unparseable dimension id falls back to Level.f_46428_, the same key BUILD jobs are
        // required to use.
        ResourceLocation dimensionId =
                ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        if (dimensionId == null) {
            dimensionId = Level.f_46428_.m_135782_();
        }
        Direction facing =
                Direction.m_122402_(tag.m_128461_("entranceFacing"));
        // An unreadable facing falls back to NORTH, matching what normalize would produce.
        if (facing == null) {
            facing = Direction.NORTH;
        }
        GateBuildMode mode;
        try {
            mode = GateBuildMode.valueOf(tag.m_128461_("mode"));
        } catch (IllegalArgumentException ignored) {
            // Unknown modes fall back to a dry run so they never mutate the world.
            mode = GateBuildMode.DRY_RUN;
        }
        // Missing anchor or seed entries read as 0 from the long getter, so the anchor unpacks
        // from packed value 0.
        return new GateBuildRequest(
                ResourceKey.m_135785_(Registries.f_256858_, dimensionId),
                BlockPos.m_122022_(tag.m_128454_("anchor")),
                facing,
                tag.m_128454_("seed"),
                mode);
    }
}
