// Plain stand-in for Minecraft's net.minecraft.world.level.biome.Biome: not the class itself; only what this mod uses.
package net.minecraft.world.level.biome;

import com.google.gson.JsonObject;

/** A biome as read from data/<ns>/worldgen/biome/*.json; only its mob spawn settings are kept. */
public class Biome {
    private final MobSpawnSettings mobSettings;

    public Biome(MobSpawnSettings mobSettings) { this.mobSettings = mobSettings; }

    public MobSpawnSettings m_47518_() { return mobSettings; } // getMobSettings

    /** Host: builds a biome from its JSON ("spawners" by category). */
    public static Biome fromJson(JsonObject json) {
        return new Biome(json.has("spawners") ? MobSpawnSettings.fromJson(json.getAsJsonObject("spawners")) : MobSpawnSettings.f_48326_);
    }
}
