/*
 * Fixed layout of the claimable district: a 6 by 8 grid of 64-block square plots separated by
 * 8-block roads, built once into an immutable list indexed row by row. Lookups scan that list and
 * match plots by X and Z only, so height never matters. Anything inside the district bounds but in
 * no plot counts as road.
 */
package br.com.zalrerix.tog.tower.city;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;

public final class RegularCityPlots {
	public static final int PLOT_SIZE = 64;
	public static final int ROAD_WIDTH = 8;
	public static final int COLUMNS = 6;
	public static final int ROWS = 8;
	public static final int PLOT_COUNT = COLUMNS * ROWS;
	public static final int SURFACE_Y = 63;
	/**
	 * Bounds are inclusive and match the grid exactly: column 5 ends at -212 + 5*72 + 63 = 211,
	 * and row 7 starts at -176 - 7*72 - 63 = -743.
	 */
	public static final int DISTRICT_MIN_X = -212;
	public static final int DISTRICT_MAX_X = 211;
	public static final int DISTRICT_MAX_Z = -176;
	public static final int DISTRICT_MIN_Z = -743;

	private static final List<Plot> PLOTS = createPlots();

	private RegularCityPlots() {
	}

	public static List<Plot> all() {
		return PLOTS;
	}

	public static Optional<Plot> byIndex(int index) {
		return index >= 0 && index < PLOTS.size() ? Optional.of(PLOTS.get(index)) : Optional.empty();
	}

	public static Optional<Plot> at(BlockPos position) {
		if (position == null) {
			return Optional.empty();
		}
		return PLOTS.stream().filter(plot -> plot.contains(position)).findFirst();
	}

	/**
	 * Matches either the marker itself or the position given by m_7494_ on the marker.
	 */
	public static Optional<Plot> atMarker(BlockPos position) {
		if (position == null) {
			return Optional.empty();
		}
		return PLOTS.stream().filter(plot -> plot.marker().equals(position)
				|| plot.marker().m_7494_().equals(position)).findFirst();
	}

	public static boolean insideDistrict(int x, int z) {
		return x >= DISTRICT_MIN_X && x <= DISTRICT_MAX_X && z >= DISTRICT_MIN_Z && z <= DISTRICT_MAX_Z;
	}

	public static boolean isRoad(int x, int z) {
		// Example: column 0 ends at x = -149 and column 1 starts at -140, so x from -148 to -141
		// inside the Z bounds is road.
		return insideDistrict(x, z) && PLOTS.stream().noneMatch(plot -> plot.contains(x, z));
	}

	private static List<Plot> createPlots() {
		List<Plot> plots = new ArrayList<>(PLOT_COUNT);
		for (int row = 0; row < ROWS; row++) {
			// Rows run toward negative Z from DISTRICT_MAX_Z, so row 0 spans z -239..-176. The
			// marker sits on the plot's maxZ edge at its middle X, e.g. plot 0 has marker (-180,
			// 63, -176). index = row * 6 + column, so row 1, column 2 is plot 8.
			int maxZ = DISTRICT_MAX_Z - row * (PLOT_SIZE + ROAD_WIDTH);
			int minZ = maxZ - PLOT_SIZE + 1;
			for (int column = 0; column < COLUMNS; column++) {
				int minX = DISTRICT_MIN_X + column * (PLOT_SIZE + ROAD_WIDTH);
				int maxX = minX + PLOT_SIZE - 1;
				int index = row * COLUMNS + column;
				plots.add(new Plot(index, minX, maxX, minZ, maxZ,
						new BlockPos(minX + PLOT_SIZE / 2, SURFACE_Y, maxZ)));
			}
		}
		return List.copyOf(plots);
	}

	public record Plot(int index, int minX, int maxX, int minZ, int maxZ, BlockPos marker) {
		public boolean contains(BlockPos position) {
			return position != null && contains(position.m_123341_(), position.m_123343_());
		}

		public boolean contains(int x, int z) {
			return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
		}

		public BlockPos center() {
			// Integer division truncates toward zero: plot 0 gives x (-212 + -149) / 2 = -180 and
			// z (-239 + -176) / 2 = -207, one block above SURFACE_Y.
			return new BlockPos((minX + maxX) / 2, SURFACE_Y + 1, (minZ + maxZ) / 2);
		}
	}
}
