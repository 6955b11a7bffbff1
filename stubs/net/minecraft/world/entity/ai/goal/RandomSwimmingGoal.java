// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomSwimmingGoal: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.goal;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** A random stroll through water: picks a nearby spot that holds fluid. */
public class RandomSwimmingGoal extends RandomStrollGoal {
    public RandomSwimmingGoal(PathfinderMob mob, double speedModifier, int interval) {
        super(mob, speedModifier, interval);
    }

    @Override
    @Nullable
    protected Vec3 m_7037_() { // getPosition
        var random = this.f_25725_.m_217043_();
        for (int attempt = 0; attempt < 10; attempt++) {
            Vec3 pos = this.f_25725_.m_20182_().m_82520_(random.m_188503_(21) - 10, random.m_188503_(15) - 7, random.m_188503_(21) - 10);
            if (!this.f_25725_.m_9236_().m_6425_(blockAt(pos, 0)).m_76178_()) return pos;
        }
        return null;
    }
}
