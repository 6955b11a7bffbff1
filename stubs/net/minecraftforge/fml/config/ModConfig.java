// Plain stand-in for Forge's net.minecraftforge.fml.config.ModConfig: not the class itself; only what this mod uses.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this(type, spec, modId, modId + "-" + type.extension() + ".toml");
    }

    public Type getType() { return type; }

    public String getModId() { return modId; }

    public String getFileName() { return fileName; }

    /** Loads (and writes back) this config from {@code folder}: config/ for COMMON/CLIENT, world/serverconfig/ for SERVER. */
    public void load(Path folder) throws IOException { spec.load(folder.resolve(fileName)); }
}
