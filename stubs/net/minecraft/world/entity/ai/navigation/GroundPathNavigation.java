// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.GroundPathNavigation: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** The default walking navigation (straight line, see PathNavigation). */
public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }
}
