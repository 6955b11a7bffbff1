// Plain stand-in for Forge's net.minecraftforge.event.entity.living.MobSpawnEvent: not the class itself; only what this mod uses.
package net.minecraftforge.event.entity.living;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Carries a spawning mob, its level and position, and for FinalizeSpawn the spawn's difficulty,
 * type, group data and tag; each getter returns the stored value unchanged, and setSpawnCancelled
 * only records a flag that isSpawnCancelled reports.
 */
public class MobSpawnEvent extends LivingEvent {
    private final ServerLevelAccessor level;
    private final double x, y, z;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
        super(mob);
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Mob getEntity() { return (Mob) super.getEntity(); }

    public ServerLevelAccessor getLevel() { return level; }

    /**
     * Posted before a mob's finalizeSpawn. Cancelling skips finalizeSpawn only; setSpawnCancelled(true)
     * keeps the mob from being added at all.
     */
    @Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent {
        private final DifficultyInstance difficulty;
        private final MobSpawnType spawnType;
        @Nullable private SpawnGroupData spawnData;
        @Nullable private CompoundTag spawnTag;
        private boolean spawnCancelled;

        public FinalizeSpawn(Mob entity, ServerLevelAccessor level, double x, double y, double z, DifficultyInstance difficulty,
                MobSpawnType spawnType, @Nullable SpawnGroupData spawnData, @Nullable CompoundTag spawnTag) {
            super(entity, level, x, y, z);
            this.difficulty = difficulty;
            this.spawnType = spawnType;
            this.spawnData = spawnData;
            this.spawnTag = spawnTag;
        }

        public DifficultyInstance getDifficulty() { return difficulty; }

        public MobSpawnType getSpawnType() { return spawnType; }

        @Nullable public SpawnGroupData getSpawnData() { return spawnData; }

        @Nullable public CompoundTag getSpawnTag() { return spawnTag; }

        public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }

        public boolean isSpawnCancelled() { return spawnCancelled; }
    }
}
