// Plain stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: not the class itself; only what this mod uses.
package net.minecraft.world.level.biome;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public static final MobSpawnSettings f_48326_ = new MobSpawnSettings(new EnumMap<>(MobCategory.class)); // EMPTY

    /**
     * Only the per-category spawner lists are kept; Minecraft's class also holds a creature spawn
     * probability and per-type spawn costs, which have no counterpart here.
     */
    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, WeightedRandomList<SpawnerData>> spawners) { this.spawners = spawners; }

    public WeightedRandomList<SpawnerData> m_151798_(MobCategory category) { // getMobs
        return spawners.getOrDefault(category, WeightedRandomList.m_146328_(List.of()));
    }

    /** Host: {"creature": [{"type": id, "weight": w, "minCount": a, "maxCount": b}], ...}. */
    static MobSpawnSettings fromJson(JsonObject spawners) {
        Map<MobCategory, WeightedRandomList<SpawnerData>> map = new EnumMap<>(MobCategory.class);
        for (Map.Entry<String, JsonElement> e : spawners.entrySet()) {
            MobCategory category = null;
            for (MobCategory c : MobCategory.values()) if (c.name().equalsIgnoreCase(e.getKey())) category = c;
            if (category == null) continue; // a category the stand-in's MobCategory does not have
            List<SpawnerData> list = new ArrayList<>();
            for (JsonElement el : e.getValue().getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(o.get("type").getAsString()));
                list.add(new SpawnerData(type, o.get("weight").getAsInt(), o.get("minCount").getAsInt(), o.get("maxCount").getAsInt()));
            }
            map.put(category, WeightedRandomList.m_146328_(list));
        }
        return new MobSpawnSettings(map);
    }

    public static class SpawnerData {
        public final EntityType<?> f_48404_; // type
        public final int f_48405_; // minCount
        public final int f_48406_; // maxCount
        private final int weight;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            this.f_48404_ = type; this.weight = weight; this.f_48405_ = minCount; this.f_48406_ = maxCount;
        }

        @Override public String toString() {
            return BuiltInRegistries.f_256780_.m_7981_(f_48404_) + "*(" + f_48405_ + "-" + f_48406_ + "):" + weight;
        }
    }
}
