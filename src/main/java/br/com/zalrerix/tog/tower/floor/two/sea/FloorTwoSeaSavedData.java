/*
 * Persists one server-wide split-sea session (its roster, phase, per-player use counts and capture
 * details) and moves it through briefing, hunt, retry, capture and completion by guarded
 * transition methods, each of which returns false and leaves state untouched when the data is
 * blocked or the current phase or roster doesn't allow the move. A session starts with
 * startOrJoin, which also resets any session started from a different battle seed. State is
 * written to and read from a compound tag under fixed keys. Load clamps and filters whatever it
 * reads so the roster stays capped and consistent. A tag whose dataVersion is newer than this code
 * understands is kept and written back exactly as read.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-scoped split-sea state.  All mutations first fail if the persisted
 * state is from a newer schema; such future data is preserved unchanged.
 */
public final class FloorTwoSeaSavedData extends SavedData {
    /**
     * Only BRIEFING, HUNT and TARGET_CAPTURED count as active; EMPTY, RETRY_PENDING and COMPLETE
     * do not.
     */
    public enum Phase {
        EMPTY, BRIEFING, HUNT, RETRY_PENDING, TARGET_CAPTURED, COMPLETE;

        public boolean active() { return this == BRIEFING || this == HUNT || this == TARGET_CAPTURED; }
    }

    /**
     * Written into every save and compared against the stored version on load; any stored value
     * above this blocks all mutations.
     */
    public static final int DATA_VERSION = 1;
    /**
     * Caps the roster when joining, loading and writing, and also caps how many use counts and
     * completed entries are read.
     */
    public static final int MAX_PARTICIPANTS = 3;
    private static final String DATA_NAME = "tog_ascension_floor_two_sea_test";

    /**
     * Insertion-ordered, so the roster is filled and saved in join order; usesSpent and
     * completedParticipants are kept limited to ids in this set.
     */
    private final LinkedHashSet<UUID> participants = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> completedParticipants = new LinkedHashSet<>();
    private final LinkedHashMap<UUID, Integer> usesSpent = new LinkedHashMap<>();
    private int schemaVersion = 1;
    private Phase phase = Phase.EMPTY;
    @Nullable private UUID sessionId;
    @Nullable private UUID capturedBy;
    private long briefingEndsAt;
    private long capturedAt;
    /**
     * Copy of a tag from a newer schema; when present and blocked, it is what gets saved instead
     * of the fields below.
     */
    @Nullable private CompoundTag preservedFutureData;

    private FloorTwoSeaSavedData() {}
    private FloorTwoSeaSavedData(CompoundTag tag) { this.load(tag); }

    /**
     * Both constructor references are passed so that missing data yields a fresh EMPTY instance
     * and stored data goes through load, keyed by DATA_NAME.
     */
    public static FloorTwoSeaSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FloorTwoSeaSavedData::new,
                FloorTwoSeaSavedData::new, DATA_NAME);
    }

    /**
     * Builds an instance straight from a tag through the same load path, without needing a server.
     */
    static FloorTwoSeaSavedData loadForVerification(CompoundTag tag) {
        return new FloorTwoSeaSavedData(tag);
    }

    public boolean blocked() { return schemaVersion > DATA_VERSION; }

    /**
     * Returns whether the roster is non-empty afterwards, so a caller whose ids were all rejected
     * for a full roster still gets true if others are present.
     */
    public boolean startOrJoin(UUID battleSeed, Collection<UUID> requestedParticipants, long endsAt) {
        if (this.blocked() || battleSeed == null || requestedParticipants == null || requestedParticipants.isEmpty()) return false;
        // A name-based UUID, so the same battle seed always maps to the same session id and
        // repeated joins for one battle reuse the current session.
        UUID requestedSession = UUID.nameUUIDFromBytes(("tog:f2-sea-session:" + battleSeed).getBytes(StandardCharsets.UTF_8));
        // A live session from a different seed is wiped entirely, so rosters and counts never
        // carry over between battles.
        if (this.phase != Phase.EMPTY && !requestedSession.equals(this.sessionId)) {
            this.phase = Phase.EMPTY;
            this.sessionId = null;
            this.capturedBy = null;
            this.briefingEndsAt = 0L;
            this.capturedAt = 0L;
            this.participants.clear();
            this.completedParticipants.clear();
            this.usesSpent.clear();
        }
        boolean changed = false;
        if (this.phase == Phase.EMPTY) {
            this.sessionId = requestedSession;
            this.phase = Phase.BRIEFING;
            this.briefingEndsAt = Math.max(0L, endsAt);
            this.capturedAt = 0L;
            this.capturedBy = null;
            this.participants.clear();
            this.completedParticipants.clear();
            this.usesSpent.clear();
            changed = true;
        }
        // Fill the roster up to MAX_PARTICIPANTS per session.  Late joiners are
        // never added to the completed set here.
        for (UUID playerId : requestedParticipants) {
            // Null ids are skipped and the roster stops growing at three; for example, with two
            // players present and three new ids requested, only the first new id is added. An id
            // already present keeps its existing use count.
            if (playerId != null && this.participants.size() < MAX_PARTICIPANTS) {
                changed |= this.participants.add(playerId);
                this.usesSpent.putIfAbsent(playerId, 0);
            }
        }
        // A late joiner on a COMPLETE session drops it back to TARGET_CAPTURED so that player can
        // still be completed.
        if (this.phase == Phase.COMPLETE && !this.completedParticipants.containsAll(this.participants)) {
            this.phase = Phase.TARGET_CAPTURED;
            changed = true;
        }
        if (changed) this.m_77762_();
        return !this.participants.isEmpty();
    }

    public boolean enterHunt() {
        if (this.blocked() || this.phase != Phase.BRIEFING || this.sessionId == null || this.participants.isEmpty()) return false;
        this.phase = Phase.HUNT;
        this.m_77762_();
        return true;
    }

    /**
     * Only HUNT allows spending; whether one more use is allowed is decided by FloorTwoSeaRules
     * from the current count.
     */
    public boolean spendRepulsorUse(UUID playerId) {
        if (this.blocked() || this.phase != Phase.HUNT || !this.participants.contains(playerId)) return false;
        int spent = this.usesSpent.getOrDefault(playerId, 0);
        if (!FloorTwoSeaRules.canSpendUse(spent)) return false;
        this.usesSpent.put(playerId, spent + 1);
        this.m_77762_();
        return true;
    }

    /**
     * Non-participants always get zero.
     */
    public int remainingUses(UUID playerId) {
        return this.participants.contains(playerId) ? FloorTwoSeaRules.remainingUses(this.usesSpent.getOrDefault(playerId, 0)) : 0;
    }

    public boolean captureTarget(UUID playerId, long gameTime) {
        if (this.blocked() || this.phase != Phase.HUNT || !this.participants.contains(playerId)) return false;
        this.phase = Phase.TARGET_CAPTURED;
        this.capturedBy = playerId;
        this.capturedAt = Math.max(0L, gameTime);
        this.m_77762_();
        return true;
    }

    /**
     * A death in HUNT keeps the session and roster but clears completions and capture details and
     * resets every participant's count to zero, then waits in RETRY_PENDING for authorizeRetry.
     */
    public boolean restartHuntAfterDeath(UUID playerId) {
        if (this.blocked() || this.phase != Phase.HUNT || !this.participants.contains(playerId)) return false;
        this.phase = Phase.RETRY_PENDING;
        this.capturedBy = null;
        this.capturedAt = 0L;
        this.completedParticipants.clear();
        this.participants.forEach(id -> this.usesSpent.put(id, 0));
        this.m_77762_();
        return true;
    }

    public boolean authorizeRetry(long endsAt) {
        if (this.blocked() || this.phase != Phase.RETRY_PENDING || this.sessionId == null || this.participants.isEmpty()) return false;
        this.phase = Phase.BRIEFING;
        this.briefingEndsAt = Math.max(0L, endsAt);
        this.m_77762_();
        return true;
    }

    /**
     * Returns true only if the player was newly added or the phase moved to COMPLETE, so a
     * repeated call for the same player returns false.
     */
    public boolean completeParticipant(UUID playerId) {
        if (this.blocked() || this.phase != Phase.TARGET_CAPTURED || !this.participants.contains(playerId)) return false;
        boolean changed = this.completedParticipants.add(playerId);
        if (this.completedParticipants.containsAll(this.participants)) {
            this.phase = Phase.COMPLETE;
            changed = true;
        }
        if (changed) this.m_77762_();
        return changed;
    }

    /**
     * Completes the whole captured roster in one transition.
     */
    public boolean completeCapturedRoster() {
        if (this.blocked() || this.phase != Phase.TARGET_CAPTURED || this.participants.isEmpty()) return false;
        this.completedParticipants.addAll(this.participants);
        this.phase = Phase.COMPLETE;
        this.m_77762_();
        return true;
    }

    /**
     * Marks a participant who has already moved past this floor as completed,
     * forcing an unfinished session into the captured state first.
     */
    public boolean reconcilePassedParticipant(UUID playerId, long gameTime) {
        // Works from any non-EMPTY phase. An unfinished session is forced to TARGET_CAPTURED,
        // keeping an earlier capturer and the later of the old and new capture times.
        if (this.blocked() || !this.participants.contains(playerId) || this.phase == Phase.EMPTY) return false;
        boolean changed = false;
        if (this.phase == Phase.BRIEFING || this.phase == Phase.HUNT || this.phase == Phase.RETRY_PENDING) {
            this.phase = Phase.TARGET_CAPTURED;
            if (this.capturedBy == null) this.capturedBy = playerId;
            this.capturedAt = Math.max(this.capturedAt, Math.max(0L, gameTime));
            changed = true;
        }
        if (this.phase != Phase.TARGET_CAPTURED && this.phase != Phase.COMPLETE) return false;
        changed |= this.completedParticipants.add(playerId);
        if (this.completedParticipants.containsAll(this.participants) && this.phase != Phase.COMPLETE) {
            this.phase = Phase.COMPLETE;
            changed = true;
        }
        if (changed) this.m_77762_();
        // Reports whether the player is now counted as completed, so it is also true when they
        // already were and nothing changed.
        return this.completedParticipants.contains(playerId);
    }

    public boolean containsParticipant(UUID playerId) { return this.participants.contains(playerId); }
    public boolean completed(UUID playerId) { return this.completedParticipants.contains(playerId); }
    /**
     * The getters return copies, so callers cannot change the roster, completions or counts
     * without going through the transition methods.
     */
    public Set<UUID> participants() { return Set.copyOf(this.participants); }
    public Set<UUID> completedParticipants() { return Set.copyOf(this.completedParticipants); }
    public Map<UUID, Integer> usesSpent() { return Map.copyOf(this.usesSpent); }
    @Nullable public UUID sessionId() { return this.sessionId; }
    @Nullable public UUID capturedBy() { return this.capturedBy; }
    public Phase phase() { return this.phase; }
    public long briefingEndsAt() { return this.briefingEndsAt; }
    public long capturedAt() { return this.capturedAt; }

    private void load(CompoundTag tag) {
        // 99 = any numeric tag type
        int storedVersion = tag.m_128425_("dataVersion", 99) ? Math.max(0, tag.m_128451_("dataVersion")) : 0;
        // Newer data is copied and left unparsed, so no field gets a default and saving hands the
        // same content back.
        if (storedVersion > DATA_VERSION) {
            this.schemaVersion = storedVersion;
            this.preservedFutureData = tag.m_6426_();
            return;
        }
        this.schemaVersion = DATA_VERSION;
        if (tag.m_128403_("sessionId")) this.sessionId = tag.m_128342_("sessionId");
        // A phase name that matches no constant falls back to EMPTY instead of failing the load.
        try { this.phase = Phase.valueOf(tag.m_128461_("phase")); } catch (IllegalArgumentException ignored) { this.phase = Phase.EMPTY; }
        this.briefingEndsAt = Math.max(0L, tag.m_128454_("briefingEndsAt"));
        this.capturedAt = Math.max(0L, tag.m_128454_("capturedAt"));
        if (tag.m_128403_("capturedBy")) this.capturedBy = tag.m_128342_("capturedBy");
        // 10 = compound tag type
        readUuidSet(tag.m_128437_("participants", 10), this.participants, MAX_PARTICIPANTS);
        readUuidSet(tag.m_128437_("completedParticipants", 10), this.completedParticipants, MAX_PARTICIPANTS);
        ListTag charges = tag.m_128437_("usesSpent", 10);
        // Counts are clamped to 0..3 and kept only for listed participants; for example, a stored
        // 5 becomes 3 and a stored -2 becomes 0.
        for (int index = 0; index < charges.size() && this.usesSpent.size() < MAX_PARTICIPANTS; index++) {
            CompoundTag value = charges.m_128728_(index);
            if (value.m_128403_("id") && this.participants.contains(value.m_128342_("id"))) this.usesSpent.put(value.m_128342_("id"), Math.max(0, Math.min(3, value.m_128451_("spent"))));
        }
        // Participants without a stored count start at zero.
        this.participants.forEach(id -> this.usesSpent.putIfAbsent(id, 0));
        this.completedParticipants.retainAll(this.participants);
        // A session id without a roster, or a roster without a session id, cannot be used, so
        // everything is reset to EMPTY.
        if (this.sessionId == null || this.participants.isEmpty()) {
            this.phase = Phase.EMPTY;
            this.sessionId = null;
            this.capturedBy = null;
            this.briefingEndsAt = 0L;
            this.capturedAt = 0L;
            this.participants.clear();
            this.completedParticipants.clear();
            this.usesSpent.clear();
        } else if (this.phase == Phase.EMPTY) {
            this.phase = Phase.BRIEFING;
            this.m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The blocked branch returns a copy of the preserved tag and leaves the passed tag unused.
        if (this.blocked() && this.preservedFutureData != null) return this.preservedFutureData.m_6426_();
        tag.m_128405_("dataVersion", DATA_VERSION);
        tag.m_128359_("phase", this.phase.name());
        if (this.sessionId != null) tag.m_128362_("sessionId", this.sessionId);
        if (this.capturedBy != null) tag.m_128362_("capturedBy", this.capturedBy);
        tag.m_128356_("briefingEndsAt", this.briefingEndsAt);
        tag.m_128356_("capturedAt", this.capturedAt);
        tag.m_128365_("participants", writeUuidSet(this.participants));
        tag.m_128365_("completedParticipants", writeUuidSet(this.completedParticipants));
        ListTag charges = new ListTag();
        // The same 0..3 clamp as on load, so what is written always reads back unchanged.
        this.usesSpent.forEach((id, spent) -> { CompoundTag value = new CompoundTag(); value.m_128362_("id", id); value.m_128405_("spent", Math.max(0, Math.min(3, spent))); charges.add(value); });
        tag.m_128365_("usesSpent", charges);
        return tag;
    }

    private static void readUuidSet(ListTag input, Set<UUID> output, int maximum) {
        // Entries without an id are skipped, and a duplicate id doesn't grow the set, so it
        // doesn't use up one of the slots.
        for (int index = 0; index < input.size() && output.size() < maximum; index++) {
            CompoundTag value = input.m_128728_(index);
            if (value.m_128403_("id")) output.add(value.m_128342_("id"));
        }
    }

    private static ListTag writeUuidSet(Set<UUID> input) {
        ListTag result = new ListTag();
        // Writes at most MAX_PARTICIPANTS ids, in the set's iteration order.
        input.stream().limit(MAX_PARTICIPANTS).forEach(id -> { CompoundTag value = new CompoundTag(); value.m_128362_("id", id); result.add(value); });
        return result;
    }
}
