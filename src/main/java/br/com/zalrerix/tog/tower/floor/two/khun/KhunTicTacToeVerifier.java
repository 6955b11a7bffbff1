/*
 * Runs a fixed set of self-checks against the tic-tac-toe policy, the state packet's constructor
 * validation and the session timing and retry policy, and stops at the first broken expectation by
 * throwing IllegalStateException. The checks run in order: board rules, Khun's move choice, an
 * exhaustive search of every player line, outcome handling, rejection of bad input, packet status
 * rules, deadline and retry arithmetic, the intent-rate window and the status flags. A
 * Verification with every flag true is returned only after all checks pass.
 */
package br.com.zalrerix.tog.tower.floor.two.khun;

import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeStateS2C;

import java.util.UUID;

public final class KhunTicTacToeVerifier {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private KhunTicTacToeVerifier() {
    }

    /**
     * One flag per contract group. verify() never builds one with a false flag, because a failed
     * group throws before the record is created.
     */
    public record Verification(
            boolean boardContract,
            boolean marksAndTurns,
            boolean deterministicMinimax,
            boolean perfectDefense,
            boolean outcomeContract,
            boolean invalidMovesRejected,
            boolean relativeTimeoutContract,
            boolean reservationContract,
            boolean intentRateContract,
            boolean terminalUiContract) {
        /**
         * True only when all ten flags are true.
         */
        public boolean success() {
            return boardContract && marksAndTurns && deterministicMinimax && perfectDefense && outcomeContract
                    && invalidMovesRejected && relativeTimeoutContract && reservationContract
                    && intentRateContract && terminalUiContract;
        }
    }

    public static Verification verify() {
        var empty = KhunTicTacToePolicy.emptyBoard();
        require(empty.occupiedCount() == 0
                        && KhunTicTacToePolicy.outcome(empty) == KhunTicTacToePolicy.Outcome.IN_PROGRESS,
                "Empty board contract failed");

        // Cell values: 1 is the player's mark, 2 is Khun's; Khun opens on the centre cell.
        var opening = KhunTicTacToePolicy.playPlayerMove(empty, 0);
        // The player takes corner 0, and the same call has to return Khun's deterministic reply on
        // cell 4 as part of the result.
        require(opening.board().cell(0) == 1
                        && opening.khunMove() == 4
                        && opening.board().cell(4) == 2,
                "Player/Khun mark or stable opening priority failed");

        // "OO.XX.X.." has O on 0 and 1 and X on 3, 4 and 6, so Khun (O) wins at once by filling
        // cell 2.
        int win = KhunTicTacToePolicy.chooseKhunMove(KhunTicTacToePolicy.Board.parse("OO.XX.X.."));
        // "XX.O....." gives Khun no winning line, while X threatens 0-1-2, so the only correct
        // reply is the block on cell 2.
        int block = KhunTicTacToePolicy.chooseKhunMove(KhunTicTacToePolicy.Board.parse("XX.O....."));
        require(win == 2 && block == 2, "Minimax must win immediately and otherwise block X");
        // Running the same position twice must pick the same cell, so ties between equally scored
        // moves have to break in a fixed order.
        require(win == KhunTicTacToePolicy.chooseKhunMove(KhunTicTacToePolicy.Board.parse("OO.XX.X..")),
                "Minimax tie-breaking must be deterministic");

        // Every legal reachable X branch must fail against perfect Khun play.
        require(!playerCanBeatPerfectKhun(empty), "A legal X branch defeated perfect Khun minimax");

        // "XXXOO...." is a player win on the top row.
        require(KhunTicTacToePolicy.qualifies(KhunTicTacToePolicy.outcome(KhunTicTacToePolicy.Board.parse("XXXOO...."))),
                "Player win and draw must qualify");
        // "XOXXOOOXX" is a full board with no three in a row, so it is a draw and must still
        // qualify.
        require(KhunTicTacToePolicy.qualifies(KhunTicTacToePolicy.outcome(KhunTicTacToePolicy.Board.parse("XOXXOOOXX"))),
                "Player win and draw must qualify");
        // "OOOXX.X.." is a Khun win on the top row with equal mark counts, because Khun moved
        // last.
        require(KhunTicTacToePolicy.allowsRetry(KhunTicTacToePolicy.outcome(KhunTicTacToePolicy.Board.parse("OOOXX.X.."))),
                "Khun win must allow retry without qualification");
        require(!KhunTicTacToePolicy.qualifies(KhunTicTacToePolicy.Outcome.KHUN_WIN),
                "Khun win must allow retry without qualification");

        // Both -1 and 9 fall outside cells 0 to 8. Cell 0 is already taken after the opening.
        // "XXXOOO..." gives both sides a winning line, and "O........" has Khun moving before any
        // X. Each case must throw IllegalArgumentException specifically.
        boolean invalidRejected = rejected(() -> KhunTicTacToePolicy.playPlayerMove(empty, -1))
                && rejected(() -> KhunTicTacToePolicy.playPlayerMove(empty, 9))
                && rejected(() -> KhunTicTacToePolicy.playPlayerMove(opening.board(), 0))
                && rejected(() -> KhunTicTacToePolicy.Board.parse("XXXOOO..."))
                && rejected(() -> KhunTicTacToePolicy.Board.parse("O........"));
        require(invalidRejected, "Invalid index, occupied cell and impossible positions must be rejected");

        var nonce = UUID.fromString("53000000-0000-0000-0000-000000000001");
        var khunId = UUID.fromString("53000000-0000-0000-0000-000000000002");
        // These two valid snapshots only have to construct; any exception here propagates out of
        // verify() and aborts it.
        new KhunTicTacToeStateS2C(nonce, khunId, 0, 45_000L, empty,
                KhunTicTacToeStateS2C.Status.ACTIVE, -1, -1);
        new KhunTicTacToeStateS2C(nonce, khunId, 0, 0L, empty,
                KhunTicTacToeStateS2C.Status.CLOSED, -1, -1);
        // A status is CLOSED exactly when zero time remains, so ACTIVE with 0 ms and CLOSED with 1
        // ms must both be rejected.
        require(rejected(() -> new KhunTicTacToeStateS2C(nonce, khunId, 0, 0L, empty,
                        KhunTicTacToeStateS2C.Status.ACTIVE, -1, -1))
                        && rejected(() -> new KhunTicTacToeStateS2C(nonce, khunId, 0, 1L, empty,
                        KhunTicTacToeStateS2C.Status.CLOSED, -1, -1)),
                "Relative timeout and CLOSED packet contracts must fail closed");

        // Starting from 1,000 ms, the expected deadline is 46,000 ms, a 45,000 ms window. At
        // 16,000 ms there are 30,000 ms left, and expiry counts from the deadline itself. A loss
        // keeps the deadline unchanged and adds one completed loss. After 3 losses the count
        // reaches 4, and retries stop there.
        long deadline = KhunTicTacToeSessionPolicy.deadlineFrom(1_000L);
        var retryLoss = KhunTicTacToeSessionPolicy.afterLoss(deadline, 0);
        var terminalLoss = KhunTicTacToeSessionPolicy.afterLoss(deadline, 3);
        require(deadline == 46_000L
                        && KhunTicTacToeSessionPolicy.remainingMillis(16_000L, deadline) == 30_000L
                        && !KhunTicTacToeSessionPolicy.expired(deadline - 1L, deadline)
                        && KhunTicTacToeSessionPolicy.expired(deadline, deadline)
                        && KhunTicTacToeSessionPolicy.canRetryAfterLoss(1)
                        && KhunTicTacToeSessionPolicy.canRetryAfterLoss(3)
                        && !KhunTicTacToeSessionPolicy.canRetryAfterLoss(4)
                        && retryLoss.absoluteDeadlineMillis() == deadline
                        && retryLoss.completedLosses() == 1
                        && retryLoss.retryAllowed()
                        && terminalLoss.absoluteDeadlineMillis() == deadline
                        && terminalLoss.completedLosses() == 4
                        && !terminalLoss.retryAllowed()
                        && KhunTicTacToeSessionPolicy.canStartAttempt(0)
                        && KhunTicTacToeSessionPolicy.canStartAttempt(3)
                        && !KhunTicTacToeSessionPolicy.canStartAttempt(4),
                "Reservation deadline or bounded retry policy drifted");
        // A gap of 999 must stay in the current window, while a gap of 1,000,000,000 must open a
        // new one. The budget test is strict: 9 of 10 passes and 10 of 10 fails.
        require(!KhunTicTacToeSessionPolicy.startsNewIntentWindow(999L, 0L)
                        && KhunTicTacToeSessionPolicy.startsNewIntentWindow(1_000_000_000L, 0L)
                        && KhunTicTacToeSessionPolicy.withinIntentBudget(9, 10)
                        && !KhunTicTacToeSessionPolicy.withinIntentBudget(10, 10),
                "C2S intent window is not strictly bounded");
        require(KhunTicTacToeStateS2C.Status.QUALIFIED.terminal()
                        && KhunTicTacToeStateS2C.Status.CLOSED.terminal()
                        && !KhunTicTacToeStateS2C.Status.QUALIFIED.opensFreshBoard()
                        && !KhunTicTacToeStateS2C.Status.CLOSED.opensFreshBoard()
                        && KhunTicTacToeStateS2C.Status.ACTIVE.opensFreshBoard()
                        && KhunTicTacToeStateS2C.Status.RETRY.opensFreshBoard(),
                "Terminal board states can be reopened as fresh UI");

        // Reached only when no require call above has thrown.
        return new Verification(true, true, true, true, true, true, true, true, true, true);
    }

    /**
     * Depth-first search over every empty cell. Each playPlayerMove result already includes Khun's
     * reply, so one level covers a full round. It returns true as soon as any line reaches
     * PLAYER_WIN, and it stops going deeper on a Khun win or a draw.
     */
    private static boolean playerCanBeatPerfectKhun(KhunTicTacToePolicy.Board board) {
        for (int cell = 0; cell < 9; cell++) {
            if (board.cell(cell) != 0) {
                continue;
            }
            var afterHuman = KhunTicTacToePolicy.playPlayerMove(board, cell);
            if (afterHuman.outcome() == KhunTicTacToePolicy.Outcome.PLAYER_WIN) {
                return true;
            }
            if (afterHuman.outcome() == KhunTicTacToePolicy.Outcome.IN_PROGRESS
                    && playerCanBeatPerfectKhun(afterHuman.board())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts only IllegalArgumentException as a rejection. A normal return gives false, and any
     * other exception escapes to the caller.
     */
    private static boolean rejected(Runnable action) {
        try {
            action.run();
            return false;
        } catch (IllegalArgumentException expected) {
            return true;
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
