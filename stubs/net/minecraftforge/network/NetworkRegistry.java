// Plain stand-in for Forge's net.minecraftforge.network.NetworkRegistry: not the class itself; only what this mod uses.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    /** Names of channels whose two sides would refuse each other's protocol version (checked when a client connects). */
    public static synchronized List<ResourceLocation> checkVersions() {
        List<ResourceLocation> refused = new ArrayList<>();
        CHANNELS.forEach((name, channel) -> { if (!channel.acceptsOwnVersion()) refused.add(name); });
        return refused;
    }

    /**
     * Unlike Forge, which refuses new channels once its registration phase has closed, this stub
     * accepts a channel at any time; a duplicate name still throws IllegalArgumentException, as in
     * Forge.
     */
    static synchronized void add(SimpleChannel channel) {
        if (CHANNELS.putIfAbsent(channel.getName(), channel) != null) {
            throw new IllegalArgumentException("Network channel " + channel.getName() + " already registered");
        }
    }

    public static class ChannelBuilder {
        private ResourceLocation name;
        private Supplier<String> version;
        private Predicate<String> clientAccepted;
        private Predicate<String> serverAccepted;

        public static ChannelBuilder named(ResourceLocation name) {
            ChannelBuilder builder = new ChannelBuilder();
            builder.name = name;
            return builder;
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.version = version;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            this.clientAccepted = accepted;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            this.serverAccepted = accepted;
            return this;
        }

        public SimpleChannel simpleChannel() {
            if (name == null || version == null || clientAccepted == null || serverAccepted == null) {
                throw new IllegalStateException("Channel builder is missing its name, version or accepted-version predicates");
            }
            SimpleChannel channel = new SimpleChannel(name, version, clientAccepted, serverAccepted);
            add(channel);
            return channel;
        }
    }
}
