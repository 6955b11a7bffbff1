/*
 * Runs a self-check of the second-floor Shinsoo barrier trial and returns every failed expectation
 * as a message. verify calls three groups in a fixed order, and each group appends to one shared
 * failure list through require, so a failing group never stops the others. The pressure group
 * probes FloorTwoShinsooPressurePolicy and related static helpers with constant inputs. The
 * saved-data group drives FloorTwoShinsooTestSavedData objects through phases, a tag round trip
 * and schema versions. The profile group feeds RegularEntity's per-UUID profiles into the same
 * policy.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.block.ShinsooBarrierBlock;
import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoShinsooPressurePolicy.PressureResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public final class FloorTwoShinsooBarrierVerifier {
    /**
     * Tolerance for closeTo and slack for the monotonic sweep; weights such as 0.45 and 0.10 are
     * not exact binary fractions, so differences of aptitudes would fail an exact equality test.
     */
    private static final double EPSILON = 1.0E-6;

    private FloorTwoShinsooBarrierVerifier() {
    }

    /**
     * Every group gets the same list, so the result is valid only when no group added a message.
     */
    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        verifyPressureCurve(failures);
        verifySavedData(failures);
        verifyDeterministicRegularProfiles(failures);
        return new Verification(failures.isEmpty(), failures);
    }

    private static void verifyPressureCurve(List<String> failures) {
        // Six and sixteen are the ends of the legal profile range that validProfile also enforces.
        PressureResult worst = FloorTwoShinsooPressurePolicy.evaluate(6, 6, 6, 6, 6, false, false);
        PressureResult strongest = FloorTwoShinsooPressurePolicy.evaluate(16, 16, 16, 16, 16, false, false);
        // The weights sum to 1.0, so five 6s give aptitude 6.0. That is below the 7.25 entry
        // threshold, so movement is 0 and the interval is round(40 + 60) = 100 ticks, inside
        // 60..240.
        require(closeTo(worst.aptitude(), 6.0) && worst.blocksEntry()
                        && closeTo(worst.movementScale(), 0.0)
                        && closeTo(worst.damageAmount(), 1.0F)
                        && worst.damageIntervalTicks() >= 60 && worst.damageIntervalTicks() <= 240,
                "the worst legal profile is not blocked with bounded half-heart pressure", failures);
        // Five 16s give aptitude 16.0; performance (16 - 7.25) / 10.75 ≈ 0.814 yields a scale near
        // 0.08 + 0.814 × 0.92 ≈ 0.829, above the blocked 0.0 and under 1.0.
        require(strongest.canEnter() && strongest.movementScale() > worst.movementScale()
                        && strongest.movementScale() <= 1.0,
                "the strongest legal profile does not traverse faster within the movement bound", failures);

        // Aptitude is linear in each attribute, so raising one from the baseline 10 by a single
        // point isolates its weight. The argument order is vitality, willpower, capacity, control,
        // resistance, and the changed position decides which weight is measured.
        PressureResult baseline = FloorTwoShinsooPressurePolicy.evaluate(10, 10, 10, 10, 10, false, false);
        PressureResult resistanceUp = FloorTwoShinsooPressurePolicy.evaluate(10, 10, 10, 10, 11, false, false);
        PressureResult willUp = FloorTwoShinsooPressurePolicy.evaluate(10, 11, 10, 10, 10, false, false);
        PressureResult controlUp = FloorTwoShinsooPressurePolicy.evaluate(10, 10, 10, 11, 10, false, false);
        PressureResult capacityUp = FloorTwoShinsooPressurePolicy.evaluate(10, 10, 11, 10, 10, false, false);
        PressureResult vitalityUp = FloorTwoShinsooPressurePolicy.evaluate(11, 10, 10, 10, 10, false, false);
        require(closeTo(resistanceUp.aptitude() - baseline.aptitude(), 0.45)
                        && closeTo(willUp.aptitude() - baseline.aptitude(), 0.20)
                        && closeTo(controlUp.aptitude() - baseline.aptitude(), 0.15)
                        && closeTo(capacityUp.aptitude() - baseline.aptitude(), 0.10)
                        && closeTo(vitalityUp.aptitude() - baseline.aptitude(), 0.10),
                "pressure aptitude weights drifted from RES/WILL/CONTROL/CAP/VIT contract", failures);

        // Sweeps each of the five argument positions across 6..16 with the others held at 10.
        // Aptitude and movement must never fall, and the integer interval must never shorten, as
        // one attribute rises.
        for (int attribute = 0; attribute < 5; attribute++) {
            PressureResult previous = null;
            for (int value = 6; value <= 16; value++) {
                int[] values = new int[]{10, 10, 10, 10, 10};
                values[attribute] = value;
                PressureResult current = FloorTwoShinsooPressurePolicy.evaluate(values[0], values[1],
                        values[2], values[3], values[4], false, false);
                // The first value has nothing to compare with, so only consecutive pairs are
                // checked; each failing step adds its own message, so one broken attribute can add
                // several.
                if (previous != null) {
                    require(current.aptitude() + EPSILON >= previous.aptitude()
                                    && current.movementScale() + EPSILON >= previous.movementScale()
                                    && current.damageIntervalTicks() >= previous.damageIntervalTicks(),
                            "pressure curve is not monotonic for relevant attribute " + attribute, failures);
                }
                previous = current;
            }
        }

        // The gift adds a flat 2.0, lifting the worst profile from 6.0 to 8.0, past the 7.25
        // threshold, with movement about 0.08 + (0.75 / 10.75) × 0.92 ≈ 0.144.
        PressureResult gifted = FloorTwoShinsooPressurePolicy.evaluate(6, 6, 6, 6, 6, true, false);
        require(closeTo(gifted.aptitude() - worst.aptitude(), 2.0) && gifted.canEnter()
                        && gifted.movementScale() > worst.movementScale(),
                "exceptional Shinsoo resistance does not add exactly two aptitude points", failures);

        // All-zero attributes would block a normal entrant; the irregular flag must override that
        // with full speed, no interval and no damage, and isDamageTick must refuse even tick 1000.
        PressureResult irregular = FloorTwoShinsooPressurePolicy.evaluate(0, 0, 0, 0, 0, false, true);
        require(irregular.bypassed() && irregular.canEnter()
                        && closeTo(irregular.movementScale(), 1.0)
                        && irregular.damageIntervalTicks() == 0
                        && closeTo(irregular.damageAmount(), 0.0F)
                        && !FloorTwoShinsooPressurePolicy.isDamageTick(1_000L, irregular),
                "Irregular origin is not an absolute pressure bypass", failures);
        // For the worst profile the interval is 100, so tick 100 must damage and tick 99 must not,
        // pinning the modulo cadence.
        require(FloorTwoShinsooPressurePolicy.isDamageTick(worst.damageIntervalTicks(), worst)
                        && !FloorTwoShinsooPressurePolicy.isDamageTick(worst.damageIntervalTicks() - 1L, worst),
                "periodic pressure damage cadence is not deterministic", failures);

        // Only the shape of acceptedHorizontalStep is checked: a positive step that grows with the
        // second argument, stays under 0.85 and drops to zero for an infinite request.
        double slowAccepted = FloorTwoShinsooTestService.acceptedHorizontalStep(5.0D, 0.1D);
        double fastAccepted = FloorTwoShinsooTestService.acceptedHorizontalStep(5.0D, 0.9D);
        require(slowAccepted > 0.0D && slowAccepted < fastAccepted && fastAccepted < 0.85D
                        && FloorTwoShinsooTestService.acceptedHorizontalStep(Double.POSITIVE_INFINITY, 1.0D) == 0.0D,
                "server-authoritative position clamping is absent, non-monotonic, or unbounded", failures);
        // An empty list makes every attribute 0, so aptitude 0 is below entry and the result must
        // block.
        require(FloorTwoShinsooPressurePolicy.evaluate(List.of(), false, false).blocksEntry(),
                "missing attribute data does not fail closed", failures);

        // Indices 0 and 5 are opposite corners of the grid; each checked coordinate differs by
        // exactly 5 between them, giving six blocks per side.
        BlockPos frontBottom = FloorTwoShinsooTestService.barrierBlockPosition(0, 0, 0);
        BlockPos backTop = FloorTwoShinsooTestService.barrierBlockPosition(0, 5, 5);
        net.minecraft.world.level.block.Block barrierBlock =
                TogRegistries.SHINSOO_BARRIER.get();
        require(frontBottom.m_123343_() == -8 && backTop.m_123343_() == -13
                        && frontBottom.m_123342_() == FloorTwoBlueprint.SHINSOO_BARRIER_CENTER.m_123342_()
                        && backTop.m_123342_() == FloorTwoBlueprint.SHINSOO_BARRIER_CENTER.m_123342_() + 5,
                "visible Shinsoo block volume is no longer exactly 6x6 across its traversal section",
                failures);
        // The block must be the barrier type, registered under the id from TogAscension.id, and
        // the final chained query on its default state against an empty getter at the origin must
        // return true.
        require(barrierBlock instanceof ShinsooBarrierBlock
                        && TogAscension.id("shinsoo_barrier").equals(BuiltInRegistries.f_256975_.m_7981_(barrierBlock))
                        && barrierBlock.m_49966_().m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)
                        .m_83281_(),
                "D053 barrier is unregistered, invisible-by-contract, or physically collidable", failures);
        // Only 99 and 99 with the flag set may pass; moving either count by one or clearing the
        // flag must fail, catching off-by-one bounds in both directions.
        require(FloorTwoShinsooTestService.hallCompositionReady(99, 99, true)
                        && !FloorTwoShinsooTestService.hallCompositionReady(99, 98, true)
                        && !FloorTwoShinsooTestService.hallCompositionReady(100, 99, true)
                        && !FloorTwoShinsooTestService.hallCompositionReady(99, 99, false),
                "D053 can advance without the exact materialized 99 Regulars plus committed Khun replacement",
                failures);
        // Both argument values must return true.
        require(FloorTwoShinsooTestService.originAllowsKhunCarry(false)
                        && FloorTwoShinsooTestService.originAllowsKhunCarry(true),
                "Khun's suitcase route is not available to both Towerborns and Irregulars", failures);
        // The wait position itself must be left alone, while a point a million blocks away must be
        // normalized.
        require(!FloorTwoKhunController.shouldNormalizeToWait(Vec3.m_82539_(FloorTwoBlueprint.KHUN_WAIT_POSITION))
                        && FloorTwoKhunController.shouldNormalizeToWait(new Vec3(1_000_000.0D, 0.0D, 1_000_000.0D)),
                "canonical Khun position normalization does not preserve the hall or repair escape", failures);
    }

    private static void verifySavedData(List<String> failures) {
        // Fixed UUIDs keep every run reproducible and let restored values be compared with equals.
        UUID battleId = UUID.fromString("53000000-0000-0000-0000-000000000053");
        UUID replacement = UUID.fromString("53000000-0000-0000-0000-000000000100");
        UUID firstPlayer = UUID.fromString("53000000-0000-0000-0000-000000000001");
        UUID secondPlayer = UUID.fromString("53000000-0000-0000-0000-000000000002");
        UUID thirdPlayer = UUID.fromString("53000000-0000-0000-0000-000000000003");
        UUID overflowPlayer = UUID.fromString("53000000-0000-0000-0000-000000000004");
        UUID passedRegular = UUID.fromString("53000000-0000-0000-0001-000000000001");
        UUID gaveUpRegular = UUID.fromString("53000000-0000-0000-0001-000000000002");

        FloorTwoShinsooTestSavedData data =
                FloorTwoShinsooTestSavedData.loadForVerification(new CompoundTag());
        // Each require chains calls with &&, so the first false skips the remaining calls, state
        // changes included; later blocks then see a partly advanced object and may report
        // follow-on failures. Here a fresh object must start in BRIEFING with no replacement, take
        // three acknowledgements, refuse a fourth, and report all acknowledged for a two-player
        // online set.
        require(data.begin(battleId, null, 600L)
                        && data.phase() == FloorTwoShinsooTestSavedData.Phase.BRIEFING
                        && data.replacementRegularId() == null
                        && data.acknowledgePlayer(firstPlayer)
                        && data.acknowledgePlayer(secondPlayer)
                        && data.acknowledgePlayer(thirdPlayer)
                        && !data.acknowledgePlayer(overflowPlayer)
                        && data.allOnlinePlayersAcknowledged(Set.of(firstPlayer, secondPlayer))
                        && data.setReplacementRegularId(replacement),
                "briefing state does not enforce its idempotent three-player contract", failures);
        // The push mark must succeed once and be refused the second time.
        require(data.transition(FloorTwoShinsooTestSavedData.Phase.RAISING, 640L)
                        && data.markPushApplied()
                        && !data.markPushApplied()
                        && data.transition(FloorTwoShinsooTestSavedData.Phase.CROSSING, 0L),
                "raising phase cannot claim its one-shot push and enter crossing", failures);
        // Crossing alone must not record the post-barrier acknowledgement.
        require(data.markPlayerCrossed(firstPlayer)
                        && !data.hasAcknowledgedPostBarrier(firstPlayer),
                "reaching Evankhell's side completed the test without talking to her", failures);
        // The third player never crossed, so its post-barrier acknowledgement must be refused. A
        // Regular already marked passed must not also give up, and after COMPLETE, marking the
        // already crossed first player must still return true.
        require(data.acknowledgePostBarrier(firstPlayer)
                        && !data.acknowledgePostBarrier(thirdPlayer)
                        && data.setPlayerCarried(secondPlayer, true)
                        && data.markKhunSpoken(firstPlayer)
                        && data.isPlayerCarried(secondPlayer)
                        && data.markRegularPassed(passedRegular)
                        && data.markRegularGaveUp(gaveUpRegular)
                        && !data.markRegularGaveUp(passedRegular)
                        && data.transition(FloorTwoShinsooTestSavedData.Phase.COMPLETE, 0L)
                        && data.markPlayerCrossed(firstPlayer)
                        && data.markPlayerCrossed(secondPlayer)
                        && data.acknowledgePostBarrier(secondPlayer),
                "crossing outcomes or post-barrier Evankhell acknowledgements are not durable and bounded",
                failures);

        // Saving into an empty tag and loading it again must reproduce every field set above, with
        // dataVersion written as 3; the last two calls prove the restored object still accepts
        // changes.
        CompoundTag persisted = data.m_7176_(new CompoundTag());
        FloorTwoShinsooTestSavedData restored =
                FloorTwoShinsooTestSavedData.loadForVerification(persisted);
        require(!restored.blocked()
                        && persisted.m_128451_("dataVersion") == 3
                        && persisted.m_128441_("postBarrierAcknowledgedPlayers")
                        && battleId.equals(restored.battleId())
                        && restored.phase() == FloorTwoShinsooTestSavedData.Phase.COMPLETE
                        && restored.phaseEndsAt() == 0L
                        && restored.pushApplied()
                        && replacement.equals(restored.replacementRegularId())
                        && restored.crossedPlayers().containsAll(Set.of(firstPlayer, secondPlayer))
                        && restored.passedRegularIds().contains(passedRegular)
                        && restored.gaveUpRegularIds().contains(gaveUpRegular)
                        && restored.isPlayerCarried(secondPlayer)
                        && restored.hasPlayerSpokenToKhun(firstPlayer)
                        && restored.khunSpokenPlayers().equals(Set.of(firstPlayer))
                        && restored.postBarrierAcknowledgedPlayers().equals(Set.of(firstPlayer, secondPlayer))
                        && restored.hasAcknowledgedPostBarrier(firstPlayer)
                        && restored.hasAcknowledgedPostBarrier(secondPlayer)
                        && restored.setPlayerCarried(secondPlayer, false)
                        && !restored.isPlayerCarried(secondPlayer),
                "D053 SavedData did not round-trip all authoritative recovery fields", failures);

        // A tag with no dataVersion is the version-zero case the message names. uuidList builds
        // sequential ids, e.g. 5 players from least bits 1 give 1..5, so no list has duplicates
        // and the Regular lists, 101..180 and 181..260, do not overlap.
        CompoundTag legacy = new CompoundTag();
        legacy.m_128362_("battleId", battleId);
        legacy.m_128359_("phase", FloorTwoShinsooTestSavedData.Phase.CROSSING.name());
        legacy.m_128356_("phaseEndsAt", -20L);
        legacy.m_128365_("acknowledgedPlayers", uuidList(5, 1L));
        legacy.m_128365_("crossedPlayers", uuidList(5, 11L));
        legacy.m_128365_("passedRegulars", uuidList(80, 101L));
        legacy.m_128365_("gaveUpRegulars", uuidList(80, 181L));
        legacy.m_128365_("carriedPlayers", uuidList(5, 21L));
        legacy.m_128365_("khunSpokenPlayers", uuidList(5, 31L));
        FloorTwoShinsooTestSavedData migrated =
                FloorTwoShinsooTestSavedData.loadForVerification(legacy);
        // Loading must reset the negative end time to 0, cut the five-entry player lists to three
        // (one for carried), and cap the 160 Regular outcomes at 100 in total. Passed and gave-up
        // sets must stay disjoint, and the post-barrier set is absent from the tag, so it loads
        // empty.
        require(!migrated.blocked()
                        && migrated.phase() == FloorTwoShinsooTestSavedData.Phase.CROSSING
                        && migrated.phaseEndsAt() == 0L
                        && migrated.acknowledgedPlayers().size() == 3
                        && migrated.crossedPlayers().size() == 3
                        && migrated.carriedPlayers().size() == 1
                        && migrated.khunSpokenPlayers().size() == 3
                        && migrated.postBarrierAcknowledgedPlayers().isEmpty()
                        && migrated.resolvedRegularCount() == 100
                        && disjoint(migrated.passedRegularIds(), migrated.gaveUpRegularIds()),
                "version-zero migration does not clamp players/mobs or preserve outcome exclusivity", failures);

        // A schema newer than 3 must load as blocked, refuse every mutation, and write back a tag
        // equal to the input, unknown key included.
        CompoundTag futureTag = new CompoundTag();
        futureTag.m_128405_("dataVersion", 4);
        futureTag.m_128359_("futurePayload", "preserve-exactly");
        FloorTwoShinsooTestSavedData future =
                FloorTwoShinsooTestSavedData.loadForVerification(futureTag);
        require(future.blocked()
                        && !future.begin(battleId, replacement, 0L)
                        && !future.recoverReplacementRegularId(replacement)
                        && !future.markKhunSpoken(firstPlayer)
                        && !future.acknowledgePostBarrier(firstPlayer)
                        && futureTag.equals(future.m_7176_(new CompoundTag())),
                "future D053 schema does not fail closed while preserving its exact payload", failures);

        // An object begun with no replacement and advanced to CROSSING may record one later;
        // repeating the same id must succeed, and a different id must be refused, leaving the
        // first in place.
        FloorTwoShinsooTestSavedData lateMarker =
                FloorTwoShinsooTestSavedData.loadForVerification(new CompoundTag());
        UUID repairedMarker = UUID.fromString("53000000-0000-0000-0002-000000000100");
        require(lateMarker.begin(battleId, null, 1L)
                        && lateMarker.transition(FloorTwoShinsooTestSavedData.Phase.RAISING, 2L)
                        && lateMarker.transition(FloorTwoShinsooTestSavedData.Phase.CROSSING, 0L)
                        && lateMarker.recoverReplacementRegularId(repairedMarker)
                        && lateMarker.recoverReplacementRegularId(repairedMarker)
                        && !lateMarker.recoverReplacementRegularId(replacement)
                        && repairedMarker.equals(lateMarker.replacementRegularId()),
                "a later D053 phase cannot repair exactly one missing replacement marker", failures);
    }

    /**
     * The same id twice must give equal profiles and two different ids must differ, so the profile
     * depends on the UUID alone.
     */
    private static void verifyDeterministicRegularProfiles(List<String> failures) {
        UUID firstId = UUID.fromString("53000000-0000-0000-0002-000000000001");
        UUID secondId = UUID.fromString("53000000-0000-0000-0002-000000000002");
        RegularEntity.ShinsooProfile first =
                RegularEntity.deterministicShinsooProfile(firstId);
        RegularEntity.ShinsooProfile repeated =
                RegularEntity.deterministicShinsooProfile(firstId);
        RegularEntity.ShinsooProfile second =
                RegularEntity.deterministicShinsooProfile(secondId);
        require(first.equals(repeated) && !first.equals(second),
                "Regular Shinsoo profiles are not deterministic per UUID", failures);
        // The list must hold nine entries, and the five named accessors must sit at the policy's
        // index constants so the list overload reads the same values.
        require(validProfile(first) && validProfile(second)
                        && first.pressureAttributes().size() == 9
                        && first.pressureAttributes().get(FloorTwoShinsooPressurePolicy.VITALITY_INDEX)
                        == first.vitality()
                        && first.pressureAttributes().get(FloorTwoShinsooPressurePolicy.WILLPOWER_INDEX)
                        == first.willpower()
                        && first.pressureAttributes().get(FloorTwoShinsooPressurePolicy.CAPACITY_INDEX)
                        == first.capacity()
                        && first.pressureAttributes().get(FloorTwoShinsooPressurePolicy.CONTROL_INDEX)
                        == first.control()
                        && first.pressureAttributes().get(FloorTwoShinsooPressurePolicy.RESISTANCE_INDEX)
                        == first.resistance(),
                "Regular Shinsoo profile is outside the legal range or canonical attribute order",
                failures);
        // The list overload with the profile's gift flag must yield a finite aptitude and a
        // movement scale within 0..1.
        PressureResult evaluated = FloorTwoShinsooPressurePolicy.evaluate(first.pressureAttributes(),
                first.exceptionalResistanceGift(), false);
        require(Double.isFinite(evaluated.aptitude())
                        && evaluated.movementScale() >= 0.0D && evaluated.movementScale() <= 1.0D,
                "a deterministic Regular profile cannot be consumed safely by pressure policy", failures);
    }

    /**
     * Checks only the five pressure attributes, not the other list entries.
     */
    private static boolean validProfile(RegularEntity.ShinsooProfile profile) {
        return inRange(profile.vitality())
                && inRange(profile.willpower())
                && inRange(profile.capacity())
                && inRange(profile.control())
                && inRange(profile.resistance());
    }

    /**
     * Inclusive 6..16, the same range the monotonic sweep covers.
     */
    private static boolean inRange(int value) {
        return value >= 6 && value <= 16;
    }

    private static boolean disjoint(Set<UUID> first, Set<UUID> second) {
        // Copies the first set so retainAll does not alter the sets passed in.
        LinkedHashSet<UUID> intersection = new LinkedHashSet<>(first);
        intersection.retainAll(second);
        return intersection.isEmpty();
    }

    /**
     * Each entry is a compound holding one UUID under "id", with most significant bits 53 and
     * least significant bits counting up from firstLeastBits.
     */
    private static ListTag uuidList(int count, long firstLeastBits) {
        ListTag result = new ListTag();
        for (int index = 0; index < count; index++) {
            CompoundTag value = new CompoundTag();
            value.m_128362_("id", new UUID(53L, firstLeastBits + index));
            result.add(value);
        }
        return result;
    }

    private static boolean closeTo(double actual, double expected) {
        return Math.abs(actual - expected) <= EPSILON;
    }

    /**
     * Collects instead of throwing, so every later check still runs after a failure.
     */
    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) {
            failures.add(message);
        }
    }

    /**
     * The compact constructor replaces failures with an unmodifiable copy, so callers cannot
     * change the reported messages.
     */
    public record Verification(boolean valid, List<String> failures) {
        public Verification {
            failures = List.copyOf(failures);
        }
    }
}
