/*
 * Carries a title card's translation keys, two colours and a duration in ticks from server to
 * client. On the client, handle queues a call to FloorOneCinematicOverlay.showTitleCard on the
 * main thread. The fields are written and read in declaration order.
 */
package br.com.zalrerix.tog.dialogue.network;

import br.com.zalrerix.tog.client.cinematic.FloorOneCinematicOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client. Drives the cinematic title-card overlay from the
 * server side. The client overlay primitive lives in
 * {@link br.com.zalrerix.tog.client.cinematic.FloorOneCinematicOverlay};
 * this packet is its remote trigger.
 */
public record TitleCardS2C(
        String titleKey, String subtitleKey,
        int primaryColor, int secondaryColor, int durationTicks) {

    /**
     * A null subtitleKey is written as an empty string and decode turns empty back into null;
     * titleKey gets no such mapping.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(titleKey);
        buf.m_130070_(subtitleKey == null ? "" : subtitleKey);
        // The three ints are read back in this order: primary colour, secondary colour, duration.
        buf.writeInt(primaryColor);
        buf.writeInt(secondaryColor);
        buf.writeInt(durationTicks);
    }

    public static TitleCardS2C decode(FriendlyByteBuf buf) {
        String title = buf.m_130277_();
        String subtitle = buf.m_130277_();
        int primary = buf.readInt();
        int secondary = buf.readInt();
        int duration = buf.readInt();
        return new TitleCardS2C(title, subtitle.isEmpty() ? null : subtitle,
                primary, secondary, duration);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // DistExecutor runs the inner supplier only on the client distribution, so a dedicated
        // server receiving this packet does nothing; the nested lambda keeps the client overlay
        // class from loading there.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                FloorOneCinematicOverlay.showTitleCard(
                        titleKey,
                        subtitleKey, primaryColor, secondaryColor, durationTicks)));
        // Marked handled whether or not the overlay ran.
        c.setPacketHandled(true);
    }
}
