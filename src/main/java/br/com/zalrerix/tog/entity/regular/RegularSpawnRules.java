/*
 * Registers how the Regular entity type is placed when it spawns and supplies the related checks.
 * checkSpawnRules is the placement predicate and refuses natural and chunk-generation spawns. The
 * other static helpers test a dimension, a biome and a block position against Floor Two.
 * Registration is driven by the mod event bus.
 */
package br.com.zalrerix.tog.entity.regular;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBlueprint;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoInfiniteBlueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Regular placement is registered explicitly, replacing any inherited placement.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RegularSpawnRules {
    /**
     * Biome key built with TogAscension.id, compared by isNaturalSpawnBiome.
     */
    public static final ResourceKey<Biome> FLOOR_TWO_BIOME = ResourceKey.m_135785_(
            Registries.f_256952_, TogAscension.id("floor_two_shinsoo_gardens"));

    private RegularSpawnRules() {
    }

    @SubscribeEvent
    public static void register(SpawnPlacementRegisterEvent event) {
        // Placement is on ground using the MOTION_BLOCKING_NO_LEAVES heightmap, with
        // checkSpawnRules as the predicate.
        event.register(TogRegistries.REGULAR.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, RegularSpawnRules::checkSpawnRules,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
    }

    /**
     * Only reason is read; type, accessor, pos and random are ignored. So a spawn-egg or command
     * spawn passes anywhere, while natural and chunk-generation attempts always fail.
     */
    public static boolean checkSpawnRules(EntityType<RegularEntity> type, ServerLevelAccessor accessor,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Natural and chunk-generation spawns are denied; every other spawn reason is allowed.
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) {
            return true;
        }
        return false;
    }

    /** No natural-spawn dimension is approved. */
    public static boolean isNaturalSpawnDimension(ResourceKey<Level> dimension) {
        return false;
    }

    /** Only the Floor Two biome qualifies for natural spawns. */
    public static boolean isNaturalSpawnBiome(ResourceKey<Biome> biome) {
        // Plain equality with the stored key, so a null argument returns false.
        return FLOOR_TWO_BIOME.equals(biome);
    }

    /**
     * Bound a future natural spawn to the authored floor space
     * without using biomes to approximate floor geometry.
     */
    public static boolean isWithinAuthoredFloor(BlockPos worldPos) {
        // Coordinates are taken relative to FloorTwoBlueprint.BUILD_ANCHOR, and x and z are left
        // to FloorTwoInfiniteBlueprint.inBaseXzBounds. Local y must be 1 to 80 inclusive, so with
        // an anchor at y 64 only world y 65 through 144 pass.
        int localX = worldPos.m_123341_() - FloorTwoBlueprint.BUILD_ANCHOR.m_123341_();
        int localY = worldPos.m_123342_() - FloorTwoBlueprint.BUILD_ANCHOR.m_123342_();
        int localZ = worldPos.m_123343_() - FloorTwoBlueprint.BUILD_ANCHOR.m_123343_();
        return localY >= 1 && localY <= 80
                && FloorTwoInfiniteBlueprint.inBaseXzBounds(localX, localZ);
    }
}
