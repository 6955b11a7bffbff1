/*
 * Persists a per-server ledger for the Floor One cameo: the entity UUIDs of the Yuri and Evan NPCs
 * and, for each player, a loan UUID that moves from a pending map to a committed map. reserveLoan
 * creates a pending entry, commitLoan moves it to the committed map, and the query methods read
 * either map; each successful change calls m_77762_. A blocked ledger refuses every change, and
 * load blocks it whenever the stored schemaVersion is newer than CURRENT_SCHEMA_VERSION.
 */
package br.com.zalrerix.tog.tower.floor.one.cameo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class FloorOneCameoSavedData extends SavedData {

    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Cap on tracked players: reserveLoan refuses new players once pending plus committed entries
     * reach it, and saving or loading truncates each map to this many entries.
     */
    public static final int MAX_TRACKED_PLAYERS = 4_096;
    private static final String DATA_NAME = "tog_ascension_floor_one_cameo";

    /**
     * Fresh data starts at the current version; load keeps the stored number only when it is newer
     * than the current one.
     */
    private int schemaVersion = CURRENT_SCHEMA_VERSION;
    /**
     * When true, recordYuri, recordEvan, reserveLoan and commitLoan do nothing; only load sets it,
     * either from the stored flag or because of a newer schema.
     */
    private boolean blocked;
    // Raw data written by a newer schema, saved back unchanged so it is not lost.
    @Nullable
    private CompoundTag futurePayload;
    @Nullable
    private UUID yuriUuid;
    @Nullable
    private UUID evanUuid;
    /**
     * Maps a player UUID to a loan UUID that is reserved but not yet committed. Insertion order is
     * kept, so the save cap keeps the earliest reservations.
     */
    private final Map<UUID, UUID> pendingLoans = new LinkedHashMap<>();
    /**
     * Maps a player UUID to a committed loan UUID. commitLoan and load both remove the player from
     * pendingLoans, so no player sits in both maps.
     */
    private final Map<UUID, UUID> recipients = new LinkedHashMap<>();

    public static FloorOneCameoSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                FloorOneCameoSavedData::load,
                FloorOneCameoSavedData::new,
                DATA_NAME
        );
    }

    public int schemaVersion() { return this.schemaVersion; }
    public boolean blocked() { return this.blocked; }
    public Optional<UUID> yuriUuid() { return Optional.ofNullable(this.yuriUuid); }
    public Optional<UUID> evanUuid() { return Optional.ofNullable(this.evanUuid); }

    /**
     * Null and the already stored UUID are ignored, so m_77762_ runs only on a real change.
     */
    void recordYuri(UUID entityId) {
        if (!this.blocked && entityId != null && !entityId.equals(this.yuriUuid)) {
            this.yuriUuid = entityId;
            this.m_77762_();
        }
    }

    void recordEvan(UUID entityId) {
        if (!this.blocked && entityId != null && !entityId.equals(this.evanUuid)) {
            this.evanUuid = entityId;
            this.m_77762_();
        }
    }

    /**
     * Checks run in order. A blocked ledger or null player gives BLOCKED with no id. An existing
     * committed or pending loan is returned unchanged, so repeated offers reuse the same id. If
     * the combined size is already at the cap (for example 4,000 pending plus 96 committed), the
     * result is BLOCKED. Otherwise a random id is stored as pending.
     */
    public LoanReservation reserveLoan(UUID playerId) {
        if (this.blocked || playerId == null) return new LoanReservation(LoanStatus.BLOCKED, null);

        UUID committed = this.recipients.get(playerId);
        if (committed != null) return new LoanReservation(LoanStatus.COMMITTED, committed);

        UUID pending = this.pendingLoans.get(playerId);
        if (pending != null) return new LoanReservation(LoanStatus.PENDING, pending);

        if (this.pendingLoans.size() + this.recipients.size() >= MAX_TRACKED_PLAYERS) {
            return new LoanReservation(LoanStatus.BLOCKED, null);
        }

        UUID loanId = UUID.randomUUID();
        this.pendingLoans.put(playerId, loanId);
        this.m_77762_();
        return new LoanReservation(LoanStatus.RESERVED, loanId);
    }

    /**
     * Idempotent. Returns true if this exact loan is already committed and false if the id differs
     * from the pending one. Otherwise it moves the entry from pending to committed.
     */
    public boolean commitLoan(UUID playerId, UUID loanId) {
        if (this.blocked || playerId == null || loanId == null) return false;

        UUID committed = this.recipients.get(playerId);
        if (loanId.equals(committed)) return true;
        if (!loanId.equals(this.pendingLoans.get(playerId))) return false;

        this.pendingLoans.remove(playerId);
        this.recipients.put(playerId, loanId);
        this.m_77762_();
        return true;
    }

    public Optional<UUID> pendingLoan(UUID playerId) {
        return Optional.ofNullable(playerId == null ? null : this.pendingLoans.get(playerId));
    }

    public Optional<UUID> committedLoan(UUID playerId) {
        return Optional.ofNullable(playerId == null ? null : this.recipients.get(playerId));
    }

    public boolean recipient(UUID playerId) {
        return playerId != null && this.recipients.containsKey(playerId);
    }

    /**
     * Only a committed loan authorizes; a matching pending id returns false.
     */
    public boolean authorizes(UUID playerId, UUID loanId) {
        return playerId != null && loanId != null && loanId.equals(this.recipients.get(playerId));
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (this.futurePayload != null) return this.futurePayload.m_6426_();
        tag.m_128405_("schemaVersion", this.schemaVersion);
        tag.m_128379_("blocked", this.blocked);
        putOptionalUuid(tag, "yuriUuid", this.yuriUuid);
        putOptionalUuid(tag, "evanUuid", this.evanUuid);
        tag.m_128365_("pendingLoans", saveLoans(this.pendingLoans));
        tag.m_128365_("recipients", saveLoans(this.recipients));
        return tag;
    }

    static FloorOneCameoSavedData load(CompoundTag tag) {
        FloorOneCameoSavedData data = new FloorOneCameoSavedData();
        // 99 matches any numeric tag type
        int stored = tag.m_128425_("schemaVersion", 99)
                ? Math.max(0, tag.m_128451_("schemaVersion"))
                : 0;
        // A missing or negative version counts as 0 and loads as current; only a stored value
        // above CURRENT_SCHEMA_VERSION takes the blocked path.
        if (stored > CURRENT_SCHEMA_VERSION) {
            // Unknown newer schema: keep the data untouched and refuse all changes.
            data.schemaVersion = stored;
            data.blocked = true;
            data.futurePayload = tag.m_6426_();
            return data;
        }

        // Older or missing versions are raised to the current number in memory and written with it
        // on the next save.
        data.schemaVersion = CURRENT_SCHEMA_VERSION;
        data.blocked = tag.m_128471_("blocked");
        data.yuriUuid = readOptionalUuid(tag, "yuriUuid");
        data.evanUuid = readOptionalUuid(tag, "evanUuid");
        // 10 is the compound tag type
        loadLoans(tag.m_128437_("pendingLoans", 10), data.pendingLoans);
        loadLoans(tag.m_128437_("recipients", 10), data.recipients);
        // A player found in both lists keeps only the committed loan.
        data.pendingLoans.keySet().removeAll(data.recipients.keySet());
        return data;
    }

    private static ListTag saveLoans(Map<UUID, UUID> loans) {
        ListTag result = new ListTag();
        // Only the first MAX_TRACKED_PLAYERS entries, in map order, are written.
        loans.entrySet().stream().limit(MAX_TRACKED_PLAYERS).forEach(entry -> {
            CompoundTag loan = new CompoundTag();
            loan.m_128362_("playerId", entry.getKey());
            loan.m_128362_("loanId", entry.getValue());
            result.add(loan);
        });
        return result;
    }

    private static void loadLoans(ListTag source, Map<UUID, UUID> destination) {
        // Stops once the destination holds the cap. Entries failing the m_128403_ check for either
        // key are skipped, and putIfAbsent keeps the first loan when a player id repeats.
        for (int index = 0; index < source.size() && destination.size() < MAX_TRACKED_PLAYERS; index++) {
            CompoundTag loan = source.m_128728_(index);
            if (loan.m_128403_("playerId") && loan.m_128403_("loanId")) {
                destination.putIfAbsent(loan.m_128342_("playerId"), loan.m_128342_("loanId"));
            }
        }
    }

    private static void putOptionalUuid(CompoundTag tag, String key, @Nullable UUID value) {
        // A null value goes through m_128473_ instead of writing a UUID, so a cleared field does
        // not linger in a reused tag.
        if (value == null) tag.m_128473_(key);
        else tag.m_128362_(key, value);
    }

    @Nullable
    private static UUID readOptionalUuid(CompoundTag tag, String key) {
        return tag.m_128403_(key) ? tag.m_128342_(key) : null;
    }

    public enum LoanStatus { RESERVED, PENDING, COMMITTED, BLOCKED }

    /**
     * loanId is null exactly when status is BLOCKED; every other status carries an id.
     */
    public record LoanReservation(LoanStatus status, @Nullable UUID loanId) {}
}
