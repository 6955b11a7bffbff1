// Plain stand-in for Minecraft's net.minecraft.world.entity.monster.Monster: not the class itself; only what this mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A hostile pathfinding mob. */
public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 5;
    }

    public static AttributeSupplier.Builder m_33035_() { // createMonsterAttributes
        return m_21552_().m_22266_(Attributes.f_22281_);
    }
}
