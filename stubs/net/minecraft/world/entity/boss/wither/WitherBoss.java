// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.wither.WitherBoss: not the class itself; only what this mod uses.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** The wither; the mod only checks for its type. */
public class WitherBoss extends Monster {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }
}
