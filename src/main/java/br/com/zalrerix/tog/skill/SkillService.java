/*
 * Central skill logic for server players: looking up, unlocking, slotting and using skills, plus
 * granting starter skills, items and weapons and awarding position or family XP. Skill definitions
 * come from a SkillDefinitionLoader catalog. Per-player facts such as positions, lineage, XP,
 * resources, story and tests are read through a SkillPlayerAdapter. Persistent unlocks, the
 * nine-slot loadout, cooldowns and grant flags live in SkillPlayerSavedData, keyed by m_20148_.
 * Every player-facing action first resolves the definition, then an AccessMatch, then a chain of
 * checks, and writes saved data only after all checks pass.
 */
package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseCameraEndReason;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionService;
import br.com.zalrerix.tog.skill.wave.WaveControllerService;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SkillService {
	private static final Logger LOGGER = LoggerFactory.getLogger(SkillService.class);

	/**
	 * Shared instance wired to the default loader and runtime adapter; the public constructor lets
	 * other collaborators be supplied instead.
	 */
	public static final SkillService INSTANCE = new SkillService(SkillDefinitionLoader.INSTANCE,
			RuntimeSkillPlayerAdapter.INSTANCE);

	/**
	 * Read-only source of definitions; every lookup goes through find or snapshot, and an unknown
	 * id ends each public action early.
	 */
	private final SkillDefinitionLoader catalog;
	/**
	 * All player-side reads and resource changes pass through this adapter, so tests can swap it
	 * without touching saved data.
	 */
	private final SkillPlayerAdapter players;

	public SkillService(SkillDefinitionLoader catalog, SkillPlayerAdapter players) {
		this.catalog = Objects.requireNonNull(catalog, "catalog");
		this.players = Objects.requireNonNull(players, "players");
	}

	/**
	 * Builds the status a UI would show without changing anything. It runs the same validate chain
	 * as tryUse, so the status matches what a use attempt would report, except for the wave and
	 * lighthouse toggles.
	 */
	public SkillQuery query(ServerPlayer player, ResourceLocation skillId) {
		Optional<SkillDefinition> definition = catalog.find(skillId);
		if (definition.isEmpty()) {
			// An unknown skill reports no access, not unlocked, zero XP multiplier and zero
			// cooldown.
			return new SkillQuery(Optional.empty(), false, false, 0.0, false, SkillUseStatus.UNKNOWN_SKILL, 0L);
		}
		SkillDefinition skill = definition.get();
		AccessMatch match = accessMatch(player, skill);
		boolean unlocked = isUnlocked(player, skillId);
		long remaining = saved(player).cooldownRemaining(player.m_20148_(), skillId, gameTime(player));
		SkillUseStatus status = validate(player, skill, match, unlocked, remaining);
		// The XP multiplier is the skill's secondary multiplier for a secondary-position match,
		// 1.0 for a primary or family match, and 0.0 when the player has no access.
		return new SkillQuery(definition,
				match == AccessMatch.PRIMARY,
				match == AccessMatch.SECONDARY,
				match == AccessMatch.SECONDARY
						? skill.secondaryXpMultiplier()
						: match == AccessMatch.PRIMARY || match == AccessMatch.FAMILY ? 1.0 : 0.0,
				unlocked,
				status,
				remaining);
	}

	/**
	 * Checks run cheapest-first and in a fixed order, so the returned reason is the first failing
	 * one. For example, a skill that is both story-locked and test-locked reports STORY_LOCKED.
	 */
	public SkillUnlockResult unlock(ServerPlayer player, ResourceLocation skillId) {
		Optional<SkillDefinition> optional = catalog.find(skillId);
		if (optional.isEmpty()) {
			return SkillUnlockResult.UNKNOWN_SKILL;
		}
		if (isUnlocked(player, skillId)) {
			return SkillUnlockResult.ALREADY_UNLOCKED;
		}
		SkillDefinition skill = optional.get();
		AccessMatch match = accessMatch(player, skill);
		// With no access match, family-source skills report a lineage problem and all others a
		// position problem.
		if (match == AccessMatch.NONE) {
			return SkillCatalogVerifier.isFamilySource(skill)
					? SkillUnlockResult.WRONG_LINEAGE
					: SkillUnlockResult.WRONG_POSITION;
		}
		if (players.positionXp(player, skill.positionId()) < skill.xpRequirement()) {
			return SkillUnlockResult.PROGRESS_LOCKED;
		}
		if (!players.storyAllows(player, skill)) {
			return SkillUnlockResult.STORY_LOCKED;
		}
		// Family skills add the Yeon policy gate on top of the generic story check. Any decision
		// other than the three handled ones is treated as a story lock.
		if (SkillCatalogVerifier.isFamilySource(skill)) {
			YeonAccessPolicy.Decision decision = yeonUnlockDecision(player, skill);
			if (decision == YeonAccessPolicy.Decision.WRONG_LINEAGE) {
				return SkillUnlockResult.WRONG_LINEAGE;
			}
			if (decision == YeonAccessPolicy.Decision.GIFT_REQUIRED) {
				return SkillUnlockResult.GIFT_LOCKED;
			}
			if (decision != YeonAccessPolicy.Decision.ALLOWED) {
				return SkillUnlockResult.STORY_LOCKED;
			}
		}
		if (!players.testAllows(player, skill)) {
			return SkillUnlockResult.TEST_LOCKED;
		}
		// Saved data is touched only after every gate passes, so a failed unlock leaves no trace.
		saved(player).unlock(player.m_20148_(), skillId);
		return SkillUnlockResult.UNLOCKED;
	}

	/**
	 * Passing a null skillId clears the slot. Otherwise the skill must exist, be unlocked and
	 * still match the player's positions or lineage.
	 */
	public SkillAssignResult assignSlot(ServerPlayer player, int slot, ResourceLocation skillId) {
		// Outside a permitted context the loadout cannot change, and this is reported as
		// INVALID_SLOT rather than a separate status.
		if (!SkillAccessPolicy.evaluate(player != null, inTower(player)).loadoutAvailable()) {
			return SkillAssignResult.INVALID_SLOT;
		}
		// The loadout has nine slots, indexed 0 to 8.
		if (slot < 0 || slot >= 9) {
			return SkillAssignResult.INVALID_SLOT;
		}
		if (skillId == null) {
			// A false return from clearSlot is reported as INVALID_SLOT, the same result as a
			// rejected assign below.
			return saved(player).clearSlot(player.m_20148_(), slot)
					? SkillAssignResult.CLEARED
					: SkillAssignResult.INVALID_SLOT;
		}
		Optional<SkillDefinition> definition = catalog.find(skillId);
		if (definition.isEmpty()) {
			return SkillAssignResult.UNKNOWN_SKILL;
		}
		if (!isUnlocked(player, skillId)) {
			return SkillAssignResult.NOT_UNLOCKED;
		}
		if (accessMatch(player, definition.get()) == AccessMatch.NONE) {
			return SkillAssignResult.WRONG_POSITION;
		}
		if (saved(player).assign(player.m_20148_(), slot, skillId)) {
			return SkillAssignResult.ASSIGNED;
		}
		return SkillAssignResult.INVALID_SLOT;
	}

	/**
	 * Resolves the skill in the given loadout slot and delegates to tryUse. Slot errors reuse
	 * UNKNOWN_SKILL with marker ids in place of a real skill id.
	 */
	public SkillUseResult tryUseSlot(ServerPlayer player, int slot) {
		if (!SkillAccessPolicy.evaluate(player != null, inTower(player)).techniqueUseAllowed()) {
			return result(SkillUseStatus.OUTSIDE_TOWER, TogAscension.id("outside_tower"), 0, null);
		}
		if (slot < 0 || slot >= 9) {
			return result(SkillUseStatus.UNKNOWN_SKILL, TogAscension.id("invalid_slot"), 0, null);
		}
		ResourceLocation skillId = saved(player).skillInSlot(player.m_20148_(), slot);
		if (skillId == null) {
			return result(SkillUseStatus.UNKNOWN_SKILL, TogAscension.id("empty_slot"), 0, null);
		}
		return tryUse(player, skillId);
	}

	/**
	 * Order matters here. Toggle-off actions are resolved before validation, then cost is paid,
	 * then the skill executes, and the cooldown starts only after a successful execution.
	 */
	public SkillUseResult tryUse(ServerPlayer player, ResourceLocation skillId) {
		if (!SkillAccessPolicy.evaluate(player != null, inTower(player)).techniqueUseAllowed()) {
			return result(SkillUseStatus.OUTSIDE_TOWER, skillId, 0, null);
		}
		Optional<SkillDefinition> optional = catalog.find(skillId);
		if (optional.isEmpty()) {
			return result(SkillUseStatus.UNKNOWN_SKILL, skillId, 0, null);
		}
		SkillDefinition skill = optional.get();
		AccessMatch match = accessMatch(player, skill);
		boolean unlocked = isUnlocked(player, skillId);
		// A second press of an active wave skill releases or deactivates it. This branch runs
		// before cooldown, cost and weapon checks, so turning an effect off is free and never
		// blocked by the cooldown the first press started.
		if (canResolvePaidWaveState(player, skill, match, unlocked)) {
			if (skill.mechanic() == SkillMechanic.WAVE_SHINSOO_BAANG
					&& WaveControllerService.tryReleaseBaang(player)) {
				return new SkillUseResult(SkillUseStatus.SUCCESS, skillId, 0, 0, 0);
			}
			if (skill.mechanic() == SkillMechanic.WAVE_SHINSOO_REINFORCEMENT
					&& WaveControllerService.deactivateReinforcementIfActive(player)) {
				return new SkillUseResult(SkillUseStatus.SUCCESS, skillId, 0, 0, 0);
			}
		}
		// Pressing remote view while already viewing ends the session. It needs no access, unlock
		// or cost check and starts no cooldown.
		if (skill.mechanic() == SkillMechanic.LIGHT_REMOTE_VIEW
				&& LighthouseSessionService.isViewing(player)) {
			LighthouseSessionService.stop(player, LighthouseCameraEndReason.MANUAL);
			return new SkillUseResult(SkillUseStatus.SUCCESS, skillId, 0, 0, 0);
		}
		long now = gameTime(player);
		long remaining = saved(player).cooldownRemaining(player.m_20148_(), skillId, now);
		SkillUseStatus validation = validate(player, skill, match, unlocked, remaining);
		if (validation != SkillUseStatus.SUCCESS) {
			return result(validation, skillId, remaining, skill);
		}
		// validate already checked both costs, but consumption can still fail. The reason is then
		// derived by comparing shinsoo again: if shinsoo covers the cost, stamina must have fallen
		// short.
		if (!players.consumeResources(player, skill.cost())) {
			SkillUseStatus resourceFailure = players.shinsoo(player) < skill.cost().shinsoo()
					? SkillUseStatus.INSUFFICIENT_SHINSOO
					: SkillUseStatus.INSUFFICIENT_STAMINA;
			return result(resourceFailure, skillId, 0, skill);
		}
		SkillExecutionEngine.ExecutionResult executed = SkillExecutionEngine.execute(player, skill);
		// Both failure outcomes refund the full cost, and neither starts a cooldown.
		if (executed == SkillExecutionEngine.ExecutionResult.REMOTE_UNAVAILABLE) {
			players.refundResources(player, skill.cost());
			return result(SkillUseStatus.REMOTE_DEVICE_UNAVAILABLE, skillId, 0, skill);
		}
		if (executed == SkillExecutionEngine.ExecutionResult.FAILED) {
			players.refundResources(player, skill.cost());
			return result(SkillUseStatus.EXECUTION_FAILED, skillId, 0, skill);
		}
		// The cooldown is keyed to the same game-time value used for the remaining-cooldown check
		// above.
		saved(player).startCooldown(player.m_20148_(), skillId, now, skill.cooldownTicks());
		if (SkillCatalogVerifier.isFamilySource(skill)) {
			// Family XP grows with the skill's slot: slot 0 gives 20 and slot 2 gives 20 + 2*10 =
			// 40. awardFamilyXp then caps the amount at 1000.
			awardFamilyXp(player, 20L + skill.slot() * 10L);
			ensureFamilyGrants(player);
		}
		// The reported cooldown is the full cooldownTicks just started. A STUB execution still
		// pays, cools down and awards XP, and is reported only as SUCCESS_STUB.
		return result(executed == SkillExecutionEngine.ExecutionResult.STUB
						? SkillUseStatus.SUCCESS_STUB
						: SkillUseStatus.SUCCESS,
				skillId,
				skill.cooldownTicks(),
				skill);
	}

	/**
	 * Does nothing until both positions are chosen. The method is idempotent: unlocks, empty-slot
	 * assignment and the item and weapon flags each change state at most once, and the return
	 * value says whether anything changed.
	 */
	public boolean ensureTierOneGrants(ServerPlayer player) {
		Optional<ResourceLocation> primary = players.primaryPosition(player);
		Optional<ResourceLocation> secondary = players.secondaryPosition(player);
		if (primary.isEmpty() || secondary.isEmpty()) {
			return false;
		}
		SkillPlayerSavedData data = saved(player);
		boolean changed = false;
		// Primary tier-one skills fill slots from 0 and secondary ones from 3; family skills are
		// placed from slot 5 by ensureFamilyGrants.
		int primarySlot = 0;
		int secondarySlot = 3;
		// Sorting by positionId, then slot, gives a stable fill order, so the same catalog always
		// puts the same skill in the same slot.
		for (SkillDefinition skill : catalog.snapshot().values()
				.stream()
				.filter(SkillCatalogVerifier::isPositionSource)
				.sorted(Comparator.comparing(SkillDefinition::positionId).thenComparingInt(SkillDefinition::slot))
				.toList()) {
			if (skill.tier() != SkillTier.I || !players.storyAllows(player, skill)) {
				continue;
			}
			int targetSlot = -1;
			if (primary.get().equals(skill.positionId())) {
				// A counter advances only when a skill of that position qualifies, so skipped
				// tiers or story-locked skills leave no gaps.
				targetSlot = primarySlot++;
			} else if (secondary.get().equals(skill.positionId())) {
				targetSlot = secondarySlot++;
			}
			if (targetSlot < 0) {
				continue;
			}
			if (data.unlock(player.m_20148_(), skill.id())) {
				changed = true;
			}
			SkillPlayerSavedData.StateView state = data.view(player.m_20148_());
			// Secondary counting can run past 8. The bound check stops the assignment but not the
			// unlock, and occupied slots are never overwritten.
			if (targetSlot < 9
					&& state.loadout().get(targetSlot) == null
					&& data.assign(player.m_20148_(), targetSlot, skill.id())) {
				changed = true;
			}
		}
		SkillPlayerSavedData.StateView grantState = data.view(player.m_20148_());
		// Checks the saved unlock set rather than this call's changes, so the lighthouse is still
		// granted later for skills unlocked earlier.
		boolean lightTierOneUnlocked = grantState.unlocked().stream()
				.map(catalog::find)
				.flatMap(Optional::stream)
				.anyMatch(skill -> skill.positionId().equals(SkillCatalogVerifier.LIGHT_BEARER)
						&& skill.tier() == SkillTier.I);
		if ((primary.get().equals(SkillCatalogVerifier.LIGHT_BEARER)
						|| secondary.get().equals(SkillCatalogVerifier.LIGHT_BEARER))
				&& lightTierOneUnlocked
				&& !grantState.lighthouseItemGranted()) {
			ItemStack lighthouse = new ItemStack(TogRegistries.LIGHTHOUSE.get());
			// The stack is only added when the inventory check reports false. Either way the grant
			// flag is then set, so the item is offered at most once.
			if (!player.m_150109_().m_36063_(lighthouse)) {
				player.m_150109_().m_150079_(lighthouse);
			}
			// The message is sent only when the flag actually flips, which prevents repeats on
			// later calls.
			if (data.markLighthouseItemGranted(player.m_20148_())) {
				player.m_5661_(Component.m_237115_("message.tog_ascension.lighthouse.item_granted"),
						false);
				changed = true;
			}
		}
		if (grantClassStarterWeapon(player, data, primary.get())) {
			changed = true;
		}
		if (grantClassStarterWeapon(player, data, secondary.get())) {
			changed = true;
		}
		// ensureFamilyGrants sits on the left of the OR, so it always runs even when earlier
		// grants already changed something.
		return ensureFamilyGrants(player) || changed;
	}

	/**
	 * Grants each position's starter weapon once. It marks the position only after delivery
	 * succeeds, so an unmapped position or a failed delivery is retried on the next call.
	 */
	private boolean grantClassStarterWeapon(ServerPlayer player,
			SkillPlayerSavedData data,
			ResourceLocation positionId) {
		if (positionId == null) {
			return false;
		}
		if (data.view(player.m_20148_()).classWeaponGrantedPositions().contains(positionId)) {
			return false;
		}
		// Spear bearers get no item here; the position is only marked as granted.
		if (SkillCatalogVerifier.SPEAR_BEARER.equals(positionId)) {
			return data.markClassWeaponGranted(player.m_20148_(), positionId);
		}
		ItemStack weapon = classStarterWeapon(positionId);
		if (weapon == null) {
			LOGGER.warn("No starter weapon mapping for class {} (player {}).", positionId, player.m_7755_().getString());
			return false;
		}
		if (!tryDeliverStarterWeapon(player, weapon)) {
			return false;
		}
		return data.markClassWeaponGranted(player.m_20148_(), positionId);
	}

	/**
	 * Tries the inventory first, then m_36176_. Only a null from the second call counts as
	 * failure.
	 */
	private static boolean tryDeliverStarterWeapon(ServerPlayer player, ItemStack weapon) {
		if (player.m_150109_().m_36054_(weapon)) {
			return true;
		}
		if (player.m_36176_(weapon, false) == null) {
			LOGGER.warn("Could not place starter class weapon in inventory or drop it for {}.",
					player.m_7755_().getString());
			return false;
		}
		return true;
	}

	/**
	 * Returns null for any position without a mapped weapon; the caller logs this and leaves the
	 * position unmarked.
	 */
	private static ItemStack classStarterWeapon(ResourceLocation positionId) {
		if (SkillCatalogVerifier.FISHERMAN.equals(positionId)) {
			return new ItemStack(TogRegistries.FISHERMAN_CLASS_WEAPON.get());
		}
		if (SkillCatalogVerifier.SCOUT.equals(positionId)) {
			return new ItemStack(TogRegistries.SCOUT_CLASS_WEAPON.get());
		}
		if (SkillCatalogVerifier.LIGHT_BEARER.equals(positionId)) {
			return new ItemStack(TogRegistries.LIGHT_BEARER_CLASS_WEAPON.get());
		}
		if (SkillCatalogVerifier.WAVE_CONTROLLER.equals(positionId)) {
			return new ItemStack(TogRegistries.WAVE_CONTROLLER_CLASS_WEAPON.get());
		}
		return null;
	}

	/**
	 * Only players whose lineage is Yeon earn family XP. The amount is clamped to 0..1000, so 5000
	 * becomes 1000 and -5 becomes 0. A zero amount just returns the current XP; other players get
	 * 0 back.
	 */
	public long awardFamilyXp(ServerPlayer player, long rawAmount) {
		Optional<ResourceLocation> lineage = players.lineage(player);
		if (lineage.filter(SkillCatalogVerifier.YEON::equals).isEmpty()) {
			return 0L;
		}
		long amount = Math.max(0L, Math.min(rawAmount, 1000L));
		if (amount == 0L) {
			return players.positionXp(player, SkillCatalogVerifier.YEON);
		}
		return saved(player).addPositionXp(player.m_20148_(), SkillCatalogVerifier.YEON, amount);
	}

	/**
	 * Reuses unlock, so each family skill goes through the full gate chain, including the Yeon
	 * decision. Skills that fail stay locked and are tried again on later calls.
	 */
	private boolean ensureFamilyGrants(ServerPlayer player) {
		if (players.lineage(player).filter(SkillCatalogVerifier.YEON::equals).isEmpty()) {
			return false;
		}
		boolean changed = false;
		SkillPlayerSavedData data = saved(player);
		for (SkillDefinition skill : catalog.snapshot().values()
				.stream()
				.filter(SkillCatalogVerifier::isFamilySource)
				.sorted(Comparator.comparingInt(SkillDefinition::slot))
				.toList()) {
			SkillUnlockResult result = unlock(player, skill.id());
			if (result == SkillUnlockResult.UNLOCKED) {
				changed = true;
			}
			// Family skills in slots 0 to 3 go to loadout slots 5 to 8; slot 2 maps to 5 + 2 = 7.
			// Higher-slot skills are unlocked but never auto-placed.
			if (skill.slot() <= 3 && (result == SkillUnlockResult.UNLOCKED
					|| result == SkillUnlockResult.ALREADY_UNLOCKED)) {
				int targetSlot = 5 + skill.slot();
				SkillPlayerSavedData.StateView state = data.view(player.m_20148_());
				if (state.loadout().get(targetSlot) == null
						&& data.assign(player.m_20148_(), targetSlot, skill.id())) {
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * XP goes only to one of the player's two positions, scaled by SkillProgressMath according to
	 * whether it is the secondary one. A non-positive scaled amount returns the stored value, or 0
	 * if none is stored.
	 */
	public long awardPositionXp(ServerPlayer player, ResourceLocation positionId, long rawAmount) {
		boolean secondary;
		if (players.primaryPosition(player).filter(positionId::equals).isPresent()) {
			secondary = false;
		} else if (players.secondaryPosition(player).filter(positionId::equals).isPresent()) {
			secondary = true;
		} else {
			return 0L;
		}
		long amount = SkillProgressMath.awardedXp(rawAmount, secondary);
		if (amount <= 0L) {
			return saved(player).view(player.m_20148_()).positionXp().getOrDefault(positionId, 0L);
		}
		return saved(player).addPositionXp(player.m_20148_(), positionId, amount);
	}

	/**
	 * Returns the first failing check in this order: access, family policy, unlock, XP, story,
	 * test, weapon, shinsoo, stamina, then cooldown. Cooldown is checked last, so it is reported
	 * only when everything else would pass.
	 */
	private SkillUseStatus validate(ServerPlayer player,
			SkillDefinition skill,
			AccessMatch match,
			boolean unlocked,
			long cooldownRemaining) {
		if (match == AccessMatch.NONE) {
			return SkillCatalogVerifier.isFamilySource(skill)
					? SkillUseStatus.LINEAGE_REQUIRED
					: SkillUseStatus.WRONG_POSITION;
		}
		if (SkillCatalogVerifier.isFamilySource(skill)) {
			YeonAccessPolicy.Decision family = yeonUseDecision(player, skill);
			if (family == YeonAccessPolicy.Decision.GIFT_REQUIRED) {
				return SkillUseStatus.GIFT_REQUIRED;
			}
			if (family == YeonAccessPolicy.Decision.AWAKENING_REQUIRED) {
				return SkillUseStatus.AWAKENING_REQUIRED;
			}
			if (family == YeonAccessPolicy.Decision.STORY_REQUIRED) {
				return SkillUseStatus.STORY_LOCKED;
			}
			if (family != YeonAccessPolicy.Decision.ALLOWED) {
				return SkillUseStatus.LINEAGE_REQUIRED;
			}
		}
		if (!unlocked) {
			return SkillUseStatus.NOT_UNLOCKED;
		}
		if (players.positionXp(player, skill.positionId()) < skill.xpRequirement()) {
			return SkillUseStatus.PROGRESS_LOCKED;
		}
		if (!players.storyAllows(player, skill)) {
			return SkillUseStatus.STORY_LOCKED;
		}
		if (!players.testAllows(player, skill)) {
			return SkillUseStatus.TEST_LOCKED;
		}
		if (skill.weaponRequirementTag().isPresent()) {
			TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_, skill.weaponRequirementTag().get());
			// The weapon tag is satisfied by either of the two held stacks checked here.
			if (!player.m_21205_().m_204117_(tag) && !player.m_21206_().m_204117_(tag)) {
				return SkillUseStatus.WEAPON_REQUIRED;
			}
		}
		if (players.shinsoo(player) < skill.cost().shinsoo()) {
			return SkillUseStatus.INSUFFICIENT_SHINSOO;
		}
		if (players.stamina(player) < skill.cost().stamina()) {
			return SkillUseStatus.INSUFFICIENT_STAMINA;
		}
		if (cooldownRemaining > 0) {
			return SkillUseStatus.COOLDOWN;
		}
		return SkillUseStatus.SUCCESS;
	}

	/**
	 * Mirrors the early gates of validate but skips weapon, cost and cooldown, so an active wave
	 * effect can be turned off without paying again. Family skills never take this path.
	 */
	private boolean canResolvePaidWaveState(ServerPlayer player,
			SkillDefinition skill,
			AccessMatch match,
			boolean unlocked) {
		return match != AccessMatch.NONE
				&& unlocked
				&& !SkillCatalogVerifier.isFamilySource(skill)
				&& players.positionXp(player, skill.positionId()) >= skill.xpRequirement()
				&& players.storyAllows(player, skill)
				&& players.testAllows(player, skill);
	}

	/**
	 * For family skills, lineage is compared with the skill's positionId. FAMILY is returned only
	 * for family-source skills, and PRIMARY wins if both positions are the same.
	 */
	private AccessMatch accessMatch(ServerPlayer player, SkillDefinition skill) {
		if (SkillCatalogVerifier.isFamilySource(skill)) {
			return players.lineage(player).filter(skill.positionId()::equals).isPresent()
					? AccessMatch.FAMILY
					: AccessMatch.NONE;
		}
		if (players.primaryPosition(player).filter(skill.positionId()::equals).isPresent()) {
			return AccessMatch.PRIMARY;
		}
		if (players.secondaryPosition(player).filter(skill.positionId()::equals).isPresent()) {
			return AccessMatch.SECONDARY;
		}
		return AccessMatch.NONE;
	}

	/**
	 * The gift set holds either exactly that one gift or nothing, and an absent lineage is passed
	 * as null.
	 */
	private YeonAccessPolicy.Decision yeonUnlockDecision(ServerPlayer player, SkillDefinition skill) {
		return YeonAccessPolicy.unlockDecision(skill.slot(),
				players.lineage(player).orElse(null),
				players.hasGift(player, YeonAccessPolicy.PRIMEVAL_DESTROYING_ECHO)
						? Set.of(YeonAccessPolicy.PRIMEVAL_DESTROYING_ECHO)
						: Set.of(),
				players.storyStage(player));
	}

	/**
	 * Same inputs as the unlock decision, plus whether awakening is active at the current game
	 * time.
	 */
	private YeonAccessPolicy.Decision yeonUseDecision(ServerPlayer player, SkillDefinition skill) {
		return YeonAccessPolicy.useDecision(skill.slot(),
				players.lineage(player).orElse(null),
				players.hasGift(player, YeonAccessPolicy.PRIMEVAL_DESTROYING_ECHO)
						? Set.of(YeonAccessPolicy.PRIMEVAL_DESTROYING_ECHO)
						: Set.of(),
				players.storyStage(player),
				YeonRuntimeState.awakeningActive(player, gameTime(player)));
	}

	private boolean isUnlocked(ServerPlayer player, ResourceLocation skillId) {
		return saved(player).view(player.m_20148_()).unlocked().contains(skillId);
	}

	/**
	 * A null player is never in the tower. The final decision goes to SkillAccessPolicy, using
	 * three inputs: whether the dimension is one of the four tower keys, whether it equals
	 * Level.f_46428_, and the overworld-powers flag, which defaults to false without tower data.
	 */
	public static boolean inTower(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		boolean insideCanonicalTowerSpace = player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE)
				|| player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)
				|| player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_THREE)
				|| player.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY);
		boolean overworldTowerPowersUnlocked = TowerPlayerService.find(player)
				.map(ITowerPlayerData::overworldTowerPowersUnlocked)
				.orElse(false);
		return SkillAccessPolicy.techniqueContext(insideCanonicalTowerSpace,
				player.m_284548_().m_46472_().equals(Level.f_46428_),
				overworldTowerPowersUnlocked);
	}

	public SkillPlayerSavedData.StateView state(ServerPlayer player) {
		return saved(player).view(player.m_20148_());
	}

	/**
	 * Empty slots and ids missing from the catalog are skipped, so only resolvable equipped skills
	 * count.
	 */
	public boolean hasEquippedMechanic(ServerPlayer player, SkillMechanic mechanic) {
		for (ResourceLocation skillId : state(player).loadout()) {
			if (skillId == null) {
				continue;
			}
			if (catalog.find(skillId).filter(skill -> skill.mechanic() == mechanic).isPresent()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasPosition(ServerPlayer player, ResourceLocation positionId) {
		if (player == null || positionId == null) {
			return false;
		}
		return players.primaryPosition(player).filter(positionId::equals).isPresent()
				|| players.secondaryPosition(player).filter(positionId::equals).isPresent();
	}

	private SkillPlayerSavedData saved(ServerPlayer player) {
		return SkillPlayerSavedData.get(player.m_20194_());
	}

	/**
	 * query and tryUse both take cooldown time from this one clock, which keeps their remaining
	 * values consistent.
	 */
	private static long gameTime(ServerPlayer player) {
		return player.m_20194_().m_129783_().m_46467_();
	}

	/**
	 * Reports zero costs when no definition is known, as for slot errors or unknown skills.
	 */
	private static SkillUseResult result(SkillUseStatus status,
			ResourceLocation skillId,
			long cooldownRemaining,
			SkillDefinition skill) {
		return new SkillUseResult(status,
				skillId,
				cooldownRemaining,
				skill == null ? 0 : skill.cost().shinsoo(),
				skill == null ? 0 : skill.cost().stamina());
	}

	/**
	 * The outcome of matching a skill against the player: one of the two positions, the family
	 * lineage, or no access.
	 */
	private enum AccessMatch {
		PRIMARY,
		SECONDARY,
		FAMILY,
		NONE
	}
}
