/*
 * Implements a 3-by-3 game where the human places X and the computer places O. Boards are
 * immutable values whose constructor recounts the marks. For every board but the shared empty one,
 * it also checks that the turn counts and winning lines could arise in real play. playPlayerMove
 * validates and places a human move and, while the game is live, asks chooseKhunMove for a reply
 * found by full minimax search. outcome and the two predicates turn a board into a result and what
 * that result allows.
 */
package br.com.zalrerix.tog.tower.floor.two.khun;

import java.util.Arrays;
import java.util.Objects;

/**
 * Tic-tac-toe rules for Khun's mini-game. The player is X and moves first; Khun plays O using
 * minimax. Boards are immutable.
 */
public final class KhunTicTacToePolicy {
	public static final int BOARD_SIZE = 3;
	public static final int CELL_COUNT = BOARD_SIZE * BOARD_SIZE;
	public static final byte EMPTY = 0;
	public static final byte PLAYER_X = 1;
	public static final byte KHUN_O = 2;
	/**
	 * Both sides search in this order: center, corners, then edges. Only a strictly higher score
	 * replaces the best move, so the earliest cell here wins ties.
	 */
	private static final int[] MOVE_PRIORITY = {4, 0, 2, 6, 8, 1, 3, 5, 7};
	/**
	 * Cells are numbered row by row from 0 at the top left, giving three rows, three columns and
	 * two diagonals.
	 */
	private static final int[][] WINNING_LINES = {
		{0, 1, 2}, {3, 4, 5}, {6, 7, 8},
		{0, 3, 6}, {1, 4, 7}, {2, 5, 8},
		{0, 4, 8}, {2, 4, 6},
	};

	private KhunTicTacToePolicy() {}

	public static Board emptyBoard() {
		return Board.EMPTY_BOARD;
	}

	/** Applies one human X move and, if the board stays live after it, Khun's reply. */
	public static TurnResult playPlayerMove(Board board, int cellIndex) {
		Objects.requireNonNull(board, "board");
		validateCellIndex(cellIndex);
		// Finished boards, boards where X is already ahead and occupied cells are all rejected
		// before anything is placed, so a bad call changes nothing.
		if (outcome(board) != Outcome.IN_PROGRESS)
			throw new IllegalArgumentException("Cannot play on a completed tic-tac-toe board");
		if (board.xCount() != board.oCount()) throw new IllegalArgumentException("It is not the player's turn");
		if (board.cell(cellIndex) != EMPTY) throw new IllegalArgumentException("Tic-tac-toe cell is already occupied");

		Board afterPlayer = board.place(cellIndex, PLAYER_X);
		Outcome afterPlayerOutcome = outcome(afterPlayer);
		// If X's move wins or fills the board, no reply is made and khunMove is reported as -1.
		if (afterPlayerOutcome != Outcome.IN_PROGRESS) return new TurnResult(afterPlayer, afterPlayerOutcome, cellIndex, -1);

		int khunMove = chooseKhunMove(afterPlayer);
		Board afterKhun = afterPlayer.place(khunMove, KHUN_O);
		return new TurnResult(afterKhun, outcome(afterKhun), cellIndex, khunMove);
	}

	/**
	 * Chooses a perfect-play Khun move by minimax. Ties go to the first move in the order center,
	 * corners, then edges.
	 */
	public static int chooseKhunMove(Board board) {
		Objects.requireNonNull(board, "board");
		// It is O's turn when X has exactly one more mark than O.
		if (outcome(board) != Outcome.IN_PROGRESS || board.xCount() != board.oCount() + 1)
			throw new IllegalArgumentException("Khun can only move on a live O turn");

		int bestMove = -1;
		int bestScore = Integer.MIN_VALUE;
		for (int move : MOVE_PRIORITY) {
			if (board.cell(move) != EMPTY) continue;
			// Depth is 1 for the position just after O's candidate move, so an immediate O win
			// scores 10 - 1 = 9.
			int score = minimax(board.place(move, KHUN_O), 1);
			if (score > bestScore) {
				bestScore = score;
				bestMove = move;
			}
		}
		// A live board always has an empty cell, so this guard only fires if the checks above
		// change.
		if (bestMove < 0) throw new IllegalArgumentException("Khun has no legal move");
		return bestMove;
	}

	public static Outcome outcome(Board board) {
		Objects.requireNonNull(board, "board");
		boolean playerWon = hasWinningLine(board, PLAYER_X);
		boolean khunWon = hasWinningLine(board, KHUN_O);
		if (playerWon && khunWon) throw new IllegalArgumentException("Both players cannot win the same board");
		if (playerWon) return Outcome.PLAYER_WIN;
		if (khunWon) return Outcome.KHUN_WIN;
		// Wins are checked before fullness, so a winning ninth mark counts as a win, not a draw.
		return board.occupiedCount() == CELL_COUNT ? Outcome.DRAW : Outcome.IN_PROGRESS;
	}

	/** A player win or a draw qualifies; a Khun win does not. */
	public static boolean qualifies(Outcome outcome) {
		return outcome == Outcome.PLAYER_WIN || outcome == Outcome.DRAW;
	}

	/** Only a Khun win allows a retry. */
	public static boolean allowsRetry(Outcome outcome) {
		return outcome == Outcome.KHUN_WIN;
	}

	/**
	 * Scores from O's side. An O win at depth d scores 10 - d and an X win scores d - 10, so O
	 * prefers quicker wins and later losses. For example, an X win on the reply to O's candidate
	 * (depth 2) scores -8, and a draw scores 0.
	 */
	private static int minimax(Board board, int depth) {
		Outcome outcome = outcome(board);
		if (outcome == Outcome.KHUN_WIN) return 10 - depth;
		if (outcome == Outcome.PLAYER_WIN) return depth - 10;
		if (outcome == Outcome.DRAW) return 0;

		// The side to move comes from the counts: O maximizes when X is one ahead, otherwise X
		// minimizes.
		boolean khunTurn = board.xCount() == board.oCount() + 1;
		int best = khunTurn ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		byte mark = khunTurn ? KHUN_O : PLAYER_X;
		for (int move : MOVE_PRIORITY) {
			if (board.cell(move) != EMPTY) continue;
			int score = minimax(board.place(move, mark), depth + 1);
			best = khunTurn ? Math.max(best, score) : Math.min(best, score);
		}
		return best;
	}

	private static boolean hasWinningLine(Board board, byte mark) {
		for (int[] line : WINNING_LINES) {
			if (board.cell(line[0]) == mark && board.cell(line[1]) == mark && board.cell(line[2]) == mark) return true;
		}
		return false;
	}

	private static void validateCellIndex(int cellIndex) {
		if (cellIndex < 0 || cellIndex >= CELL_COUNT)
			throw new IllegalArgumentException("Tic-tac-toe cell must be between 0 and 8");
	}

	public enum Outcome { IN_PROGRESS, PLAYER_WIN, KHUN_WIN, DRAW }

	/** Immutable board; cell arrays are copied on the way in and out and never shared. */
	public static final class Board {
		/**
		 * The shared start board skips position checks; nine empty cells have equal counts and no
		 * line.
		 */
		private static final Board EMPTY_BOARD = new Board(new byte[CELL_COUNT], false);
		private final byte[] cells;
		private final int xCount;
		private final int oCount;

		private Board(byte[] source, boolean validatePosition) {
			if (source == null || source.length != CELL_COUNT)
				throw new IllegalArgumentException("Tic-tac-toe board must contain exactly 9 cells");
			// The source is copied so later changes to the caller's array cannot alter the board,
			// and the counts are taken from the copy.
			this.cells = source.clone();
			int players = 0;
			int khun = 0;
			for (byte cell : cells) {
				if (cell == PLAYER_X) {
					players++;
				} else if (cell == KHUN_O) {
					khun++;
				} else if (cell != EMPTY) {
					throw new IllegalArgumentException("Unknown tic-tac-toe mark: " + cell);
				}
			}
			this.xCount = players;
			this.oCount = khun;
			if (validatePosition) validatePosition();
		}

		public static Board fromCells(byte[] cells) { return new Board(cells, true); }

		/**
		 * Reads nine characters row by row: X or x, O or o, and '.' for empty, as in "X...O....".
		 * The result is validated like fromCells, and toString writes the same form in uppercase.
		 */
		public static Board parse(String notation) {
			if (notation == null || notation.length() != CELL_COUNT)
				throw new IllegalArgumentException("Tic-tac-toe notation must contain exactly 9 characters");
			byte[] cells = new byte[CELL_COUNT];
			for (int index = 0; index < notation.length(); index++) {
				cells[index] = switch (notation.charAt(index)) {
					case 'X', 'x' -> PLAYER_X;
					case 'O', 'o' -> KHUN_O;
					case '.' -> EMPTY;
					default -> throw new IllegalArgumentException("Unknown tic-tac-toe notation mark");
				};
			}
			return fromCells(cells);
		}

		/**
		 * A bad index raises IllegalArgumentException rather than an array index error.
		 */
		public byte cell(int cellIndex) { validateCellIndex(cellIndex); return cells[cellIndex]; }
		public byte[] cells() { return cells.clone(); }
		public int xCount() { return xCount; }
		public int oCount() { return oCount; }
		public int occupiedCount() { return xCount + oCount; }

		/**
		 * Returns a new board with one extra mark. That board is fully validated, so placing out
		 * of turn throws.
		 */
		private Board place(int cellIndex, byte mark) {
			validateCellIndex(cellIndex);
			if ((mark != PLAYER_X && mark != KHUN_O) || cells[cellIndex] != EMPTY)
				throw new IllegalArgumentException("Illegal tic-tac-toe placement");
			byte[] next = cells.clone();
			next[cellIndex] = mark;
			return new Board(next, true);
		}

		private void validatePosition() {
			// X moves first, so O can never lead and X can lead by at most one; "XX......." fails.
			if (oCount > xCount || xCount > oCount + 1)
				throw new IllegalArgumentException("Impossible tic-tac-toe turn counts");
			boolean playerWon = hasWinningLine(this, PLAYER_X);
			boolean khunWon = hasWinningLine(this, KHUN_O);
			// The winner must have made the last move. An X win needs X one ahead and an O win
			// needs equal counts, so "XXXOOO..." is rejected.
			if ((playerWon && khunWon)
				|| (playerWon && xCount != oCount + 1)
				|| (khunWon && xCount != oCount))
				throw new IllegalArgumentException("Impossible tic-tac-toe winning position");
		}

		@Override public boolean equals(Object other) {
			// Equality and hashing use only the cells, since the counts follow from them.
			return this == other || other instanceof Board board && Arrays.equals(cells, board.cells);
		}

		@Override public int hashCode() { return Arrays.hashCode(cells); }

		@Override public String toString() {
			StringBuilder result = new StringBuilder(CELL_COUNT);
			for (byte cell : cells) result.append(cell == PLAYER_X ? 'X' : cell == KHUN_O ? 'O' : '.');
			return result.toString();
		}
	}

	public record TurnResult(Board board, Outcome outcome, int playerMove, int khunMove) {
		public TurnResult { Objects.requireNonNull(board, "board"); Objects.requireNonNull(outcome, "outcome"); validateCellIndex(playerMove);
			// khunMove may be -1 for no reply. The stated outcome must equal the one recomputed
			// from the board.
			if (khunMove < -1 || khunMove >= CELL_COUNT || KhunTicTacToePolicy.outcome(board) != outcome)
				throw new IllegalArgumentException("Invalid tic-tac-toe turn result");
		}
	}
}
