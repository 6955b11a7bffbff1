// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: not the class itself; only what this mod uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A passive land animal. */
public abstract class Animal extends PathfinderMob {
    /**
     * Minecraft's Animal is an AgeableMob; this one has no age or breeding.
     */
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }
}
