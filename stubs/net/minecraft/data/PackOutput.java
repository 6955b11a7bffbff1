// Plain stand-in for Minecraft's net.minecraft.data.PackOutput: not the class itself; only what this mod uses.
package net.minecraft.data;

import java.nio.file.Path;

public class PackOutput {
    public enum Target {
        DATA_PACK("data"),
        RESOURCE_PACK("assets"),
        REPORTS("reports");

        final String directory;

        Target(String directory) {
            this.directory = directory;
        }
    }

    private final Path outputFolder;

    public PackOutput(Path outputFolder) {
        this.outputFolder = outputFolder;
    }

    public Path m_247566_(Target target) { // getOutputFolder
        return this.outputFolder.resolve(target.directory);
    }
}
