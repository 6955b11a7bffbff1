// Plain stand-in for Forge's net.minecraftforge.data.event.GatherDataEvent: not the class itself; only what this mod uses.
package net.minecraftforge.data.event;

import net.minecraft.data.DataGenerator;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus in data mode so mods add their providers. */
public class GatherDataEvent extends Event {
    private final DataGenerator generator;
    private final boolean server;
    /**
     * Forge exposes this through includeClient; this stub has no getter.
     */
    private final boolean client;

    public GatherDataEvent(DataGenerator generator, boolean server, boolean client) {
        this.generator = generator;
        this.server = server;
        this.client = client;
    }

    public DataGenerator getGenerator() {
        return this.generator;
    }

    public boolean includeServer() {
        return this.server;
    }
}
