/*
 * Holds the fixed limits for remote lighthouse control (ranges, speeds, acceleration, warning
 * ratio, lifetime) and pure checks built on them. evaluate tests its conditions in a fixed order
 * and returns the first failing Verdict, so a wrong owner is reported ahead of a stale lease,
 * dimension, unloaded entity or distance. The range and speed helpers pick grand or normal values
 * from one flag.
 */
package br.com.zalrerix.tog.skill.lighthouse;

public final class LighthouseSessionPolicy {
	public static final double MAX_VIEW_DISTANCE = 48.0;

	public static final double MAX_VIEW_DISTANCE_SQUARED = MAX_VIEW_DISTANCE * MAX_VIEW_DISTANCE;

	public static final double GRAND_MAX_VIEW_DISTANCE = 64.0;

	public static final double SIGNAL_WARNING_RATIO = 0.80;

	public static final double MAX_CONTROL_SPEED = 0.42;

	public static final double GRAND_MAX_CONTROL_SPEED = 0.34;

	public static final double CONTROL_ACCELERATION = 0.12;

	public static final long LIFETIME_TICKS = 12_000L;

	private LighthouseSessionPolicy() {
	}

	/**
	 * Uses the normal range, 48 blocks, compared as 2304 squared.
	 */
	public static Verdict evaluate(
			boolean ownerMatches,
			boolean activeLease,
			boolean sameDimension,
			boolean entityLoaded,
			double distanceSquared) {
		return evaluate(
				ownerMatches,
				activeLease,
				sameDimension,
				entityLoaded,
				distanceSquared,
				MAX_VIEW_DISTANCE_SQUARED);
	}

	public static Verdict evaluate(
			boolean ownerMatches,
			boolean activeLease,
			boolean sameDimension,
			boolean entityLoaded,
			double distanceSquared,
			double maximumDistanceSquared) {
		if (!ownerMatches)
			return Verdict.WRONG_OWNER;
		if (!activeLease)
			return Verdict.STALE_LEASE;
		if (!sameDimension)
			return Verdict.WRONG_DIMENSION;
		if (!entityLoaded)
			return Verdict.ENTITY_UNLOADED;
		// NaN or infinite distances, and a non-finite or non-positive limit, count as out of
		// range; a distance exactly equal to the limit is allowed.
		if (!Double.isFinite(distanceSquared)
				|| !Double.isFinite(maximumDistanceSquared)
				|| maximumDistanceSquared <= 0.0
				|| distanceSquared > maximumDistanceSquared)
			return Verdict.OUT_OF_RANGE;
		return Verdict.ALLOWED;
	}

	public static double controlRange(boolean grand) {
		return grand ? GRAND_MAX_VIEW_DISTANCE : MAX_VIEW_DISTANCE;
	}

	public static double controlSpeed(boolean grand) {
		return grand ? GRAND_MAX_CONTROL_SPEED : MAX_CONTROL_SPEED;
	}

	public static boolean exceedsControlRange(double distanceSquared, boolean grand) {
		double maximum = controlRange(grand);
		// Works on squares: the normal range 48 gives 2304, so exactly 2304 is still in range
		// while any larger or non-finite value exceeds it.
		return !Double.isFinite(distanceSquared) || distanceSquared > maximum * maximum;
	}

	public static boolean signalWarning(double distance, boolean grand) {
		double maximum = controlRange(grand);
		// Takes a plain distance, not a squared one: the warning starts at 48 * 0.80 = 38.4 for
		// normal and 64 * 0.80 = 51.2 for grand.
		return Double.isFinite(distance) && distance >= maximum * SIGNAL_WARNING_RATIO;
	}

	public enum Verdict {
		ALLOWED,
		WRONG_OWNER,
		STALE_LEASE,
		WRONG_DIMENSION,
		ENTITY_UNLOADED,
		OUT_OF_RANGE
	}
}
