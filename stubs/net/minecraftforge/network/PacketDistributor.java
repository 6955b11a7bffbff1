// Plain stand-in for Forge's net.minecraftforge.network.PacketDistributor: not the class itself; only what this mod uses.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/** Picks which connected players a client-bound message goes to. */
public class PacketDistributor<T> {
    /** To the one player supplied. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player.get()));

    /**
     * Resolves to player lists instead of Forge's packet-sending consumer, so SimpleChannel does
     * the delivery.
     */
    private final Function<Supplier<T>, List<ServerPlayer>> targets;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> targets) { this.targets = targets; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> targets.apply(input)); }

    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) { this.players = players; }

        /** The players this target resolves to now. */
        public List<ServerPlayer> players() { return players.get(); }

        public NetworkDirection getDirection() { return NetworkDirection.PLAY_TO_CLIENT; }
    }
}
