/*
 * Persists one party's run through a phased test as saved data on the server. It holds a battle
 * id, a phase that only moves forward one step at a time, a deadline, a replacement regular id, a
 * push flag and capped UUID sets of players and regulars. Callers fetch the shared instance with
 * get, start a battle with begin, then drive it with transition and the mark, acknowledge and set
 * methods. Each mutator checks the phase and caps and flags the data for saving only when it
 * changed something. If the stored data comes from a newer format, it is kept untouched and every
 * mutator refuses to run.
 */
package br.com.zalrerix.tog.tower.floor.two;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persisted state for the party-scoped Shinsoo test.
 */
public final class FloorTwoShinsooTestSavedData extends SavedData {
    /**
     * Version written on every save; stored data with a higher number makes the instance blocked.
     */
    public static final int DATA_VERSION = 3;
    public static final int MAX_PLAYERS = 3;
    /**
     * Caps passed and given-up regulars combined, not each set separately.
     */
    public static final int MAX_REGULARS = 100;
    public static final int MAX_CARRIED_PLAYERS = 1;

    private static final String DATA_NAME = "tog_ascension_floor_two_shinsoo_test";
    private static final String TAG_VERSION = "dataVersion";
    private static final String TAG_BATTLE_ID = "battleId";
    private static final String TAG_PHASE = "phase";
    private static final String TAG_PHASE_ENDS_AT = "phaseEndsAt";
    private static final String TAG_ACKNOWLEDGED_PLAYERS = "acknowledgedPlayers";
    private static final String TAG_CROSSED_PLAYERS = "crossedPlayers";
    private static final String TAG_PASSED_REGULARS = "passedRegulars";
    private static final String TAG_GAVE_UP_REGULARS = "gaveUpRegulars";
    private static final String TAG_PUSH_APPLIED = "pushApplied";
    private static final String TAG_REPLACEMENT_REGULAR = "replacementRegularId";
    private static final String TAG_CARRIED_PLAYERS = "carriedPlayers";
    private static final String TAG_KHUN_SPOKEN_PLAYERS = "khunSpokenPlayers";
    private static final String TAG_POST_BARRIER_ACKNOWLEDGED_PLAYERS = "postBarrierAcknowledgedPlayers";
    private static final String TAG_ID = "id";

    /**
     * Insertion-ordered sets, so writeUuidSet's limit keeps the earliest-added entries.
     */
    private final LinkedHashSet<UUID> acknowledgedPlayers = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> crossedPlayers = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> passedRegulars = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> gaveUpRegulars = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> carriedPlayers = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> khunSpokenPlayers = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> postBarrierAcknowledgedPlayers = new LinkedHashSet<>();
    @Nullable
    private UUID battleId;
    @Nullable
    private UUID replacementRegularId;
    private Phase phase = Phase.INACTIVE;
    private long phaseEndsAt;
    private boolean pushApplied;
    /**
     * Equals DATA_VERSION unless load met a newer stored version, which is kept here so blocked()
     * stays true.
     */
    private int schemaVersion = DATA_VERSION;
    @Nullable
    private CompoundTag preservedFutureData;

    /**
     * allowedTransition permits only the next phase in this order; COMPLETE is final.
     */
    public enum Phase {
        INACTIVE,
        BRIEFING,
        RAISING,
        CROSSING,
        COMPLETE
    }

    private FloorTwoShinsooTestSavedData() {
    }

    private FloorTwoShinsooTestSavedData(CompoundTag tag) {
        this.load(tag);
    }

    /**
     * Returns the stored instance under DATA_NAME, creating it if needed. The first factory makes
     * an empty instance and the second loads from a saved tag.
     */
    public static FloorTwoShinsooTestSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                FloorTwoShinsooTestSavedData::new,
                FloorTwoShinsooTestSavedData::new,
                DATA_NAME
        );
    }

    /**
     * Builds an instance from a tag without touching server storage.
     */
    static FloorTwoShinsooTestSavedData loadForVerification(CompoundTag tag) {
        return new FloorTwoShinsooTestSavedData(tag);
    }

    /**
     * True when the stored data uses a newer format; such data is kept unchanged.
     */
    public boolean blocked() {
        return this.schemaVersion > DATA_VERSION;
    }

    /**
     * Starts a new battle, or confirms the battle already running with this id.
     */
    public boolean begin(UUID battleId, @Nullable UUID replacementRegularId, long phaseEndsAt) {
        if (this.blocked() || battleId == null) {
            return false;
        }
        // Re-sending the running battle's id keeps all progress, and the deadline argument is
        // ignored. Only a replacement id can be recorded, and setReplacementRegularId accepts it
        // only in BRIEFING or RAISING when none is set. For example, begin(sameId, r, t) during
        // CROSSING with no replacement returns false.
        if (battleId.equals(this.battleId) && this.phase != Phase.INACTIVE) {
            return replacementRegularId == null || this.setReplacementRegularId(replacementRegularId);
        }
        // Any other id wipes the previous battle, including every set, and restarts at BRIEFING; a
        // negative deadline is clamped to 0.
        this.clearRuntimeState();
        this.battleId = battleId;
        this.replacementRegularId = replacementRegularId;
        this.phase = Phase.BRIEFING;
        this.phaseEndsAt = Math.max(0L, phaseEndsAt);
        this.m_77762_();
        return true;
    }

    public boolean reset() {
        if (this.blocked()) {
            return false;
        }

        // Computed before clearing so the result tells whether anything existed. An already empty
        // instance returns false and is not flagged for saving.
        boolean changed = this.battleId != null
                || this.phase != Phase.INACTIVE
                || this.phaseEndsAt != 0L
                || this.pushApplied
                || this.replacementRegularId != null
                || !this.acknowledgedPlayers.isEmpty()
                || !this.crossedPlayers.isEmpty()
                || !this.passedRegulars.isEmpty()
                || !this.gaveUpRegulars.isEmpty()
                || !this.carriedPlayers.isEmpty()
                || !this.khunSpokenPlayers.isEmpty()
                || !this.postBarrierAcknowledgedPlayers.isEmpty();
        this.clearRuntimeState();
        if (changed) {
            this.m_77762_();
        }
        return changed;
    }

    public boolean transition(Phase next, long phaseEndsAt) {
        if (this.blocked() || this.battleId == null || next == null || next == Phase.INACTIVE) {
            return false;
        }
        // Same phase: only the deadline is updated, and the call returns true even if nothing
        // changed.
        if (next == this.phase) {
            long safeEndsAt = Math.max(0L, phaseEndsAt);
            if (this.phaseEndsAt != safeEndsAt) {
                this.phaseEndsAt = safeEndsAt;
                this.m_77762_();
            }
            return true;
        }
        // Skipping is refused, so BRIEFING to CROSSING fails and must go through RAISING.
        if (!allowedTransition(this.phase, next)) {
            return false;
        }

        this.phase = next;
        this.phaseEndsAt = Math.max(0L, phaseEndsAt);
        if (next == Phase.BRIEFING) {
            this.acknowledgedPlayers.clear();
        }
        this.m_77762_();
        return true;
    }

    public boolean acknowledgePlayer(UUID playerId) {
        if (this.blocked() || this.phase != Phase.BRIEFING || playerId == null) {
            return false;
        }
        // A repeat acknowledgement succeeds without change. Because the cap check comes after it,
        // a fourth distinct player is refused but the first three can repeat.
        if (this.acknowledgedPlayers.contains(playerId)) {
            return true;
        }
        if (this.acknowledgedPlayers.size() >= MAX_PLAYERS) {
            return false;
        }

        this.acknowledgedPlayers.add(playerId);
        this.m_77762_();
        return true;
    }

    public boolean hasAcknowledgedPlayer(UUID playerId) {
        return this.acknowledgedPlayers.contains(playerId);
    }

    /**
     * True only when every currently online member has acknowledged the shared briefing.
     */
    public boolean allOnlinePlayersAcknowledged(Set<UUID> onlinePlayerIds) {
        // More online players than MAX_PLAYERS can never all be acknowledged. Acknowledged players
        // who are offline do not count against the result: acknowledged {A, B} with online {A}
        // gives true.
        if (this.phase != Phase.BRIEFING || onlinePlayerIds == null || onlinePlayerIds.isEmpty()
                || onlinePlayerIds.size() > MAX_PLAYERS) {
            return false;
        }

        int considered = 0;
        for (UUID playerId : onlinePlayerIds) {
            considered++;
            if (!this.acknowledgedPlayers.contains(playerId)) {
                return false;
            }
        }
        return considered > 0;
    }

    /**
     * Records a crossed player. A player already recorded is accepted again;
     * new players beyond the party limit are rejected.
     */
    public boolean markPlayerCrossed(UUID playerId) {
        if (this.blocked() || playerId == null) {
            return false;
        }
        // An already recorded player is accepted in any phase. New players are only recorded in
        // CROSSING or COMPLETE, up to MAX_PLAYERS.
        if (this.crossedPlayers.contains(playerId)) {
            return true;
        }
        if ((this.phase != Phase.CROSSING && this.phase != Phase.COMPLETE)
                || this.crossedPlayers.size() >= MAX_PLAYERS) {
            return false;
        }

        this.crossedPlayers.add(playerId);
        this.m_77762_();
        return true;
    }

    public boolean hasPlayerCrossed(UUID playerId) {
        return this.crossedPlayers.contains(playerId);
    }

    public boolean markRegularPassed(UUID regularId) {
        // Passed and given-up are exclusive: markRegularOutcome refuses a regular already in the
        // opposite set.
        return this.markRegularOutcome(regularId, this.passedRegulars, this.gaveUpRegulars);
    }

    public boolean markRegularGaveUp(UUID regularId) {
        return this.markRegularOutcome(regularId, this.gaveUpRegulars, this.passedRegulars);
    }

    public boolean markPushApplied() {
        // The push can be recorded once per battle and only during RAISING; begin and reset clear
        // it.
        if (this.blocked() || this.phase != Phase.RAISING || this.pushApplied) {
            return false;
        }
        this.pushApplied = true;
        this.m_77762_();
        return true;
    }

    public boolean setReplacementRegularId(@Nullable UUID regularId) {
        if (this.blocked()) {
            return false;
        }
        // Passing the value already stored returns true in any phase, including null when none is
        // set. Otherwise the id can only be set once, in BRIEFING or RAISING, and is never
        // overwritten or cleared here.
        if (Objects.equals(this.replacementRegularId, regularId)) {
            return true;
        }
        if ((this.phase != Phase.BRIEFING && this.phase != Phase.RAISING)
                || this.replacementRegularId != null || regularId == null) {
            return false;
        }
        this.replacementRegularId = regularId;
        this.m_77762_();
        return true;
    }

    /**
     * Adopts a replacement regular id when none is recorded yet.
     */
    public boolean recoverReplacementRegularId(UUID regularId) {
        // Unlike setReplacementRegularId, this works in any non-INACTIVE phase, but it also never
        // overwrites a different recorded id.
        if (this.blocked() || this.phase == Phase.INACTIVE || regularId == null) {
            return false;
        }
        if (Objects.equals(this.replacementRegularId, regularId)) {
            return true;
        }
        if (this.replacementRegularId != null) {
            return false;
        }
        this.replacementRegularId = regularId;
        this.m_77762_();
        return true;
    }

    /**
     * Records or clears a carried player; at most one player may be carried.
     */
    public boolean setPlayerCarried(UUID playerId, boolean carried) {
        if (this.blocked() || playerId == null) {
            return false;
        }
        // Clearing works in any phase and reports true once the player is not carried, including
        // when they never were.
        if (!carried) {
            boolean changed = this.carriedPlayers.remove(playerId);
            if (changed) {
                this.m_77762_();
            }
            return changed || !this.carriedPlayers.contains(playerId);
        }

        if (this.carriedPlayers.contains(playerId)) {
            return true;
        }
        // Adding needs CROSSING or COMPLETE. With the cap at one, a second different player is
        // refused until the first is cleared.
        if ((this.phase != Phase.CROSSING && this.phase != Phase.COMPLETE)
                || this.carriedPlayers.size() >= MAX_CARRIED_PLAYERS) {
            return false;
        }
        if (this.carriedPlayers.add(playerId)) {
            this.m_77762_();
        }
        return this.carriedPlayers.contains(playerId);
    }

    public boolean isPlayerCarried(UUID playerId) {
        return this.carriedPlayers.contains(playerId);
    }

    /**
     * Records that a tester spoke with Khun.
     */
    public boolean markKhunSpoken(UUID playerId) {
        // Needs a running battle in any non-INACTIVE phase, and at most MAX_PLAYERS distinct
        // players.
        if (this.blocked() || playerId == null || this.battleId == null || this.phase == Phase.INACTIVE) {
            return false;
        }
        if (this.khunSpokenPlayers.contains(playerId)) {
            return true;
        }
        if (this.khunSpokenPlayers.size() >= MAX_PLAYERS) {
            return false;
        }
        if (this.khunSpokenPlayers.add(playerId)) {
            this.m_77762_();
        }
        return this.khunSpokenPlayers.contains(playerId);
    }

    public boolean hasPlayerSpokenToKhun(UUID playerId) {
        return this.khunSpokenPlayers.contains(playerId);
    }

    public Set<UUID> khunSpokenPlayers() {
        // Set.copyOf returns an unmodifiable snapshot, so callers cannot change internal state,
        // and it does not keep insertion order.
        return Set.copyOf(this.khunSpokenPlayers);
    }

    /**
     * Records that a crossed player acknowledged the post-barrier step.
     */
    public boolean acknowledgePostBarrier(UUID playerId) {
        // Only a player already in crossedPlayers can acknowledge. No phase is checked beyond a
        // battle being set.
        if (this.blocked() || playerId == null || this.battleId == null
                || !this.crossedPlayers.contains(playerId)) {
            return false;
        }
        if (this.postBarrierAcknowledgedPlayers.contains(playerId)) {
            return true;
        }
        if (this.postBarrierAcknowledgedPlayers.size() >= MAX_PLAYERS) {
            return false;
        }
        this.postBarrierAcknowledgedPlayers.add(playerId);
        this.m_77762_();
        return true;
    }

    public boolean hasAcknowledgedPostBarrier(UUID playerId) {
        return this.postBarrierAcknowledgedPlayers.contains(playerId);
    }

    public Set<UUID> postBarrierAcknowledgedPlayers() {
        return Set.copyOf(this.postBarrierAcknowledgedPlayers);
    }

    @Nullable
    public UUID battleId() {
        return this.battleId;
    }

    public Phase phase() {
        return this.phase;
    }

    public long phaseEndsAt() {
        return this.phaseEndsAt;
    }

    public boolean pushApplied() {
        return this.pushApplied;
    }

    @Nullable
    public UUID replacementRegularId() {
        return this.replacementRegularId;
    }

    public Set<UUID> acknowledgedPlayers() {
        return Set.copyOf(this.acknowledgedPlayers);
    }

    public Set<UUID> crossedPlayers() {
        return Set.copyOf(this.crossedPlayers);
    }

    public Set<UUID> passedRegularIds() {
        return Set.copyOf(this.passedRegulars);
    }

    public Set<UUID> gaveUpRegularIds() {
        return Set.copyOf(this.gaveUpRegulars);
    }

    public Set<UUID> carriedPlayers() {
        return Set.copyOf(this.carriedPlayers);
    }

    /**
     * Used for the shared MAX_REGULARS cap in both markRegularOutcome and readRegularOutcomes.
     */
    public int resolvedRegularCount() {
        return this.passedRegulars.size() + this.gaveUpRegulars.size();
    }

    private boolean markRegularOutcome(UUID regularId, Set<UUID> desiredOutcome, Set<UUID> oppositeOutcome) {
        if (this.blocked() || regularId == null) {
            return false;
        }
        // Repeating the same outcome succeeds in any phase. A new outcome needs CROSSING or
        // COMPLETE, no opposite outcome, and room under the cap. For example, 60 passed plus 40
        // given up blocks any further new regular.
        if (desiredOutcome.contains(regularId)) {
            return true;
        }
        if ((this.phase != Phase.CROSSING && this.phase != Phase.COMPLETE)
                || oppositeOutcome.contains(regularId) || this.resolvedRegularCount() >= MAX_REGULARS) {
            return false;
        }

        desiredOutcome.add(regularId);
        this.m_77762_();
        return true;
    }

    private static boolean allowedTransition(Phase current, Phase next) {
        return switch (current) {
            case INACTIVE -> next == Phase.BRIEFING;
            case BRIEFING -> next == Phase.RAISING;
            case RAISING -> next == Phase.CROSSING;
            case CROSSING -> next == Phase.COMPLETE;
            case COMPLETE -> false;
        };
    }

    /**
     * Leaves schemaVersion and preservedFutureData alone and does not flag saving; callers decide
     * that.
     */
    private void clearRuntimeState() {
        this.battleId = null;
        this.replacementRegularId = null;
        this.phase = Phase.INACTIVE;
        this.phaseEndsAt = 0L;
        this.pushApplied = false;
        this.acknowledgedPlayers.clear();
        this.crossedPlayers.clear();
        this.passedRegulars.clear();
        this.gaveUpRegulars.clear();
        this.carriedPlayers.clear();
        this.khunSpokenPlayers.clear();
        this.postBarrierAcknowledgedPlayers.clear();
    }

    private void load(CompoundTag tag) {
        // 99 accepts any numeric tag type, 10 is the compound tag type
        int storedVersion = tag.m_128425_(TAG_VERSION, 99) ? Math.max(0, tag.m_128451_(TAG_VERSION)) : 0;
        // Newer data is copied whole and left unread, so the fields keep their defaults and
        // blocked() refuses changes. A missing version reads as 0 and is parsed as the current
        // format.
        if (storedVersion > DATA_VERSION) {
            this.schemaVersion = storedVersion;
            this.preservedFutureData = tag.m_6426_();
            return;
        }

        this.schemaVersion = DATA_VERSION;
        this.battleId = tag.m_128403_(TAG_BATTLE_ID) ? tag.m_128342_(TAG_BATTLE_ID) : null;
        this.replacementRegularId = tag.m_128403_(TAG_REPLACEMENT_REGULAR) ? tag.m_128342_(TAG_REPLACEMENT_REGULAR) : null;
        // An unrecognised phase name becomes INACTIVE, which then wipes the battle below.
        this.phase = readPhase(tag.m_128461_(TAG_PHASE));
        this.phaseEndsAt = Math.max(0L, tag.m_128454_(TAG_PHASE_ENDS_AT));
        this.pushApplied = tag.m_128471_(TAG_PUSH_APPLIED);
        // Each list read stops at its cap; later stored entries are dropped.
        readUuidSet(tag.m_128437_(TAG_ACKNOWLEDGED_PLAYERS, 10), this.acknowledgedPlayers, MAX_PLAYERS);
        readUuidSet(tag.m_128437_(TAG_CROSSED_PLAYERS, 10), this.crossedPlayers, MAX_PLAYERS);
        readUuidSet(tag.m_128437_(TAG_PASSED_REGULARS, 10), this.passedRegulars, MAX_REGULARS);
        // Given-up regulars are read after passed ones, so an id in both lists stays passed, and
        // passed entries fill the shared cap first. For example, 100 stored passed regulars leave
        // no room for any given-up ones.
        this.readRegularOutcomes(tag.m_128437_(TAG_GAVE_UP_REGULARS, 10), this.gaveUpRegulars);
        readUuidSet(tag.m_128437_(TAG_CARRIED_PLAYERS, 10), this.carriedPlayers, MAX_CARRIED_PLAYERS);
        readUuidSet(tag.m_128437_(TAG_KHUN_SPOKEN_PLAYERS, 10), this.khunSpokenPlayers, MAX_PLAYERS);
        readUuidSet(tag.m_128437_(TAG_POST_BARRIER_ACKNOWLEDGED_PLAYERS, 10),
                this.postBarrierAcknowledgedPlayers, MAX_PLAYERS);
        // Drops post-barrier acknowledgements for players not recorded as crossed, matching the
        // rule in acknowledgePostBarrier.
        this.postBarrierAcknowledgedPlayers.retainAll(this.crossedPlayers);

        // Without both a battle id and an active phase, nothing else is kept.
        if (this.battleId == null || this.phase == Phase.INACTIVE) {
            this.clearRuntimeState();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // A blocked instance returns its preserved tag rather than filling the given one, so newer
        // data round-trips unchanged.
        if (this.blocked() && this.preservedFutureData != null) {
            return this.preservedFutureData.m_6426_();
        }

        // Always writes the current version. Null ids are omitted and read back as null, and each
        // list is cut to its cap.
        tag.m_128405_(TAG_VERSION, DATA_VERSION);
        if (this.battleId != null) {
            tag.m_128362_(TAG_BATTLE_ID, this.battleId);
        }
        if (this.replacementRegularId != null) {
            tag.m_128362_(TAG_REPLACEMENT_REGULAR, this.replacementRegularId);
        }
        tag.m_128359_(TAG_PHASE, this.phase.name());
        tag.m_128356_(TAG_PHASE_ENDS_AT, this.phaseEndsAt);
        tag.m_128379_(TAG_PUSH_APPLIED, this.pushApplied);
        tag.m_128365_(TAG_ACKNOWLEDGED_PLAYERS, writeUuidSet(this.acknowledgedPlayers, MAX_PLAYERS));
        tag.m_128365_(TAG_CROSSED_PLAYERS, writeUuidSet(this.crossedPlayers, MAX_PLAYERS));
        tag.m_128365_(TAG_PASSED_REGULARS, writeUuidSet(this.passedRegulars, MAX_REGULARS));
        tag.m_128365_(TAG_GAVE_UP_REGULARS, writeUuidSet(this.gaveUpRegulars, MAX_REGULARS));
        tag.m_128365_(TAG_CARRIED_PLAYERS, writeUuidSet(this.carriedPlayers, MAX_CARRIED_PLAYERS));
        tag.m_128365_(TAG_KHUN_SPOKEN_PLAYERS, writeUuidSet(this.khunSpokenPlayers, MAX_PLAYERS));
        tag.m_128365_(TAG_POST_BARRIER_ACKNOWLEDGED_PLAYERS, writeUuidSet(this.postBarrierAcknowledgedPlayers, MAX_PLAYERS));
        return tag;
    }

    /**
     * Reads given-up regulars, skipping any already recorded as passed.
     */
    private void readRegularOutcomes(ListTag values, Set<UUID> output) {
        // The loop stops once passed plus given-up reaches MAX_REGULARS; entries without an id are
        // skipped.
        for (int index = 0; index < values.size() && this.resolvedRegularCount() < MAX_REGULARS; index++) {
            CompoundTag value = values.m_128728_(index);
            if (value.m_128403_(TAG_ID)) {
                UUID id = value.m_128342_(TAG_ID);
                if (!this.passedRegulars.contains(id)) {
                    output.add(id);
                }
            }
        }
    }

    /**
     * Unknown names fall back to INACTIVE instead of failing the load.
     */
    private static Phase readPhase(String serialized) {
        try {
            return Phase.valueOf(serialized);
        } catch (IllegalArgumentException exception) {
            return Phase.INACTIVE;
        }
    }

    private static void readUuidSet(ListTag values, Set<UUID> output, int maximum) {
        // Duplicates collapse in the set, so they do not use up the cap; entries without an id are
        // skipped.
        for (int index = 0; index < values.size() && output.size() < maximum; index++) {
            CompoundTag value = values.m_128728_(index);
            if (value.m_128403_(TAG_ID)) {
                output.add(value.m_128342_(TAG_ID));
            }
        }
    }

    /**
     * Each UUID is wrapped in its own compound under TAG_ID, the shape readUuidSet expects.
     */
    private static ListTag writeUuidSet(Set<UUID> values, int maximum) {
        ListTag result = new ListTag();
        values.stream().limit(maximum).forEach(id -> {
            CompoundTag value = new CompoundTag();
            value.m_128362_(TAG_ID, id);
            result.add(value);
        });
        return result;
    }
}
