/*
 * Persistent world data for the city: which player owns each plot, keyed by plot index, and which
 * chunks have already been decorated, stored as packed longs. Loading drops out-of-range plots and
 * caps the chunk set. A save whose dataVersion is newer than DATA_VERSION sets blocked, after
 * which claim and markDecorated refuse every change. Each successful change calls m_77762_ and is
 * written back by m_7176_.
 */
package br.com.zalrerix.tog.tower.city;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class RegularCitySavedData extends SavedData {
	private static final int DATA_VERSION = 1;
	private static final String DATA_NAME = "tog_ascension_regular_city_v1";
	/**
	 * Cap on stored decorated chunks, enforced both on load and in markDecorated; once it is
	 * reached, no further chunk is recorded.
	 */
	private static final int MAX_DECORATED_CHUNKS = 12_000;

	/**
	 * LinkedHashMap keeps claims in insertion order, which decides both the save order and which
	 * plot plotOwnedBy finds first.
	 */
	private final Map<Integer, UUID> claims = new LinkedHashMap<>();
	private final Set<Long> decoratedChunks = new LinkedHashSet<>();
	private boolean blocked;

	private RegularCitySavedData() {
	}

	private RegularCitySavedData(CompoundTag tag) {
		int version = tag.m_128451_("dataVersion");
		// Data written by a newer version is left untouched.
		if (version > DATA_VERSION) {
			blocked = true;
			return;
		}
		// Entries with a plot outside 0..47 or with no owner are skipped; for a repeated plot,
		// putIfAbsent lets the first entry win.
		ListTag encodedClaims = tag.m_128437_("claims", 10);
		for (int index = 0; index < encodedClaims.size(); index++) {
			CompoundTag encoded = encodedClaims.m_128728_(index);
			int plot = encoded.m_128451_("plot");
			if (plot >= 0 && plot < RegularCityPlots.PLOT_COUNT && encoded.m_128403_("owner")) {
				claims.putIfAbsent(plot, encoded.m_128342_("owner"));
			}
		}
		// Chunks beyond the cap are dropped in stored order.
		for (long packed : tag.m_128467_("decoratedChunks")) {
			if (decoratedChunks.size() >= MAX_DECORATED_CHUNKS) {
				break;
			}
			decoratedChunks.add(packed);
		}
	}

	public static RegularCitySavedData get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(
				RegularCitySavedData::new,
				RegularCitySavedData::new,
				DATA_NAME);
	}

	public Optional<UUID> owner(int plot) {
		return Optional.ofNullable(claims.get(plot));
	}

	/**
	 * Linear scan over at most 48 claims. claim keeps one plot per player, but loaded data is not
	 * checked for that, so findFirst returns the earliest-inserted match.
	 */
	public Optional<Integer> plotOwnedBy(UUID playerId) {
		return claims.entrySet().stream()
				.filter(entry -> entry.getValue().equals(playerId))
				.map(Map.Entry::getKey)
				.findFirst();
	}

	public ClaimResult claim(int plot, UUID playerId) {
		// Checks run in a fixed order. A player owning plot 3 who claims plot 3 gets
		// ALREADY_OWNED, claiming another player's plot gets TAKEN, and claiming a free plot 5
		// gets PLAYER_ALREADY_HAS_PLOT.
		if (blocked || plot < 0 || plot >= RegularCityPlots.PLOT_COUNT || playerId == null) {
			return ClaimResult.BLOCKED;
		}
		UUID current = claims.get(plot);
		if (playerId.equals(current)) {
			return ClaimResult.ALREADY_OWNED;
		}
		if (current != null) {
			return ClaimResult.TAKEN;
		}
		if (plotOwnedBy(playerId).isPresent()) {
			return ClaimResult.PLAYER_ALREADY_HAS_PLOT;
		}
		claims.put(plot, playerId);
		m_77762_();
		return ClaimResult.CLAIMED;
	}

	public boolean decorated(long chunk) {
		return decoratedChunks.contains(chunk);
	}

	/**
	 * Returns true only when the chunk is newly added while not blocked and under the cap; a
	 * repeat returns false and changes nothing.
	 */
	public boolean markDecorated(long chunk) {
		if (!blocked && decoratedChunks.size() < MAX_DECORATED_CHUNKS && decoratedChunks.add(chunk)) {
			m_77762_();
			return true;
		}
		return false;
	}

	public boolean blocked() {
		return blocked;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		// Writes the current version, the claims as a list of plot/owner compounds, and the chunk
		// set as a long array in insertion order, under the same keys the loading constructor
		// reads.
		tag.m_128405_("dataVersion", DATA_VERSION);
		ListTag encodedClaims = new ListTag();
		claims.forEach((plot, owner) -> {
			CompoundTag encoded = new CompoundTag();
			encoded.m_128405_("plot", plot);
			encoded.m_128362_("owner", owner);
			encodedClaims.add(encoded);
		});
		tag.m_128365_("claims", encodedClaims);
		tag.m_128388_("decoratedChunks", decoratedChunks.stream()
				.mapToLong(Long::longValue)
				.toArray());
		return tag;
	}

	public enum ClaimResult {
		CLAIMED,
		ALREADY_OWNED,
		TAKEN,
		PLAYER_ALREADY_HAS_PLOT,
		BLOCKED
	}
}
