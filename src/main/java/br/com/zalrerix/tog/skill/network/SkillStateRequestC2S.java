/*
 * An empty client request that makes the server send back a skill snapshot through TogNetwork. The
 * handler ignores any other direction, drops requests without a sender, and lets the rate limiter
 * decide on the main thread whether to answer.
 */
package br.com.zalrerix.tog.skill.network;

import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.skill.SkillSnapshotFactory;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request for a fresh skill snapshot with the catalog; it carries no data.
 */
public record SkillStateRequestC2S() {
    public static void encode(SkillStateRequestC2S message, FriendlyByteBuf buffer) {
    }

    public static SkillStateRequestC2S decode(FriendlyByteBuf buffer) {
        return new SkillStateRequestC2S();
    }

    public static void handle(SkillStateRequestC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // A packet seen in the wrong direction is marked handled and ignored, so no snapshot is
        // built for it.
        if (context.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
            context.setPacketHandled(true);
            return;
        }
        ServerPlayer sender = context.getSender();
        if (sender != null) {
            // Counts against the same general per-player window as the other skill packets.
            context.enqueueWork(() -> {
                // A request the limiter refuses is dropped without any reply.
                if (SkillPacketRateLimiter.allow(sender.m_20148_(), sender.m_20194_().m_129783_().m_46467_(), 12)) {
                    TogNetwork.sendSkillState(sender, SkillSnapshotFactory.create(sender, true));
                }
            });
        }
        // Marked handled on every path, including a missing sender.
        context.setPacketHandled(true);
    }
}
