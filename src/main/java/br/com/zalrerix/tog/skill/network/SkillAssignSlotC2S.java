/*
 * Client request to put a skill into a loadout slot, or to empty the slot when skillId is null. On
 * the wire this is one slot byte, a presence flag, then the id string when present. decode bounds
 * the slot and parses the id. handle charges the shared per-player skill budget (cap 8) and calls
 * SkillService.assignSlot. After any allowed request it sends a fresh snapshot back, whether or
 * not the assignment changed anything.
 */
package br.com.zalrerix.tog.skill.network;

import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.skill.SkillService;
import br.com.zalrerix.tog.skill.SkillSnapshotFactory;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record SkillAssignSlotC2S(
    int slot,
    ResourceLocation skillId
) {
    /**
     * The same cap is used when writing and reading the id string.
     */
    private static final int MAX_ID_LENGTH = 256;

    public static void encode(
        SkillAssignSlotC2S message,
        FriendlyByteBuf buffer
    ) {
        // decode reads this byte unsigned, giving 0..255, and then accepts only 0..8.
        buffer.writeByte(message.slot);
        buffer.writeBoolean(
            message.skillId != null
        );
        if (message.skillId != null) {
            buffer.m_130072_(
                message.skillId.toString(),
                MAX_ID_LENGTH
            );
        }
    }

    public static SkillAssignSlotC2S
        decode(FriendlyByteBuf buffer) {
        // The unsigned read means no negative slot can arrive. For example, a byte of 9 or 255
        // throws and 8 passes; these nine slots line up with the nine loadout entries
        // SkillStateS2C decode reads.
        int slot = buffer.readUnsignedByte();
        if (slot >= 9) {
            throw new DecoderException(
                "Skill loadout slot outside 0..8"
            );
        }
        // A false flag yields a null skillId, which is the slot-clearing request.
        if (!buffer.readBoolean()) {
            return new SkillAssignSlotC2S(
                slot,
                null
            );
        }
        ResourceLocation id =
            ResourceLocation.m_135820_(
                buffer.m_130136_(MAX_ID_LENGTH)
            );
        // A null from m_135820_ becomes a DecoderException, so a present flag never reaches handle
        // with a null id.
        if (id == null) {
            throw new DecoderException(
                "Invalid skill assignment ID"
            );
        }
        return new SkillAssignSlotC2S(
            slot,
            id
        );
    }

    public static void handle(
        SkillAssignSlotC2S message,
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
                if (!SkillPacketRateLimiter
                    .allow(
                        player.m_20148_(),
                        player.m_20194_().m_129783_()
                            .m_46467_(),
                        8
                    )) {
                    return;
                }
                // The snapshot below is sent unconditionally after this call, so the client sees
                // the server's state even when the assignment had no effect.
                SkillService.INSTANCE
                    .assignSlot(
                        player,
                        message.slot,
                        message.skillId
                    );
                TogNetwork.sendSkillState(
                    player,
                    SkillSnapshotFactory
                        .create(player, false)
                );
            });
        }
        context.setPacketHandled(true);
    }
}
