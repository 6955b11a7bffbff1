/*
 * Keeps each player's Tower progression record, held as a capability, in step with the game and
 * the client. Most public steps fetch the mutable TowerPlayerData, run one state transition that
 * returns true when accepted, and only then call syncFull. syncFull reconciles the floor-two
 * attribute modifier, advances the sync revision and sends a snapshot through TogNetwork.
 * applyAdminCharacter and commitDestiny compare a caller-supplied revision first, so a change
 * based on a stale snapshot is refused. The entry steps also hand the player one physical token
 * item that matches the persisted invitation state.
 */
package br.com.zalrerix.tog.character;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.command.TogPermissions;
import br.com.zalrerix.tog.destiny.DestinyCandidate;
import br.com.zalrerix.tog.destiny.DestinyPath;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.skill.SkillSnapshotFactory;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TowerPlayerService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TowerPlayerService.class);
    /**
     * Fixed UUID under which the floor-two reward modifier is stored, so each sync can find,
     * compare and replace the one it added earlier instead of stacking a new one.
     */
    private static final UUID FLOOR_TWO_HEALTH_REWARD_ID = UUID.fromString("b988e47e-d857-47bb-a5f0-5e06e2444271");
    private static final String FLOOR_TWO_HEALTH_REWARD_NAME = "Tower phase heart reward";
    public static final ResourceLocation TOWERBORN_ORIGIN = TogAscension.id("towerborn");
    public static final ResourceLocation IRREGULAR_ORIGIN = TogAscension.id("irregular");

    private TowerPlayerService() {
    }

    /**
     * Resolves the capability to an Optional; it is empty for a player that does not carry it, and
     * callers log or fail on that.
     */
    public static Optional<ITowerPlayerData> find(Player player) {
        return player.getCapability(TowerPlayerCapability.PLAYER).resolve();
    }

    /**
     * Order matters here: reconcilePhaseHealth and advanceRevision both run before
     * sendCurrentSnapshot, so the snapshot is built from already-updated data. An implementation
     * other than TowerPlayerData is logged but still gets a snapshot, with no reconcile and no
     * revision change.
     */
    public static void syncFull(ServerPlayer player) {
        find(player).ifPresent(data -> {
            if (data instanceof TowerPlayerData mutableData) {
                reconcilePhaseHealth(player, mutableData);
                mutableData.advanceRevision();
            } else {
                LOGGER.error("Tower player capability has an unexpected implementation: {}.", data.getClass().getName());
            }
            sendCurrentSnapshot(player, data);
        });
    }

    /**
     * Returns the first failing check in order: permission, target, profile availability, schema,
     * revision. For example, a client that saw revision 7 while the data is already at 8 gets
     * REVISION_CONFLICT and nothing is written.
     */
    public static AdminProfileApplyResult applyAdminCharacter(
            ServerPlayer administrator,
            ServerPlayer target,
            long expectedRevision,
            AdminCharacterProfile profile) {
        if (administrator == null || target == null || !TogPermissions.canUseAdminMenu(administrator)) {
            return AdminProfileApplyResult.NO_PERMISSION;
        }
        // Any target whose m_20148_ differs from the administrator's is refused, so a profile can
        // only be applied to the administrator's own player.
        if (!administrator.m_20148_().equals(target.m_20148_())) {
            return AdminProfileApplyResult.TARGET_NOT_SUPPORTED;
        }

        Optional<TowerPlayerData> mutable = mutableData(target);
        if (mutable.isEmpty()) {
            return AdminProfileApplyResult.PROFILE_UNAVAILABLE;
        }
        TowerPlayerData data = mutable.get();
        if (!data.schemaSupported()) {
            return AdminProfileApplyResult.PROFILE_UNAVAILABLE;
        }
        if (data.syncRevision() != expectedRevision) {
            return AdminProfileApplyResult.REVISION_CONFLICT;
        }

        // The full NBT state is saved before the change, so a rejected apply, a refused revision
        // bump or any RuntimeException restores exactly the prior data.
        CompoundTag rollback = data.save();
        try {
            if (!data.applyAdminProfile(profile, administrator.m_20148_(), Instant.now().toEpochMilli()) || !data.advanceRevision()) {
                data.load(rollback);
                return AdminProfileApplyResult.REJECTED;
            }
        } catch (RuntimeException exception) {
            data.load(rollback);
            LOGGER.error("Rolled back an administrative Tower profile transaction for {}.", target.m_36316_().getName(), exception);
            return AdminProfileApplyResult.REJECTED;
        }

        // syncFull is not used here, because advanceRevision already ran inside the transaction;
        // the revision moves once and reconcilePhaseHealth is skipped on this path. The token item
        // is then made to match the new profile.
        reconcileEntryRepresentation(target, data);
        sendCurrentSnapshot(target, data);
        return AdminProfileApplyResult.SUCCESS;
    }

    @Deprecated(forRemoval = false)
    public static EntryInitializationResult initializeEntry(ServerPlayer player) {
        Optional<TowerPlayerData> mutable = mutableData(player);
        if (mutable.isEmpty()) {
            return EntryInitializationResult.FAILED;
        }
        TowerPlayerData data = mutable.get();
        if (data.invitationIssued()) {
            syncFull(player);
            return EntryInitializationResult.ALREADY_INITIALIZED;
        }
        if (!data.initialSpawnPrepared() && !data.markInitialSpawnPrepared()) {
            LOGGER.error("Refusing to initialize inconsistent Tower entry data for player {}.", player.m_36316_().getName());
            return EntryInitializationResult.FAILED;
        }
        if (!data.declineRachelEntry()) {
            return EntryInitializationResult.FAILED;
        }
        deliverExactlyOnce(player, new ItemStack(TogRegistries.HEADONS_INVITATION.get()));
        syncFull(player);
        return EntryInitializationResult.ISSUED_HEADONS_INVITATION;
    }

    /**
     * Checks the persisted invitation, not the item itself. The issued flag and the state must
     * agree, a consumed invitation is reported as consumed, and VALID needs a non-empty origin
     * collection containing the player's stored origin. A null or empty collection, or no stored
     * origin, gives WRONG_REPRESENTATION.
     */
    public static EntryTokenValidation validateEntryToken(ServerPlayer player, Collection<ResourceLocation> representedOrigins) {
        Optional<TowerPlayerData> mutable = mutableData(player);
        if (mutable.isEmpty()) {
            return EntryTokenValidation.PROFILE_UNAVAILABLE;
        }
        TowerPlayerData data = mutable.get();
        if (!data.invitationIssued() || data.invitationState() == InvitationState.NOT_ISSUED) {
            return EntryTokenValidation.NOT_ISSUED;
        }
        if (data.invitationState() == InvitationState.CONSUMED) {
            return EntryTokenValidation.CONSUMED;
        }
        return representedOrigins != null && !representedOrigins.isEmpty()
                && data.originId().filter(representedOrigins::contains).isPresent()
                ? EntryTokenValidation.VALID
                : EntryTokenValidation.WRONG_REPRESENTATION;
    }

    public static boolean markInitialSpawnPrepared(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::markInitialSpawnPrepared);
    }

    public static boolean bindInitialRachel(ServerPlayer player, UUID rachelId) {
        return mutateAndSync(player, data -> data.bindInitialRachel(rachelId));
    }

    public static boolean acceptRachelEntry(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::acceptRachelEntry);
    }

    /**
     * Delivers the invitation item only after the decline transition is accepted, so a refused
     * decline hands out no item and sends no sync.
     */
    public static boolean declineRachelEntry(ServerPlayer player) {
        Optional<TowerPlayerData> mutable = mutableData(player);
        if (mutable.isEmpty() || !mutable.get().declineRachelEntry()) {
            return false;
        }
        deliverExactlyOnce(player, new ItemStack(TogRegistries.HEADONS_INVITATION.get()));
        syncFull(player);
        return true;
    }

    public static boolean recordGateLocated(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::recordGateLocated);
    }

    /**
     * Rejects a null position, a NaN, infinite or non-positive range, and a player whose level key
     * differs from the GlobalPos level key. Distances are compared squared to avoid a square root:
     * with a range of 8 blocks, any squared distance above 64 fails.
     */
    public static boolean authorizeGatePull(ServerPlayer player, GlobalPos gatePosition, double maximumDistanceBlocks) {
        if (gatePosition == null
                || !Double.isFinite(maximumDistanceBlocks)
                || maximumDistanceBlocks <= 0.0D
                || !player.m_284548_().m_46472_().equals(gatePosition.m_122640_())) {
            return false;
        }
        // Measured from the centre of the gate block to the player's position.
        double distanceSquared = Vec3.m_82512_(gatePosition.m_122646_()).m_82557_(player.m_20182_());
        if (distanceSquared > maximumDistanceBlocks * maximumDistanceBlocks) {
            return false;
        }
        return mutateAndSync(player, TowerPlayerData::acceptAtGate);
    }

    public static boolean confirmFloorOneArrival(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::confirmFloorOneArrival);
    }

    public static boolean beginHeadonIntro(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::beginHeadonIntro);
    }

    public static boolean chooseDestinyPath(ServerPlayer player, DestinyPath path) {
        return mutateAndSync(player, data -> data.chooseDestinyPath(path));
    }

    public static boolean recordPersonalityAnswer(ServerPlayer player, int questionIndex, int answerIndex) {
        return mutateAndSync(player, data -> data.recordPersonalityAnswer(questionIndex, answerIndex));
    }

    public static boolean persistDestinyCandidates(ServerPlayer player, List<ResourceLocation> candidateIds) {
        // Null lists and null elements are rejected up front because List.copyOf throws on a null
        // element; the copy then keeps later changes to the caller's list out of the stored data.
        if (candidateIds == null || candidateIds.stream().anyMatch(Objects::isNull)) {
            return false;
        }
        List<ResourceLocation> immutableCandidates = List.copyOf(candidateIds);
        return mutateAndSync(player, data -> data.persistDestinyCandidates(immutableCandidates));
    }

    public static boolean persistDestinyProfiles(ServerPlayer player, List<DestinyCandidate> candidates) {
        if (candidates == null || candidates.stream().anyMatch(Objects::isNull)) {
            return false;
        }
        List<DestinyCandidate> immutableCandidates = List.copyOf(candidates);
        return mutateAndSync(player, data -> data.persistDestinyProfiles(immutableCandidates));
    }

    public static boolean selectDestiny(ServerPlayer player, ResourceLocation candidateId) {
        return mutateAndSync(player, data -> data.selectDestiny(candidateId));
    }

    public static boolean selectPositions(ServerPlayer player, ResourceLocation primaryId, ResourceLocation secondaryId) {
        return mutateAndSync(player, data -> data.selectPositions(primaryId, secondaryId));
    }

    /**
     * Same optimistic check as the admin path: a changed revision means the client chose from an
     * outdated snapshot, so the commit is refused before any state is touched.
     */
    public static boolean commitDestiny(ServerPlayer player, long expectedRevision,
            ResourceLocation candidateId,
            ResourceLocation primaryId,
            ResourceLocation secondaryId) {
        Optional<TowerPlayerData> mutable = mutableData(player);
        if (mutable.isEmpty() || mutable.get().syncRevision() != expectedRevision) {
            return false;
        }
        if (!mutable.get().commitDestiny(candidateId, primaryId, secondaryId)) {
            return false;
        }
        syncFull(player);
        return true;
    }

    public static boolean prepareFloorOneTest(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::prepareFloorOneTest);
    }

    public static boolean claimFloorOneTestNeedle(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::claimFloorOneTestNeedle);
    }

    public static boolean activateFloorOneTest(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::activateFloorOneTest);
    }

    public static boolean abortFloorOneTest(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::abortFloorOneTest);
    }

    public static boolean completeFloorOneTest(ServerPlayer player, long rewardXp) {
        return mutateAndSync(player, data -> data.completeFloorOneTest(rewardXp));
    }

    public static boolean confirmFloorTwoArrival(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::confirmFloorTwoArrival);
    }

    public static boolean advanceFloorTwoChapter2(ServerPlayer player) {
        // The three floor-two steps go through advanceFloorTwoPhase, which also pays out any phase
        // rewards the transition adds.
        return advanceFloorTwoPhase(player, TowerPlayerData::advanceFloorTwoChapter2);
    }

    public static boolean advanceFloorTwoChapter3(ServerPlayer player) {
        return advanceFloorTwoPhase(player, TowerPlayerData::advanceFloorTwoChapter3);
    }

    public static boolean completeFloorTwoTest(ServerPlayer player, long rewardXp) {
        return advanceFloorTwoPhase(player, data -> data.completeFloorTwoTest(rewardXp));
    }

    public static boolean confirmRegularCityArrival(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::confirmRegularCityArrival);
    }

    public static boolean unlockOverworldTowerPowers(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::unlockOverworldTowerPowers);
    }

    /**
     * Besides the normal sync, this also sends a fresh skill-state snapshot, since spending a
     * point changes what that snapshot reports.
     */
    public static boolean spendAttributePoint(ServerPlayer player, int attributeIndex) {
        Optional<TowerPlayerData> mutable = mutableData(player);
        if (mutable.isEmpty() || !mutable.get().spendAttributePoint(attributeIndex)) {
            return false;
        }
        syncFull(player);
        TogNetwork.sendSkillState(player, SkillSnapshotFactory.create(player, false));
        return true;
    }

    public static boolean activateFloorThreeTest(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::activateFloorThreeTest);
    }

    public static boolean completeFloorThreeTest(ServerPlayer player, long rewardXp) {
        return mutateAndSync(player, data -> data.completeFloorThreeTest(rewardXp));
    }

    public static boolean completeVerticalSlice(ServerPlayer player) {
        return mutateAndSync(player, TowerPlayerData::completeVerticalSlice);
    }

    /**
     * Copies the original player's record onto the clone without syncing. It returns false and
     * logs when either capability is missing or is not TowerPlayerData, leaving the clone's data
     * untouched.
     */
    static boolean copyForClone(Player original, Player clone) {
        Optional<ITowerPlayerData> source = find(original);
        Optional<ITowerPlayerData> destination = find(clone);
        if (source.isEmpty() || destination.isEmpty()) {
            LOGGER.error("Unable to copy Tower profile during player clone: sourcePresent={}, destinationPresent={}.",
                    source.isPresent(), destination.isPresent());
            return false;
        }
        if (!(source.get() instanceof TowerPlayerData sourceData)
                || !(destination.get() instanceof TowerPlayerData destinationData)) {
            LOGGER.error("Unable to copy Tower profile with an unknown capability implementation.");
            return false;
        }
        destinationData.copyFrom(sourceData);
        return true;
    }

    /**
     * Narrows the capability to the concrete TowerPlayerData that has the mutators; both the
     * missing and the foreign-implementation cases are logged and yield empty.
     */
    private static Optional<TowerPlayerData> mutableData(Player player) {
        Optional<ITowerPlayerData> capability = find(player);
        if (capability.isEmpty()) {
            LOGGER.error("Tower player capability is unavailable for {}.", player.m_36316_().getName());
            return Optional.empty();
        }
        if (capability.get() instanceof TowerPlayerData data) {
            return Optional.of(data);
        }
        LOGGER.error("Tower player capability has an unexpected implementation: {}.", capability.get().getClass().getName());
        return Optional.empty();
    }

    /**
     * A transition returning false means the data refused it; no sync is sent then, and the caller
     * sees false.
     */
    private static boolean mutateAndSync(ServerPlayer player, Predicate<TowerPlayerData> mutation) {
        Optional<TowerPlayerData> data = mutableData(player);
        if (data.isEmpty() || !mutation.test(data.get())) {
            return false;
        }
        syncFull(player);
        return true;
    }

    /**
     * Counts phase rewards before and after the transition to find how many this call granted.
     * Math.max keeps a transition that lowered the count from producing a negative payout.
     */
    private static boolean advanceFloorTwoPhase(ServerPlayer player, Predicate<TowerPlayerData> mutation) {
        Optional<TowerPlayerData> mutable = mutableData(player);
        if (mutable.isEmpty()) {
            return false;
        }
        TowerPlayerData data = mutable.get();
        int rewardsBefore = data.floorTwoPhaseRewards();
        if (!mutation.test(data)) {
            return false;
        }
        int rewardsGranted = Math.max(0, data.floorTwoPhaseRewards() - rewardsBefore);
        // syncFull runs before the payout, so the attribute modifier is already raised when the
        // added value is capped by m_21233_.
        syncFull(player);
        if (rewardsGranted > 0) {
            // Each phase reward is worth five hearts (two health points per heart).
            float healing = rewardsGranted * 5 * 2.0F;
            player.m_21153_(Math.min(player.m_21233_(), player.m_21223_() + healing));
            player.m_213846_(Component.m_237110_(
                    "message.tog_ascension.floor_two.phase_reward",
                    new Object[]{rewardsGranted, rewardsGranted * 5, rewardsGranted * 5})
                    .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD));
            player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.9F, 1.2F);
            TogNetwork.sendSkillState(player, SkillSnapshotFactory.create(player, false));
        }
        return true;
    }

    /**
     * Derives the expected modifier amount from the stored reward count and makes the attribute
     * match it. Three rewards give 30.0: an existing modifier of 20.0 is removed and re-added at
     * 30.0, and with zero rewards any existing one is removed. Missing the attribute entirely is a
     * silent no-op.
     */
    private static void reconcilePhaseHealth(ServerPlayer player, ITowerPlayerData data) {
        AttributeInstance maximumHealth = player.m_21051_(Attributes.f_22276_);
        if (maximumHealth == null) {
            return;
        }
        double expectedBonus = data.floorTwoPhaseRewards() * 5 * 2.0D;
        AttributeModifier existing = maximumHealth.m_22111_(FLOOR_TWO_HEALTH_REWARD_ID);
        // Double.compare is used so that any differing amount, including a NaN, counts as a
        // mismatch and forces a rebuild.
        if (existing != null && Double.compare(existing.m_22218_(), expectedBonus) != 0) {
            maximumHealth.m_22120_(FLOOR_TWO_HEALTH_REWARD_ID);
            existing = null;
        }
        if (expectedBonus > 0.0D && existing == null) {
            maximumHealth.m_22118_(new AttributeModifier(
                    FLOOR_TWO_HEALTH_REWARD_ID,
                    FLOOR_TWO_HEALTH_REWARD_NAME,
                    expectedBonus,
                    AttributeModifier.Operation.ADDITION));
        } else if (expectedBonus <= 0.0D && existing != null) {
            maximumHealth.m_22120_(FLOOR_TWO_HEALTH_REWARD_ID);
        }
        // After the modifier shrinks, the value from m_21223_ can exceed m_21233_, so it is
        // lowered to that bound.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    private static void sendCurrentSnapshot(ServerPlayer player, ITowerPlayerData data) {
        TogNetwork.sendPlayerSnapshot(player, data.snapshot(player.m_20148_()));
    }

    /**
     * Does nothing unless an invitation is issued and not consumed. Otherwise every slot holding
     * either token type is emptied, then exactly one token matching the story stage is delivered,
     * so the player ends with a single item of the right kind.
     */
    private static void reconcileEntryRepresentation(ServerPlayer player, TowerPlayerData data) {
        if (!data.invitationIssued() || data.invitationState() == InvitationState.CONSUMED) {
            return;
        }
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(TogRegistries.HEADONS_INVITATION.get())
                    || stack.m_150930_(TogRegistries.GATE_ECHO.get())) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
        boolean legacyEcho = data.storyStage() == StoryStage.IRREGULAR_GATE_ECHO_DELIVERED;
        deliverExactlyOnce(player, new ItemStack(legacyEcho
                ? TogRegistries.GATE_ECHO.get()
                : TogRegistries.HEADONS_INVITATION.get()));
    }

    /**
     * Tries m_36356_ first and stops if it returns true. Otherwise m_36176_ is tried, and a null
     * result is only logged; the persisted invitation is left as it is, and no second item is
     * created.
     */
    private static void deliverExactlyOnce(ServerPlayer player, ItemStack representation) {
        if (player.m_36356_(representation)) {
            return;
        }
        if (player.m_36176_(representation, false) == null) {
            LOGGER.error("The entry representation for {} could not be placed or dropped. The persisted authorization remains issued and will not be duplicated.", player.m_36316_().getName());
        }
    }

    /**
     * Outcomes of validateEntryToken, from its checks against the stored invitation and origin.
     */
    public enum EntryTokenValidation { VALID, NOT_ISSUED, WRONG_REPRESENTATION, CONSUMED, PROFILE_UNAVAILABLE }

    /**
     * Outcomes of initializeEntry.
     */
    public enum EntryInitializationResult { ISSUED_HEADONS_INVITATION, ISSUED_GATE_ECHO, ALREADY_INITIALIZED, FAILED }

    /**
     * Outcomes of applyAdminCharacter, one per check it makes plus SUCCESS.
     */
    public enum AdminProfileApplyResult { SUCCESS, NO_PERMISSION, TARGET_NOT_SUPPORTED, REVISION_CONFLICT, PROFILE_UNAVAILABLE, REJECTED }
}
