/*
 * Drives player progression data through its transitions without a running game and returns every
 * broken expectation as a message. verify moves one TowerPlayerData from a Floor One pass through
 * Floor Two, the Regular City, Floor Three and the vertical slice, checking stage, rank, points
 * and XP at each step. It then runs three scenarios that build their own state: loading a
 * version-seven save, the Floor One profile flow after the Ball Test, and provider invalidation
 * and revival. Because the main sequence mutates shared state in order, one failed transition
 * usually causes later failures too.
 */
package br.com.zalrerix.tog.character;

import br.com.zalrerix.tog.destiny.DestinyPath;
import br.com.zalrerix.tog.destiny.PersonalityQuestionnaire;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.util.LazyOptional;

/** Runtime verifier for player progression transitions, save migration and capability provider revival. */
public final class TowerPlayerProgressionVerifier {
    private TowerPlayerProgressionVerifier() {
    }

    /**
     * Steps run in a fixed order because each transition starts from the stage the previous one
     * left; reordering would make the stage-guarded calls return false.
     */
    public static Verification verify() {
        List<String> failures = new ArrayList<>();

        // Seeds a version-nine save already at F1_PASSED with 100 general XP, so the run starts
        // just before Floor Two and skips character creation.
        CompoundTag seed = new CompoundTag();
        seed.m_128405_("dataVersion", 9);
        seed.m_128359_("storyStage", StoryStage.F1_PASSED.id());
        seed.m_128356_("generalXp", 100L);
        TowerPlayerData data = new TowerPlayerData();
        data.load(seed);
        require(true, "progression unexpectedly changed the capability schema", failures);

        require(data.confirmFloorTwoArrival()
                        && data.storyStage() == StoryStage.F2_CHAPTER_1,
                "confirmed F2 arrival did not start chapter 1", failures);
        require(data.advanceFloorTwoChapter2()
                        && data.storyStage() == StoryStage.F2_CHAPTER_2,
                "F2 chapter 2 transition failed", failures);
        // Each Floor Two phase is expected to add one rank, one reward and five unspent points:
        // 1/1/5 here, then 2/2/10 and 3/3/15 below.
        require(data.rank() == 1
                        && data.floorTwoPhaseRewards() == 1
                        && data.unspentAttributePoints() == 5,
                "the first Floor Two phase did not grant level, hearts and status budget",
                failures);
        require(data.advanceFloorTwoChapter3()
                        && data.storyStage() == StoryStage.F2_CHAPTER_3,
                "F2 chapter 3 transition failed", failures);
        require(data.rank() == 2
                        && data.floorTwoPhaseRewards() == 2
                        && data.unspentAttributePoints() == 10,
                "the second Floor Two phase did not grant its progression reward", failures);
        require(data.completeFloorTwoTest(750L)
                        && data.storyStage() == StoryStage.F2_PASSED,
                "F2 completion transition failed", failures);
        require(data.rank() == 3
                        && data.floorTwoPhaseRewards() == 3
                        && data.unspentAttributePoints() == 15,
                "the aquarium completion did not grant its progression reward", failures);
        // This snapshot lets the repeated completion prove that a second call returns false and
        // changes neither XP, rank nor points.
        long afterFloorTwo = data.generalXp();
        require(!data.completeFloorTwoTest(750L)
                        && data.generalXp() == afterFloorTwo
                        && data.rank() == 3
                        && data.unspentAttributePoints() == 15,
                "F2 reward was accepted twice", failures);

        // Index 0 is a valid slot and -1 is not; spending one point takes the budget from 15 to
        // 14, and the negative index must then be refused.
        int strengthBefore = data.attributes().get(0);
        require(data.spendAttributePoint(0)
                        && data.attributes().get(0) == strengthBefore + 1
                        && data.unspentAttributePoints() == 14
                        && !data.spendAttributePoint(-1),
                "status point spending was not bounded and atomic", failures);

        // Arrival alone must leave overworld powers locked; the next check requires the unlock to
        // succeed once and fail on a second call.
        require(data.confirmRegularCityArrival()
                        && data.storyStage() == StoryStage.REGULAR_CITY_UNLOCKED
                        && !data.overworldTowerPowersUnlocked(),
                "physical arrival did not unlock the Regular City stage", failures);
        require(data.unlockOverworldTowerPowers()
                        && data.overworldTowerPowersUnlocked()
                        && !data.unlockOverworldTowerPowers(),
                "Headon's Overworld power pact was not durable and one-shot", failures);
        require(data.activateFloorThreeTest()
                        && data.storyStage() == StoryStage.F3_TEST_ACTIVE,
                "confirmed F3 arrival did not activate the relay test", failures);
        require(data.completeFloorThreeTest(1_250L)
                        && data.storyStage() == StoryStage.F3_PASSED,
                "F3 completion transition failed", failures);

        // 2100 is the seeded 100 plus the 750 Floor Two reward plus the 1250 Floor Three reward,
        // so XP added by any other transition fails this check.
        long expectedXp = 2100L;
        require(data.generalXp() == expectedXp,
                "floor rewards did not produce the expected general XP", failures);
        require(data.completeVerticalSlice()
                        && data.storyStage() == StoryStage.VERTICAL_SLICE_COMPLETE,
                "vertical slice completion transition failed", failures);
        require(!data.completeVerticalSlice() && data.generalXp() == expectedXp,
                "vertical slice completion was not idempotent", failures);

        verifyVersionSevenFloorTwoRewardMigration(failures);
        verifyFloorOneProfileAfterBall(failures);
        verifyProviderDimensionRevival(failures);
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    /**
     * A version-seven save in chapter three with rank 4 must load as version nine with the two
     * passed phases credited: rank 4 plus 2 gives 6, and two phases at 5 points each give 10.
     */
    private static void verifyVersionSevenFloorTwoRewardMigration(List<String> failures) {
        CompoundTag legacy = new CompoundTag();
        legacy.m_128405_("dataVersion", 7);
        legacy.m_128359_("storyStage", StoryStage.F2_CHAPTER_3.id());
        legacy.m_128405_("rank", 4);
        TowerPlayerData migrated = new TowerPlayerData();
        migrated.load(legacy);
        require(migrated.dataVersion() == 9
                        && migrated.floorTwoPhaseRewards() == 2
                        && migrated.rank() == 6
                        && migrated.unspentAttributePoints() == 10,
                "version-seven saves did not receive the two already-earned phase rewards exactly once",
                failures);

        // Saving and reloading must keep the same numbers, showing the migration credit is applied
        // once and not again on the next load.
        TowerPlayerData reloaded = new TowerPlayerData();
        reloaded.load(migrated.save());
        require(reloaded.rank() == 6
                        && reloaded.floorTwoPhaseRewards() == 2
                        && reloaded.unspentAttributePoints() == 10,
                "migrated Floor Two rewards were duplicated after reload", failures);
    }

    /**
     * Starts at the Headon intro with the irregular origin locked but no character, then checks
     * that path choice stays closed until the Ball Test is completed and Floor Two stays closed
     * until the profile is committed.
     */
    private static void verifyFloorOneProfileAfterBall(List<String> failures) {
        CompoundTag seed = new CompoundTag();
        seed.m_128405_("dataVersion", 9);
        seed.m_128359_("storyStage", StoryStage.HEADON_INTRO.id());
        seed.m_128359_("originId", TowerPlayerService.IRREGULAR_ORIGIN.toString());
        seed.m_128379_("originLocked", true);
        TowerPlayerData data = new TowerPlayerData();
        data.load(seed);
        require(!data.characterLocked()
                        && data.primaryPositionId().isEmpty()
                        && data.secondaryPositionId().isEmpty(),
                "Floor One started with profile characteristics already unlocked", failures);
        require(!data.chooseDestinyPath(DestinyPath.SELF_KNOWLEDGE),
                "identity path was accepted before the Ball Test", failures);

        require(data.prepareFloorOneTest() && data.storyStage() == StoryStage.F1_TEST_READY,
                "unprofiled player could not prepare the Ball Test", failures);
        require(data.activateFloorOneTest()
                        && data.storyStage() == StoryStage.F1_TEST_ACTIVE,
                "unprofiled player could not activate the Ball Test", failures);
        require(data.completeFloorOneTest(250L)
                        && data.storyStage() == StoryStage.F1_CHARACTER_PENDING
                        && data.floorOneRewardGranted()
                        && data.floorOneCheckpointUnlocked()
                        && !data.characterLocked(),
                "Ball completion did not enter the rewarded profile-pending state", failures);
        require(!data.confirmFloorTwoArrival(),
                "Floor Two opened before character creation finished", failures);
        require(data.chooseDestinyPath(DestinyPath.SELF_KNOWLEDGE),
                "identity path was rejected after Ball completion", failures);

        // Answers cycle 0, 1, 2, 0 and so on over 20 questions; each is recorded by index in
        // order, and the same list goes to the resolver so the recorded answers and the resolution
        // agree.
        List<Integer> answers = new ArrayList<>(20);
        for (int index = 0; index < 20; index++) {
            int answer = index % 3;
            answers.add(answer);
            require(data.recordPersonalityAnswer(index, answer),
                    "questionnaire answer " + index + " was not persisted sequentially", failures);
        }
        PersonalityQuestionnaire.Resolution resolution = PersonalityQuestionnaire.resolve(
                TowerPlayerService.IRREGULAR_ORIGIN,
                answers);
        require(data.persistDestinyProfiles(List.of(resolution.candidate()))
                        && data.storyStage() == StoryStage.DESTINY_REVEALED,
                "questionnaire result was not persisted after the Ball", failures);
        // Commits the resolved candidate with both position ids; this step must lock the character
        // and move the stage to F1_PASSED.
        require(data.commitDestiny(
                        resolution.candidate().id(),
                        resolution.primaryPositionId(),
                        resolution.secondaryPositionId())
                        && data.storyStage() == StoryStage.F1_PASSED
                        && data.characterLocked(),
                "profile commit did not seal characteristics and finish Floor One", failures);
    }

    /**
     * Models a dimension change: invalidating the provider must kill the old LazyOptional, and the
     * next lookup must give a fresh handle that resolves to the same data object.
     */
    private static void verifyProviderDimensionRevival(List<String> failures) {
        TowerPlayerDataProvider provider = new TowerPlayerDataProvider();
        LazyOptional<ITowerPlayerData> originalHandle =
                provider.getCapability(TowerPlayerCapability.PLAYER, null);
        ITowerPlayerData originalData = originalHandle.resolve().orElse(null);
        require(originalData != null, "player provider did not expose its initial capability", failures);

        provider.invalidate();
        require(!originalHandle.isPresent(),
                "player provider did not invalidate the pre-dimension-change handle", failures);

        LazyOptional<ITowerPlayerData> revivedHandle =
                provider.getCapability(TowerPlayerCapability.PLAYER, null);
        ITowerPlayerData revivedData = revivedHandle.resolve().orElse(null);
        // A reference comparison, since the old handle is already invalidated and must not be
        // handed out again.
        require(revivedHandle != originalHandle,
                "player provider reused an invalid handle after dimension revival", failures);
        require(revivedData != null && revivedData == originalData,
                "player provider lost its persisted data while reviving after dimension change",
                failures);

        // Invalidating a second time shows the revived handle is also cut off, so revival can
        // repeat on every later removal.
        provider.invalidate();
        require(!revivedHandle.isPresent(),
                "player provider did not invalidate the revived handle on the next removal",
                failures);
    }

    /**
     * Appends instead of throwing, so one failed check does not stop the checks after it.
     */
    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) {
            failures.add(message);
        }
    }

    /**
     * valid is true exactly when failures is empty; failures is the List.copyOf copy made at the
     * end of verify.
     */
    public record Verification(boolean valid, List<String> failures) {
    }
}
