/*
 * Runs the wave skill abilities: a charged Baang cast, a reinforcement buff that drains a skill
 * resource, an orbital orb, a rain field and five timed modes. All per-player state lives in
 * static maps keyed by the player's id, so any call path (ability methods, the per-tick `tick`,
 * `clearPlayer`, `clearAll`) sees the same records. Ability methods create records and spawn
 * entities. `tick` refreshes them, drains cost and drops records whose entity is gone or whose
 * timers have passed. The active `WavePowerProfile` is rebuilt on each use from the player plus
 * whichever mode timers are still running.
 */
package br.com.zalrerix.tog.skill.wave;

import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.skill.SkillCost;
import br.com.zalrerix.tog.skill.SkillPlayerSavedData;
import br.com.zalrerix.tog.skill.SkillService;
import br.com.zalrerix.tog.skill.SkillSnapshotFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class WaveControllerService {
    /**
     * Fixed modifier ids let `replaceModifier` remove the previous copy before adding a new one,
     * so reapplying each tick replaces the bonus instead of stacking it.
     */
    private static final UUID ATTACK_MODIFIER = UUID.fromString("e237fdc1-2d99-4a12-a34c-3d695594f2e4");
    private static final UUID ARMOR_MODIFIER = UUID.fromString("c505f75d-55aa-4597-b277-b63736c3ef91");
    private static final UUID SPEED_MODIFIER = UUID.fromString("e6b4520c-f704-4a0e-8c18-3c32ff10601c");
    private static final UUID KNOCKBACK_MODIFIER = UUID.fromString("18d37fb5-babb-44ec-9057-eb285296fac8");
    /**
     * Grace period after a charge becomes ready; past `readyAt + 240` ticks, `clearExpiredCharge`
     * discards the charging entity and the record.
     */
    private static final long CHARGE_HOLD_TICKS = 240L;
    /**
     * Plain maps shared by every call; each player has at most one entry per map, since every
     * insertion uses `put` or `computeIfAbsent` on the player's id.
     */
    private static final Map<UUID, ChargeState> CHARGES = new HashMap<>();
    private static final Map<UUID, ReinforcementState> REINFORCEMENTS = new HashMap<>();
    /**
     * Both map the player's id to the id of the spawned entity; `tick` drops an entry once the id
     * no longer resolves to a matching entity.
     */
    private static final Map<UUID, UUID> ORBS = new HashMap<>();
    private static final Map<UUID, UUID> RAIN_FIELDS = new HashMap<>();
    private static final Map<UUID, ModeState> MODES = new HashMap<>();

    private WaveControllerService() {
    }

    /**
     * Returns false while a charge is pending, and also when the world refuses the spawn; in that
     * case no record is kept.
     */
    public static boolean beginBaang(ServerPlayer player) {
        // Cleanup runs first, so an expired or vanished charge no longer blocks a new cast.
        clearExpiredCharge(player);
        if (CHARGES.containsKey(player.m_20148_())) return false;
        WavePowerProfile profile = activeProfile(player);
        ShinsooOrbEntity construct = ShinsooOrbEntity.chargedBaang(player.m_284548_(), player, profile);
        if (!player.m_284548_().m_7967_(construct)) return false;
        long now = player.m_284548_().m_46467_();
        // With `now` = 1000 and `castTicks` = 20, the charge is ready at 1020 and expires at 1260.
        CHARGES.put(player.m_20148_(), new ChargeState(construct.m_20148_(), now + profile.castTicks(), now + profile.castTicks() + CHARGE_HOLD_TICKS));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, profile.castTicks() + 4, 0, false, false, true));
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 0.55F, 0.82F + profile.baangCount() * 0.06F);
        player.m_5661_(Component.m_237110_("message.tog_ascension.wave.baang_cast", profile.baangCount()), true);
        return true;
    }

    /**
     * Before `readyAt` it returns false and keeps the charge. Once ready, the record is always
     * removed, whether or not the entity manages to release.
     */
    public static boolean tryReleaseBaang(ServerPlayer player) {
        clearExpiredCharge(player);
        ChargeState state = CHARGES.get(player.m_20148_());
        if (state == null || player.m_284548_().m_46467_() < state.readyAt()) return false;
        // The lookup can yield null or another entity type; the pattern check then falls through
        // to the removal below.
        if (player.m_284548_().m_8791_(state.entityId()) instanceof ShinsooOrbEntity construct && construct.releaseBaangs(player)) {
            CHARGES.remove(player.m_20148_());
            return true;
        }
        CHARGES.remove(player.m_20148_());
        return false;
    }

    /**
     * The state captures the may-fly and flying flags before they are overwritten, so
     * `removeReinforcement` can restore them. The first drain is due one drain interval after
     * activation.
     */
    public static boolean activateReinforcement(ServerPlayer player) {
        if (REINFORCEMENTS.containsKey(player.m_20148_())) return false;
        WavePowerProfile profile = activeProfile(player);
        ReinforcementState state = new ReinforcementState(player.m_150110_().f_35936_, player.m_150110_().f_35935_, player.m_284548_().m_46467_() + profile.reinforcementDrainTicks());
        REINFORCEMENTS.put(player.m_20148_(), state);
        applyReinforcementModifiers(player, profile);
        // Flight permission is granted after the modifiers are applied; the abilities update on
        // the next line pushes the change to the client.
        player.m_150110_().f_35936_ = true;
        player.m_6885_();
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.55F, 1.35F);
        player.m_5661_(Component.m_237115_("message.tog_ascension.wave.reinforcement_on"), true);
        return true;
    }

    /**
     * Removes the record before undoing effects, so a second call returns false.
     */
    public static boolean deactivateReinforcementIfActive(ServerPlayer player) {
        ReinforcementState state = REINFORCEMENTS.remove(player.m_20148_());
        if (state == null) return false;
        removeReinforcement(player, state, true);
        return true;
    }

    /**
     * Only an orb that `resolveOrb` accepts (mode 1) blocks a new one; a stale id is dropped
     * before spawning.
     */
    public static boolean activateOrb(ServerPlayer player) {
        WavePowerProfile profile = activeProfile(player);
        ShinsooOrbEntity existing = resolveOrb(player);
        if (existing != null) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.wave.orb_still_charged"), true);
            return false;
        }
        ORBS.remove(player.m_20148_());
        ShinsooOrbEntity orb = ShinsooOrbEntity.orbitalCore(player.m_284548_(), player, profile);
        if (!player.m_284548_().m_7967_(orb)) return false;
        ORBS.put(player.m_20148_(), orb.m_20148_());
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, profile.castTicks() + 4, 0, false, false, true));
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 0.7F, 0.72F);
        player.m_5661_(Component.m_237115_("message.tog_ascension.wave.orb_manifested"), true);
        return true;
    }

    /**
     * Like `activateOrb`, but it fails silently while a rain field still exists.
     */
    public static boolean beginShinsooRain(ServerPlayer player) {
        ShinsooRainEntity existing = resolveRain(player);
        if (existing != null) return false;
        RAIN_FIELDS.remove(player.m_20148_());
        WavePowerProfile profile = activeProfile(player);
        ShinsooRainEntity rain = ShinsooRainEntity.create(player.m_284548_(), player, profile);
        if (!player.m_284548_().m_7967_(rain)) return false;
        RAIN_FIELDS.put(player.m_20148_(), rain.m_20148_());
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11767_, SoundSource.PLAYERS, 0.82F, 1.38F);
        return true;
    }

    /**
     * Each mode method overwrites its expiry with now plus a fixed span (600, 480, 480, 400 and
     * 300 ticks), so recasting restarts the timer rather than adding to it.
     */
    public static boolean enableParallelBaangs(ServerPlayer player) {
        mode(player).parallelUntil = player.m_284548_().m_46467_() + 600L;
        modeVfx(player, 0.85F);
        return true;
    }

    public static boolean enableSooCompression(ServerPlayer player) {
        mode(player).compressionUntil = player.m_284548_().m_46467_() + 480L;
        modeVfx(player, 0.65F);
        return true;
    }

    public static boolean enableMyunExpansion(ServerPlayer player) {
        mode(player).expansionUntil = player.m_284548_().m_46467_() + 480L;
        modeVfx(player, 1.25F);
        return true;
    }

    public static boolean manifestQuality(ServerPlayer player) {
        mode(player).qualityUntil = player.m_284548_().m_46467_() + 400L;
        modeVfx(player, 1.45F);
        return true;
    }

    public static boolean beginTideDomain(ServerPlayer player) {
        mode(player).domainUntil = player.m_284548_().m_46467_() + 300L;
        modeVfx(player, 2.2F);
        return true;
    }

    /**
     * `now` comes from one level of the server, while the ability methods read each player's own
     * level.
     */
    public static void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            tickReinforcement(player, now);
            tickDomain(player, now);
            clearExpiredCharge(player);
            ShinsooOrbEntity orb = resolveOrb(player);
            // A live orb gets the current profile every tick, so mode changes reach it while it
            // exists.
            if (orb == null) ORBS.remove(player.m_20148_());
            else orb.refreshCombatProfile(activeProfile(player));
            if (resolveRain(player) == null) RAIN_FIELDS.remove(player.m_20148_());
        }
        // A mode record is kept until its latest timer has passed. For example, with timers at
        // 1300 and 900, it is removed only once `now` exceeds 1300.
        Iterator<Map.Entry<UUID, ModeState>> modes = MODES.entrySet().iterator();
        while (modes.hasNext()) if (modes.next().getValue().latestExpiry() < now) modes.remove();
    }

    /**
     * The bonus is ended without a message if the player is not alive or `SkillService.inTower`
     * reports false.
     */
    private static void tickReinforcement(ServerPlayer player, long now) {
        ReinforcementState state = REINFORCEMENTS.get(player.m_20148_());
        if (state == null) return;
        if (!player.m_6084_() || !SkillService.inTower(player)) {
            REINFORCEMENTS.remove(player.m_20148_());
            removeReinforcement(player, state, false);
            return;
        }
        WavePowerProfile profile = activeProfile(player);
        // Modifiers are reapplied every tick so that mode changes to the profile update the bonus
        // amounts.
        applyReinforcementModifiers(player, profile);
        if (now >= state.nextDrainAt()) {
            // Flying costs one extra unit per drain. With a base amount of 2, a flying player pays
            // 3.
            int amount = profile.reinforcementDrainAmount() + (player.m_150110_().f_35935_ ? 1 : 0);
            SkillPlayerSavedData saved = SkillPlayerSavedData.get(player.m_20194_());
            // A failed payment ends the reinforcement at once and shows an empty-resource message
            // instead of the normal off message.
            if (!saved.consume(player.m_20148_(), new SkillCost(amount, 0))) {
                REINFORCEMENTS.remove(player.m_20148_());
                removeReinforcement(player, state, false);
                player.m_5661_(Component.m_237115_("message.tog_ascension.wave.reinforcement_empty"), true);
                return;
            }
            // The next drain is scheduled from the actual drain tick, and the updated skill
            // snapshot is sent to the client.
            state.nextDrainAt = now + profile.reinforcementDrainTicks();
            TogNetwork.sendSkillState(player, SkillSnapshotFactory.create(player, false));
        }
        // Particles are emitted only on ticks divisible by 3, to thin the effect.
        if (now % 3L == 0L) player.m_284548_().m_8767_(new DustParticleOptions(ShinsooBaangEntity.rgbVector(profile.color()), 0.65F),
                player.m_20185_(), player.m_20186_() + 0.9D, player.m_20189_(), 3, 0.32D, 0.72D, 0.32D, 0.008D);
    }

    private static void tickDomain(ServerPlayer player, long now) {
        ModeState state = MODES.get(player.m_20148_());
        // Runs only every 10th tick, while the domain timer is at or after `now`. The 24-tick
        // effects outlast this interval, so they stay continuous.
        if (state == null || state.domainUntil < now || now % 10L != 0L) return;
        WavePowerProfile profile = activeProfile(player);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 24, 0, false, false, true));
        // Up to 16 living entities within 9 blocks of the player's box are processed, in the order
        // the level returns them.
        player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(9.0D), LivingEntity::m_6084_)
                .stream().limit(16).forEach(target -> {
                    if (WaveTargeting.canHurt(player, target)) {
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 24, 1, false, false, true));
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 24, 0, false, false, true));
                    } else if ((target == player || player.m_7307_(target) || target.m_7307_(player))) {
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 24, 0, false, false, true));
                    }
                });
        player.m_284548_().m_8767_(new DustParticleOptions(ShinsooBaangEntity.rgbVector(profile.color()), 0.85F),
                player.m_20185_(), player.m_20186_() + 0.15D, player.m_20189_(), 24, 5.5D, 0.12D, 5.5D, 0.015D);
    }

    /**
     * Each mode counts as active while its expiry is at or after `now`; the domain timer is not
     * passed to the profile.
     */
    private static WavePowerProfile activeProfile(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        ModeState state = MODES.get(player.m_20148_());
        WavePowerProfile base = WavePowerProfile.from(player);
        if (state == null) return base;
        return base.withModes(state.parallelUntil >= now, state.compressionUntil >= now,
                state.expansionUntil >= now, state.qualityUntil >= now);
    }

    private static void applyReinforcementModifiers(ServerPlayer player, WavePowerProfile profile) {
        replaceModifier(player.m_21051_(Attributes.f_22281_), ATTACK_MODIFIER, "tog.shinsoo_reinforcement.attack", profile.reinforcementAttack(), AttributeModifier.Operation.ADDITION);
        replaceModifier(player.m_21051_(Attributes.f_22284_), ARMOR_MODIFIER, "tog.shinsoo_reinforcement.armor", profile.reinforcementArmor(), AttributeModifier.Operation.ADDITION);
        replaceModifier(player.m_21051_(Attributes.f_22279_), SPEED_MODIFIER, "tog.shinsoo_reinforcement.speed", profile.reinforcementSpeed(), AttributeModifier.Operation.MULTIPLY_TOTAL);
        replaceModifier(player.m_21051_(Attributes.f_22278_), KNOCKBACK_MODIFIER, "tog.shinsoo_reinforcement.knockback", profile.reinforcementKnockback(), AttributeModifier.Operation.ADDITION);
    }

    /**
     * A missing attribute is skipped. Otherwise the old modifier with the same id is removed
     * before the new one is added, since adding a duplicate id would clash.
     */
    private static void replaceModifier(AttributeInstance attribute, UUID id, String name, double amount, AttributeModifier.Operation operation) {
        if (attribute == null) return;
        attribute.m_22120_(id);
        attribute.m_22118_(new AttributeModifier(id, name, amount, operation));
    }

    /**
     * Callers remove the map entry first; this only undoes the effects on the player.
     */
    private static void removeReinforcement(ServerPlayer player, ReinforcementState state, boolean message) {
        removeModifier(player.m_21051_(Attributes.f_22281_), ATTACK_MODIFIER);
        removeModifier(player.m_21051_(Attributes.f_22284_), ARMOR_MODIFIER);
        removeModifier(player.m_21051_(Attributes.f_22279_), SPEED_MODIFIER);
        removeModifier(player.m_21051_(Attributes.f_22278_), KNOCKBACK_MODIFIER);
        // The player keeps flight permission if it had it before, or if either of the other two
        // player checks holds.
        boolean keepFlightPermission = state.previousMayFly() || player.m_7500_() || player.m_5833_();
        if (!keepFlightPermission) {
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
        } else {
            player.m_150110_().f_35936_ = true;
            // Flying is stopped only when the player could fly before but was not flying.
            // Otherwise the current flying flag is left as it is.
            if (state.previousMayFly() && !state.previousFlying()) player.m_150110_().f_35935_ = false;
        }
        player.f_19789_ = 0.0F;
        player.m_6885_();
        if (message) player.m_5661_(Component.m_237115_("message.tog_ascension.wave.reinforcement_off"), true);
    }

    private static void removeModifier(AttributeInstance attribute, UUID id) {
        if (attribute != null) attribute.m_22120_(id);
    }

    private static void modeVfx(ServerPlayer player, float size) {
        WavePowerProfile profile = activeProfile(player);
        player.m_284548_().m_8767_(new DustParticleOptions(ShinsooBaangEntity.rgbVector(profile.color()), size),
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 22, 0.55D, 0.75D, 0.55D, 0.035D);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 0.6F, 1.2F + size * 0.18F);
    }

    private static ShinsooOrbEntity resolveOrb(ServerPlayer player) {
        UUID entityId = ORBS.get(player.m_20148_());
        if (entityId == null) return null;
        // An orb whose `mode()` is not 1 is treated as absent, which lets `tick` drop its entry.
        return player.m_284548_().m_8791_(entityId) instanceof ShinsooOrbEntity orb && orb.mode() == 1 ? orb : null;
    }

    private static ShinsooRainEntity resolveRain(ServerPlayer player) {
        UUID entityId = RAIN_FIELDS.get(player.m_20148_());
        if (entityId == null) return null;
        return player.m_284548_().m_8791_(entityId) instanceof ShinsooRainEntity rain ? rain : null;
    }

    /**
     * A charge stays while `now` is at or before `expiresAt` and its entity is still an orb.
     * Otherwise any remaining entity is discarded and the record removed.
     */
    private static void clearExpiredCharge(ServerPlayer player) {
        ChargeState state = CHARGES.get(player.m_20148_());
        if (state == null) return;
        if (player.m_284548_().m_46467_() <= state.expiresAt() && player.m_284548_().m_8791_(state.entityId()) instanceof ShinsooOrbEntity) return;
        if (player.m_284548_().m_8791_(state.entityId()) instanceof ShinsooOrbEntity construct) construct.m_146870_();
        CHARGES.remove(player.m_20148_());
    }

    /**
     * Creates a zeroed record on first use. All timers start at 0, so a new mode is inactive until
     * it is set.
     */
    private static ModeState mode(ServerPlayer player) {
        return MODES.computeIfAbsent(player.m_20148_(), ignored -> new ModeState());
    }

    /**
     * Discards every entity the player owns through this service, removes reinforcement effects
     * silently, and forgets the modes.
     */
    public static void clearPlayer(ServerPlayer player) {
        ChargeState charge = CHARGES.remove(player.m_20148_());
        if (charge != null && player.m_284548_().m_8791_(charge.entityId()) instanceof ShinsooOrbEntity entity) entity.m_146870_();
        UUID orbId = ORBS.remove(player.m_20148_());
        if (orbId != null && player.m_284548_().m_8791_(orbId) instanceof ShinsooOrbEntity orb) orb.m_146870_();
        UUID rainId = RAIN_FIELDS.remove(player.m_20148_());
        if (rainId != null && player.m_284548_().m_8791_(rainId) instanceof ShinsooRainEntity rain) rain.m_146870_();
        ReinforcementState reinforcement = REINFORCEMENTS.remove(player.m_20148_());
        if (reinforcement != null) removeReinforcement(player, reinforcement, false);
        MODES.remove(player.m_20148_());
    }

    /**
     * Online players are cleaned individually first. The map clears then drop any entries left by
     * players no longer online, whose entities are not discarded here.
     */
    public static void clearAll(MinecraftServer server) {
        server.m_6846_().m_11314_().forEach(WaveControllerService::clearPlayer);
        CHARGES.clear();
        REINFORCEMENTS.clear();
        ORBS.clear();
        RAIN_FIELDS.clear();
        MODES.clear();
    }

    /**
     * `readyAt` is when release becomes allowed; `expiresAt` is when an unreleased charge is
     * discarded.
     */
    private record ChargeState(UUID entityId, long readyAt, long expiresAt) {
    }

    private static final class ReinforcementState {
        private final boolean previousMayFly;
        private final boolean previousFlying;
        /**
         * The only mutable field, rescheduled after each successful drain.
         */
        private long nextDrainAt;

        private ReinforcementState(boolean previousMayFly, boolean previousFlying, long nextDrainAt) {
            this.previousMayFly = previousMayFly;
            this.previousFlying = previousFlying;
            this.nextDrainAt = nextDrainAt;
        }

        boolean previousMayFly() {
            return previousMayFly;
        }

        boolean previousFlying() {
            return previousFlying;
        }

        long nextDrainAt() {
            return nextDrainAt;
        }
    }

    /**
     * Absolute expiry ticks per mode; a value below the current tick means the mode is off.
     */
    private static final class ModeState {
        private long parallelUntil;
        private long compressionUntil;
        private long expansionUntil;
        private long qualityUntil;
        private long domainUntil;

        /**
         * `tick` uses the largest timer to decide when the whole record can be removed.
         */
        private long latestExpiry() {
            return Math.max(domainUntil, Math.max(qualityUntil, Math.max(expansionUntil, Math.max(compressionUntil, parallelUntil))));
        }
    }
}
