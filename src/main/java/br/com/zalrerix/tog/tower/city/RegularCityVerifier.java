/*
 * Runs consistency checks over the city blueprint and the plot grid, gathering every failure
 * message instead of stopping at the first, so one call reports all problems. The result is valid
 * exactly when no message was added. Blueprint checks cover the external castle audit, exactly 17
 * modules, at least 1,000 placements, and a cell count above the placement count but within
 * maxPlannedBlocks. ARRIVAL and HEADON must sit at a height of 64.
 */
package br.com.zalrerix.tog.tower.city;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RegularCityVerifier {
	private RegularCityVerifier() {
	}

	public static Verification verify() {
		List<String> failures = new ArrayList<>();
		RegularCityBlueprint blueprint = RegularCityBlueprint.instance();
		if (!blueprint.externalCastleValid()) {
			failures.add("Castle Shift payload failed audit: "
					+ String.join(", ", blueprint.externalCastleFailures()));
		}
		if (blueprint.externalModuleCount() != 17) {
			failures.add("expected 17 pinned Castle Shift modules, got " + blueprint.externalModuleCount());
		}
		if (blueprint.externalPlacementCount() < 1_000) {
			failures.add("downloaded castle placement set is unexpectedly small");
		}
		if (blueprint.cellCount() <= blueprint.externalPlacementCount()
				|| blueprint.cellCount() > blueprint.maxPlannedBlocks()) {
			failures.add("authored city center is empty or exceeds its mutation budget");
		}
		if (RegularCityBlueprint.ARRIVAL.m_123342_() != 64
				|| RegularCityBlueprint.HEADON.m_123342_() != 64) {
			failures.add("city border or central arrival elevation drifted");
		}
		List<RegularCityPlots.Plot> plots = RegularCityPlots.all();
		if (plots.size() != RegularCityPlots.PLOT_COUNT) {
			failures.add("northern district must expose exactly 48 plots");
		}
		Set<Long> markers = new HashSet<>();
		for (RegularCityPlots.Plot plot : plots) {
			if (plot.maxX() - plot.minX() + 1 != RegularCityPlots.PLOT_SIZE
					|| plot.maxZ() - plot.minZ() + 1 != RegularCityPlots.PLOT_SIZE) {
				failures.add("plot " + plot.index() + " is not 64x64");
			}
			// Plots must lie at negative Z, and each checked bound must be within 750 of the
			// origin; the layout's extremes, x -212..211 and z -743..-176, pass.
			if (plot.maxZ() >= 0
					|| Math.abs(plot.minX()) >= 750
					|| Math.abs(plot.maxX()) >= 750
					|| Math.abs(plot.minZ()) >= 750) {
				failures.add("plot " + plot.index() + " escaped the northern 1500x1500 district");
			}
			// Markers are compared by their m_121878_ value, so when two plots share one, the
			// second is reported.
			if (!plot.contains(plot.marker()) || !markers.add(plot.marker().m_121878_())) {
				failures.add("plot " + plot.index() + " has an invalid or duplicate marker");
			}
		}
		// Every unordered pair is tested once: 48 * 47 / 2 = 1128 pairs.
		for (int left = 0; left < plots.size(); left++) {
			for (int right = left + 1; right < plots.size(); right++) {
				if (overlaps(plots.get(left), plots.get(right))) {
					failures.add("plots " + left + " and " + right + " overlap");
				}
			}
		}
		return new Verification(failures.isEmpty(), List.copyOf(failures));
	}

	/**
	 * Bounds are inclusive, so plots sharing even one column or row count as overlapping; with
	 * 8-block roads, plot 0 ends at x -149 and plot 1 starts at -140, so they do not overlap.
	 */
	private static boolean overlaps(RegularCityPlots.Plot left, RegularCityPlots.Plot right) {
		return left.minX() <= right.maxX()
				&& left.maxX() >= right.minX()
				&& left.minZ() <= right.maxZ()
				&& left.maxZ() >= right.minZ();
	}

	public record Verification(boolean valid, List<String> failures) {
	}
}
