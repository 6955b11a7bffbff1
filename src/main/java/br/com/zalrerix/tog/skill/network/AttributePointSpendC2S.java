/*
 * Carries one attribute index from client to server. On the server work queue, handle first
 * charges the shared per-player skill budget, then asks TowerPlayerService to spend a point. Only
 * when that spend returns false does it send the server's current skill snapshot back, so the
 * client is resynced after a refusal. A request refused by the rate check gets no reply, and
 * packets arriving in any other direction are marked handled and ignored.
 */
package br.com.zalrerix.tog.skill.network;

import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.skill.SkillSnapshotFactory;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record AttributePointSpendC2S(int attributeIndex) {
    public static void encode(
        AttributePointSpendC2S message,
        FriendlyByteBuf buffer
    ) {
        buffer.m_130130_(message.attributeIndex);
    }

    public static AttributePointSpendC2S decode(
        FriendlyByteBuf buffer
    ) {
        return new AttributePointSpendC2S(buffer.m_130242_());
    }

    public static void handle(
        AttributePointSpendC2S message,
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
                // The cap of 12 is applied to the WINDOWS map keyed by m_20148_.
                // SkillAssignSlotC2S uses the same map with a cap of 8, so both packet kinds count
                // against one window per player.
                if (!SkillPacketRateLimiter.allow(
                    player.m_20148_(),
                    player.m_20194_().m_129783_()
                        .m_46467_(),
                    12
                )) {
                    return;
                }
                if (!TowerPlayerService
                    .spendAttributePoint(
                        player,
                        message.attributeIndex
                    )) {
                    TogNetwork.sendSkillState(
                        player,
                        SkillSnapshotFactory.create(
                            player,
                            false
                        )
                    );
                }
            });
        }
        // Marked handled on every path, including a null sender, where no work is queued.
        context.setPacketHandled(true);
    }
}
