/*
 * Self-check of LighthouseSessionPolicy against fixed cases, returning a Verification that is
 * valid only when the failure list is empty, with one message per mismatch. It covers each Verdict
 * in evaluate's priority order, the inclusive range limit at the exact squared limit and the next
 * larger double for both normal and grand ranges, and the signal warning threshold.
 */
package br.com.zalrerix.tog.skill.lighthouse;

import static br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionPolicy.evaluate;
import static br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionPolicy.Verdict.ALLOWED;
import static br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionPolicy.Verdict.ENTITY_UNLOADED;
import static br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionPolicy.Verdict.OUT_OF_RANGE;
import static br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionPolicy.Verdict.STALE_LEASE;
import static br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionPolicy.Verdict.WRONG_DIMENSION;
import static br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionPolicy.Verdict.WRONG_OWNER;

import br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionPolicy.Verdict;

import java.util.ArrayList;
import java.util.List;

public final class LighthouseVerifier {
	private LighthouseVerifier() {
	}

	public static Verification verify() {
		List<String> failures = new ArrayList<>();
		assertVerdict(failures, ALLOWED, evaluate(true, true, true, true,
				LighthouseSessionPolicy.MAX_VIEW_DISTANCE_SQUARED));
		// A distance of 0 keeps the range check from interfering, so each earlier condition is
		// tested on its own.
		assertVerdict(failures, WRONG_OWNER, evaluate(false, true, true, true, 0.0));
		assertVerdict(failures, STALE_LEASE, evaluate(true, false, true, true, 0.0));
		assertVerdict(failures, WRONG_DIMENSION, evaluate(true, true, false, true, 0.0));
		assertVerdict(failures, ENTITY_UNLOADED, evaluate(true, true, true, false, 0.0));
		// Math.nextUp gives the smallest double above the limit, which proves the limit itself is
		// inclusive.
		assertVerdict(failures, OUT_OF_RANGE, evaluate(true, true, true, true,
				Math.nextUp(LighthouseSessionPolicy.MAX_VIEW_DISTANCE_SQUARED)));
		assertVerdict(failures, OUT_OF_RANGE, evaluate(true, true, true, true,
				Double.NaN));
		double grandRangeSquared = LighthouseSessionPolicy.GRAND_MAX_VIEW_DISTANCE
				* LighthouseSessionPolicy.GRAND_MAX_VIEW_DISTANCE;
		assertVerdict(failures, ALLOWED, evaluate(true, true, true, true,
				grandRangeSquared, grandRangeSquared));
		assertVerdict(failures, OUT_OF_RANGE, evaluate(true, true, true, true,
				Math.nextUp(grandRangeSquared), grandRangeSquared));
		// The same boundary is checked through exceedsControlRange, which works from controlRange
		// rather than the precomputed square.
		if (LighthouseSessionPolicy.exceedsControlRange(
				LighthouseSessionPolicy.MAX_VIEW_DISTANCE_SQUARED, false)
				|| !LighthouseSessionPolicy.exceedsControlRange(
						Math.nextUp(LighthouseSessionPolicy.MAX_VIEW_DISTANCE_SQUARED), false)
				|| LighthouseSessionPolicy.exceedsControlRange(grandRangeSquared, true)
				|| !LighthouseSessionPolicy.exceedsControlRange(
						Math.nextUp(grandRangeSquared), true)) {
			failures.add("control boundary must trigger recall only after the exact range limit");
		}
		// 37.92 is below the 38.4 threshold (48 * 0.80), so it must not warn, while the exact
		// threshold must.
		if (LighthouseSessionPolicy.signalWarning(37.92, false)
				|| !LighthouseSessionPolicy.signalWarning(
						LighthouseSessionPolicy.MAX_VIEW_DISTANCE
								* LighthouseSessionPolicy.SIGNAL_WARNING_RATIO, false)) {
			failures.add("signal warning does not transition at its documented threshold");
		}
		// List.copyOf makes the returned failure list unmodifiable.
		return new Verification(failures.isEmpty(), List.copyOf(failures));
	}

	private static void assertVerdict(
			List<String> failures,
			Verdict expected,
			Verdict actual) {
		if (expected != actual) {
			failures.add("expected " + expected + " but policy returned " + actual);
		}
	}

	public record Verification(boolean valid, List<String> failures) {
	}
}
