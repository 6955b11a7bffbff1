// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.goal;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** A random stroll that picks dry spots at the mob's own height (any spot while it is in water). */
public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
    }

    @Override
    @Nullable
    protected Vec3 m_7037_() { // getPosition
        if (this.f_25725_.m_20069_()) return super.m_7037_();
        var random = this.f_25725_.m_217043_();
        for (int attempt = 0; attempt < 10; attempt++) {
            // Height stays fixed here; Minecraft's goal varies it by up to 7 blocks.
            Vec3 pos = this.f_25725_.m_20182_().m_82520_(random.m_188503_(21) - 10, 0, random.m_188503_(21) - 10);
            BlockPos block = blockAt(pos, 0);
            if (this.f_25725_.m_9236_().m_6425_(block).m_76178_() && this.f_25725_.m_9236_().m_6425_(blockAt(pos, -1)).m_76178_()) return pos;
        }
        return null;
    }
}
