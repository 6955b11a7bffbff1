/*
 * Immutable record of one Selection Gate. It holds the dimension and the anchor and portal
 * positions, the id that keys the gate in saved data, its status, its entrance facing and its
 * bounds.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import br.com.zalrerix.tog.tower.gate.GateBounds;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GateAnchor(
        ResourceKey<Level> dimension,
        BlockPos anchor,
        BlockPos portal,
        UUID jobId,
        GateAnchorStatus status,
        Direction entranceFacing,
        GateBounds bounds
) {
    public GateAnchor {
        dimension = Objects.requireNonNull(dimension, "dimension");
        anchor = Objects.requireNonNull(anchor, "anchor").m_7949_();
        portal = Objects.requireNonNull(portal, "portal").m_7949_();
        jobId = Objects.requireNonNull(jobId, "jobId");
        status = Objects.requireNonNull(status, "status");
        // A null or vertical facing is stored as NORTH, so entranceFacing is always horizontal.
        entranceFacing = GateGeometry.horizontal(entranceFacing);
        bounds = Objects.requireNonNull(bounds, "bounds");
    }

    /**
     * Pairs the dimension with the portal position, not with the anchor.
     */
    public GlobalPos globalPortal() {
        return GlobalPos.m_122643_(dimension, portal);
    }
}
