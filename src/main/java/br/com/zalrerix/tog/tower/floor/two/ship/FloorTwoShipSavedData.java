/*
 * Tracks one floor-two ship battle's story progress per player in world saved data: who joined,
 * boarded, was briefed, spoke to which regulars, was cleared for the sea or sent back to retry,
 * and the final return. ensureBattle must run first; it sets the battle and admits at most three
 * participants, and the per-player mutators refuse anyone outside that list. Each mutator marks
 * the data dirty when a set changes and returns whether the requested state now holds. Data saved
 * by a newer schema blocks every mutation and is written back unchanged.
 */
package br.com.zalrerix.tog.tower.floor.two.ship;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class FloorTwoShipSavedData extends SavedData {
    /**
     * Written as dataVersion on save. On load, stored versions below 2 get the briefing migration,
     * and versions above this value are kept as future data.
     */
    public static final int DATA_VERSION = 3;
    /**
     * Also caps every stored set and the regularMasks list on both load and save.
     */
    public static final int MAX_PARTICIPANTS = 3;
    public static final int REQUIRED_REGULAR_CONVERSATIONS = 5;
    public static final int REGULAR_COUNT = 8;

    /**
     * Equals 255, one bit for each regular slot 0 to 7; masks are ANDed with it so that stray high
     * bits from saved data are ignored.
     */
    private static final int VALID_REGULAR_MASK = (1 << REGULAR_COUNT) - 1;
    private static final String DATA_NAME = "tog_ascension_floor_two_ship_story";

    /**
     * Insertion-ordered sets keep the order in which players were added, and that order decides
     * which entries survive the three-entry cap on save and load.
     */
    private final LinkedHashSet<UUID> participants = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> boardingRequested = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> aboard = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> shinsooAuthorized = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> seaAuthorized = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> retryPending = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> finalReturnPending = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> finalArrived = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> finalDebriefed = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> evankhellBriefed = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> khunSpoken = new LinkedHashSet<>();
    /**
     * Per-participant bitmask of the regular slots already spoken to; ensureBattle and load give
     * every participant an entry, starting at 0.
     */
    private final LinkedHashMap<UUID, Integer> regularMasks = new LinkedHashMap<>();

    /**
     * Only load raises this above DATA_VERSION, so blocked() stays true for the whole lifetime of
     * an instance built from newer data.
     */
    private int schemaVersion = DATA_VERSION;
    /**
     * Null means no battle is set, and canMutatePlayer then refuses every player.
     */
    @Nullable
    private UUID battleId;
    // Data written by a newer schema is kept untouched and saved back as-is.
    @Nullable
    private CompoundTag preservedFutureData;

    private FloorTwoShipSavedData() {
    }

    private FloorTwoShipSavedData(CompoundTag tag) {
        load(tag);
    }

    public static FloorTwoShipSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                FloorTwoShipSavedData::new,
                FloorTwoShipSavedData::new,
                DATA_NAME);
    }

    /**
     * Builds an instance straight from a tag without going through world storage.
     */
    static FloorTwoShipSavedData loadForVerification(CompoundTag tag) {
        return new FloorTwoShipSavedData(tag);
    }

    public boolean blocked() {
        return schemaVersion > DATA_VERSION;
    }

    /**
     * A different battle id wipes all state before it is adopted; the same id keeps progress and
     * only adds new participants. Players beyond the third are skipped without notice. Example:
     * battle A with {p1, p2}, then ensureBattle(A, [p2, p3, p4]) adds p3, skips p4 and returns
     * true.
     */
    public boolean ensureBattle(UUID requestedBattleId, Collection<UUID> requestedParticipants) {
        if (blocked() || requestedBattleId == null || requestedParticipants == null) {
            return false;
        }
        boolean changed = false;
        // Also counts as a change when no battle is set yet, because the requested id is never
        // equal to null.
        if (!requestedBattleId.equals(battleId)) {
            clearState();
            battleId = requestedBattleId;
            changed = true;
        }
        for (UUID playerId : requestedParticipants) {
            if (playerId != null && participants.size() < MAX_PARTICIPANTS) {
                changed |= participants.add(playerId);
                regularMasks.putIfAbsent(playerId, 0);
            }
        }
        if (changed) {
            m_77762_();
        }
        // True on every path that reaches here, since a differing battleId was replaced by the
        // requested id above.
        return requestedBattleId.equals(battleId);
    }

    /**
     * Returns true in every allowed case. A player already aboard skips the add through
     * short-circuiting but still marks dirty; a new request is recorded and marked dirty; a
     * repeated request returns true without marking dirty.
     */
    public boolean requestBoarding(UUID playerId) {
        if (!canMutatePlayer(playerId)) {
            return false;
        }
        if (!aboard.contains(playerId) && !boardingRequested.add(playerId)) {
            return boardingRequested.contains(playerId);
        }
        m_77762_();
        return true;
    }

    /**
     * Moves a player from requested to aboard, and works without a prior request.
     */
    public boolean markAboard(UUID playerId) {
        if (!canMutatePlayer(playerId)) {
            return false;
        }
        boolean changed = boardingRequested.remove(playerId);
        changed |= aboard.add(playerId);
        if (changed) {
            m_77762_();
        }
        return aboard.contains(playerId);
    }

    public boolean authorizeShinsoo(UUID playerId) {
        if (!canMutatePlayer(playerId) || !aboard.contains(playerId)) {
            return false;
        }
        if (shinsooAuthorized.add(playerId)) {
            m_77762_();
        }
        return shinsooAuthorized.contains(playerId);
    }

    /**
     * Unlike authorizeShinsoo, this does not require the player to be aboard.
     */
    public boolean grandfatherShinsooParticipant(UUID playerId) {
        if (!canMutatePlayer(playerId)) {
            return false;
        }
        if (shinsooAuthorized.add(playerId)) {
            m_77762_();
        }
        return shinsooAuthorized.contains(playerId);
    }

    public boolean markEvankhellBriefed(UUID playerId) {
        if (!canMutatePlayer(playerId) || !aboard.contains(playerId)) {
            return false;
        }
        if (evankhellBriefed.add(playerId)) {
            m_77762_();
        }
        return evankhellBriefed.contains(playerId);
    }

    /**
     * Sets bit slot in the player's mask, with slot limited to 0 to 7. Example: mask 0b101 with
     * slot 1 becomes 0b111 and marks dirty, while slot 0 again leaves it unchanged.
     */
    public boolean markRegularSpoken(UUID playerId, int slot) {
        if (!canMutatePlayer(playerId) || !aboard.contains(playerId)
                || slot < 0 || slot >= REGULAR_COUNT) {
            return false;
        }
        // Masking before the comparison means only a new valid bit counts as a change.
        int before = regularMasks.getOrDefault(playerId, 0) & VALID_REGULAR_MASK;
        int after = before | (1 << slot);
        if (after != before) {
            regularMasks.put(playerId, after);
            m_77762_();
        }
        return (regularMasks.getOrDefault(playerId, 0) & (1 << slot)) != 0;
    }

    /**
     * Requires the player to be aboard, briefed by Evankhell and to have spoken to at least five
     * of the eight regulars. Granting this also clears a pending retry, so a player sent back by
     * requireRetry becomes ready again by meeting the same conditions.
     */
    public boolean authorizeSea(UUID playerId) {
        if (!canMutatePlayer(playerId) || !aboard.contains(playerId)
                || !evankhellBriefed.contains(playerId)
                || conversationCount(playerId) < REQUIRED_REGULAR_CONVERSATIONS) {
            return false;
        }
        boolean changed = retryPending.remove(playerId);
        changed |= seaAuthorized.add(playerId);
        if (changed) {
            m_77762_();
        }
        // Matches readyForSea.
        return seaAuthorized.contains(playerId) && !retryPending.contains(playerId);
    }

    public boolean markKhunSpoken(UUID playerId) {
        if (!canMutatePlayer(playerId) || !aboard.contains(playerId)) {
            return false;
        }
        if (khunSpoken.add(playerId)) {
            m_77762_();
        }
        return khunSpoken.contains(playerId);
    }

    /**
     * Same shape as requestBoarding, with finalArrived in place of aboard: an arrived player
     * returns true and marks dirty without adding a request.
     */
    public boolean requestFinalReturn(UUID playerId) {
        if (!canMutatePlayer(playerId)) {
            return false;
        }
        if (!finalArrived.contains(playerId) && !finalReturnPending.add(playerId)) {
            return finalReturnPending.contains(playerId);
        }
        m_77762_();
        return true;
    }

    /**
     * Clears the pending final return and puts the player both aboard and in finalArrived; no
     * prior request is needed.
     */
    public boolean markFinalAboard(UUID playerId) {
        if (!canMutatePlayer(playerId)) {
            return false;
        }
        boolean changed = finalReturnPending.remove(playerId);
        changed |= aboard.add(playerId);
        changed |= finalArrived.add(playerId);
        if (changed) {
            m_77762_();
        }
        return finalArrived.contains(playerId);
    }

    public boolean markFinalDebriefed(UUID playerId) {
        // Requires arrival, which matches the load rule that finalDebriefed holds only ids that
        // are also in finalArrived.
        if (!canMutatePlayer(playerId) || !finalArrived.contains(playerId)) {
            return false;
        }
        if (finalDebriefed.add(playerId)) {
            m_77762_();
        }
        return finalDebriefed.contains(playerId);
    }

    /**
     * Moves a participant straight to sea readiness: aboard, Shinsoo and sea authorized, briefed,
     * retry cleared, and all eight regular bits set (mask 255). The boarding request is dropped,
     * while khunSpoken and final-return state are left alone, so the return is true for any
     * participant when not blocked.
     */
    public boolean grandfatherSeaParticipant(UUID playerId) {
        if (!canMutatePlayer(playerId)) {
            return false;
        }
        boolean changed = boardingRequested.remove(playerId);
        changed |= aboard.add(playerId);
        changed |= shinsooAuthorized.add(playerId);
        changed |= retryPending.remove(playerId);
        changed |= seaAuthorized.add(playerId);
        changed |= evankhellBriefed.add(playerId);
        int allSpoken = VALID_REGULAR_MASK;
        if (regularMasks.getOrDefault(playerId, 0) != allSpoken) {
            regularMasks.put(playerId, allSpoken);
            changed = true;
        }
        if (changed) {
            m_77762_();
        }
        return readyForSea(playerId);
    }

    /**
     * Sends each listed participant back: sea authorization is removed, a retry is flagged and the
     * player is put aboard. Ids that are not participants are skipped. Returns whether anything
     * changed, so repeating the same call returns false.
     */
    public boolean requireRetry(Collection<UUID> playerIds) {
        if (blocked() || playerIds == null) {
            return false;
        }
        boolean changed = false;
        for (UUID playerId : playerIds) {
            if (!participants.contains(playerId)) {
                continue;
            }
            changed |= seaAuthorized.remove(playerId);
            changed |= retryPending.add(playerId);
            changed |= aboard.add(playerId);
        }
        if (changed) {
            m_77762_();
        }
        return changed;
    }

    public boolean containsParticipant(UUID playerId) {
        return participants.contains(playerId);
    }

    public boolean boardingRequested(UUID playerId) {
        return boardingRequested.contains(playerId);
    }

    public boolean aboard(UUID playerId) {
        return aboard.contains(playerId);
    }

    public boolean readyForShinsoo(UUID playerId) {
        return shinsooAuthorized.contains(playerId);
    }

    public boolean retryPending(UUID playerId) {
        return retryPending.contains(playerId);
    }

    public boolean finalReturnPending(UUID playerId) {
        return finalReturnPending.contains(playerId);
    }

    public boolean finalArrived(UUID playerId) {
        return finalArrived.contains(playerId);
    }

    public boolean finalDebriefed(UUID playerId) {
        return finalDebriefed.contains(playerId);
    }

    public boolean hasEvankhellBriefing(UUID playerId) {
        return evankhellBriefed.contains(playerId);
    }

    /**
     * Retry overrides authorization: a player in both sets is not ready.
     */
    public boolean readyForSea(UUID playerId) {
        return seaAuthorized.contains(playerId) && !retryPending.contains(playerId);
    }

    /**
     * Counts the set bits within the valid mask; for example, mask 0b10110 gives 3.
     */
    public int conversationCount(UUID playerId) {
        return Integer.bitCount(regularMasks.getOrDefault(playerId, 0) & VALID_REGULAR_MASK);
    }

    public boolean hasSpokenToRegular(UUID playerId, int slot) {
        // The range check runs before the shift because an int shift uses only the low five bits
        // of slot, so slot 33 would otherwise test bit 1.
        return slot >= 0 && slot < REGULAR_COUNT
                && (regularMasks.getOrDefault(playerId, 0) & (1 << slot)) != 0;
    }

    public boolean hasSpokenToKhun(UUID playerId) {
        return khunSpoken.contains(playerId);
    }

    /**
     * The loop collects slots in ascending order, but Set.copyOf returns an unmodifiable set with
     * no guaranteed iteration order.
     */
    public Set<Integer> spokenRegularSlots(UUID playerId) {
        LinkedHashSet<Integer> slots = new LinkedHashSet<>();
        int mask = regularMasks.getOrDefault(playerId, 0) & VALID_REGULAR_MASK;
        for (int slot = 0; slot < REGULAR_COUNT; slot++) {
            if ((mask & (1 << slot)) != 0) {
                slots.add(slot);
            }
        }
        return Set.copyOf(slots);
    }

    public Set<UUID> participants() {
        return Set.copyOf(participants);
    }

    /**
     * Applies the same rule as readyForSea to the whole set: sea-authorized players minus those
     * awaiting a retry.
     */
    public Set<UUID> authorizedParticipants() {
        LinkedHashSet<UUID> result = new LinkedHashSet<>(seaAuthorized);
        result.removeAll(retryPending);
        return Set.copyOf(result);
    }

    @Nullable
    public UUID battleId() {
        return battleId;
    }

    /**
     * Gate shared by every per-player mutator: the data is not blocked, a battle is set and the id
     * is an admitted participant.
     */
    private boolean canMutatePlayer(UUID playerId) {
        return !blocked() && battleId != null && playerId != null
                && participants.contains(playerId);
    }

    /**
     * Leaves schemaVersion and preservedFutureData alone.
     */
    private void clearState() {
        battleId = null;
        participants.clear();
        boardingRequested.clear();
        aboard.clear();
        shinsooAuthorized.clear();
        seaAuthorized.clear();
        retryPending.clear();
        finalReturnPending.clear();
        finalArrived.clear();
        finalDebriefed.clear();
        evankhellBriefed.clear();
        khunSpoken.clear();
        regularMasks.clear();
    }

    /**
     * A missing or non-numeric dataVersion reads as 0 and negative values are clamped to 0, so
     * untagged data is treated as the oldest schema.
     */
    private void load(CompoundTag tag) {
        // 99 = any numeric tag type
        int storedVersion = tag.m_128425_("dataVersion", 99)
                ? Math.max(0, tag.m_128451_("dataVersion")) : 0;
        // Newer data keeps a copy of the whole tag and stops parsing, so every field stays empty
        // and the copy is what gets saved.
        if (storedVersion > DATA_VERSION) {
            schemaVersion = storedVersion;
            preservedFutureData = tag.m_6426_();
            return;
        }
        schemaVersion = DATA_VERSION;
        battleId = tag.m_128403_("battleId") ? tag.m_128342_("battleId") : null;
        // 10 = compound tag type
        readUuidSet(tag.m_128437_("participants", 10), participants);
        readUuidSet(tag.m_128437_("boardingRequested", 10), boardingRequested);
        readUuidSet(tag.m_128437_("aboard", 10), aboard);
        readUuidSet(tag.m_128437_("shinsooAuthorized", 10), shinsooAuthorized);
        readUuidSet(tag.m_128437_("seaAuthorized", 10), seaAuthorized);
        readUuidSet(tag.m_128437_("retryPending", 10), retryPending);
        readUuidSet(tag.m_128437_("finalReturnPending", 10), finalReturnPending);
        readUuidSet(tag.m_128437_("finalArrived", 10), finalArrived);
        readUuidSet(tag.m_128437_("finalDebriefed", 10), finalDebriefed);
        readUuidSet(tag.m_128437_("evankhellBriefed", 10), evankhellBriefed);
        readUuidSet(tag.m_128437_("khunSpoken", 10), khunSpoken);
        // Keeps at most three masks, only those whose id is a loaded participant, trimmed to eight
        // bits; a later entry with the same id overwrites an earlier one.
        ListTag masks = tag.m_128437_("regularMasks", 10);
        for (int index = 0; index < masks.size() && regularMasks.size() < MAX_PARTICIPANTS; index++) {
            CompoundTag value = masks.m_128728_(index);
            if (value.m_128403_("id") && participants.contains(value.m_128342_("id"))) {
                regularMasks.put(value.m_128342_("id"), value.m_128451_("mask") & VALID_REGULAR_MASK);
            }
        }
        // Drops any id that is not a participant, so every per-player set holds only admitted
        // players.
        boardingRequested.retainAll(participants);
        aboard.retainAll(participants);
        shinsooAuthorized.retainAll(participants);
        seaAuthorized.retainAll(participants);
        retryPending.retainAll(participants);
        finalReturnPending.retainAll(participants);
        finalArrived.retainAll(participants);
        finalDebriefed.retainAll(participants);
        // Debriefing requires arrival, and an arrived player has no pending return, matching
        // markFinalDebriefed and markFinalAboard.
        finalDebriefed.retainAll(finalArrived);
        finalArrived.forEach(finalReturnPending::remove);
        evankhellBriefed.retainAll(participants);
        khunSpoken.retainAll(participants);
        // A pending retry overrides sea authorization, the same state requireRetry leaves behind.
        retryPending.forEach(seaAuthorized::remove);
        // For stored versions 0 and 1, anyone sea-authorized or awaiting a retry is added to
        // evankhellBriefed, since authorizeSea requires the briefing. Both sets are needed because
        // retry players were just removed from seaAuthorized, and marking dirty makes the migrated
        // state get saved.
        if (storedVersion < 2) {
            boolean migrated = evankhellBriefed.addAll(seaAuthorized);
            migrated |= evankhellBriefed.addAll(retryPending);
            if (migrated) {
                m_77762_();
            }
        }
        // Every participant gets a mask entry, 0 when none was stored.
        participants.forEach(id -> regularMasks.putIfAbsent(id, 0));
        // A battle id with no participants, or participants without a battle, ends up fully
        // cleared.
        if (battleId == null || participants.isEmpty()) {
            clearState();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Blocked data returns a copy of the preserved tag in place of the passed one, so newer
        // fields survive a save.
        if (blocked() && preservedFutureData != null) {
            return preservedFutureData.m_6426_();
        }
        // Data loaded from an older schema is written back at the current version, so the briefing
        // migration runs only once.
        tag.m_128405_("dataVersion", DATA_VERSION);
        if (battleId != null) {
            tag.m_128362_("battleId", battleId);
        }
        tag.m_128365_("participants", writeUuidSet(participants));
        tag.m_128365_("boardingRequested", writeUuidSet(boardingRequested));
        tag.m_128365_("aboard", writeUuidSet(aboard));
        tag.m_128365_("shinsooAuthorized", writeUuidSet(shinsooAuthorized));
        tag.m_128365_("seaAuthorized", writeUuidSet(seaAuthorized));
        tag.m_128365_("retryPending", writeUuidSet(retryPending));
        tag.m_128365_("finalReturnPending", writeUuidSet(finalReturnPending));
        tag.m_128365_("finalArrived", writeUuidSet(finalArrived));
        tag.m_128365_("finalDebriefed", writeUuidSet(finalDebriefed));
        tag.m_128365_("evankhellBriefed", writeUuidSet(evankhellBriefed));
        tag.m_128365_("khunSpoken", writeUuidSet(khunSpoken));
        ListTag masks = new ListTag();
        // The limit matches the three-entry cap on read.
        regularMasks.entrySet().stream().limit(MAX_PARTICIPANTS).forEach(entry -> {
            CompoundTag value = new CompoundTag();
            value.m_128362_("id", entry.getKey());
            value.m_128405_("mask", entry.getValue() & VALID_REGULAR_MASK);
            masks.add(value);
        });
        tag.m_128365_("regularMasks", masks);
        return tag;
    }

    /**
     * Stops once output holds three ids and skips entries without an id; duplicates do not count
     * toward the cap, so [a, a, b, c, d] yields {a, b, c}.
     */
    private static void readUuidSet(ListTag values, Set<UUID> output) {
        for (int index = 0; index < values.size() && output.size() < MAX_PARTICIPANTS; index++) {
            CompoundTag value = values.m_128728_(index);
            if (value.m_128403_("id")) {
                output.add(value.m_128342_("id"));
            }
        }
    }

    /**
     * Wraps each id in a compound under "id", the shape readUuidSet reads back.
     */
    private static ListTag writeUuidSet(Set<UUID> values) {
        ListTag result = new ListTag();
        values.stream().limit(MAX_PARTICIPANTS).forEach(id -> {
            CompoundTag value = new CompoundTag();
            value.m_128362_("id", id);
            result.add(value);
        });
        return result;
    }
}
