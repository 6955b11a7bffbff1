/*
 * Stores one player's tower progression profile: the story stage and invitation state, origin and
 * destiny choices, the nine attributes, XP and rank, and the last admin edit with its backup. load
 * runs incoming NBT through migrate, which upgrades it one version at a time up to
 * CURRENT_DATA_VERSION. It keeps the whole migrated tag, then reads each field with clamping and
 * validation. save writes the fields back over that kept tag, so keys this class never reads
 * survive. Each boolean step method first checks schemaSupported plus the current stage and flags,
 * and returns false without changing anything when those checks fail. Data from a newer schema
 * therefore stays read-only and is saved back as loaded.
 */
package br.com.zalrerix.tog.character;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.admin.AdminCharacterCatalog;
import br.com.zalrerix.tog.destiny.DestinyCandidate;
import br.com.zalrerix.tog.destiny.DestinyCatalog;
import br.com.zalrerix.tog.destiny.DestinyPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable profile behind ITowerPlayerData. The getters hand out Optionals or unmodifiable copies
 * (List.copyOf), so callers cannot change the internal lists or the attribute array through them.
 */
final class TowerPlayerData implements ITowerPlayerData {
    /**
     * Schema version that save stamps and that migrate upgrades toward. Tags stored with a higher
     * version make schemaSupported false.
     */
    static final int CURRENT_DATA_VERSION = 9;
    /**
     * Upper bound for floorTwoPhaseRewards. Each rewarded phase adds one rank and
     * STATUS_POINTS_PER_PHASE unspent points.
     */
    static final int FLOOR_TWO_PHASE_COUNT = 3;
    static final int STATUS_POINTS_PER_PHASE = 5;
    static final int BONUS_HEARTS_PER_PHASE = 5;
    private static final Logger LOGGER = LoggerFactory.getLogger(TowerPlayerData.class);
    private static final String TAG_DATA_VERSION = "dataVersion";
    private static final String TAG_SYNC_REVISION = "syncRevision";
    private static final String TAG_CHARACTER_LOCKED = "characterLocked";
    private static final String TAG_ADMIN_AUTHORED = "adminAuthored";
    private static final String TAG_INVITATION_STATE = "invitationState";
    private static final String TAG_STORY_STAGE = "storyStage";
    private static final String TAG_F1_TEST_NEEDLE_ISSUED = "f1TestNeedleIssued";
    private static final String TAG_F1_REWARD_GRANTED = "f1RewardGranted";
    private static final String TAG_F1_CHECKPOINT_UNLOCKED = "f1CheckpointUnlocked";
    private static final String TAG_INVITATION_ISSUED = "invitationIssued";
    private static final String TAG_INITIAL_SPAWN_PREPARED = "initialSpawnPrepared";
    private static final String TAG_INITIAL_RACHEL_ID = "initialRachelId";
    private static final String TAG_ORIGIN_ID = "originId";
    private static final String TAG_ORIGIN_LOCKED = "originLocked";
    private static final String TAG_ORIGIN_REVEALED = "originRevealed";
    private static final String TAG_DESTINY_PATH = "destinyPath";
    private static final String TAG_PERSONALITY_ANSWERS = "personalityAnswers";
    private static final String TAG_LINEAGE_ID = "lineageId";
    private static final String TAG_INNATE_GIFT_IDS = "innateGiftIds";
    private static final String TAG_DESTINY_CANDIDATE_IDS = "destinyCandidateIds";
    private static final String TAG_DESTINY_CANDIDATES = "destinyCandidates";
    private static final String TAG_SELECTED_DESTINY_ID = "selectedDestinyId";
    private static final String TAG_PRIMARY_POSITION_ID = "primaryPositionId";
    private static final String TAG_SECONDARY_POSITION_ID = "secondaryPositionId";
    private static final String TAG_ATTRIBUTES = "attributes";
    private static final String TAG_UNSPENT_ATTRIBUTE_POINTS = "unspentAttributePoints";
    private static final String TAG_F2_PHASE_REWARDS = "floorTwoPhaseRewards";
    private static final String TAG_OVERWORLD_TOWER_POWERS_UNLOCKED = "overworldTowerPowersUnlocked";
    private static final String TAG_GENERAL_XP = "generalXp";
    private static final String TAG_RANK = "rank";
    private static final String TAG_LAST_ADMIN_BACKUP = "lastAdminBackup";
    private static final String TAG_LAST_ADMIN_ID = "lastAdminId";
    private static final String TAG_LAST_ADMIN_EDIT_AT = "lastAdminEditAt";
    /**
     * All nine attributes start at this value, and readAttributes falls back to it when the stored
     * array is missing or has the wrong length.
     */
    private static final int DEFAULT_ATTRIBUTE_VALUE = 5;
    /**
     * Stored id strings longer than this are dropped before parsing, in both readOptionalId and
     * readIdList.
     */
    private static final int MAX_RESOURCE_LOCATION_LENGTH = 256;
    /**
     * After load this equals CURRENT_DATA_VERSION, unless the source was newer; then it holds that
     * newer value, clamped to 1,000,000.
     */
    private int dataVersion = CURRENT_DATA_VERSION;
    /**
     * Only advanceRevision raises this, by one per call, and it refuses to go past Long.MAX_VALUE
     * instead of wrapping.
     */
    private long syncRevision;
    private boolean characterLocked;
    private boolean adminAuthored;
    private InvitationState invitationState = InvitationState.NOT_ISSUED;
    private StoryStage storyStage = StoryStage.SPAWNED;
    private boolean floorOneTestNeedleIssued;
    private boolean floorOneRewardGranted;
    private boolean floorOneCheckpointUnlocked;
    private boolean invitationIssued;
    private boolean initialSpawnPrepared;
    private UUID initialRachelId;
    private ResourceLocation originId;
    private boolean originLocked;
    private boolean originRevealed;
    private DestinyPath destinyPath = DestinyPath.UNDECIDED;
    /**
     * Entry i is the answer to question i. Each answer is 0 to 2, there are at most 20, and the
     * list is always a gap-free prefix because answers are appended strictly in order.
     */
    private final List<Integer> personalityAnswers = new ArrayList<>();
    private ResourceLocation lineageId;
    private final List<ResourceLocation> innateGiftIds = new ArrayList<>();
    /**
     * Whenever destinyCandidates is non-empty, this list holds exactly their ids in the same
     * order; load rebuilds it that way.
     */
    private final List<ResourceLocation> destinyCandidateIds = new ArrayList<>();
    private final List<DestinyCandidate> destinyCandidates = new ArrayList<>();
    private ResourceLocation selectedDestinyId;
    private ResourceLocation primaryPositionId;
    private ResourceLocation secondaryPositionId;
    /**
     * Nine values, each kept between 0 and 1,000,000 by load, by applyAdminProfile and by
     * spendAttributePoint's cap.
     */
    private final int[] attributes = new int[9];
    private int unspentAttributePoints;
    /**
     * Number of floor-two phases already paid out (0 to 3). ensureFloorTwoPhaseRewards compares
     * against it so no phase is rewarded twice.
     */
    private int floorTwoPhaseRewards;
    private boolean overworldTowerPowersUnlocked;
    private long generalXp;
    private int rank;
    /**
     * An empty tag means no backup exists. save drops the key in that case instead of writing an
     * empty compound.
     */
    private CompoundTag lastAdminBackup = new CompoundTag();
    private UUID lastAdminId;
    private long lastAdminEditAt;
    // Full migrated NBT, so unknown or newer fields survive a save round-trip.
    private CompoundTag preservedData = new CompoundTag();

    /**
     * Other fields already start at NOT_ISSUED, SPAWNED and UNDECIDED, with no origin and no
     * candidates. Only the attribute array needs filling.
     */
    TowerPlayerData() {
        Arrays.fill(attributes, DEFAULT_ATTRIBUTE_VALUE);
    }

    @Override public int dataVersion() { return dataVersion; }
    @Override public long syncRevision() { return syncRevision; }
    /**
     * False only when the loaded data carried a version above CURRENT_DATA_VERSION. Every step
     * method checks it before changing anything.
     */
    @Override public boolean schemaSupported() { return dataVersion <= CURRENT_DATA_VERSION; }
    @Override public boolean characterLocked() { return characterLocked; }
    @Override public boolean adminAuthored() { return adminAuthored; }
    @Override public InvitationState invitationState() { return invitationState; }
    @Override public StoryStage storyStage() { return storyStage; }
    @Override public boolean floorOneTestNeedleIssued() { return floorOneTestNeedleIssued; }
    @Override public boolean floorOneRewardGranted() { return floorOneRewardGranted; }
    @Override public boolean floorOneCheckpointUnlocked() { return floorOneCheckpointUnlocked; }
    @Override public boolean invitationIssued() { return invitationIssued; }
    @Override public boolean initialSpawnPrepared() { return initialSpawnPrepared; }
    @Override public Optional<UUID> initialRachelId() { return Optional.ofNullable(initialRachelId); }
    @Override public Optional<ResourceLocation> originId() { return Optional.ofNullable(originId); }
    @Override public boolean originLocked() { return originLocked; }
    @Override public boolean originRevealed() { return originRevealed; }
    @Override public DestinyPath destinyPath() { return destinyPath; }
    @Override public List<Integer> personalityAnswers() { return List.copyOf(personalityAnswers); }
    @Override public Optional<ResourceLocation> lineageId() { return Optional.ofNullable(lineageId); }
    @Override public List<ResourceLocation> innateGiftIds() { return List.copyOf(innateGiftIds); }
    @Override public List<ResourceLocation> destinyCandidateIds() { return List.copyOf(destinyCandidateIds); }
    @Override public List<DestinyCandidate> destinyCandidates() { return List.copyOf(destinyCandidates); }
    @Override public Optional<ResourceLocation> selectedDestinyId() { return Optional.ofNullable(selectedDestinyId); }
    @Override public Optional<ResourceLocation> primaryPositionId() { return Optional.ofNullable(primaryPositionId); }
    @Override public Optional<ResourceLocation> secondaryPositionId() { return Optional.ofNullable(secondaryPositionId); }
    /**
     * Boxes the int array into a new list, so later attribute changes do not show through an
     * earlier result.
     */
    @Override public List<Integer> attributes() {
        List<Integer> values = new ArrayList<>(attributes.length);
        for (int value : attributes) values.add(value);
        return List.copyOf(values);
    }
    @Override public int unspentAttributePoints() { return unspentAttributePoints; }
    @Override public int floorTwoPhaseRewards() { return floorTwoPhaseRewards; }
    @Override public boolean overworldTowerPowersUnlocked() { return overworldTowerPowersUnlocked; }
    @Override public long generalXp() { return generalXp; }
    @Override public int rank() { return rank; }

    /**
     * Builds the outward view. originId stays empty until originRevealed is set, even though
     * originLocked is reported. Floor-one flags, personality answers, full candidate details and
     * admin fields are left out.
     */
    @Override
    public TowerPlayerSnapshot snapshot(UUID playerId) {
        return new TowerPlayerSnapshot(playerId, dataVersion, syncRevision,
                characterLocked, adminAuthored, invitationState, storyStage, invitationIssued,
                originRevealed ? originId() : Optional.empty(), originLocked,
                originRevealed, lineageId(), innateGiftIds(), destinyCandidateIds(),
                selectedDestinyId(), primaryPositionId(), secondaryPositionId(),
                attributes(), unspentAttributePoints, overworldTowerPowersUnlocked, generalXp, rank);
    }

    /**
     * Writes each field over the preserved tag. Absent optional values remove their key rather
     * than writing an empty value, so a stale value from the preserved tag cannot come back on the
     * next load.
     */
    CompoundTag save() {
        // Profiles from a newer schema are written back exactly as they were loaded.
        if (!schemaSupported()) return preservedData.m_6426_();
        CompoundTag tag = preservedData.m_6426_();
        // Stamping the current version is correct here because load has already migrated
        // everything below it.
        tag.m_128405_(TAG_DATA_VERSION, CURRENT_DATA_VERSION);
        tag.m_128356_(TAG_SYNC_REVISION, syncRevision);
        tag.m_128379_(TAG_CHARACTER_LOCKED, characterLocked);
        tag.m_128379_(TAG_ADMIN_AUTHORED, adminAuthored);
        tag.m_128359_(TAG_INVITATION_STATE, invitationState.id());
        tag.m_128359_(TAG_STORY_STAGE, storyStage.id());
        tag.m_128379_(TAG_F1_TEST_NEEDLE_ISSUED, floorOneTestNeedleIssued);
        tag.m_128379_(TAG_F1_REWARD_GRANTED, floorOneRewardGranted);
        tag.m_128379_(TAG_F1_CHECKPOINT_UNLOCKED, floorOneCheckpointUnlocked);
        tag.m_128379_(TAG_INVITATION_ISSUED, invitationIssued);
        tag.m_128379_(TAG_INITIAL_SPAWN_PREPARED, initialSpawnPrepared);
        // Removing the key when unbound keeps an old entity id in the preserved tag from
        // reappearing after reload.
        if (initialRachelId == null) tag.m_128473_(TAG_INITIAL_RACHEL_ID);
        else tag.m_128362_(TAG_INITIAL_RACHEL_ID, initialRachelId);
        putOptionalId(tag, TAG_ORIGIN_ID, originId);
        tag.m_128379_(TAG_ORIGIN_LOCKED, originLocked);
        tag.m_128379_(TAG_ORIGIN_REVEALED, originRevealed);
        tag.m_128359_(TAG_DESTINY_PATH, destinyPath.id());
        // Stored as an int array in answer order, which matches the order load reads it back in.
        tag.m_128385_(TAG_PERSONALITY_ANSWERS,
                personalityAnswers.stream().mapToInt(Integer::intValue).toArray());
        putOptionalId(tag, TAG_LINEAGE_ID, lineageId);
        putIdList(tag, TAG_INNATE_GIFT_IDS, innateGiftIds);
        putIdList(tag, TAG_DESTINY_CANDIDATE_IDS, destinyCandidateIds);
        putDestinyCandidates(tag, destinyCandidates);
        putOptionalId(tag, TAG_SELECTED_DESTINY_ID, selectedDestinyId);
        putOptionalId(tag, TAG_PRIMARY_POSITION_ID, primaryPositionId);
        putOptionalId(tag, TAG_SECONDARY_POSITION_ID, secondaryPositionId);
        tag.m_128385_(TAG_ATTRIBUTES, attributes);
        tag.m_128405_(TAG_UNSPENT_ATTRIBUTE_POINTS, unspentAttributePoints);
        tag.m_128405_(TAG_F2_PHASE_REWARDS, floorTwoPhaseRewards);
        tag.m_128379_(TAG_OVERWORLD_TOWER_POWERS_UNLOCKED, overworldTowerPowersUnlocked);
        tag.m_128356_(TAG_GENERAL_XP, generalXp);
        tag.m_128405_(TAG_RANK, rank);
        // Only a non-empty backup is written. This mirrors load, which yields an empty tag when
        // the key is absent.
        if (lastAdminBackup.m_128456_()) tag.m_128473_(TAG_LAST_ADMIN_BACKUP);
        else tag.m_128365_(TAG_LAST_ADMIN_BACKUP, lastAdminBackup.m_6426_());
        if (lastAdminId == null) tag.m_128473_(TAG_LAST_ADMIN_ID);
        else tag.m_128362_(TAG_LAST_ADMIN_ID, lastAdminId);
        tag.m_128356_(TAG_LAST_ADMIN_EDIT_AT, lastAdminEditAt);
        return tag;
    }

    /**
     * Rebuilds every field from NBT. A null source becomes an empty tag, which readDataVersion
     * reads as version 0, so migrate walks it through every step to a fresh default profile.
     */
    void load(CompoundTag source) {
        CompoundTag migrated = migrate(source == null ? new CompoundTag() : source.m_6426_());
        // The kept tag includes keys this class never reads. save starts from it, so they survive
        // a round trip.
        preservedData = migrated.m_6426_();
        dataVersion = readDataVersion(migrated);
        syncRevision = readNonNegativeLong(migrated, TAG_SYNC_REVISION);
        characterLocked = migrated.m_128471_(TAG_CHARACTER_LOCKED);
        adminAuthored = migrated.m_128471_(TAG_ADMIN_AUTHORED);
        invitationState = readInvitationState(migrated);
        storyStage = readStoryStage(migrated);
        floorOneTestNeedleIssued = migrated.m_128471_(TAG_F1_TEST_NEEDLE_ISSUED);
        floorOneRewardGranted = migrated.m_128471_(TAG_F1_REWARD_GRANTED);
        floorOneCheckpointUnlocked = migrated.m_128471_(TAG_F1_CHECKPOINT_UNLOCKED);
        invitationIssued = migrated.m_128471_(TAG_INVITATION_ISSUED);
        initialSpawnPrepared = migrated.m_128471_(TAG_INITIAL_SPAWN_PREPARED);
        initialRachelId = migrated.m_128403_(TAG_INITIAL_RACHEL_ID)
                ? migrated.m_128342_(TAG_INITIAL_RACHEL_ID) : null;
        originId = readOptionalId(migrated, TAG_ORIGIN_ID);
        originLocked = migrated.m_128471_(TAG_ORIGIN_LOCKED);
        originRevealed = migrated.m_128471_(TAG_ORIGIN_REVEALED);
        // Resolved through DestinyPath.fromId; a missing key reaches fromId as whatever the tag
        // returns for an absent string.
        destinyPath = DestinyPath.fromId(migrated.m_128461_(TAG_DESTINY_PATH));
        personalityAnswers.clear();
        int[] storedAnswers = migrated.m_128465_(TAG_PERSONALITY_ANSWERS);
        // Caps the answers at 20. With stored answers [1, 2, 5, 0], the loop below keeps [1, 2],
        // so recordPersonalityAnswer can still extend a valid prefix.
        int answerLimit = Math.min(storedAnswers.length, 20);
        // Stops at the first out-of-range answer.
        for (int index = 0; index < answerLimit
                && storedAnswers[index] >= 0 && storedAnswers[index] <= 2;
                index++) {
            personalityAnswers.add(storedAnswers[index]);
        }
        lineageId = readOptionalId(migrated, TAG_LINEAGE_ID);
        innateGiftIds.clear();
        // Innate gifts are capped at eight entries examined. readIdList also drops duplicates and
        // unparsable ids.
        innateGiftIds.addAll(readIdList(migrated, TAG_INNATE_GIFT_IDS, 8));
        destinyCandidateIds.clear();
        destinyCandidateIds.addAll(readIdList(migrated, TAG_DESTINY_CANDIDATE_IDS));
        destinyCandidates.clear();
        destinyCandidates.addAll(readDestinyCandidates(migrated));
        // Detailed candidates take priority. When any are stored, the id list is rebuilt from them
        // so the two lists always agree; an id-only list is kept only when no details exist.
        if (!destinyCandidates.isEmpty()) {
            destinyCandidateIds.clear();
            destinyCandidates.stream().map(DestinyCandidate::id).forEach(destinyCandidateIds::add);
        }
        selectedDestinyId = readOptionalId(migrated, TAG_SELECTED_DESTINY_ID);
        // A selection must name one of the loaded candidate ids. With no candidates at all, any
        // stored selection is dropped.
        if (selectedDestinyId != null && !destinyCandidateIds.contains(selectedDestinyId)) {
            LOGGER.warn("Ignoring selected Destiny {} because it is not one of the persisted candidates.",
                    selectedDestinyId);
            selectedDestinyId = null;
        }
        primaryPositionId = readOptionalId(migrated, TAG_PRIMARY_POSITION_ID);
        secondaryPositionId = readOptionalId(migrated, TAG_SECONDARY_POSITION_ID);
        readAttributes(migrated);
        // Clamped to 0 through 1,000,000, with 0 when the key is missing. Rank below uses the same
        // range.
        unspentAttributePoints = readBoundedInt(migrated, TAG_UNSPENT_ATTRIBUTE_POINTS,
                0, 1_000_000, 0);
        // Clamped to 0 through FLOOR_TWO_PHASE_COUNT, so a corrupted count cannot block or
        // multiply phase rewards.
        floorTwoPhaseRewards = readBoundedInt(migrated, TAG_F2_PHASE_REWARDS,
                0, FLOOR_TWO_PHASE_COUNT, 0);
        overworldTowerPowersUnlocked = migrated.m_128471_(TAG_OVERWORLD_TOWER_POWERS_UNLOCKED);
        generalXp = readNonNegativeLong(migrated, TAG_GENERAL_XP);
        rank = readBoundedInt(migrated, TAG_RANK, 0, 1_000_000, 0);
        // Takes a separate backup tag when the key holds one of the expected type; otherwise it
        // starts with an empty backup.
        lastAdminBackup = migrated.m_128425_(TAG_LAST_ADMIN_BACKUP,
                10) ? migrated.m_128469_(TAG_LAST_ADMIN_BACKUP).m_6426_()
                : new CompoundTag();
        lastAdminId = migrated.m_128403_(TAG_LAST_ADMIN_ID)
                ? migrated.m_128342_(TAG_LAST_ADMIN_ID) : null;
        lastAdminEditAt = readNonNegativeLong(migrated, TAG_LAST_ADMIN_EDIT_AT);
    }

    /**
     * Copies another profile by running its save output through load, so lists and tags are
     * rebuilt here rather than shared. A newer-schema source is carried over as preserved data.
     */
    void copyFrom(TowerPlayerData source) {
        load(source.save());
    }

    /**
     * Returns whether the revision moved. It fails on newer-schema data and at Long.MAX_VALUE
     * rather than wrapping to a negative number.
     */
    boolean advanceRevision() {
        if (!schemaSupported()) {
            LOGGER.error("Refusing to mutate Tower profile schema {} with runtime schema {}.",
                    dataVersion, CURRENT_DATA_VERSION);
            return false;
        }
        if (syncRevision == Long.MAX_VALUE) {
            LOGGER.error("Tower profile sync revision exhausted; refusing to wrap it.");
            return false;
        }
        syncRevision += 1L;
        return true;
    }

    /**
     * Issues an invitation with a hidden origin, and only before any invitation exists. An origin
     * that is already set is kept and only locked; a locked profile with no origin is
     * inconsistent, so it is refused. The new story stage is whatever the caller passes.
     */
    boolean seedHiddenOriginAndIssue(ResourceLocation hiddenOrigin,
                                     StoryStage deliveredStage) {
        if (!schemaSupported() || invitationIssued
                || invitationState != InvitationState.NOT_ISSUED
                || hiddenOrigin == null || deliveredStage == null) return false;
        if (originId == null) {
            if (originLocked) {
                LOGGER.error("Refusing to seed a Tower profile whose origin is locked but absent.");
                return false;
            }
            originId = hiddenOrigin;
        }
        originLocked = true;
        originRevealed = false;
        invitationIssued = true;
        invitationState = InvitationState.ISSUED;
        storyStage = deliveredStage;
        return true;
    }

    /**
     * One-time flag, allowed only at SPAWNED before any invitation. A second call returns false.
     */
    boolean markInitialSpawnPrepared() {
        if (!schemaSupported()
                || initialSpawnPrepared
                || invitationIssued
                || storyStage != StoryStage.SPAWNED) return false;
        initialSpawnPrepared = true;
        return true;
    }

    /**
     * Allowed only after markInitialSpawnPrepared and while still at SPAWNED. An existing binding
     * is replaced, because the current id is not checked.
     */
    boolean bindInitialRachel(UUID entityId) {
        if (!schemaSupported() || !initialSpawnPrepared || invitationIssued
                || storyStage != StoryStage.SPAWNED || entityId == null) {
            return false;
        }
        initialRachelId = entityId;
        return true;
    }

    /**
     * Resolves the first encounter by accepting. The origin is fixed to TOWERBORN_ORIGIN and the
     * invitation jumps straight to ACCEPTED, skipping ISSUED and gate discovery. The bound entity
     * id is cleared.
     */
    boolean acceptRachelEntry() {
        if (!canResolveRachelInvitation()) return false;
        originId = TowerPlayerService.TOWERBORN_ORIGIN;
        originLocked = true;
        originRevealed = false;
        invitationIssued = true;
        invitationState = InvitationState.ACCEPTED;
        storyStage = StoryStage.REGULAR_RACHEL_ENTRY_ACCEPTED;
        initialRachelId = null;
        return true;
    }

    /**
     * Resolves the first encounter by declining. The origin becomes IRREGULAR_ORIGIN and the
     * invitation stays ISSUED, so recordGateLocated and acceptAtGate still have to follow.
     */
    boolean declineRachelEntry() {
        if (!canResolveRachelInvitation()) return false;
        originId = TowerPlayerService.IRREGULAR_ORIGIN;
        originLocked = true;
        originRevealed = false;
        invitationIssued = true;
        invitationState = InvitationState.ISSUED;
        storyStage = StoryStage.IRREGULAR_INVITATION_DELIVERED;
        initialRachelId = null;
        return true;
    }

    /**
     * Shared guard for accepting or declining. Both outcomes set invitationIssued and
     * originLocked, so after either one this returns false and only one resolution can ever
     * happen.
     */
    private boolean canResolveRachelInvitation() {
        return schemaSupported() && initialSpawnPrepared && !invitationIssued
                && invitationState == InvitationState.NOT_ISSUED
                && storyStage == StoryStage.SPAWNED && !originLocked;
    }

    /**
     * Allowed only from ISSUED, so a second call after GATE_LOCATED returns false.
     */
    boolean recordGateLocated() {
        if (!schemaSupported() || !invitationIssued || invitationState != InvitationState.ISSUED) return false;
        invitationState = InvitationState.GATE_LOCATED;
        storyStage = StoryStage.GATE_DISCOVERED;
        return true;
    }

    /**
     * Since && binds tighter than ||, this rejects any state other than ISSUED or GATE_LOCATED.
     * The story stage is left unchanged here.
     */
    boolean acceptAtGate() {
        if (!schemaSupported() || !invitationIssued
                || invitationState != InvitationState.ISSUED && invitationState != InvitationState.GATE_LOCATED) return false;
        invitationState = InvitationState.ACCEPTED;
        return true;
    }

    /**
     * Uses up an accepted invitation and records the pull to floor one. Every later floor-one step
     * depends on CONSUMED.
     */
    boolean confirmFloorOneArrival() {
        if (!schemaSupported() || invitationState != InvitationState.ACCEPTED) return false;
        invitationState = InvitationState.CONSUMED;
        storyStage = StoryStage.PULLED_TO_F1;
        return true;
    }

    /**
     * Allowed only right after the floor-one arrival, while the invitation is CONSUMED and the
     * stage is PULLED_TO_F1.
     */
    boolean beginHeadonIntro() {
        if (!schemaSupported()
                || invitationState != InvitationState.CONSUMED
                || storyStage != StoryStage.PULLED_TO_F1) return false;
        storyStage = StoryStage.HEADON_INTRO;
        return true;
    }

    /**
     * Only the first real path is stored. After that, or once candidates exist, a different path
     * returns false and the same path returns true with no change. With candidates present and the
     * path still UNDECIDED, every choice fails.
     */
    boolean chooseDestinyPath(DestinyPath path) {
        if (!schemaSupported()
                || storyStage != StoryStage.F1_CHARACTER_PENDING
                || path == null
                || path == DestinyPath.UNDECIDED
                || !destinyCandidates.isEmpty() && destinyPath != path
                || destinyPath != DestinyPath.UNDECIDED && destinyPath != path) return false;
        destinyPath = path;
        return true;
    }

    /**
     * Answers must arrive in order: with three stored, only questionIndex 3 is accepted. It also
     * needs the SELF_KNOWLEDGE path, a question below 20 and an answer from 0 to 2.
     */
    boolean recordPersonalityAnswer(int questionIndex, int answerIndex) {
        if (!schemaSupported()
                || storyStage != StoryStage.F1_CHARACTER_PENDING
                || destinyPath != DestinyPath.SELF_KNOWLEDGE
                || questionIndex != personalityAnswers.size()
                || questionIndex < 0
                || questionIndex >= 20
                || answerIndex < 0
                || answerIndex > 2) return false;
        personalityAnswers.add(answerIndex);
        return true;
    }

    /**
     * Needs exactly three distinct, non-null ids and no existing candidates. Each id is wrapped in
     * a DestinyCandidate with NO_FAMILY, NO_GIFT, the pure_flow quality, the value 1 and the
     * default attributes. Then the origin is revealed and the stage moves to DESTINY_REVEALED.
     */
    boolean persistDestinyCandidates(List<ResourceLocation> candidates) {
        if (!schemaSupported() || storyStage != StoryStage.F1_CHARACTER_PENDING
                || !destinyCandidateIds.isEmpty() || candidates == null
                || candidates.size() != 3) return false;
        // The LinkedHashSet keeps input order and exposes duplicates. For [a, b, a] its size is 2,
        // not 3, so the call fails.
        Set<ResourceLocation> unique = new LinkedHashSet<>(candidates);
        if (unique.size() != candidates.size() || unique.contains(null)) return false;
        destinyCandidateIds.addAll(unique);
        unique.stream().map(id -> new DestinyCandidate(id,
                DestinyCatalog.NO_FAMILY,
                DestinyCatalog.NO_GIFT,
                TogAscension.id("quality/pure_flow"), 1,
                AdminCharacterCatalog.DEFAULT_ATTRIBUTES))
                .forEach(destinyCandidates::add);
        originRevealed = true;
        storyStage = StoryStage.DESTINY_REVEALED;
        return true;
    }

    /**
     * Accepts one or three full candidates. Every candidate is checked for null, a duplicate id
     * and its attribute budget before anything is added, so a rejected call leaves no partial
     * candidate list.
     */
    boolean persistDestinyProfiles(List<DestinyCandidate> candidates) {
        if (!schemaSupported() || storyStage != StoryStage.F1_CHARACTER_PENDING
                || !destinyCandidateIds.isEmpty() || !destinyCandidates.isEmpty()
                || candidates == null
                || candidates.size() != 1
                        && candidates.size() != 3) return false;
        Set<ResourceLocation> unique = new LinkedHashSet<>();
        for (DestinyCandidate candidate : candidates) {
            if (candidate == null || !unique.add(candidate.id())
                    || !AdminCharacterCatalog.hasValidAttributeBudget(candidate.attributes())) {
                return false;
            }
        }
        destinyCandidates.addAll(candidates);
        destinyCandidates.stream().map(DestinyCandidate::id).forEach(destinyCandidateIds::add);
        originRevealed = true;
        storyStage = StoryStage.DESTINY_REVEALED;
        return true;
    }

    /**
     * Picks one candidate id, once, while the destiny is revealed. Positions are applied later by
     * selectPositions.
     */
    boolean selectDestiny(ResourceLocation candidateId) {
        if (!schemaSupported() || storyStage != StoryStage.DESTINY_REVEALED || selectedDestinyId != null
                || candidateId == null || !destinyCandidateIds.contains(candidateId)) return false;
        selectedDestinyId = candidateId;
        return true;
    }

    /**
     * Second half of the two-step choice after selectDestiny. The positions must differ and both
     * must be in DestinyCatalog.POSITIONS, and neither may already be set.
     */
    boolean selectPositions(ResourceLocation primaryId, ResourceLocation secondaryId) {
        if (!schemaSupported() || storyStage != StoryStage.DESTINY_REVEALED
                || selectedDestinyId == null || primaryPositionId != null || secondaryPositionId != null
                || primaryId == null || secondaryId == null || primaryId.equals(secondaryId)
                || !DestinyCatalog.POSITIONS.contains(primaryId)
                || !DestinyCatalog.POSITIONS.contains(secondaryId)) return false;
        return applySelectedCandidate(primaryId, secondaryId);
    }

    /**
     * Picks the candidate and the positions in one call. When applySelectedCandidate fails, for
     * example when only ids exist without details, the selection is cleared again so the call
     * leaves no trace.
     */
    boolean commitDestiny(ResourceLocation candidateId, ResourceLocation primaryId,
                          ResourceLocation secondaryId) {
        if (!schemaSupported() || storyStage != StoryStage.DESTINY_REVEALED
                || selectedDestinyId != null || candidateId == null
                || !destinyCandidateIds.contains(candidateId) || primaryId == null
                || secondaryId == null || primaryId.equals(secondaryId)
                || !DestinyCatalog.POSITIONS.contains(primaryId)
                || !DestinyCatalog.POSITIONS.contains(secondaryId)) return false;
        selectedDestinyId = candidateId;
        if (applySelectedCandidate(primaryId, secondaryId)) return true;
        selectedDestinyId = null;
        return false;
    }

    /**
     * Two routes lead to the ready test: HEADON_INTRO with no locked character (character built
     * after the test), or POSITIONS_CHOSEN with a locked character (character built first).
     */
    boolean prepareFloorOneTest() {
        boolean preProfileFlow = storyStage == StoryStage.HEADON_INTRO && !characterLocked;
        boolean legacyProfileFirstFlow = storyStage == StoryStage.POSITIONS_CHOSEN
                && characterLocked;
        if (!schemaSupported() || !preProfileFlow && !legacyProfileFirstFlow) return false;
        storyStage = StoryStage.F1_TEST_READY;
        return true;
    }

    /**
     * One-time flag, claimable while the test is ready or active. It stays set after an abort, so
     * the needle is not handed out again.
     */
    boolean claimFloorOneTestNeedle() {
        if (!schemaSupported() || floorOneTestNeedleIssued
                || storyStage != StoryStage.F1_TEST_READY
                        && storyStage != StoryStage.F1_TEST_ACTIVE) return false;
        floorOneTestNeedleIssued = true;
        return true;
    }

    boolean activateFloorOneTest() {
        if (!schemaSupported() || storyStage != StoryStage.F1_TEST_READY) return false;
        storyStage = StoryStage.F1_TEST_ACTIVE;
        return true;
    }

    /**
     * Goes back to READY so activateFloorOneTest can run again. Rewards and the needle flag are
     * untouched.
     */
    boolean abortFloorOneTest() {
        if (!schemaSupported() || storyStage != StoryStage.F1_TEST_ACTIVE) return false;
        storyStage = StoryStage.F1_TEST_READY;
        return true;
    }

    /**
     * Pays XP only the first time, guarded by floorOneRewardGranted, but always unlocks the
     * checkpoint. A locked character moves on to F1_PASSED; otherwise the player goes to
     * F1_CHARACTER_PENDING to build one.
     */
    boolean completeFloorOneTest(long rewardXp) {
        if (!schemaSupported() || storyStage != StoryStage.F1_TEST_ACTIVE
                || rewardXp < 0) return false;
        if (!floorOneRewardGranted) {
            // Compares the headroom before adding. With generalXp at Long.MAX_VALUE minus 10 and a
            // reward of 25, the result stays at Long.MAX_VALUE instead of overflowing.
            generalXp = Long.MAX_VALUE - generalXp < rewardXp ? Long.MAX_VALUE : generalXp + rewardXp;
            floorOneRewardGranted = true;
        }
        floorOneCheckpointUnlocked = true;
        storyStage = characterLocked ? StoryStage.F1_PASSED : StoryStage.F1_CHARACTER_PENDING;
        return true;
    }

    boolean confirmFloorTwoArrival() {
        if (!schemaSupported() || storyStage != StoryStage.F1_PASSED) return false;
        storyStage = StoryStage.F2_CHAPTER_1;
        return true;
    }

    boolean advanceFloorTwoChapter2() {
        if (!schemaSupported() || storyStage != StoryStage.F2_CHAPTER_1) return false;
        // Paying phase one before the stage changes keeps the reward tied to this transition; a
        // repeat payout is ignored by the phase count.
        ensureFloorTwoPhaseRewards(1);
        storyStage = StoryStage.F2_CHAPTER_2;
        return true;
    }

    boolean advanceFloorTwoChapter3() {
        if (!schemaSupported() || storyStage != StoryStage.F2_CHAPTER_2) return false;
        ensureFloorTwoPhaseRewards(2);
        storyStage = StoryStage.F2_CHAPTER_3;
        return true;
    }

    boolean completeFloorTwoTest(long rewardXp) {
        if (!schemaSupported() || storyStage != StoryStage.F2_CHAPTER_3 || rewardXp < 0) return false;
        // Pays any phase not yet rewarded, up to all three, so a profile that skipped earlier
        // payouts still ends with the full count.
        ensureFloorTwoPhaseRewards(FLOOR_TWO_PHASE_COUNT);
        awardGeneralXp(rewardXp);
        storyStage = StoryStage.F2_PASSED;
        return true;
    }

    /**
     * Moves one unspent point into the chosen attribute. It fails for an index outside 0 to 8,
     * with no points left, or when the attribute is already at 1,000,000.
     */
    boolean spendAttributePoint(int attributeIndex) {
        if (!schemaSupported() || attributeIndex < 0 || attributeIndex >= attributes.length
                || unspentAttributePoints <= 0 || attributes[attributeIndex] >= 1_000_000) return false;
        attributes[attributeIndex]++;
        unspentAttributePoints--;
        return true;
    }

    boolean activateFloorThreeTest() {
        if (!schemaSupported() || storyStage != StoryStage.REGULAR_CITY_UNLOCKED) return false;
        storyStage = StoryStage.F3_TEST_ACTIVE;
        return true;
    }

    /**
     * The regular city opens only after floor two has passed; floor three can be started only from
     * there.
     */
    boolean confirmRegularCityArrival() {
        if (!schemaSupported() || storyStage != StoryStage.F2_PASSED) return false;
        storyStage = StoryStage.REGULAR_CITY_UNLOCKED;
        return true;
    }

    /**
     * The ordinal comparison accepts any stage declared at or after REGULAR_CITY_UNLOCKED, so it
     * depends on StoryStage declaration order. It can succeed only once.
     */
    boolean unlockOverworldTowerPowers() {
        if (!schemaSupported() || storyStage.ordinal() < StoryStage.REGULAR_CITY_UNLOCKED.ordinal()
                || overworldTowerPowersUnlocked) return false;
        overworldTowerPowersUnlocked = true;
        return true;
    }

    boolean completeFloorThreeTest(long rewardXp) {
        if (!schemaSupported() || storyStage != StoryStage.F3_TEST_ACTIVE || rewardXp < 0) {
            return false;
        }
        awardGeneralXp(rewardXp);
        storyStage = StoryStage.F3_PASSED;
        return true;
    }

    boolean completeVerticalSlice() {
        if (!schemaSupported() || storyStage != StoryStage.F3_PASSED) {
            return false;
        }
        storyStage = StoryStage.VERTICAL_SLICE_COMPLETE;
        return true;
    }

    /**
     * Validates everything, including all nine attributes, before touching state, so a rejected
     * profile changes nothing. It then stores a backup and replaces the identity, positions and
     * attributes. It clears destiny candidates and the selection, marks the character locked and
     * admin-authored, and records who edited it and when.
     */
    boolean applyAdminProfile(AdminCharacterProfile profile, UUID administratorId, long editedAtEpochMillis) {
        if (!schemaSupported() || profile == null || administratorId == null || editedAtEpochMillis < 0
                || profile.primaryPositionId().equals(profile.secondaryPositionId())
                || profile.attributes().size() != 9) return false;
        int[] replacementAttributes = new int[9];
        for (int index = 0; index < replacementAttributes.length; index++) {
            Integer value = profile.attributes().get(index);
            if (value == null || value < 0 || value > 1_000_000) return false;
            replacementAttributes[index] = value;
        }
        // Snapshot of the profile before this edit, without nesting older backups.
        CompoundTag backup = save();
        backup.m_128473_(TAG_LAST_ADMIN_BACKUP);
        originId = profile.originId();
        originLocked = true;
        originRevealed = true;
        lineageId = profile.lineageId().orElse(null);
        innateGiftIds.clear();
        // At most one innate gift remains after an admin edit, because the old list is cleared
        // first.
        profile.innateGiftId().ifPresent(innateGiftIds::add);
        primaryPositionId = profile.primaryPositionId();
        secondaryPositionId = profile.secondaryPositionId();
        System.arraycopy(replacementAttributes, 0, attributes, 0, replacementAttributes.length);
        destinyCandidateIds.clear();
        destinyCandidates.clear();
        selectedDestinyId = null;
        characterLocked = true;
        adminAuthored = true;
        lastAdminBackup = backup;
        lastAdminId = administratorId;
        lastAdminEditAt = editedAtEpochMillis;
        // Invitation-delivered stages are re-aimed to match the new origin, and a destiny reveal
        // moves on as a completed selection would; every other story stage is left as it is.
        if (storyStage == StoryStage.TOWERBORN_INVITATION_DELIVERED
                || storyStage == StoryStage.IRREGULAR_GATE_ECHO_DELIVERED
                || storyStage == StoryStage.IRREGULAR_INVITATION_DELIVERED) {
            // For example, a player at TOWERBORN_INVITATION_DELIVERED who is given
            // IRREGULAR_ORIGIN moves to IRREGULAR_INVITATION_DELIVERED; any other origin gives the
            // towerborn stage.
            storyStage = TowerPlayerService.IRREGULAR_ORIGIN.equals(originId)
                    ? StoryStage.IRREGULAR_INVITATION_DELIVERED
                    : StoryStage.TOWERBORN_INVITATION_DELIVERED;
        } else if (storyStage == StoryStage.DESTINY_REVEALED) {
            // Uses the same rule as applySelectedCandidate: a player who already passed floor one
            // goes to F1_PASSED, otherwise to POSITIONS_CHOSEN.
            storyStage = floorOneRewardGranted && floorOneCheckpointUnlocked
                    ? StoryStage.F1_PASSED : StoryStage.POSITIONS_CHOSEN;
        }
        return true;
    }

    // Upgrades stored NBT one schema version at a time; newer schemas are left untouched.
    private static CompoundTag migrate(CompoundTag tag) {
        // A missing version reads as 0, so untagged data is treated as the oldest schema and
        // receives every step.
        int version = readDataVersion(tag);
        if (version > CURRENT_DATA_VERSION) {
            LOGGER.error("Tower profile dataVersion {} is newer than supported version {}. The original NBT will be preserved without mutation.", version, CURRENT_DATA_VERSION);
            return tag;
        }
        // Each branch adds what its version introduced and bumps the version by one. A version-5
        // tag runs the branches for 5, 6, 7 and 8 to reach 9.
        while (version < CURRENT_DATA_VERSION) {
            if (version == 0) {
                tag.m_128405_(TAG_DATA_VERSION, 1);
                version = 1;
            } else if (version == 1) {
                // Version-1 data gets the start of the story: no invitation, the SPAWNED stage and
                // invitationIssued false.
                tag.m_128359_(TAG_INVITATION_STATE, InvitationState.NOT_ISSUED.id());
                tag.m_128359_(TAG_STORY_STAGE, StoryStage.SPAWNED.id());
                tag.m_128379_(TAG_INVITATION_ISSUED, false);
                tag.m_128405_(TAG_DATA_VERSION, 2);
                version = 2;
            } else if (version == 2) {
                tag.m_128365_(TAG_INNATE_GIFT_IDS, new ListTag());
                tag.m_128405_(TAG_DATA_VERSION, 3);
                version = 3;
            } else if (version == 3) {
                migrateLegacyDestinyCandidates(tag);
                tag.m_128405_(TAG_DATA_VERSION, 4);
                version = 4;
            } else if (version == 4) {
                // Floor-one flags come from stage order. A stage at or after F1_TEST_READY marks
                // the needle as issued; at or after F1_PASSED it also marks the reward as granted
                // and the checkpoint as unlocked.
                StoryStage storedStage = readStoryStage(tag);
                boolean prepared = storedStage.ordinal() >= StoryStage.F1_TEST_READY.ordinal();
                boolean passed = storedStage.ordinal() >= StoryStage.F1_PASSED.ordinal();
                tag.m_128379_(TAG_F1_TEST_NEEDLE_ISSUED, prepared);
                tag.m_128379_(TAG_F1_REWARD_GRANTED, passed);
                tag.m_128379_(TAG_F1_CHECKPOINT_UNLOCKED, passed);
                tag.m_128405_(TAG_DATA_VERSION, 5);
                version = 5;
            } else if (version == 5) {
                // Profiles that already hold detailed candidates from the previous step are given
                // the FATE path; all others start UNDECIDED with no answers.
                boolean hasLegacyDestiny = tag.m_128425_(TAG_DESTINY_CANDIDATES, 9)
                        && !tag.m_128437_(TAG_DESTINY_CANDIDATES, 10).isEmpty();
                tag.m_128359_(TAG_DESTINY_PATH, hasLegacyDestiny
                        ? DestinyPath.FATE.id() : DestinyPath.UNDECIDED.id());
                tag.m_128385_(TAG_PERSONALITY_ANSWERS, new int[0]);
                tag.m_128405_(TAG_DATA_VERSION, 6);
                version = 6;
            } else if (version == 6) {
                // A profile that already issued an invitation or left SPAWNED counts as prepared,
                // so markInitialSpawnPrepared will not run again for it. Any entity binding is
                // dropped.
                boolean alreadyInitialized = tag.m_128471_(TAG_INVITATION_ISSUED)
                        || readStoryStage(tag) != StoryStage.SPAWNED;
                tag.m_128379_(TAG_INITIAL_SPAWN_PREPARED, alreadyInitialized);
                tag.m_128473_(TAG_INITIAL_RACHEL_ID);
                tag.m_128405_(TAG_DATA_VERSION, 7);
                version = 7;
            } else if (version == 7) {
                // Pays floor-two phases retroactively. At F2_CHAPTER_3 (two phases), rank rises by
                // 2, unspent points are set to 10 (replacing the stored value rather than adding
                // to it), and the phase count becomes 2.
                int completedPhases = completedFloorTwoPhases(readStoryStage(tag));
                int storedRank = readBoundedInt(tag, TAG_RANK, 0, 1_000_000, 0);
                tag.m_128405_(TAG_RANK, saturatingAdd(storedRank, completedPhases, 1_000_000));
                tag.m_128405_(TAG_UNSPENT_ATTRIBUTE_POINTS,
                        completedPhases * STATUS_POINTS_PER_PHASE);
                tag.m_128405_(TAG_F2_PHASE_REWARDS, completedPhases);
                tag.m_128405_(TAG_DATA_VERSION, 8);
                version = 8;
            } else if (version == 8) {
                tag.m_128379_(TAG_OVERWORLD_TOWER_POWERS_UNLOCKED, false);
                tag.m_128405_(TAG_DATA_VERSION, 9);
                version = 9;
            } else {
                // A version below current with no matching branch throws here, so raising
                // CURRENT_DATA_VERSION needs a new branch.
                throw new IllegalStateException("Missing Tower profile migrator for dataVersion " + version);
            }
        }
        return tag;
    }

    /**
     * Adds XP without overflowing, stopping at Long.MAX_VALUE.
     */
    private void awardGeneralXp(long rewardXp) {
        generalXp = Long.MAX_VALUE - generalXp < rewardXp ? Long.MAX_VALUE : generalXp + rewardXp;
    }

    /**
     * Raises the phase count to a target and pays only the difference. From 1 with a target of 3,
     * it adds 2 rank and 10 points; a later call with 1 or 2 adds nothing.
     */
    private void ensureFloorTwoPhaseRewards(int completedPhases) {
        int target = Math.max(0, Math.min(FLOOR_TWO_PHASE_COUNT, completedPhases));
        int newlyCompleted = Math.max(0, target - floorTwoPhaseRewards);
        if (newlyCompleted == 0) return;
        floorTwoPhaseRewards = target;
        rank = saturatingAdd(rank, newlyCompleted, 1_000_000);
        unspentAttributePoints = saturatingAdd(unspentAttributePoints,
                newlyCompleted * STATUS_POINTS_PER_PHASE, 1_000_000);
    }

    /**
     * Maps a stage to the floor-two phases it implies: one after chapter one, two after chapter
     * two, and all three from F2_PASSED onward. Every earlier stage gives 0.
     */
    private static int completedFloorTwoPhases(StoryStage stage) {
        return switch (stage) {
            case F2_CHAPTER_2 -> 1;
            case F2_CHAPTER_3 -> 2;
            case F2_PASSED, REGULAR_CITY_UNLOCKED, F3_TEST_ACTIVE, F3_PASSED,
                    VERTICAL_SLICE_COMPLETE -> 3;
            default -> 0;
        };
    }

    /**
     * Caps the sum at the maximum. 999,998 plus 5 with a maximum of 1,000,000 gives 1,000,000,
     * since 999,998 is at least 999,995.
     */
    private static int saturatingAdd(int value, int increment, int maximum) {
        return value >= maximum - increment ? maximum : value + increment;
    }

    /**
     * Copies lineage, gift and attributes from the detailed candidate that matches
     * selectedDestinyId. NO_FAMILY becomes a null lineage and NO_GIFT an empty gift list. It fails
     * when no detailed candidate matches.
     */
    private boolean applySelectedCandidate(ResourceLocation primaryId, ResourceLocation secondaryId) {
        DestinyCandidate candidate = destinyCandidates.stream()
                .filter(value -> value.id().equals(selectedDestinyId)).findFirst().orElse(null);
        if (candidate == null) return false;
        lineageId = DestinyCatalog.NO_FAMILY.equals(candidate.lineageId()) ? null : candidate.lineageId();
        innateGiftIds.clear();
        if (!DestinyCatalog.NO_GIFT.equals(candidate.giftId())) innateGiftIds.add(candidate.giftId());
        for (int index = 0; index < attributes.length; index++) attributes[index] = candidate.attributes().get(index);
        primaryPositionId = primaryId;
        secondaryPositionId = secondaryId;
        characterLocked = true;
        // A player who passed floor one before building a character goes straight to F1_PASSED;
        // otherwise POSITIONS_CHOSEN leads to prepareFloorOneTest.
        storyStage = floorOneRewardGranted && floorOneCheckpointUnlocked
                ? StoryStage.F1_PASSED : StoryStage.POSITIONS_CHOSEN;
        return true;
    }

    /**
     * Turns up to three legacy candidate ids into detailed candidates, using the same default
     * details as persistDestinyCandidates. The detailed list is always written, empty when there
     * are no ids.
     */
    private static void migrateLegacyDestinyCandidates(CompoundTag tag) {
        ListTag detailed = new ListTag();
        if (tag.m_128425_(TAG_DESTINY_CANDIDATE_IDS, 9)) {
            ListTag ids = tag.m_128437_(TAG_DESTINY_CANDIDATE_IDS, 8);
            int limit = Math.min(ids.size(), 3);
            for (int index = 0; index < limit; index++) {
                ResourceLocation id = ResourceLocation.m_135820_(ids.m_128778_(index));
                if (id != null) detailed.add(new DestinyCandidate(id,
                        DestinyCatalog.NO_FAMILY,
                        DestinyCatalog.NO_GIFT,
                        TogAscension.id("quality/pure_flow"), 1,
                        AdminCharacterCatalog.DEFAULT_ATTRIBUTES).save());
            }
        }
        tag.m_128365_(TAG_DESTINY_CANDIDATES, detailed);
    }

    /**
     * Resets to defaults first, so a missing or wrong-length array never leaves values from an
     * earlier load. Stored values are clamped, so -4 becomes 0.
     */
    private void readAttributes(CompoundTag tag) {
        Arrays.fill(attributes, DEFAULT_ATTRIBUTE_VALUE);
        if (!tag.m_128425_(TAG_ATTRIBUTES, 11)) return;
        int[] stored = tag.m_128465_(TAG_ATTRIBUTES);
        if (stored.length != 9) {
            LOGGER.warn("Ignoring Tower profile attribute array with {} entries; exactly {} are required.",
                    stored.length, 9);
            return;
        }
        for (int index = 0; index < stored.length; index++) {
            attributes[index] = Math.max(0, Math.min(1_000_000, stored[index]));
        }
    }

    private static int readDataVersion(CompoundTag tag) {
        if (!tag.m_128425_(TAG_DATA_VERSION, 99)) return 0;
        return Math.max(0, Math.min(1_000_000, tag.m_128451_(TAG_DATA_VERSION)));
    }

    /**
     * A missing key gives 0, and a negative stored value is raised to 0.
     */
    private static long readNonNegativeLong(CompoundTag tag, String key) {
        if (!tag.m_128425_(key, 99)) return 0L;
        return Math.max(0L, tag.m_128454_(key));
    }

    /**
     * The fallback applies only when the key is missing. A present but out-of-range value is
     * clamped instead, so 7 with bounds 0 to 3 reads as 3.
     */
    private static int readBoundedInt(CompoundTag tag, String key, int minimum,
                                      int maximum, int fallback) {
        if (!tag.m_128425_(key, 99)) return fallback;
        return Math.max(minimum, Math.min(maximum, tag.m_128451_(key)));
    }

    /**
     * Returns null for a missing key, an oversized string or an unparsable id. Only the last two
     * are logged.
     */
    private static ResourceLocation readOptionalId(CompoundTag tag, String key) {
        if (!tag.m_128425_(key, 8)) return null;
        String raw = tag.m_128461_(key);
        if (raw.length() > MAX_RESOURCE_LOCATION_LENGTH) {
            LOGGER.warn("Ignoring oversized ResourceLocation in Tower profile field {}.", key);
            return null;
        }
        ResourceLocation value = ResourceLocation.m_135820_(raw);
        if (value == null) LOGGER.warn("Ignoring invalid ResourceLocation in Tower profile field {}.", key);
        return value;
    }

    /**
     * Logs when the parsed state's id does not match the raw string, and still returns the parsed
     * value. A missing key gives NOT_ISSUED.
     */
    private static InvitationState readInvitationState(CompoundTag tag) {
        if (!tag.m_128425_(TAG_INVITATION_STATE, 8)) return InvitationState.NOT_ISSUED;
        String raw = tag.m_128461_(TAG_INVITATION_STATE);
        InvitationState value = InvitationState.fromId(raw);
        if (!value.id().equals(raw)) LOGGER.warn("Unknown Tower invitation state '{}'; using not_issued.", raw);
        return value;
    }

    /**
     * Same pattern as readInvitationState; a missing key gives SPAWNED, which migrate relies on
     * for old data.
     */
    private static StoryStage readStoryStage(CompoundTag tag) {
        if (!tag.m_128425_(TAG_STORY_STAGE, 8)) return StoryStage.SPAWNED;
        String raw = tag.m_128461_(TAG_STORY_STAGE);
        StoryStage value = StoryStage.fromId(raw);
        if (!value.id().equals(raw)) LOGGER.warn("Unknown Tower story stage '{}'; using spawned.", raw);
        return value;
    }

    /**
     * Lists read without an explicit cap examine at most 16 entries.
     */
    private static List<ResourceLocation> readIdList(CompoundTag tag, String key) {
        return readIdList(tag, key, 16);
    }

    /**
     * Keeps first-seen order and drops duplicates. Only the first maximumSize entries are
     * examined, and skipped ones still count toward that limit, so 20 stored entries with a limit
     * of 16 never reach the last four.
     */
    private static List<ResourceLocation> readIdList(CompoundTag tag, String key, int maximumSize) {
        if (!tag.m_128425_(key, 9)) return List.of();
        ListTag stored = tag.m_128437_(key, 8);
        Set<ResourceLocation> values = new LinkedHashSet<>();
        int limit = Math.min(stored.size(), maximumSize);
        for (int index = 0; index < limit; index++) {
            String raw = stored.m_128778_(index);
            if (raw.length() > MAX_RESOURCE_LOCATION_LENGTH) {
                LOGGER.warn("Ignoring oversized ResourceLocation in Tower profile list {}.", key);
                continue;
            }
            ResourceLocation value = ResourceLocation.m_135820_(raw);
            if (value == null) LOGGER.warn("Ignoring invalid ResourceLocation '{}' in Tower profile list {}.", raw, key);
            else values.add(value);
        }
        return List.copyOf(values);
    }

    /**
     * Removing the key for null keeps an older value in the preserved tag from surviving the save.
     */
    private static void putOptionalId(CompoundTag tag, String key, ResourceLocation value) {
        if (value == null) tag.m_128473_(key);
        else tag.m_128359_(key, value.toString());
    }

    /**
     * Writes at most 16 ids, the same limit readIdList uses by default.
     */
    private static void putIdList(CompoundTag tag, String key, List<ResourceLocation> values) {
        ListTag stored = new ListTag();
        values.stream().limit(16L)
                .map(ResourceLocation::toString).map(StringTag::m_129297_).forEach(stored::add);
        tag.m_128365_(key, stored);
    }

    /**
     * Examines at most 16 entries and keeps the first candidate for each id. Entries that
     * DestinyCandidate.load rejects are skipped.
     */
    private static List<DestinyCandidate> readDestinyCandidates(CompoundTag tag) {
        if (!tag.m_128425_(TAG_DESTINY_CANDIDATES, 9)) return List.of();
        ListTag stored = tag.m_128437_(TAG_DESTINY_CANDIDATES, 10);
        List<DestinyCandidate> values = new ArrayList<>();
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        int limit = Math.min(stored.size(), 16);
        for (int index = 0; index < limit; index++) {
            DestinyCandidate.load(stored.m_128728_(index)).ifPresent(candidate -> {
                if (ids.add(candidate.id())) values.add(candidate);
            });
        }
        return List.copyOf(values);
    }

    /**
     * Writes at most 16 candidates, matching the read limit in readDestinyCandidates.
     */
    private static void putDestinyCandidates(CompoundTag tag, List<DestinyCandidate> values) {
        ListTag stored = new ListTag();
        values.stream().limit(16L)
                .map(DestinyCandidate::save).forEach(stored::add);
        tag.m_128365_(TAG_DESTINY_CANDIDATES, stored);
    }
}
