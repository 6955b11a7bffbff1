/*
 * Registers a ground spawn placement for the Rachel tower icon, replacing any existing placement,
 * and supplies the predicate it uses. Spawns of other kinds pass at once. Natural and
 * chunk-generation spawns must be in the Level.f_46428_ dimension at the top of the column. They
 * must also pass m_45527_ and the m_60819_/m_76178_ test on the spawn block and the block above,
 * then the generic Mob.m_217057_ check.
 */
package br.com.zalrerix.tog.npc.icon;

import br.com.zalrerix.tog.npc.TogCharacterRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RachelSpawnRules {
    private RachelSpawnRules() {
    }

    @SubscribeEvent
    public static void register(SpawnPlacementRegisterEvent event) {
        event.register(TogCharacterRegistries.RACHEL.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, RachelSpawnRules::checkSpawnRules,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
    }

    public static boolean checkSpawnRules(EntityType<TowerIconEntity> entityType, ServerLevelAccessor level,
            MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Any spawn type other than NATURAL and CHUNK_GENERATION returns true before any world
        // check is made.
        if (spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION) {
            return true;
        }
        if (!level.m_6018_().m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        // Two heightmap readings are taken for the column and the larger one wins. For example,
        // MOTION_BLOCKING_NO_LEAVES 70 under a canopy that gives WORLD_SURFACE 72 means only y =
        // 72 qualifies.
        int highestMotionBlocking = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        int highestWorld = level.m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
        int highestExposedOutdoorLand = Math.max(highestMotionBlocking, highestWorld);
        // The conditions short-circuit in order, so the generic Mob.m_217057_ check only runs once
        // every position test has passed.
        return pos.m_123342_() == highestExposedOutdoorLand
                && level.m_6018_().m_45527_(pos)
                && level.m_8055_(pos).m_60819_().m_76178_()
                && level.m_8055_(pos.m_7494_()).m_60819_().m_76178_()
                && Mob.m_217057_(entityType, level, spawnType, pos, random);
    }
}
