// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

/** Keeps a mob at the surface while it is in water by pushing it upwards. */
public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.JUMP));
    }

    /**
     * Unlike the game, this ignores water depth and lava.
     */
    @Override
    public boolean m_8036_() { return this.mob.m_20069_(); } // canUse

    @Override
    public void m_8037_() { // tick
        if (this.mob.m_217043_().m_188501_() < 0.8F) {
            this.mob.m_20256_(this.mob.m_20184_().m_82520_(0.0, 0.04, 0.0));
        }
    }
}
