/*
 * Keeps the newest skill state snapshot and the latest skill use result in two atomic references,
 * written through acceptState and acceptResult and read through latest and pollResult. acceptState
 * drops stale revisions for the same player, and when an update arrives with empty definitions it
 * carries the previous definitions over; pollResult hands each result out once.
 */
package br.com.zalrerix.tog.skill;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/** GUI-free holder for the latest received skill state and skill use result. */
public final class SkillClientInbox {
    private static final AtomicReference<SkillStateSnapshot> LATEST = new AtomicReference<>();
    private static final AtomicReference<SkillUseResult> RESULT = new AtomicReference<>();

    private SkillClientInbox() {
    }

    public static void acceptState(SkillStateSnapshot incoming) {
        // updateAndGet may rerun this function under contention, so it only builds a value and has
        // no side effects.
        LATEST.updateAndGet(current -> {
            // For the same player a lower revision is ignored, so current 5 with incoming 4 keeps
            // 5. An equal revision replaces the current one, and a different player always
            // replaces it.
            if (current != null && current.playerId().equals(incoming.playerId())
                    && incoming.revision() < current.revision()) {
                return current;
            }
            if (incoming.definitions().isEmpty() && current != null
                    && current.playerId().equals(incoming.playerId())) {
                // Updates without definitions keep the previously received catalog.
                return new SkillStateSnapshot(
                        incoming.playerId(), incoming.revision(), incoming.shinsoo(), incoming.maxShinsoo(),
                        incoming.stamina(), incoming.maxStamina(), incoming.rank(), incoming.generalXp(),
                        incoming.attributes(), incoming.unspentAttributePoints(), incoming.storyStage(),
                        incoming.primaryPosition(), incoming.secondaryPosition(), incoming.lineageId(),
                        incoming.innateGiftIds(), incoming.shinsooQualityId(), incoming.positionXp(),
                        incoming.unlocked(), incoming.loadout(), incoming.cooldownRemaining(),
                        current.definitions());
            }
            // A first snapshot, another player's snapshot, or one carrying definitions is stored
            // as received, even if its definitions are empty.
            return incoming;
        });
    }

    public static void acceptResult(SkillUseResult result) {
        RESULT.set(result);
    }

    public static Optional<SkillStateSnapshot> latest() {
        return Optional.ofNullable(LATEST.get());
    }

    public static Optional<SkillUseResult> pollResult() {
        // getAndSet(null) clears the slot, so each result is returned by at most one poll, and a
        // result set twice before polling loses the first.
        return Optional.ofNullable(RESULT.getAndSet(null));
    }

    /**
     * After this, the next acceptState stores its snapshot as received, without carried-over
     * definitions.
     */
    public static void clear() {
        LATEST.set(null);
        RESULT.set(null);
    }
}
