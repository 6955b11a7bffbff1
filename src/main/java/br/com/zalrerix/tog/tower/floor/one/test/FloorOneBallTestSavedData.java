/*
 * Persists floor-one ball-test state with the world. Only one test runs at a time. reserve moves
 * the phase from IDLE to PREPARING, activate moves it to ACTIVE, and complete or the abort methods
 * move it back to IDLE. Session calls must present the owner and session ids handed out by
 * reserve, so stale callers are refused. Per-player records are kept as well: needle issued,
 * completed, checkpoint unlocked, and a queue of players to return, each with a reason. Any
 * changing call marks the data dirty. When a newer schema is loaded, the phase becomes BLOCKED,
 * every public mutator refuses, and the raw tag is saved back unchanged.
 */
package br.com.zalrerix.tog.tower.floor.one.test;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class FloorOneBallTestSavedData extends SavedData {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * After activate, the deadline is set this many ticks later.
     */
    public static final long TEST_TIMEOUT_TICKS = 6_000L;
    /**
     * A PREPARING reservation counts as expired this many ticks after reserve.
     */
    public static final long PREPARATION_TIMEOUT_TICKS = 100L;

    /**
     * Caps each saved player set and the return queue, on record, on save and on load.
     */
    private static final int MAX_TRACKED_PLAYERS = 4096;
    private static final String DATA_NAME = "tog_ascension_floor_one_ball_test";

    private int schemaVersion = CURRENT_SCHEMA_VERSION;
    private Phase phase = Phase.IDLE;
    /**
     * Non-null only for a newer schema. It is a copy of the loaded tag and is written back in
     * place of current state.
     */
    private @Nullable CompoundTag futurePayload;
    private @Nullable UUID ownerId;
    private @Nullable UUID sessionId;
    private @Nullable UUID ballId;
    /**
     * Used both for the preparation timeout and to refuse an activate time earlier than the
     * reservation.
     */
    private long reservedAtGameTime;
    private long deadlineGameTime;
    private final Set<UUID> needleIssuedPlayers = new LinkedHashSet<>();
    private final Set<UUID> completedPlayers = new LinkedHashSet<>();
    private final Set<UUID> checkpointPlayers = new LinkedHashSet<>();
    /**
     * Insertion-ordered, holding one reason per player. A later put for the same player replaces
     * the reason.
     */
    private final Map<UUID, AbortReason> pendingReturns = new LinkedHashMap<>();

    /**
     * Returns the shared instance stored under DATA_NAME, built by load when saved data exists and
     * by the no-argument constructor otherwise.
     */
    public static FloorOneBallTestSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
            FloorOneBallTestSavedData::load, FloorOneBallTestSavedData::new, DATA_NAME);
    }

    public int schemaVersion() {
        return this.schemaVersion;
    }

    public Phase phase() {
        return this.phase;
    }

    public Optional<UUID> ownerId() {
        return Optional.ofNullable(this.ownerId);
    }

    public Optional<UUID> sessionId() {
        return Optional.ofNullable(this.sessionId);
    }

    public Optional<UUID> ballId() {
        return Optional.ofNullable(this.ballId);
    }

    public long deadlineGameTime() {
        return this.deadlineGameTime;
    }

    /**
     * A null owner, a negative time or a BLOCKED phase gives BLOCKED. While a session is PREPARING
     * or ACTIVE, the same owner gets ALREADY_OWNED with the existing session id, and anyone else
     * gets BUSY. Otherwise a fresh random session id is issued, and the ball and deadline are
     * cleared until activate.
     */
    public Reservation reserve(UUID requestedOwner, long gameTime) {
        if (requestedOwner == null || gameTime < 0L || this.phase == Phase.BLOCKED) {
            return new Reservation(ReservationStatus.BLOCKED, null);
        }
        if (this.phase == Phase.PREPARING || this.phase == Phase.ACTIVE) {
            return requestedOwner.equals(this.ownerId)
                ? new Reservation(ReservationStatus.ALREADY_OWNED, this.sessionId)
                : new Reservation(ReservationStatus.BUSY, null);
        }

        this.phase = Phase.PREPARING;
        this.ownerId = requestedOwner;
        this.sessionId = UUID.randomUUID();
        this.ballId = null;
        this.reservedAtGameTime = gameTime;
        this.deadlineGameTime = 0L;
        this.m_77762_();
        return new Reservation(ReservationStatus.RESERVED, this.sessionId);
    }

    /**
     * Requires PREPARING with matching owner and session. The deadline saturates, so for example
     * activating at time 2000 gives a deadline of 8000.
     */
    public boolean activate(UUID expectedOwner, UUID expectedSession, UUID spawnedBall, long gameTime) {
        if (this.phase != Phase.PREPARING || !matches(expectedOwner, expectedSession)
            || spawnedBall == null || gameTime < this.reservedAtGameTime) {
            return false;
        }
        this.phase = Phase.ACTIVE;
        this.ballId = spawnedBall;
        this.deadlineGameTime = safeAdd(gameTime, TEST_TIMEOUT_TICKS);
        this.m_77762_();
        return true;
    }

    /**
     * Swaps in a newly found ball id for the running session. The data is marked dirty only when
     * the id differs, but a matching call still returns true.
     */
    public boolean updateRecoveredBall(UUID expectedOwner, UUID expectedSession, UUID recoveredBall) {
        if (this.phase != Phase.ACTIVE || !matches(expectedOwner, expectedSession) || recoveredBall == null) {
            return false;
        }
        if (!recoveredBall.equals(this.ballId)) {
            this.ballId = recoveredBall;
            this.m_77762_();
        }
        return true;
    }

    public boolean isActive(UUID expectedOwner, UUID expectedSession, UUID expectedBall) {
        return this.phase == Phase.ACTIVE && matches(expectedOwner, expectedSession)
            && expectedBall != null && expectedBall.equals(this.ballId);
    }

    public boolean isActiveOwner(UUID expectedOwner) {
        return this.phase == Phase.ACTIVE && expectedOwner != null && expectedOwner.equals(this.ownerId);
    }

    /**
     * Inclusive: with a deadline of 8000, time 8000 already counts as timed out.
     */
    public boolean timedOut(long gameTime) {
        return this.phase == Phase.ACTIVE && gameTime >= this.deadlineGameTime;
    }

    public boolean preparationExpired(long gameTime) {
        // For example, a reservation made at time 500 expires from time 600 on.
        return this.phase == Phase.PREPARING && gameTime >= safeAdd(this.reservedAtGameTime, PREPARATION_TIMEOUT_TICKS);
    }

    /**
     * Succeeds only for the running owner, session and ball. It records the owner as completed
     * with the checkpoint unlocked, queues a COMPLETED return, and resets to IDLE.
     */
    public boolean complete(UUID expectedOwner, UUID expectedSession, UUID expectedBall) {
        if (!isActive(expectedOwner, expectedSession, expectedBall)) {
            return false;
        }
        this.completedPlayers.add(expectedOwner);
        this.checkpointPlayers.add(expectedOwner);
        this.pendingReturns.put(expectedOwner, AbortReason.COMPLETED);
        this.clearSession();
        this.m_77762_();
        return true;
    }

    /**
     * Records completion for any player without a session check. If that player owns the PREPARING
     * or ACTIVE session, the session also ends with a queued COMPLETED return. changed is forced
     * true there, because clearing the session is always a change. Returns whether anything
     * changed.
     */
    public boolean recordCommittedCompletion(UUID playerId) {
        if (this.phase == Phase.BLOCKED || playerId == null) {
            return false;
        }
        boolean ownedInterruptedSession = (this.phase == Phase.PREPARING || this.phase == Phase.ACTIVE)
            && playerId.equals(this.ownerId);
        boolean changed = this.completedPlayers.add(playerId);
        changed |= this.checkpointPlayers.add(playerId);
        if (ownedInterruptedSession) {
            AbortReason previous = this.pendingReturns.put(playerId, AbortReason.COMPLETED);
            changed |= previous != AbortReason.COMPLETED;
            this.clearSession();
            changed = true;
        }
        if (changed) {
            this.m_77762_();
        }
        return changed;
    }

    /**
     * Aborts only when the given player owns the PREPARING or ACTIVE session. The reason is queued
     * as that player's return.
     */
    public boolean abortOwned(UUID expectedOwner, AbortReason reason) {
        if ((this.phase != Phase.PREPARING && this.phase != Phase.ACTIVE)
            || expectedOwner == null || !expectedOwner.equals(this.ownerId) || reason == null) {
            return false;
        }
        this.pendingReturns.put(expectedOwner, reason);
        this.clearSession();
        this.m_77762_();
        return true;
    }

    /**
     * Like abortOwned, but ends the session of whoever currently owns it.
     */
    public boolean abortCurrent(AbortReason reason) {
        if ((this.phase != Phase.PREPARING && this.phase != Phase.ACTIVE)
            || this.ownerId == null || reason == null) {
            return false;
        }
        this.pendingReturns.put(this.ownerId, reason);
        this.clearSession();
        this.m_77762_();
        return true;
    }

    /**
     * Returns false for a player already recorded, or once the set holds MAX_TRACKED_PLAYERS
     * entries.
     */
    public boolean recordNeedleIssued(UUID playerId) {
        if (this.phase == Phase.BLOCKED || playerId == null
            || this.needleIssuedPlayers.contains(playerId)
            || this.needleIssuedPlayers.size() >= MAX_TRACKED_PLAYERS) {
            return false;
        }
        this.needleIssuedPlayers.add(playerId);
        this.m_77762_();
        return true;
    }

    public boolean needleIssued(UUID playerId) {
        return playerId != null && this.needleIssuedPlayers.contains(playerId);
    }

    public boolean completed(UUID playerId) {
        return playerId != null && this.completedPlayers.contains(playerId);
    }

    public boolean checkpointUnlocked(UUID playerId) {
        return playerId != null && this.checkpointPlayers.contains(playerId);
    }

    public Set<UUID> pendingReturnPlayers() {
        // A copy, so callers can iterate while markReturned removes entries.
        return Set.copyOf(this.pendingReturns.keySet());
    }

    public boolean queueReturn(UUID playerId, AbortReason reason) {
        // The size cap is checked before put, so once the queue is full even changing an existing
        // player's reason is refused. A same-reason put returns true without marking dirty.
        if (this.phase == Phase.BLOCKED || playerId == null || reason == null
            || this.pendingReturns.size() >= MAX_TRACKED_PLAYERS) {
            return false;
        }
        AbortReason previous = this.pendingReturns.put(playerId, reason);
        if (previous != reason) {
            this.m_77762_();
        }
        return true;
    }

    public Optional<AbortReason> pendingReturnReason(UUID playerId) {
        return Optional.ofNullable(this.pendingReturns.get(playerId));
    }

    /**
     * Returns false when nothing was queued for the player.
     */
    public boolean markReturned(UUID playerId) {
        if (this.phase == Phase.BLOCKED || this.pendingReturns.remove(playerId) == null) {
            return false;
        }
        this.m_77762_();
        return true;
    }

    private boolean matches(UUID expectedOwner, UUID expectedSession) {
        return expectedOwner != null && expectedSession != null
            && expectedOwner.equals(this.ownerId) && expectedSession.equals(this.sessionId);
    }

    private void clearSession() {
        this.phase = Phase.IDLE;
        this.ownerId = null;
        this.sessionId = null;
        this.ballId = null;
        this.reservedAtGameTime = 0L;
        this.deadlineGameTime = 0L;
    }

    /**
     * Saturates instead of overflowing. For example, Long.MAX_VALUE - 10 plus 6000 yields
     * Long.MAX_VALUE. The check assumes right is not negative, which holds for the two tick
     * constants used here.
     */
    private static long safeAdd(long left, long right) {
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (this.futurePayload != null) {
            return this.futurePayload.m_6426_();
        }
        tag.m_128405_("schemaVersion", CURRENT_SCHEMA_VERSION);
        tag.m_128359_("phase", this.phase.name());
        putOptionalUuid(tag, "ownerId", this.ownerId);
        putOptionalUuid(tag, "sessionId", this.sessionId);
        putOptionalUuid(tag, "ballId", this.ballId);
        tag.m_128356_("reservedAtGameTime", this.reservedAtGameTime);
        tag.m_128356_("deadlineGameTime", this.deadlineGameTime);
        tag.m_128365_("needleIssuedPlayers", saveUuidSet(this.needleIssuedPlayers));
        tag.m_128365_("completedPlayers", saveUuidSet(this.completedPlayers));
        tag.m_128365_("checkpointPlayers", saveUuidSet(this.checkpointPlayers));
        ListTag returns = new ListTag();
        this.pendingReturns.entrySet().stream().limit(MAX_TRACKED_PLAYERS).forEach(entry -> {
            CompoundTag value = new CompoundTag();
            value.m_128362_("playerId", entry.getKey());
            value.m_128359_("reason", entry.getValue().name());
            returns.add(value);
        });
        tag.m_128365_("pendingReturns", returns);
        return tag;
    }

    static FloorOneBallTestSavedData load(CompoundTag tag) {
        FloorOneBallTestSavedData data = new FloorOneBallTestSavedData();
        // If the version check fails, the stored version is taken as 0. Negative versions are also
        // raised to 0, so both load as the current schema.
        int storedVersion = tag.m_128425_("schemaVersion", 99)
            ? Math.max(0, tag.m_128451_("schemaVersion")) : 0;
        // Newer data is not parsed: it is kept whole and the instance is blocked so it cannot be
        // overwritten.
        if (storedVersion > CURRENT_SCHEMA_VERSION) {
            data.schemaVersion = storedVersion;
            data.phase = Phase.BLOCKED;
            data.futurePayload = tag.m_6426_();
            return data;
        }

        data.schemaVersion = CURRENT_SCHEMA_VERSION;
        // A blank phase loads as IDLE. An unknown name loads as BLOCKED with no saved payload, so
        // the next save writes current state with phase BLOCKED.
        data.phase = readPhase(tag.m_128461_("phase"));
        data.ownerId = readOptionalUuid(tag, "ownerId");
        data.sessionId = readOptionalUuid(tag, "sessionId");
        data.ballId = readOptionalUuid(tag, "ballId");
        // Negative stored times are raised to 0.
        data.reservedAtGameTime = Math.max(0L, tag.m_128454_("reservedAtGameTime"));
        data.deadlineGameTime = Math.max(0L, tag.m_128454_("deadlineGameTime"));
        loadUuidSet(tag, "needleIssuedPlayers", data.needleIssuedPlayers);
        loadUuidSet(tag, "completedPlayers", data.completedPlayers);
        loadUuidSet(tag, "checkpointPlayers", data.checkpointPlayers);

        // Entries without a playerId are skipped. An unknown reason name is kept as INVALID_STATE,
        // so that player is still queued for return.
        ListTag returns = tag.m_128437_("pendingReturns", 10);
        for (int index = 0; index < returns.size()
            && data.pendingReturns.size() < MAX_TRACKED_PLAYERS; index++) {
            CompoundTag value = returns.m_128728_(index);
            if (value.m_128403_("playerId")) {
                try {
                    data.pendingReturns.put(
                        value.m_128342_("playerId"), AbortReason.valueOf(value.m_128461_("reason")));
                } catch (IllegalArgumentException ignored) {
                    data.pendingReturns.put(value.m_128342_("playerId"), AbortReason.INVALID_STATE);
                }
            }
        }

        // A session is malformed if it is PREPARING or ACTIVE without an owner or session id, or
        // ACTIVE without a ball. If the owner is known, they are queued with INVALID_STATE, and
        // the session is reset to IDLE.
        boolean malformedReservation = (data.phase == Phase.PREPARING || data.phase == Phase.ACTIVE)
            && (data.ownerId == null || data.sessionId == null
                || data.phase == Phase.ACTIVE && data.ballId == null);
        if (malformedReservation) {
            if (data.ownerId != null) {
                data.pendingReturns.put(data.ownerId, AbortReason.INVALID_STATE);
            }
            data.clearSession();
        }
        return data;
    }

    private static Phase readPhase(String raw) {
        if (raw == null || raw.isBlank()) {
            return Phase.IDLE;
        }
        try {
            return Phase.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return Phase.BLOCKED;
        }
    }

    /**
     * A null value removes the key, so a stale value already in the passed tag does not survive
     * the save.
     */
    private static void putOptionalUuid(CompoundTag tag, String key, @Nullable UUID value) {
        if (value == null) {
            tag.m_128473_(key);
        } else {
            tag.m_128362_(key, value);
        }
    }

    private static @Nullable UUID readOptionalUuid(CompoundTag tag, String key) {
        return tag.m_128403_(key) ? tag.m_128342_(key) : null;
    }

    private static net.minecraft.nbt.ListTag saveUuidSet(Set<UUID> values) {
        net.minecraft.nbt.ListTag result = new net.minecraft.nbt.ListTag();
        values.stream().limit(MAX_TRACKED_PLAYERS)
            .map(UUID::toString)
            .map(StringTag::m_129297_)
            .forEach(result::add);
        return result;
    }

    /**
     * Strings that are not valid UUIDs are skipped, and reading stops once the destination holds
     * MAX_TRACKED_PLAYERS entries.
     */
    private static void loadUuidSet(CompoundTag source, String key, Set<UUID> destination) {
        net.minecraft.nbt.ListTag values = source.m_128437_(key, 8);
        for (int index = 0; index < values.size() && destination.size() < MAX_TRACKED_PLAYERS; index++) {
            try {
                destination.add(UUID.fromString(values.m_128778_(index)));
            } catch (IllegalArgumentException ignored) {
                // Ignore malformed identity records.
            }
        }
    }

    /**
     * IDLE has no session, PREPARING is reserved before a ball exists, and ACTIVE has a ball and
     * deadline. BLOCKED refuses every change.
     */
    public enum Phase {
        IDLE,
        PREPARING,
        ACTIVE,
        BLOCKED
    }

    public enum ReservationStatus {
        RESERVED,
        ALREADY_OWNED,
        BUSY,
        BLOCKED
    }

    public enum AbortReason {
        COMPLETED,
        TIMEOUT,
        DEATH,
        LOGOUT,
        RESTART_RECOVERY,
        LEFT_ARENA,
        INVALID_STATE,
        START_FAILURE
    }

    /**
     * sessionId is null for BUSY and BLOCKED, is the existing id for ALREADY_OWNED, and is the new
     * id for RESERVED.
     */
    public record Reservation(ReservationStatus status, @Nullable UUID sessionId) {
    }
}
