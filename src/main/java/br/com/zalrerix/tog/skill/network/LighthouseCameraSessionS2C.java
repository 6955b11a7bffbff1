/*
 * Server-to-client instruction that starts or ends a Lighthouse camera view. encode and decode
 * must agree field for field: active flag, nonce, entity network id, entity UUID, then the
 * end-reason id under a cap of 64. decode enforces the payload's shape before building the
 * instruction. handle gives an accepted instruction to LighthouseClientInbox on the client work
 * queue.
 */
package br.com.zalrerix.tog.skill.network;

import br.com.zalrerix.tog.skill.lighthouse.LighthouseCameraEndReason;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseCameraInstruction;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseClientInbox;

import io.netty.handler.codec.DecoderException;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record LighthouseCameraSessionS2C(
    LighthouseCameraInstruction instruction
) {
    public static void encode(
        LighthouseCameraSessionS2C message,
        FriendlyByteBuf buffer
    ) {
        LighthouseCameraInstruction value =
            message.instruction;
        buffer.writeBoolean(value.active());
        buffer.m_130103_(value.nonce());
        // An inactive instruction must carry exactly -1 here, or the client's decode throws.
        buffer.m_130130_(
            value.entityNetworkId()
        );
        buffer.m_130077_(value.entityUuid());
        buffer.m_130072_(
            value.reason().id(),
            64
        );
    }

    public static LighthouseCameraSessionS2C decode(
        FriendlyByteBuf buffer
    ) {
        boolean active = buffer.readBoolean();
        long nonce = buffer.m_130258_();
        int entityNetworkId =
            buffer.m_130242_();
        UUID entityUuid = buffer.m_130259_();
        LighthouseCameraEndReason reason =
            LighthouseCameraEndReason
                .fromId(
                    buffer.m_130136_(64)
                );
        // Because && binds tighter than ||, these are three separate rejections. Examples: active
        // with id 42 passes; inactive with id 0 fails; inactive with id -1 passes; nonce 0 fails
        // whatever the other fields hold.
        if (
            nonce <= 0L
                || active && entityNetworkId < 0
                || !active
                    && entityNetworkId != -1
        ) {
            throw new DecoderException(
                "Invalid Lighthouse camera session payload"
            );
        }
        return new LighthouseCameraSessionS2C(
            new LighthouseCameraInstruction(
                active,
                nonce,
                entityNetworkId,
                entityUuid,
                reason
            )
        );
    }

    public static void handle(
        LighthouseCameraSessionS2C message,
        Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context =
            contextSupplier.get();
        // There is no early return here: packets in other directions just skip enqueueWork and are
        // still marked handled.
        if (
            context.getDirection() == NetworkDirection.PLAY_TO_CLIENT
        ) {
            context.enqueueWork(
                () -> LighthouseClientInbox.accept(
                    message.instruction
                )
            );
        }
        context.setPacketHandled(true);
    }
}
