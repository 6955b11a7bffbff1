/*
 * Provides pure arithmetic for a timed game session: a fixed 45-second deadline, one-second
 * rate-limit windows with per-intent budgets, and a loss count that limits retries. Callers keep
 * the deadline, window start, consumed counts and losses themselves and pass them in; nothing here
 * holds state.
 */
package br.com.zalrerix.tog.tower.floor.two.khun;

/**
 * Timing, rate-limit and retry rules for Khun's tic-tac-toe session.
 */
public final class KhunTicTacToeSessionPolicy {
	public static final long SESSION_MILLIS = 45_000L;
	/**
	 * One second in nanoseconds.
	 */
	public static final long INTENT_WINDOW_NANOS = 1_000_000_000L;
	public static final int MAX_MOVE_INTENTS_PER_WINDOW = 10;
	public static final int MAX_CANCEL_INTENTS_PER_WINDOW = 2;
	public static final int MAX_CUTSCENE_ABORT_INTENTS_PER_WINDOW = 2;
	public static final int MAX_RETRIES_PER_SESSION = 3;

	private KhunTicTacToeSessionPolicy() {}

	public static long deadlineFrom(long nowMillis) {
		// Saturates at Long.MAX_VALUE instead of overflowing when now is within 45000 ms of the
		// maximum.
		return nowMillis > Long.MAX_VALUE - SESSION_MILLIS ? Long.MAX_VALUE : nowMillis + SESSION_MILLIS;
	}

	public static boolean expired(long nowMillis, long deadlineMillis) {
		return nowMillis >= deadlineMillis;
	}

	public static long remainingMillis(long nowMillis, long deadlineMillis) {
		// Never negative; at or past the deadline it is 0.
		return deadlineMillis <= nowMillis ? 0L : deadlineMillis - nowMillis;
	}

	/** A clock that went backwards also starts a new window. */
	public static boolean startsNewIntentWindow(long nowNanos, long windowStartedAtNanos) {
		long elapsed = nowNanos - windowStartedAtNanos;
		// A negative elapsed time or one of at least one second resets the window, while 999999999
		// ns keeps the current one.
		return elapsed < 0L || elapsed >= INTENT_WINDOW_NANOS;
	}

	public static boolean withinIntentBudget(int consumed, int maximum) {
		// With a maximum of 2, intents with consumed 0 and 1 pass and the third is refused. A
		// non-positive maximum refuses every intent.
		return consumed >= 0 && maximum > 0 && consumed < maximum;
	}

	public static boolean canRetryAfterLoss(int completedLosses) {
		// Losses 1 to 3 allow a retry. canStartAttempt accepts 0 to 3, so a fourth loss ends both.
		return completedLosses > 0 && completedLosses <= MAX_RETRIES_PER_SESSION;
	}

	public static boolean canStartAttempt(int completedLosses) {
		return completedLosses >= 0 && completedLosses <= MAX_RETRIES_PER_SESSION;
	}

	/** Counts one more completed loss; the original deadline is carried over unchanged. */
	public static LossDecision afterLoss(long absoluteDeadlineMillis, int retriesAlreadyUsed) {
		// The Integer.MAX_VALUE check keeps the increment below from overflowing.
		if (absoluteDeadlineMillis <= 0L || retriesAlreadyUsed < 0 || retriesAlreadyUsed == Integer.MAX_VALUE)
			throw new IllegalArgumentException("Invalid Khun reservation state");
		// For example, 2 used retries give 3 completed losses, which still allows a retry; 3 give
		// 4, which does not.
		int completedLosses = retriesAlreadyUsed + 1;
		return new LossDecision(absoluteDeadlineMillis, completedLosses, canRetryAfterLoss(completedLosses));
	}

	public record LossDecision(long absoluteDeadlineMillis, int completedLosses, boolean retryAllowed) {}
}
