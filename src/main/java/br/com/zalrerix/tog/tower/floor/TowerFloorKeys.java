/*
 * Holds the dimension keys for the three tower floors and the regular city, each built from a path
 * passed through TogAscension.id.
 */
package br.com.zalrerix.tog.tower.floor;

import br.com.zalrerix.tog.TogAscension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class TowerFloorKeys {
    public static final ResourceKey<Level> FLOOR_ONE = key("floor_one");
    public static final ResourceKey<Level> FLOOR_TWO = key("floor_two");
    public static final ResourceKey<Level> FLOOR_THREE = key("floor_three");
    public static final ResourceKey<Level> REGULAR_CITY = key("regular_city");

    private TowerFloorKeys() {
    }

    /**
     * Each call creates a level key for the given path in the registry named by
     * Registries.f_256858_; the floor build targets use the first three keys.
     */
    private static ResourceKey<Level> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, TogAscension.id(path));
    }
}
