// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon: not the class itself; only what this mod uses.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** The ender dragon; the mod only checks for its type. */
public class EnderDragon extends Mob implements Enemy {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }
}
