/*
 * Stores the state of one floor-two battle: a group of at most three participants, a phase,
 * acknowledgement sets for the briefing and release phases, and a ledger mapping each tracked
 * combatant id to a packed chunk value. Mutators first check blocked() and the legacy-migration
 * flag, then change fields and call m_77762_. Getters return copies. load and m_7176_ convert the
 * state to and from a CompoundTag and cap every collection on both paths. load also retires a
 * running battle from an older schema or one with an inconsistent ledger, parking its participants
 * until completeLegacyMigration is called.
 */
package br.com.zalrerix.tog.tower.floor.two;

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

public final class FloorTwoBattleSavedData extends SavedData {
    /**
     * Every save writes this value. load compares the stored value with it: a lower value triggers
     * the migration rules, and a higher value blocks the instance.
     */
    public static final int DATA_VERSION = 3;
    public static final int MAX_GROUP_SIZE = 3;
    /**
     * When load retires a battle and four ids are already held, it evicts the oldest one. This
     * works because LinkedHashSet iterates in insertion order.
     */
    private static final int MAX_RETIRED_BATTLES = 4;
    private static final String DATA_NAME = "tog_ascension_floor_two_battle";
    /**
     * Insertion-ordered sets keep saved order stable, so the limits on write always keep the
     * earliest entries.
     */
    private final LinkedHashSet<UUID> participants = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> briefingAcknowledgements = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> releaseAcknowledgements = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> retiredBattleIds = new LinkedHashSet<>();
    /**
     * Participants of a battle retired during load. completeLegacyMigration empties this set.
     */
    private final LinkedHashSet<UUID> legacyParticipants = new LinkedHashSet<>();
    /**
     * Its size is the number of combatants still tracked. spawnedCount counts spawns and is not
     * reduced by recordElimination, so the two can differ.
     */
    private final LinkedHashMap<UUID, Long> combatantChunks = new LinkedHashMap<>();
    @Nullable
    private UUID battleId;
    private Phase phase = Phase.EMPTY;
    private int spawnedCount;
    private long phaseEndsAt;
    /**
     * Equals DATA_VERSION unless load read a newer version, in which case it keeps that number and
     * blocked() returns true.
     */
    private int schemaVersion = DATA_VERSION;
    private boolean legacyMigrationPending;
    private boolean legacyHallReconcilePending;
    @Nullable
    private CompoundTag preservedFutureData;

    private FloorTwoBattleSavedData() {
    }

    /**
     * Fields start at their declared defaults, and load only fills in what the tag holds.
     */
    private FloorTwoBattleSavedData(CompoundTag tag) {
        this.load(tag);
    }

    public static FloorTwoBattleSavedData get(MinecraftServer server) {
        // Both constructors and DATA_NAME go to m_164861_, one to build an empty instance and one
        // to build from a saved tag.
        return server.m_129783_().m_8895_().m_164861_(FloorTwoBattleSavedData::new,
                FloorTwoBattleSavedData::new, DATA_NAME);
    }

    /**
     * Builds a standalone instance from a tag without going through get.
     */
    static FloorTwoBattleSavedData loadForVerification(CompoundTag tag) {
        return new FloorTwoBattleSavedData(tag);
    }

    void restoreVerificationSnapshot(CompoundTag tag) {
        // Every field is reset to its declared default first, because load only adds to the
        // collections and only sets fields the tag supplies. Without the reset, entries from the
        // previous state would survive.
        this.participants.clear();
        this.briefingAcknowledgements.clear();
        this.releaseAcknowledgements.clear();
        this.retiredBattleIds.clear();
        this.legacyParticipants.clear();
        this.combatantChunks.clear();
        this.battleId = null;
        this.phase = Phase.EMPTY;
        this.spawnedCount = 0;
        this.phaseEndsAt = 0L;
        this.schemaVersion = DATA_VERSION;
        this.legacyMigrationPending = false;
        this.legacyHallReconcilePending = false;
        this.preservedFutureData = null;
        this.load(tag.m_6426_());
        // Called unconditionally, unlike the other mutators, which call it only on a real change.
        this.m_77762_();
    }

    // Data written by a newer schema is kept untouched and all mutations are refused.
    public boolean blocked() {
        return this.schemaVersion > DATA_VERSION;
    }

    /**
     * Returns true when the player is or becomes a participant. Admission depends on
     * FloorTwoProgressionService.canAdmitParticipant, which receives current membership, group
     * size and phase.
     */
    public boolean startOrJoin(UUID playerId) {
        if (this.blocked() || this.legacyMigrationPending || playerId == null
                || !FloorTwoProgressionService.canAdmitParticipant(this.participants.contains(playerId),
                        this.participants.size(), this.phase)) {
            return false;
        }
        // A repeat join succeeds without calling m_77762_.
        if (this.participants.contains(playerId)) {
            return true;
        }
        // The first joiner of an empty battle opens a new one: a fresh id, SPAWNING_INITIAL, and
        // cleared per-battle state. retiredBattleIds and legacyParticipants are left alone.
        if (this.phase == Phase.EMPTY) {
            this.battleId = UUID.randomUUID();
            this.phase = Phase.SPAWNING_INITIAL;
            this.spawnedCount = 0;
            this.phaseEndsAt = 0L;
            this.briefingAcknowledgements.clear();
            this.releaseAcknowledgements.clear();
            this.combatantChunks.clear();
        }
        boolean changed = this.participants.add(playerId);
        if (changed || this.phase == Phase.SPAWNING_INITIAL && this.spawnedCount == 0) {
            this.m_77762_();
        }
        return true;
    }

    /**
     * Works only in EMPTY or HALL. An empty battle opens directly in HALL with a new id, skipping
     * the spawning and briefing phases.
     */
    public boolean recoverAtHall(UUID playerId) {
        if (this.blocked() || this.legacyMigrationPending || playerId == null
                || this.phase != Phase.EMPTY && this.phase != Phase.HALL) {
            return false;
        }
        // The size cap applies only to newcomers, so an existing member is never refused. Such a
        // member in HALL gets true with changed false and no save.
        if (!this.participants.contains(playerId) && this.participants.size() >= MAX_GROUP_SIZE) {
            return false;
        }
        boolean changed = this.participants.add(playerId);
        if (this.phase == Phase.EMPTY) {
            this.battleId = UUID.randomUUID();
            this.phase = Phase.HALL;
            this.spawnedCount = 0;
            this.phaseEndsAt = 0L;
            this.briefingAcknowledgements.clear();
            this.releaseAcknowledgements.clear();
            this.combatantChunks.clear();
            changed = true;
        }
        if (changed) {
            this.m_77762_();
        }
        // True whenever the player ends up a participant, whether newly added or already present.
        return changed || this.participants.contains(playerId);
    }

    /**
     * Rejoins a battle in any non-empty phase. The only limit is the cap of three; the admission
     * rules used by startOrJoin are not consulted.
     */
    public boolean recoverParticipant(UUID playerId) {
        if (this.blocked() || this.legacyMigrationPending || playerId == null || this.phase == Phase.EMPTY) {
            return false;
        }
        if (this.participants.contains(playerId)) {
            return true;
        }
        if (this.participants.size() >= MAX_GROUP_SIZE) {
            return false;
        }
        this.participants.add(playerId);
        this.m_77762_();
        return true;
    }

    public boolean containsParticipant(UUID playerId) {
        return this.participants.contains(playerId);
    }

    /**
     * Returns a copy, so callers cannot alter the internal set.
     */
    public Set<UUID> participants() {
        return Set.copyOf(this.participants);
    }

    @Nullable
    public UUID battleId() {
        return this.battleId;
    }

    public Phase phase() {
        return this.phase;
    }

    public int spawnedCount() {
        return this.spawnedCount;
    }

    public long phaseEndsAt() {
        return this.phaseEndsAt;
    }

    public boolean legacyMigrationPending() {
        return this.legacyMigrationPending;
    }

    public boolean legacyHallReconcilePending() {
        return this.legacyHallReconcilePending;
    }

    public Set<UUID> retiredBattleIds() {
        return Set.copyOf(this.retiredBattleIds);
    }

    public Set<UUID> legacyParticipants() {
        return Set.copyOf(this.legacyParticipants);
    }

    /**
     * Works only during BRIEFING and only for participants. A second call still returns true but
     * adds nothing and does not save.
     */
    public boolean acknowledgeBriefing(UUID playerId) {
        if (this.blocked() || this.legacyMigrationPending) {
            return false;
        }
        if (this.phase != Phase.BRIEFING || !this.participants.contains(playerId)) {
            return false;
        }
        boolean changed = this.briefingAcknowledgements.add(playerId);
        if (changed) {
            this.m_77762_();
        }
        return changed || this.briefingAcknowledgements.contains(playerId);
    }

    public boolean hasAcknowledgedBriefing(UUID playerId) {
        return this.briefingAcknowledgements.contains(playerId);
    }

    /**
     * Only online ids that are participants count. Online non-participants are skipped, and
     * offline participants never block. Example: participants {A,B}, online {A,C}, A acknowledged
     * gives true. Online {C} alone gives false, because no participant was found.
     */
    public boolean allOnlineParticipantsAcknowledgedBriefing(Set<UUID> onlinePlayerIds) {
        if (this.phase != Phase.BRIEFING || onlinePlayerIds == null || onlinePlayerIds.isEmpty()) {
            return false;
        }
        boolean foundParticipant = false;
        for (UUID playerId : onlinePlayerIds) {
            if (!this.participants.contains(playerId)) {
                continue;
            }
            foundParticipant = true;
            if (!this.briefingAcknowledgements.contains(playerId)) {
                return false;
            }
        }
        return foundParticipant;
    }

    public boolean acknowledgeRelease(UUID playerId) {
        if (this.blocked() || this.legacyMigrationPending) {
            return false;
        }
        if (this.phase != Phase.RELEASE || !this.participants.contains(playerId)) {
            return false;
        }
        boolean changed = this.releaseAcknowledgements.add(playerId);
        if (changed) {
            this.m_77762_();
        }
        return changed || this.releaseAcknowledgements.contains(playerId);
    }

    public boolean hasAcknowledgedRelease(UUID playerId) {
        return this.releaseAcknowledgements.contains(playerId);
    }

    public boolean allOnlineParticipantsAcknowledgedRelease(Set<UUID> onlinePlayerIds) {
        return this.allOnlineParticipantsAcknowledged(Phase.RELEASE, this.releaseAcknowledgements, onlinePlayerIds);
    }

    /**
     * Same rule as the briefing check, with the phase and acknowledgement set passed in.
     */
    private boolean allOnlineParticipantsAcknowledged(Phase expectedPhase, Set<UUID> acknowledgements, Set<UUID> onlinePlayerIds) {
        if (this.phase != expectedPhase || onlinePlayerIds == null || onlinePlayerIds.isEmpty()) {
            return false;
        }
        boolean foundParticipant = false;
        for (UUID playerId : onlinePlayerIds) {
            if (!this.participants.contains(playerId)) {
                continue;
            }
            foundParticipant = true;
            if (!acknowledgements.contains(playerId)) {
                return false;
            }
        }
        return foundParticipant;
    }

    /**
     * Lifts the block set when load retired a battle, so mutators work again. retiredBattleIds is
     * kept.
     */
    public void completeLegacyMigration() {
        if (!this.legacyMigrationPending) {
            return;
        }
        this.legacyMigrationPending = false;
        this.legacyParticipants.clear();
        this.m_77762_();
    }

    /**
     * Only clears the flag. The ledger replacement must already be done through
     * replaceHallCombatants.
     */
    public void completeLegacyHallReconcile() {
        if (!this.legacyHallReconcilePending) {
            return;
        }
        this.legacyHallReconcilePending = false;
        this.m_77762_();
    }

    /**
     * Accepted only in a spawning phase, for a new id, while both spawnedCount and the ledger are
     * below 200. Each accepted spawn adds one ledger entry and one to spawnedCount, keeping them
     * in step. load retires a running battle whose ledger outgrows spawnedCount.
     */
    public boolean recordSpawn(UUID regularId, long packedChunk) {
        if (this.blocked() || this.legacyMigrationPending) {
            return false;
        }
        if (regularId == null || !this.phase.spawning() || this.spawnedCount >= 200
                || this.combatantChunks.size() >= 200
                || this.combatantChunks.containsKey(regularId)) {
            return false;
        }
        this.combatantChunks.put(regularId, packedChunk);
        ++this.spawnedCount;
        this.m_77762_();
        return true;
    }

    /**
     * Only updates ids already in the ledger; unknown ids are ignored. Saves only when the chunk
     * value actually changes.
     */
    public void observeCombatant(UUID regularId, long packedChunk) {
        if (this.blocked() || this.legacyMigrationPending) {
            return;
        }
        if (regularId == null || this.phase == Phase.EMPTY) {
            return;
        }
        Long previous = this.combatantChunks.get(regularId);
        if (previous == null) {
            return;
        }
        if (previous != packedChunk) {
            this.combatantChunks.put(regularId, packedChunk);
            this.m_77762_();
        }
    }

    /**
     * An unknown id is added only when targetPopulation lies between 1 and the phase cap and the
     * ledger is still smaller than the target. The cap is 100 in ACTIVE or HALL and 200 otherwise.
     * Example: ACTIVE, target 50, ledger 49 accepts and reaches 50, and the next unknown id is
     * refused. A known id always returns true.
     */
    public boolean recoverCombatant(UUID regularId, long packedChunk, int targetPopulation) {
        if (this.blocked() || this.legacyMigrationPending) {
            return false;
        }
        if (regularId == null || this.phase == Phase.EMPTY) {
            return false;
        }
        Long previous = this.combatantChunks.get(regularId);
        if (previous == null) {
            int phaseCap = this.phase == Phase.ACTIVE
                    ? 100
                    : this.phase == Phase.HALL
                            ? 100
                            : 200;
            if (targetPopulation < 1 || targetPopulation > phaseCap
                    || this.combatantChunks.size() >= targetPopulation) {
                return false;
            }
            this.combatantChunks.put(regularId, packedChunk);
            // Raising spawnedCount to at least the ledger size stops load from treating this
            // ledger as invalid.
            this.spawnedCount = Math.max(this.spawnedCount, this.combatantChunks.size());
            this.m_77762_();
            return true;
        }
        if (previous != packedChunk) {
            this.combatantChunks.put(regularId, packedChunk);
            this.m_77762_();
        }
        return true;
    }

    /**
     * Has no blocked or migration check. Removing an entry leaves spawnedCount unchanged.
     */
    public boolean recordElimination(UUID regularId) {
        if (regularId == null || this.combatantChunks.remove(regularId) == null) {
            return false;
        }
        this.m_77762_();
        return true;
    }

    /**
     * Refused while the hall reconcile is pending. The 100 cap is checked before the lookup, so
     * even a known id is refused when the ledger is full. spawnedCount is not touched.
     */
    public boolean recordRecoveredHallCombatant(UUID regularId, long packedChunk) {
        if (this.blocked() || this.legacyMigrationPending || this.legacyHallReconcilePending
                || this.phase != Phase.HALL || regularId == null
                || this.combatantChunks.size() >= 100) {
            return false;
        }
        Long previous = this.combatantChunks.putIfAbsent(regularId, packedChunk);
        if (previous == null) {
            this.m_77762_();
            return true;
        }
        if (previous != packedChunk) {
            this.combatantChunks.put(regularId, packedChunk);
            this.m_77762_();
        }
        return true;
    }

    public int combatantCount() {
        return this.combatantChunks.size();
    }

    public Map<UUID, Long> combatantChunks() {
        return Map.copyOf(this.combatantChunks);
    }

    public Set<UUID> combatantIds() {
        return Set.copyOf(this.combatantChunks.keySet());
    }

    /**
     * Runs only while the hall reconcile is pending in HALL. It keeps the first 100 survivors in
     * the map's iteration order and leaves the pending flag set.
     */
    public void replaceHallCombatants(Map<UUID, Long> survivors) {
        if (this.blocked() || !this.legacyHallReconcilePending || this.phase != Phase.HALL) {
            return;
        }
        this.combatantChunks.clear();
        survivors.entrySet().stream().limit(100L)
                .forEach(entry -> this.combatantChunks.put(entry.getKey(), entry.getValue()));
        this.m_77762_();
    }

    public void reconcileSpawnedCount(int observed) {
        // Clamps before comparing. Example: -5 becomes 0 and 250 becomes 200. It saves only when
        // the clamped value differs.
        int safe = Math.max(0, Math.min(200, observed));
        if (this.blocked() || this.legacyMigrationPending || this.spawnedCount == safe) {
            return;
        }
        this.spawnedCount = safe;
        this.m_77762_();
    }

    /**
     * Refuses any phase with a lower ordinal, so the phase only moves forward. Re-entering the
     * same phase is allowed and resets the end time. A negative endsAt is stored as 0.
     */
    public void transition(Phase next, long endsAt) {
        if (this.blocked() || this.legacyMigrationPending || next == null || next.ordinal() < this.phase.ordinal()) {
            return;
        }
        this.phase = next;
        this.phaseEndsAt = Math.max(0L, endsAt);
        // Entering BRIEFING or RELEASE clears that phase's acknowledgements, so an earlier round
        // cannot count.
        if (next == Phase.BRIEFING) {
            this.briefingAcknowledgements.clear();
        }
        if (next == Phase.RELEASE) {
            this.releaseAcknowledgements.clear();
        }
        this.m_77762_();
    }

    private void load(CompoundTag tag) {
        // 99 = any numeric tag type
        int storedVersion = tag.m_128425_("dataVersion", 99)
                ? Math.max(0, tag.m_128451_("dataVersion")) : 0;
        // Newer data is copied and loading stops, leaving every other field at its default.
        if (storedVersion > DATA_VERSION) {
            this.schemaVersion = storedVersion;
            this.preservedFutureData = tag.m_6426_();
            return;
        }
        this.schemaVersion = DATA_VERSION;
        // Both flags are read only from version 2 onward; older tags leave them false.
        this.legacyMigrationPending = storedVersion >= 2
                && tag.m_128471_("legacyMigrationPending");
        this.legacyHallReconcilePending = storedVersion >= 2
                && tag.m_128471_("legacyHallReconcilePending");
        // 10 is the compound tag type; each list entry is a compound holding an id.
        readUuidSet(tag.m_128437_("retiredBattleIds", 10), this.retiredBattleIds,
                MAX_RETIRED_BATTLES);
        readUuidSet(tag.m_128437_("legacyParticipants", 10), this.legacyParticipants,
                MAX_GROUP_SIZE);
        readUuidSet(tag.m_128437_("briefingAcknowledgements", 10),
                this.briefingAcknowledgements, MAX_GROUP_SIZE);
        readUuidSet(tag.m_128437_("releaseAcknowledgements", 10),
                this.releaseAcknowledgements, MAX_GROUP_SIZE);
        this.readCombatantChunks(tag.m_128437_("combatantChunks", 10));
        if (tag.m_128403_("battleId")) {
            this.battleId = tag.m_128342_("battleId");
        }
        // A phase name that matches no constant falls back to EMPTY.
        try {
            this.phase = Phase.valueOf(tag.m_128461_("phase"));
        } catch (IllegalArgumentException exception) {
            this.phase = Phase.EMPTY;
        }
        // Both values are clamped: spawnedCount to 0 through 200, and phaseEndsAt to zero or more.
        this.spawnedCount = Math.max(0, Math.min(200,
                tag.m_128451_("spawnedCount")));
        this.phaseEndsAt = Math.max(0L, tag.m_128454_("phaseEndsAt"));
        ListTag values = tag.m_128437_("participants", 10);
        // The literal 3 equals MAX_GROUP_SIZE, and entries without an id are skipped.
        for (int index = 0; index < values.size() && this.participants.size() < 3; ++index) {
            CompoundTag value = values.m_128728_(index);
            if (value.m_128403_("id")) {
                this.participants.add(value.m_128342_("id"));
            }
        }
        // A running test from an older schema, or one with more tracked combatants than spawns, is retired.
        boolean invalidV3Ledger = storedVersion >= DATA_VERSION && this.phase.testRunning()
                && this.combatantChunks.size() > this.spawnedCount;
        // Example: a version-2 tag in COUNTDOWN is retired, and so is a version-3 tag in ACTIVE
        // with 5 ledger entries but spawnedCount 4. The battle id is recorded, participants move
        // to legacyParticipants, and everything else resets. The early return skips the
        // normalization below, since the phase is already EMPTY.
        if (storedVersion < DATA_VERSION && this.phase.testRunning() || invalidV3Ledger) {
            if (this.battleId != null) {
                if (this.retiredBattleIds.size() >= MAX_RETIRED_BATTLES) {
                    this.retiredBattleIds.remove(this.retiredBattleIds.iterator().next());
                }
                this.retiredBattleIds.add(this.battleId);
            }
            this.legacyParticipants.addAll(this.participants);
            this.participants.clear();
            this.briefingAcknowledgements.clear();
            this.releaseAcknowledgements.clear();
            this.combatantChunks.clear();
            this.battleId = null;
            this.phase = Phase.EMPTY;
            this.spawnedCount = 0;
            this.phaseEndsAt = 0L;
            this.legacyMigrationPending = true;
            this.m_77762_();
            return;
        }
        // A hall battle from an older schema is kept but flagged, so its ledger is later rebuilt
        // through replaceHallCombatants.
        if (storedVersion < DATA_VERSION && this.phase == Phase.HALL && this.battleId != null) {
            this.legacyHallReconcilePending = true;
            this.m_77762_();
        }
        // A battle without an id or without participants collapses to EMPTY and drops its
        // reconcile flag. Participants themselves are not cleared here.
        if (this.battleId == null || this.participants.isEmpty()) {
            this.phase = Phase.EMPTY;
            this.spawnedCount = 0;
            this.phaseEndsAt = 0L;
            this.briefingAcknowledgements.clear();
            this.releaseAcknowledgements.clear();
            this.combatantChunks.clear();
            this.legacyHallReconcilePending = false;
        }
    }

    /**
     * Newer-schema data is returned as a copy in place of the given tag.
     */
    public CompoundTag m_7176_(CompoundTag tag) {
        if (this.blocked() && this.preservedFutureData != null) {
            return this.preservedFutureData.m_6426_();
        }
        // Always writes the current version, so an older tag is upgraded the next time it is
        // saved.
        tag.m_128405_("dataVersion", DATA_VERSION);
        if (this.battleId != null) {
            tag.m_128362_("battleId", this.battleId);
        }
        tag.m_128359_("phase", this.phase.name());
        tag.m_128405_("spawnedCount", this.spawnedCount);
        tag.m_128356_("phaseEndsAt", this.phaseEndsAt);
        ListTag values = new ListTag();
        this.participants.stream().limit(MAX_GROUP_SIZE).forEach(id -> {
            CompoundTag value = new CompoundTag();
            value.m_128362_("id", id);
            values.add(value);
        });
        tag.m_128365_("participants", values);
        tag.m_128379_("legacyMigrationPending", this.legacyMigrationPending);
        tag.m_128379_("legacyHallReconcilePending", this.legacyHallReconcilePending);
        tag.m_128365_("retiredBattleIds", writeUuidSet(this.retiredBattleIds, MAX_RETIRED_BATTLES));
        tag.m_128365_("legacyParticipants", writeUuidSet(this.legacyParticipants, MAX_GROUP_SIZE));
        tag.m_128365_("briefingAcknowledgements",
                writeUuidSet(this.briefingAcknowledgements, MAX_GROUP_SIZE));
        tag.m_128365_("releaseAcknowledgements",
                writeUuidSet(this.releaseAcknowledgements, MAX_GROUP_SIZE));
        tag.m_128365_("combatantChunks", this.writeCombatantChunks());
        return tag;
    }

    /**
     * Stops at 200 entries. Entries lacking an id or a long chunk are skipped.
     */
    private void readCombatantChunks(ListTag values) {
        for (int index = 0; index < values.size()
                && this.combatantChunks.size() < 200; ++index) {
            CompoundTag value = values.m_128728_(index);
            // 4 = long tag type
            if (!value.m_128403_("id") || !value.m_128425_("chunk", 4)) {
                continue;
            }
            this.combatantChunks.put(value.m_128342_("id"), value.m_128454_("chunk"));
        }
    }

    private ListTag writeCombatantChunks() {
        ListTag result = new ListTag();
        this.combatantChunks.entrySet().stream().limit(200L)
                .forEach(entry -> {
                    CompoundTag value = new CompoundTag();
                    value.m_128362_("id", entry.getKey());
                    value.m_128356_("chunk", entry.getValue());
                    result.add(value);
                });
        return result;
    }

    /**
     * Reading stops once output holds maximum ids. Duplicates collapse in the set and entries
     * without an id are skipped.
     */
    private static void readUuidSet(ListTag values, Set<UUID> output, int maximum) {
        for (int index = 0; index < values.size() && output.size() < maximum; ++index) {
            CompoundTag value = values.m_128728_(index);
            if (value.m_128403_("id")) {
                output.add(value.m_128342_("id"));
            }
        }
    }

    /**
     * Keeps only the first maximum ids in iteration order.
     */
    private static ListTag writeUuidSet(Set<UUID> values, int maximum) {
        ListTag result = new ListTag();
        values.stream().limit(maximum).forEach(id -> {
            CompoundTag value = new CompoundTag();
            value.m_128362_("id", id);
            result.add(value);
        });
        return result;
    }

    /**
     * Declaration order matters because transition compares ordinals. Saves store the name, so
     * reordering the constants changes the allowed transitions but not how a saved phase is read.
     */
    public enum Phase {
        EMPTY,
        SPAWNING_INITIAL,
        BRIEFING,
        SPAWNING_REINFORCEMENTS,
        COUNTDOWN,
        RELEASE,
        ACTIVE,
        HALL;

        public boolean spawning() {
            return this == SPAWNING_INITIAL || this == SPAWNING_REINFORCEMENTS;
        }

        /**
         * True for every phase except ACTIVE.
         */
        public boolean locked() {
            return this != ACTIVE;
        }

        /**
         * Covers every phase except EMPTY and HALL. load uses it to decide whether a saved battle
         * must be retired.
         */
        public boolean testRunning() {
            return this != EMPTY && this != HALL;
        }
    }
}
