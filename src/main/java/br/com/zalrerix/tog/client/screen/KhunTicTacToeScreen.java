/*
 * Shows a three-by-three board from a KhunTicTacToeStateS2C snapshot as nine TowerButton cells.
 * The player picks a cell by click or number key, which sends a KhunTicTacToeMoveC2S and locks the
 * board until applyState accepts a snapshot with the same nonce. The snapshot's relative
 * remainingMillis becomes a local deadline that drives the countdown text, expiry and the cell
 * locks. At most one cancel is sent when the screen is left or times out, and none if the snapshot
 * was already QUALIFIED or CLOSED. After QUALIFIED the screen counts down 24 m_86600_ calls and
 * then calls m_91152_(null).
 */
package br.com.zalrerix.tog.client.screen;

import br.com.zalrerix.tog.client.ui.TowerButton;
import br.com.zalrerix.tog.client.ui.TowerUiTheme;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunTicTacToePolicy;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeCancelC2S;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeMoveC2S;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeStateS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.lwjgl.glfw.GLFW;

public final class KhunTicTacToeScreen extends Screen {
    private static final String ROOT = "screen.tog_ascension.khun_tic_tac_toe.";
    /**
     * The board comes to 46*3 + 5*2 = 148 units on each side.
     */
    private static final int BOARD_CELL = 46;
    private static final int BOARD_GAP = 5;

    /**
     * Filled in cell order 0 to 8 by m_7856_ and empty before it runs, so each list index equals
     * its board cell.
     */
    private final List<Button> cellButtons = new ArrayList<>(9);
    private KhunTicTacToeStateS2C state;
    /**
     * Local clock time at which the round expires, set by deadlineFrom.
     */
    private long deadlineMillis;
    /**
     * True from sending a move until applyState accepts a snapshot; while it is set, every cell is
     * disabled.
     */
    private boolean waitingForServer;
    /**
     * Lets sendCancel send at most one cancel; it is also set for terminal snapshots, where no
     * cancel is sent.
     */
    private boolean cancelSent;
    /**
     * Number of m_86600_ calls left before the screen leaves itself after qualifying; 0 means no
     * countdown is running.
     */
    private int qualifiedTicks;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int boardLeft;
    private int boardTop;

    public KhunTicTacToeScreen(KhunTicTacToeStateS2C state) {
        super(Component.m_237115_(ROOT + "title"));
        this.state = state;
        this.deadlineMillis = deadlineFrom(state);
        // A snapshot that is already terminal must never trigger a cancel.
        this.cancelSent = state.status().terminal();
        this.qualifiedTicks = state.status() == KhunTicTacToeStateS2C.Status.QUALIFIED ? 24 : 0;
    }

    public boolean belongsTo(UUID nonce) {
        return state.nonce().equals(nonce);
    }

    public void applyState(KhunTicTacToeStateS2C update) {
        // Drops snapshots for another nonce or with an older revision; an equal revision still
        // replaces the state and clears waitingForServer.
        if (!belongsTo(update.nonce()) || update.revision() < state.revision()) {
            return;
        }
        this.state = update;
        this.deadlineMillis = deadlineFrom(update);
        this.waitingForServer = false;
        // QUALIFIED restarts the 24-call countdown even if one is running, while CLOSED only
        // suppresses the cancel.
        if (update.status() == KhunTicTacToeStateS2C.Status.QUALIFIED) {
            this.cancelSent = true;
            this.qualifiedTicks = 24;
        } else if (update.status() == KhunTicTacToeStateS2C.Status.CLOSED) {
            this.cancelSent = true;
        }
        refreshButtons();
    }

    public void closeFromServer() {
        this.cancelSent = true;
    }

    @Override
    protected void m_7856_() {
        // Clearing first keeps the list at exactly nine entries when this layout runs again.
        cellButtons.clear();
        // The panel is at most 330 by 258 and keeps a 12-unit margin on each side; the board is
        // centred on f_96543_, not on the panel.
        int panelWidth = Math.min(330, this.f_96543_ - 24);
        int panelHeight = Math.min(258, this.f_96544_ - 24);
        left = (this.f_96543_ - panelWidth) / 2;
        top = (this.f_96544_ - panelHeight) / 2;
        right = left + panelWidth;
        bottom = top + panelHeight;

        int boardWidth = BOARD_CELL * 3 + BOARD_GAP * 2;
        boardLeft = (this.f_96543_ - boardWidth) / 2;
        boardTop = top + 62;
        for (int cell = 0; cell < 9; cell++) {
            int cellIndex = cell;
            // For cell 5 the row is 1 and the column 2, so its button sits at boardLeft + 102,
            // boardTop + 51.
            int row = cell / 3;
            int column = cell % 3;
            Button button = m_142416_(Button.m_253074_(
                            markComponent(state.board().cell(cell)),
                            pressed -> play(cellIndex))
                    .m_252987_(boardLeft + column * (BOARD_CELL + BOARD_GAP),
                            boardTop + row * (BOARD_CELL + BOARD_GAP), BOARD_CELL, BOARD_CELL)
                    .m_252778_(defaultMessage -> cellNarration(cellIndex))
                    .build(TowerButton::new));
            cellButtons.add(button);
        }

        // Enable flags are applied before focus is chosen, so focus lands on the first playable
        // cell, or on none if no cell is playable.
        refreshButtons();
        cellButtons.stream().filter(cellButton -> cellButton.f_93623_).findFirst()
                .ifPresent(first -> m_264313_(first));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The early return means that on the countdown's last call the expiry branch does not also
        // run.
        if (qualifiedTicks > 0 && --qualifiedTicks == 0) {
            if (f_96541_ != null) {
                f_96541_.m_91152_(null);
            }
            return;
        }
        // Expiry, whether from CLOSED status or from the local deadline, sends a cancel before
        // m_91152_(null); the cancel is a no-op if cancelSent is already set.
        if (expired()) {
            if (f_96541_ != null) {
                sendCancel();
                f_96541_.m_91152_(null);
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        TowerUiTheme.backdrop(graphics, this.f_96543_, this.f_96544_);
        TowerUiTheme.panel(graphics, left, top, right, bottom);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 13, 0xFFF0D27A);
        TowerUiTheme.headerRule(graphics, left + 22, top + 35, right - 22);
        graphics.m_280653_(this.f_96547_, statusMessage(), this.f_96543_ / 2, top + 44, statusColor());

        int boardRight = boardLeft + BOARD_CELL * 3 + BOARD_GAP * 2;
        int boardBottom = boardTop + BOARD_CELL * 3 + BOARD_GAP * 2;
        TowerUiTheme.modulePanel(graphics, boardLeft - 7, boardTop - 7, boardRight + 7, boardBottom + 7, true);

        long remaining = remainingMillis();
        // Seconds are rounded up, so 1500 ms shows 2 and 0 appears only at exactly zero; the text
        // turns red at 5000 ms or less.
        Component timer = Component.m_237110_(ROOT + "time", (remaining + 999L) / 1000L);
        graphics.m_280653_(this.f_96547_, timer, this.f_96543_ / 2, bottom - 25,
                remaining <= 5000L ? 0xFFFF7078 : 0xFFA8B6BF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        int cell = numberKeyCell(keyCode);
        // A number key on a disabled cell falls through to the default key handling.
        if (cell >= 0 && pressCell(cell)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Both m_7379_ and m_7861_ go through sendCancel, whose flag stops a second call from
        // sending again.
        sendCancel();
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        sendCancel();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void play(int cellIndex) {
        // The deadline can pass between refreshes, so the same conditions that set the button
        // flags are checked again here.
        if (waitingForServer || expired() || !isPlayable(cellIndex)) {
            return;
        }
        // Locking before the send stops a second click or key press from queuing another move
        // against the same revision.
        waitingForServer = true;
        refreshButtons();
        // The move carries the revision it was chosen against, along with the nonce and Khun id.
        TogNetwork.sendKhunTicTacToeMove(new KhunTicTacToeMoveC2S(
                state.nonce(), state.khunId(), state.revision(), cellIndex));
    }

    private boolean pressCell(int cell) {
        if (cell < 0 || cell >= cellButtons.size() || !cellButtons.get(cell).f_93623_) {
            return false;
        }
        play(cell);
        return true;
    }

    private void refreshButtons() {
        // applyState can call this before the nine buttons exist; in that case m_7856_ applies the
        // state when it builds them.
        if (cellButtons.size() != 9) {
            return;
        }
        for (int cell = 0; cell < cellButtons.size(); cell++) {
            Button button = cellButtons.get(cell);
            button.m_93666_(markComponent(state.board().cell(cell)));
            button.f_93623_ = !waitingForServer && !expired() && isPlayable(cell);
        }
    }

    private boolean isPlayable(int cell) {
        // In RETRY every cell is playable, including marked ones; in ACTIVE only cells holding 0
        // are playable.
        if (state.status() == KhunTicTacToeStateS2C.Status.RETRY) {
            return true;
        }
        return state.status() == KhunTicTacToeStateS2C.Status.ACTIVE && state.board().cell(cell) == 0;
    }

    private Component statusMessage() {
        // Expiry and a pending move take priority over the status text.
        if (expired()) {
            return Component.m_237115_(ROOT + "expired");
        }
        if (waitingForServer) {
            return Component.m_237115_(ROOT + "waiting");
        }
        return switch (state.status()) {
            case ACTIVE -> Component.m_237115_(ROOT + "your_turn");
            case RETRY -> Component.m_237115_(ROOT + "retry");
            // Picks the draw or the win message from KhunTicTacToePolicy.outcome on the current
            // board.
            case QUALIFIED -> Component.m_237115_(ROOT + (
                    KhunTicTacToePolicy.outcome(state.board()) == KhunTicTacToePolicy.Outcome.DRAW
                            ? "qualified_draw" : "qualified_win"));
            case CLOSED -> Component.m_237115_(ROOT + "expired");
        };
    }

    private int statusColor() {
        return switch (state.status()) {
            case ACTIVE -> 0xFFB1FFFF;
            case RETRY -> 0xFFFF9298;
            case QUALIFIED -> 0xFF79E5A4;
            case CLOSED -> 0xFFA8B6BF;
        };
    }

    private MutableComponent cellNarration(int cell) {
        // Row and column are 1-based here, so cell 5 is narrated as row 2, column 3.
        int row = cell / 3 + 1;
        int column = cell % 3 + 1;
        return Component.m_237110_(ROOT + "cell.narration", row, column,
                markName(state.board().cell(cell)));
    }

    private static Component markComponent(byte mark) {
        // Mark 1 shows X, mark 2 shows O, and any other value shows a middle dot; markName follows
        // the same mapping.
        return Component.m_237113_(mark == 1 ? "X"
                : mark == 2 ? "O" : "·");
    }

    private static Component markName(byte mark) {
        return Component.m_237115_(ROOT + switch (mark) {
            case 1 -> "mark.player";
            case 2 -> "mark.khun";
            default -> "mark.empty";
        });
    }

    private static int numberKeyCell(int keyCode) {
        // The GLFW codes for 1 to 9 and for keypad 1 to 9 are each consecutive, so subtracting the
        // first code gives cells 0 to 8 in reading order.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            return keyCode - GLFW.GLFW_KEY_1;
        }
        if (keyCode >= GLFW.GLFW_KEY_KP_1 && keyCode <= GLFW.GLFW_KEY_KP_9) {
            return keyCode - GLFW.GLFW_KEY_KP_1;
        }
        return -1;
    }

    private boolean expired() {
        return state.status() == KhunTicTacToeStateS2C.Status.CLOSED || remainingMillis() == 0L;
    }

    private long remainingMillis() {
        // Clamped at 0, so the countdown never goes negative and expired can test for exactly 0.
        return Math.max(0L, deadlineMillis - Util.m_137550_());
    }

    private static long deadlineFrom(KhunTicTacToeStateS2C snapshot) {
        long now = Util.m_137550_();
        // A negative remainder counts as already expired, and the sum saturates at Long.MAX_VALUE
        // instead of overflowing.
        long remaining = Math.max(0L, snapshot.remainingMillis());
        return remaining > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + remaining;
    }

    private void sendCancel() {
        if (cancelSent) {
            return;
        }
        // The flag is set before the connection check, so a cancel that could not be sent is never
        // retried.
        cancelSent = true;
        if (this.f_96541_ != null && this.f_96541_.m_91403_() != null) {
            TogNetwork.sendKhunTicTacToeCancel(new KhunTicTacToeCancelC2S(state.nonce(), state.khunId()));
        }
    }
}
