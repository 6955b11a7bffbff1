/*
 * Server-to-client snapshot of one Khun tic-tac-toe session: ids, revision, time left, the nine
 * cells, status and the two most recent moves. The constructor enforces value bounds and also ties
 * status to the board's outcome, so a decoded snapshot that contradicts itself is rejected before
 * it is used. handle passes accepted snapshots to KhunTicTacToeClientInbox on the client thread.
 */
package br.com.zalrerix.tog.tower.floor.two.khun.network;

import br.com.zalrerix.tog.tower.floor.two.khun.KhunTicTacToeClientInbox;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunTicTacToePolicy;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Server snapshot of a Khun tic-tac-toe session. */
public record KhunTicTacToeStateS2C(
        UUID nonce,
        UUID khunId,
        int revision,
        long remainingMillis,
        KhunTicTacToePolicy.Board board,
        Status status,
        int lastPlayerMove,
        int lastKhunMove) {
    /**
     * 5 × 60 × 1000 = 300,000 ms, the largest remaining time the constructor accepts.
     */
    private static final long MAX_REMAINING_MILLIS = 5L * 60L * 1000L;

    /**
     * Every constant is either terminal (QUALIFIED, CLOSED) or opens a fresh board (ACTIVE,
     * RETRY); none is both.
     */
    public enum Status {
        ACTIVE,
        RETRY,
        QUALIFIED,
        CLOSED;

        public boolean terminal() {
            return this == QUALIFIED || this == CLOSED;
        }

        public boolean opensFreshBoard() {
            return this == ACTIVE || this == RETRY;
        }
    }

    public KhunTicTacToeStateS2C {
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(khunId, "khunId");
        Objects.requireNonNull(board, "board");
        Objects.requireNonNull(status, "status");
        // Move markers may be -1 or a cell index from 0 to 8, so the verifier's empty ACTIVE
        // snapshot passes with -1, -1.
        if (revision < 0 || remainingMillis < 0L || remainingMillis > MAX_REMAINING_MILLIS
                || !validMoveMarker(lastPlayerMove) || !validMoveMarker(lastKhunMove)) {
            throw new IllegalArgumentException("Invalid Khun tic-tac-toe state bounds");
        }
        var outcome = KhunTicTacToePolicy.outcome(board);
        // CLOSED holds exactly when 0 ms remain, and it accepts any board. ACTIVE needs a game
        // still in progress, RETRY needs a Khun win, and QUALIFIED needs an outcome that
        // qualifies. For example, ACTIVE with 0 ms fails the first clause.
        if ((status == Status.CLOSED) != (remainingMillis == 0L)
                || status == Status.ACTIVE && outcome != KhunTicTacToePolicy.Outcome.IN_PROGRESS
                || status == Status.RETRY && outcome != KhunTicTacToePolicy.Outcome.KHUN_WIN
                || status == Status.QUALIFIED && !KhunTicTacToePolicy.qualifies(outcome)) {
            throw new IllegalArgumentException("Khun tic-tac-toe status does not match its board");
        }
    }

    private static boolean validMoveMarker(int move) {
        return move >= -1 && move < 9;
    }

    public static void encode(KhunTicTacToeStateS2C message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
        buffer.m_130077_(message.khunId);
        buffer.m_130130_(message.revision);
        buffer.writeLong(message.remainingMillis);
        // decode reads back exactly nine cell bytes, one per cell.
        for (byte cell : message.board.cells()) {
            buffer.writeByte(cell);
        }
        // decode treats this value as an index into Status.values(), so reordering the enum
        // constants changes what a given value means on the wire.
        buffer.m_130068_(message.status);
        buffer.writeByte(message.lastPlayerMove);
        buffer.writeByte(message.lastKhunMove);
    }

    public static KhunTicTacToeStateS2C decode(FriendlyByteBuf buffer) {
        UUID nonce = buffer.m_130259_();
        UUID khunId = buffer.m_130259_();
        int revision = buffer.m_130242_();
        long remainingMillis = buffer.readLong();
        byte[] cells = new byte[9];
        buffer.readBytes(cells);
        int statusIndex = buffer.m_130242_();
        // An index outside the four constants fails here, before values() is indexed.
        if (statusIndex < 0 || statusIndex >= Status.values().length) {
            throw new DecoderException("Invalid Khun tic-tac-toe status");
        }
        // The last two fields are read as signed bytes, so a -1 marker written as 0xFF comes back
        // as -1. The board then goes through fromCells, and the constructor checks it again
        // against the status.
        return new KhunTicTacToeStateS2C(nonce, khunId, revision, remainingMillis,
                KhunTicTacToePolicy.Board.fromCells(cells), Status.values()[statusIndex],
                buffer.readByte(), buffer.readByte());
    }

    public static void handle(KhunTicTacToeStateS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs only on the client side; the snapshot reaches the inbox inside enqueued work.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> KhunTicTacToeClientInbox.accept(message));
        }
        context.setPacketHandled(true);
    }
}
