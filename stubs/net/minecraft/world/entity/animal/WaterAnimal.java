// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.WaterAnimal: not the class itself; only what this mod uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A water creature: it breathes in water, and on land its air runs out and it then takes drowning damage. */
public abstract class WaterAnimal extends PathfinderMob {
    private int air;

    protected WaterAnimal(EntityType<? extends WaterAnimal> type, Level level) {
        super(type, level);
        this.air = this.m_6062_();
    }

    /** Called each tick with the air left: in water it is refilled, on land it drops by one per tick. */
    protected void m_6229_(int airSupply) { // handleAirSupply
        // Minecraft also counts a bubble column as water here.
        if (this.m_6084_() && !this.m_20069_()) {
            this.air = airSupply - 1;
            if (this.air <= -20) {
                this.air = 0;
                this.m_6469_(this.m_269291_().m_269063_(), 2.0F);
            }
        } else {
            this.air = this.m_6062_();
        }
        this.m_20301_(this.air);
    }

    @Override
    public void m_6075_() { // baseTick
        super.m_6075_();
        this.m_6229_(this.air);
    }
}
