// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Swimming navigation: heads for points in three dimensions and arrives within a block in every axis. */
public class WaterBoundPathNavigation extends PathNavigation {
    public WaterBoundPathNavigation(Mob mob, Level level) { super(mob, level); }

    @Override
    protected boolean arrived(Vec3 destination) {
        double reach = Math.max(1.0, this.f_26494_.m_20205_());
        return this.f_26494_.m_20182_().m_82557_(destination) < reach * reach;
    }
}
