/*
 * Streams the client's camera-control intent to the server: three movement axes, a look direction,
 * a session nonce and a per-client sequence number. decode rejects malformed values before handle
 * runs. handle reads the tick value once and asks SkillPacketRateLimiter.allowCameraControl, which
 * combines a strictly-increasing sequence check with a cap of 10 per window. Only an allowed
 * packet reaches LighthouseSessionService.applyControl, together with that same tick.
 */
package br.com.zalrerix.tog.skill.network;

import br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionService;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record LighthouseControlInputC2S(
    long nonce,
    long sequence,
    float strafe,
    float vertical,
    float forward,
    float yaw,
    float pitch
) {
    public static void encode(
        LighthouseControlInputC2S message,
        FriendlyByteBuf buffer
    ) {
        // This is the wire order: nonce, sequence, strafe, vertical, forward, yaw, pitch. decode
        // passes its reads straight into the constructor and relies on Java evaluating arguments
        // left to right to get them back in this order.
        buffer.m_130103_(message.nonce);
        buffer.m_130103_(
            message.sequence
        );
        buffer.writeFloat(message.strafe);
        buffer.writeFloat(
            message.vertical
        );
        buffer.writeFloat(
            message.forward
        );
        buffer.writeFloat(message.yaw);
        buffer.writeFloat(message.pitch);
    }

    public static LighthouseControlInputC2S decode(
        FriendlyByteBuf buffer
    ) {
        LighthouseControlInputC2S
            message =
            new LighthouseControlInputC2S(
                buffer.m_130258_(),
                buffer.m_130258_(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()
            );
        // The movement axes must be finite and within -1..1. Yaw only needs to be finite, with any
        // magnitude. Pitch must lie within -90..90. Examples: strafe 1.5 or pitch 95.0 throws; yaw
        // 720.0 passes. Sequence 0 is accepted, but nonce 0 is not.
        if (
            message.nonce <= 0L
                || message.sequence < 0L
                || !bounded(message.strafe)
                || !bounded(message.vertical)
                || !bounded(message.forward)
                || !Float.isFinite(message.yaw)
                || !Float.isFinite(message.pitch)
                || message.pitch < -90.0F
                || message.pitch > 90.0F
        ) {
            throw new DecoderException(
                "Invalid Lighthouse control intent"
            );
        }
        return message;
    }

    /**
     * Returns true only for finite values in the closed range -1..1, so both endpoints are
     * allowed.
     */
    private static boolean bounded(float value) {
        return Float.isFinite(value)
            && value >= -1.0F
            && value <= 1.0F;
    }

    public static void handle(
        LighthouseControlInputC2S message,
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
                // Read once so that the limiter and applyControl see the same tick.
                long now = player.m_20194_().m_129783_()
                    .m_46467_();
                // A packet whose sequence is not above the last accepted one, or that exceeds the
                // budget, is dropped without reply. A packet refused for budget leaves the stored
                // sequence unchanged.
                if (!SkillPacketRateLimiter
                    .allowCameraControl(
                        player.m_20148_(),
                        now,
                        message.sequence
                    )) {
                    return;
                }
                LighthouseSessionService
                    .applyControl(
                        player,
                        message.nonce,
                        message.strafe,
                        message.vertical,
                        message.forward,
                        message.yaw,
                        message.pitch,
                        now
                    );
            });
        }
        context.setPacketHandled(true);
    }
}
