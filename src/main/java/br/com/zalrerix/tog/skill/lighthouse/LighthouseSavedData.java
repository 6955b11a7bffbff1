/*
 * Keeps, per owner UUID, one active lighthouse link (entity, dimension, lease number, expiry) in
 * world saved data, which is fetched or created through get under a fixed name. claim replaces an
 * owner's link and raises the lease number. renew and clearIfCurrent act only while the caller's
 * entity and lease still match, so a holder of an older lease cannot extend or drop a newer claim.
 * Data saved with a higher dataVersion is kept whole and written back unchanged. In that case
 * claim throws, renew returns false and clearIfCurrent does nothing. Every public instance method
 * is synchronized on the instance.
 */
package br.com.zalrerix.tog.skill.lighthouse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class LighthouseSavedData extends SavedData {
	private static final String DATA_NAME = "tog_ascension_lighthouses";

	private static final int DATA_VERSION = 1;

	/**
	 * Caps owner entries both when loading and when saving; entries after the first 100000 in map
	 * order are dropped.
	 */
	private static final int MAX_OWNERS = 100000;

	private final Map<UUID, ActiveLink> links = new LinkedHashMap<>();

	/**
	 * Stays DATA_VERSION for data created fresh rather than loaded, so a new world is writable.
	 */
	private int loadedDataVersion = DATA_VERSION;

	/**
	 * Set only when the loaded tag had a newer version; save returns a copy of it instead of the
	 * map.
	 */
	private CompoundTag preservedFutureData;

	public static LighthouseSavedData get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(
				LighthouseSavedData::load,
				LighthouseSavedData::new,
				DATA_NAME);
	}

	public synchronized Optional<ActiveLink> active(UUID ownerId) {
		return Optional.ofNullable(links.get(ownerId));
	}

	public synchronized boolean writable() {
		return this.loadedDataVersion <= DATA_VERSION;
	}

	public synchronized ActiveLink claim(UUID ownerId, UUID entityId, ResourceKey<Level> dimension, long expiresAt) {
		ensureWritable();
		// The lease number goes up on each claim, so an older holder's lease no longer matches: no
		// entry gives 1, lease 5 gives 6, and Long.MAX_VALUE wraps to 1 rather than overflowing to
		// a negative that ActiveLink would reject.
		long previous = Optional.ofNullable(links.get(ownerId)).map(ActiveLink::lease).orElse(0L);
		long lease = previous == Long.MAX_VALUE ? 1L : previous + 1L;
		// A negative expiry is clamped to 0 so the record's non-negative check passes.
		ActiveLink link = new ActiveLink(entityId, dimension, lease, Math.max(0L, expiresAt));
		links.put(ownerId, link);
		m_77762_();
		return link;
	}

	public synchronized boolean renew(UUID ownerId, UUID entityId, long lease, long expiresAt) {
		if (!writable())
			return false;
		ActiveLink current = links.get(ownerId);
		// Renewal needs both the same entity and the same lease; the dimension is carried over
		// from the stored link, not taken from the caller.
		if (current == null || !current.entityId.equals(entityId) || current.lease != lease)
			return false;
		links.put(ownerId, new ActiveLink(entityId, current.dimension, lease, Math.max(0L, expiresAt)));
		m_77762_();
		return true;
	}

	/**
	 * Read-only, so unlike renew it answers even when the data is newer than this version.
	 */
	public synchronized boolean isCurrent(
			UUID ownerId,
			UUID entityId,
			ResourceKey<Level> dimension,
			long lease) {
		ActiveLink current = links.get(ownerId);
		return current != null
				&& current.entityId.equals(entityId)
				&& current.dimension.equals(dimension)
				&& current.lease == lease;
	}

	public synchronized void clearIfCurrent(UUID ownerId, UUID entityId, long lease) {
		if (!writable())
			return;
		ActiveLink current = links.get(ownerId);
		if (current != null && current.entityId.equals(entityId) && current.lease == lease) {
			links.remove(ownerId);
			m_77762_();
		}
	}

	@Override
	public synchronized CompoundTag m_7176_(CompoundTag tag) {
		// With newer data, save ignores the passed tag and returns a copy of the preserved one, so
		// fields this version does not know survive a round trip.
		if (this.loadedDataVersion > DATA_VERSION && this.preservedFutureData != null) {
			return this.preservedFutureData.m_6426_();
		}
		tag.m_128405_("dataVersion", DATA_VERSION);
		ListTag values = new ListTag();
		// The LinkedHashMap keeps insertion order, so the earliest claimed owners are the ones
		// written when the cap applies.
		links.entrySet().stream().limit(MAX_OWNERS).forEach(entry -> {
			CompoundTag value = new CompoundTag();
			value.m_128362_("ownerId", entry.getKey());
			value.m_128362_("entityId", entry.getValue().entityId);
			value.m_128359_("dimension", entry.getValue().dimension.m_135782_().toString());
			value.m_128356_("lease", entry.getValue().lease);
			value.m_128356_("expiresAt", entry.getValue().expiresAt);
			values.add(value);
		});
		tag.m_128365_("links", values);
		return tag;
	}

	private static LighthouseSavedData load(CompoundTag tag) {
		LighthouseSavedData data = new LighthouseSavedData();
		// A missing dataVersion reads as 0 and negatives clamp to 0; both count as older data and
		// load normally.
		data.loadedDataVersion = Math.max(0, tag.m_128451_("dataVersion"));
		if (data.loadedDataVersion > DATA_VERSION) {
			data.preservedFutureData = tag.m_6426_();
			return data;
		}
		// Reads the list as compound tags (NBT type 10).
		ListTag values = tag.m_128437_("links", 10);
		for (int index = 0; index < Math.min(values.size(), MAX_OWNERS); index++) {
			CompoundTag value = values.m_128728_(index);
			ResourceLocation dimensionId = ResourceLocation.m_135820_(value.m_128461_("dimension"));
			long lease = value.m_128454_("lease");
			// Entries lacking either UUID, with an unparsable dimension or with a lease of 0 or
			// less are skipped, so the ActiveLink checks cannot throw during load; for a repeated
			// owner the first entry wins.
			if (value.m_128403_("ownerId") && value.m_128403_("entityId") && dimensionId != null && lease > 0L) {
				data.links.putIfAbsent(
						value.m_128342_("ownerId"),
						new ActiveLink(
								value.m_128342_("entityId"),
								ResourceKey.m_135785_(Registries.f_256858_, dimensionId),
								lease,
								Math.max(0L, value.m_128454_("expiresAt"))));
			}
		}
		return data;
	}

	private void ensureWritable() {
		if (this.loadedDataVersion > DATA_VERSION) {
			throw new IllegalStateException("Lighthouse SavedData is newer than this runtime");
		}
	}

	public record ActiveLink(UUID entityId, ResourceKey<Level> dimension, long lease, long expiresAt) {
		public ActiveLink {
			Objects.requireNonNull(entityId, "entityId");
			Objects.requireNonNull(dimension, "dimension");
			// The lease must be positive because claim numbers start at 1; an expiry of 0 is
			// allowed.
			if (lease <= 0L || expiresAt < 0L)
				throw new IllegalArgumentException("Invalid Lighthouse lease state");
		}
	}
}
