// Plain stand-in for Minecraft's net.minecraft.world.level.Explosion: not the class itself; only what this mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * An explosion's source, centre and radius, and the blast itself (Level.explode runs it after ExplosionEvent.Start).
 * The blast's strength is the radius at the centre and falls by 0.75 a block; a block breaks where that strength beats
 * its (resistance + 0.3) * 0.3, unshielded by the blocks in between (none break when the blast spares blocks). The
 * entities within twice the radius are hit. Both lists go to ExplosionEvent.Detonate, whose handlers may strike entries
 * out; the entities still listed are hurt and pushed away, the blocks still listed are removed.
 */
public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean breaksBlocks;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean breaksBlocks) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; this.breaksBlocks = breaksBlocks;
    }

    public Vec3 getPosition() { return new Vec3(x, y, z); } // Forge: the centre

    /** Finds the blocks and entities, posts Detonate, then hurts and pushes the entities left in its list. */
    public void m_46061_() { // explode
        Vec3 centre = getPosition();
        int reach = (int) Math.ceil(radius);
        BlockPos middle = BlockPos.m_274561_(x, y, z);
        for (int dx = -reach; breaksBlocks && dx <= reach; dx++)
            for (int dy = -reach; dy <= reach; dy++)
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = middle.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_() || !state.m_60819_().m_76178_()) continue;
                    double strength = radius - 0.75 * Math.sqrt(Vec3.m_82512_(pos).m_82557_(centre));
                    if (strength > (state.m_60734_().m_7325_() + 0.3F) * 0.3F) toBlow.add(pos);
                }
        double reachOfHits = radius * 2.0;
        List<Entity> hit = new ArrayList<>(level.m_6249_(source, new AABB(x - reachOfHits, y - reachOfHits, z - reachOfHits,
                x + reachOfHits, y + reachOfHits, z + reachOfHits), entity -> !entity.m_5833_() && entity.m_20238_(centre) <= reachOfHits * reachOfHits));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, hit, toBlow));
        for (Entity entity : hit) {
            double distance = Math.sqrt(entity.m_20238_(centre));
            double impact = 1.0 - distance / reachOfHits;
            // Damage is linear with no exposure. Radius 4 at 2 blocks gives 1 + 0.75*7*4 = 22
            // here; Minecraft gives (0.5625 + 0.75)/2*56 + 1 = 37.
            entity.m_6469_(level.m_269111_().source("explosion", source, source), (float) (1.0 + impact * 7.0 * radius));
            Vec3 away = distance == 0.0 ? Vec3.f_82478_ : entity.m_20182_().m_82546_(centre).m_82490_(impact / distance);
            entity.m_20256_(entity.m_20184_().m_82549_(away));
        }
    }

    /** Removes the blocks left in the list. */
    public void m_46075_(boolean spawnParticles) { // finalizeExplosion
        // No drops here, unlike Minecraft; spawnParticles is ignored.
        for (BlockPos pos : toBlow) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
}
