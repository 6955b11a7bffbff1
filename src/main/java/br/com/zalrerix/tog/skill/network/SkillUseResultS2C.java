/*
 * Carries the server's verdict on a skill use to the client: the status, the skill ID, the
 * remaining cooldown and the two costs the server charged. encode and decode must keep the same
 * field order. decode rejects unknown statuses, unparseable IDs and out-of-range numbers as
 * decoding errors. On the client, handle hands the result to SkillClientInbox on the main game
 * thread.
 */
package br.com.zalrerix.tog.skill.network;

import br.com.zalrerix.tog.skill.SkillClientInbox;
import br.com.zalrerix.tog.skill.SkillUseResult;
import br.com.zalrerix.tog.skill.SkillUseStatus;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record SkillUseResultS2C(SkillUseResult result) {

    private static final int MAX_ID_LENGTH = 256;

    public static void encode(SkillUseResultS2C message, FriendlyByteBuf buffer) {
        // The status goes by enum name, so renaming a SkillUseStatus constant breaks decoding for
        // peers that still send the old name.
        buffer.m_130072_(message.result.status().name(), 64);
        buffer.m_130072_(message.result.skillId().toString(), MAX_ID_LENGTH);
        buffer.m_130103_(message.result.cooldownRemainingTicks());
        buffer.m_130130_(message.result.authoritativeShinsooCost());
        buffer.m_130130_(message.result.authoritativeStaminaCost());
    }

    public static SkillUseResultS2C decode(FriendlyByteBuf buffer) {
        try {
            // valueOf throws IllegalArgumentException for an unknown name, and the catch below
            // turns it into a DecoderException.
            SkillUseStatus status = SkillUseStatus.valueOf(buffer.m_130136_(64));
            ResourceLocation skillId = ResourceLocation.m_135820_(buffer.m_130136_(MAX_ID_LENGTH));
            // The ID parse yields null rather than throwing on a malformed ID, so that case needs
            // its own check.
            if (skillId == null) {
                throw new DecoderException("Invalid skill result ID");
            }
            long cooldown = buffer.m_130258_();
            int shinsoo = buffer.m_130242_();
            int stamina = buffer.m_130242_();
            // Costs must lie in 0..100_000 and the cooldown must not be negative; a shinsoo cost
            // of 100_001, for example, fails the whole packet.
            if (cooldown < 0L || shinsoo < 0 || shinsoo > 100_000 || stamina < 0 || stamina > 100_000) {
                throw new DecoderException("Skill result values outside bounds");
            }
            return new SkillUseResultS2C(new SkillUseResult(
                status,
                skillId,
                cooldown,
                shinsoo,
                stamina));
        } catch (IllegalArgumentException exception) {
            throw new DecoderException("Invalid skill-use result", exception);
        }
    }

    public static void handle(SkillUseResultS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // A packet arriving in any other direction is ignored, but it is still marked handled
        // below.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            // enqueueWork defers the inbox update to the main thread instead of touching client
            // state on the network thread.
            context.enqueueWork(() -> SkillClientInbox.acceptResult(message.result));
        }
        context.setPacketHandled(true);
    }
}
