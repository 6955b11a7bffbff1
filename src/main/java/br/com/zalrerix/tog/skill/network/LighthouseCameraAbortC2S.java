/*
 * Client request to stop a Lighthouse camera session, identified by a nonce. decode rejects a
 * non-positive nonce before any handler runs. handle then checks a dedicated abort budget of 4 per
 * window on the server work queue. Only if that passes does it give the player and nonce to
 * LighthouseSessionService.requestStop.
 */
package br.com.zalrerix.tog.skill.network;

import br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionService;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record LighthouseCameraAbortC2S(
    long nonce
) {
    public static void encode(
        LighthouseCameraAbortC2S message,
        FriendlyByteBuf buffer
    ) {
        buffer.m_130103_(message.nonce);
    }

    public static LighthouseCameraAbortC2S decode(
        FriendlyByteBuf buffer
    ) {
        long nonce = buffer.m_130258_();
        // A zero or negative nonce throws DecoderException, so the packet fails during decoding
        // and handle never sees it; LighthouseCameraSessionS2C applies the same positive-nonce
        // rule.
        if (nonce <= 0L) {
            throw new DecoderException(
                "Invalid Lighthouse camera nonce"
            );
        }
        return new LighthouseCameraAbortC2S(
            nonce
        );
    }

    public static void handle(
        LighthouseCameraAbortC2S message,
        Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context =
            contextSupplier.get();
        if (
            context.getDirection()
                != NetworkDirection.PLAY_TO_SERVER
        ) {
            context.setPacketHandled(true);
            return;
        }
        ServerPlayer player = context.getSender();
        if (player != null) {
            context.enqueueWork(() -> {
                long now = player.m_20194_().m_129783_()
                    .m_46467_();
                // This uses CAMERA_ABORT_WINDOWS rather than the general skill window, so aborts
                // and attribute or slot packets never consume each other's budget. A denied abort
                // is dropped without reply.
                if (SkillPacketRateLimiter
                    .allowCameraAbort(
                        player.m_20148_(),
                        now
                    )) {
                    LighthouseSessionService
                        .requestStop(
                            player,
                            message.nonce
                        );
                }
            });
        }
        context.setPacketHandled(true);
    }
}
