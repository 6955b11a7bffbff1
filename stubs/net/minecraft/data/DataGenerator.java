// Plain stand-in for Minecraft's net.minecraft.data.DataGenerator: not the class itself; only what this mod uses.
package net.minecraft.data;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Collects the providers asked for and runs them into one output folder. */
public class DataGenerator {
    private final PackOutput packOutput;
    private final List<DataProvider> providers = new ArrayList<>();

    public DataGenerator(Path outputFolder) {
        this.packOutput = new PackOutput(outputFolder);
    }

    public PackOutput getPackOutput() {
        return this.packOutput;
    }

    public <T extends DataProvider> T addProvider(boolean run, T provider) {
        if (run) {
            this.providers.add(provider);
        }
        return provider;
    }

    public void run() throws Exception {
        for (DataProvider provider : this.providers) {
            // Unlike Minecraft, no hash cache is kept between runs.
            provider.m_213708_(CachedOutput.NO_CACHE).get();
        }
    }
}
