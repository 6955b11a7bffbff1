/*
 * Handles a client's request to use the skill in one of nine slots. The request carries a sequence
 * number so the server can reject replays. On the server's main thread the handler first answers
 * OUTSIDE_TOWER to players not in the tower. It then applies a rate limit and a sequence check,
 * and lets SkillService resolve the slot. It replies with the result and a fresh skill-state
 * snapshot.
 */
package br.com.zalrerix.tog.skill.network;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.skill.SkillService;
import br.com.zalrerix.tog.skill.SkillSnapshotFactory;
import br.com.zalrerix.tog.skill.SkillUseResult;
import br.com.zalrerix.tog.skill.SkillUseStatus;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record SkillUseSlotC2S(int slot, long sequenceId) {

    public static void encode(SkillUseSlotC2S message, FriendlyByteBuf buffer) {
        // Only the low byte of slot is written, so the value must already fit 0..255 for decode to
        // read it back.
        buffer.writeByte(message.slot);
        buffer.m_130103_(message.sequenceId);
    }

    public static SkillUseSlotC2S decode(FriendlyByteBuf buffer) {
        int slot = buffer.readUnsignedByte();
        long sequence = buffer.m_130258_();
        // Valid slots are 0..8. A read value of 9 or more, or a negative sequence, fails decoding
        // before any handler runs.
        if (slot >= 9 || sequence < 0L) {
            throw new DecoderException("Invalid skill-use slot or sequence");
        }
        return new SkillUseSlotC2S(slot, sequence);
    }

    public static void handle(SkillUseSlotC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Packets in the wrong direction are consumed without effect.
        if (context.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
            context.setPacketHandled(true);
            return;
        }
        ServerPlayer sender = context.getSender();
        // With no sender there is no player to act for; the packet is still marked handled.
        if (sender != null) {
            context.enqueueWork(() -> {
                long gameTime = sender.m_20194_().m_129783_().m_46467_();
                // The tower check runs before the rate limiter, so outside-tower requests use up
                // neither rate budget nor sequence numbers.
                if (!SkillService.inTower(sender)) {
                    TogNetwork.sendSkillUseResult(sender, new SkillUseResult(
                            SkillUseStatus.OUTSIDE_TOWER,
                            TogAscension.id("outside_tower"), 0L, 0, 0));
                    return;
                }
                // Because of the short-circuit, a rate-limited request never reaches
                // acceptSequence. Rejected requests get no reply at all, not even a failure
                // result.
                if (!SkillPacketRateLimiter.allow(sender.m_20148_(), gameTime, 10)
                        || !SkillPacketRateLimiter.acceptSequence(sender.m_20148_(), message.sequenceId)) {
                    return;
                }
                SkillUseResult result = SkillService.INSTANCE.tryUseSlot(sender, message.slot);
                TogNetwork.sendSkillUseResult(sender, result);
                // A snapshot follows every resolved attempt, so the client's view of the skills is
                // refreshed even after a failed use.
                TogNetwork.sendSkillState(sender, SkillSnapshotFactory.create(sender, false));
            });
        }
        context.setPacketHandled(true);
    }
}
