/*
 * Turns a skill definition's mechanic into an immediate server-side effect and reports the outcome
 * as an ExecutionResult. execute picks one handler per mechanic. Lighthouse, wave and Yeon
 * mechanics are handed to their own services and only have their boolean or enum result mapped.
 * Fisherman and scout handlers act directly through a shared chain: nearbyEnemies feeds
 * facingTarget and enemiesInFacingCone, and hurt is the single gate before damage. The class keeps
 * no mutable fields; lasting state goes into the marker entity's persistent data,
 * SkillMarkerTracker, or the spear stack via SpearEnhancementState.
 */
package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseService;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionService;
import br.com.zalrerix.tog.skill.spear.SpearEnhancementState;
import br.com.zalrerix.tog.skill.spear.SpearModifier;
import br.com.zalrerix.tog.skill.wave.WaveControllerService;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * All members are static and the constructor is private, so the class is reached only through the
 * package-private execute.
 */
final class SkillExecutionEngine {
    /**
     * 600 ticks is 30 seconds at the normal 20 ticks per second. It is added to the level time
     * both for the marker's togExpiresAt value and for the expiry passed to SkillMarkerTracker.
     */
    private static final long MARKER_LIFETIME_TICKS = 600L;
    /**
     * enemiesInFacingCone asks nearbyEnemies for at least this many candidates, so a small maximum
     * does not shrink the pool before the facing filter runs; maximum 2 still scans the 6 nearest.
     */
    private static final int TARGET_CAP_SMALL = 6;
    /**
     * Hard ceiling in nearbyEnemies and nearbyEnemiesAt: any larger requested maximum, such as the
     * 12 from scoutObserverNetwork, is cut to 10.
     */
    private static final int TARGET_CAP_BIG = 10;

    private SkillExecutionEngine() {
    }

    /**
     * In this class STUB comes only from safeStub. REMOTE_UNAVAILABLE comes from remoteView and
     * from several lighthouse wrappers when their service call returned false. FAILED means no
     * target, item or direction was available, or a service refused.
     */
    enum ExecutionResult {
        OBSERVABLE,
        STUB,
        REMOTE_UNAVAILABLE,
        FAILED
    }

    /**
     * Spear modifier cases pass their own mechanic constant on to armSpearModifier, and the ten
     * Yeon mechanics are forwarded with the whole definition. Only fishermanNeedleThrust,
     * deployMarker and safeStub receive the definition among the local handlers.
     */
    static ExecutionResult execute(ServerPlayer player, SkillDefinition definition) {
        return switch (definition.mechanic()) {
            case FISHERMAN_CENTER_STANCE -> fishermanCenterStance(player);
            case FISHERMAN_NEEDLE_THRUST -> fishermanNeedleThrust(player, definition);
            case FISHERMAN_REEL_CONTROL -> fishermanReelControl(player);
            case FISHERMAN_CAPTURE_HOOK -> fishermanCaptureHook(player);
            case FISHERMAN_BODY_REINFORCEMENT -> fishermanBodyReinforcement(player);
            case FISHERMAN_TAKE_HIGH_GROUND -> fishermanTakeHighGround(player);
            case FISHERMAN_REEL_NET -> fishermanReelNet(player);
            case FISHERMAN_CLOSE_BREAK -> fishermanCloseBreak(player);
            case FISHERMAN_APEX -> fishermanApex(player);
            case FISHERMAN_ENTRY -> dash(player);
            case SPEAR_PIPE_INVENTORY -> manifestTrainingSpear(player);
            case SPEAR_TRAJECTORY_CALCULATION -> armSpearModifier(player, SkillMechanic.SPEAR_TRAJECTORY_CALCULATION);
            case SPEAR_PIERCING_THROW -> armSpearModifier(player, SkillMechanic.SPEAR_PIERCING_THROW);
            case SPEAR_SHAFT_GUARD -> armSpearModifier(player, SkillMechanic.SPEAR_SHAFT_GUARD);
            case SPEAR_PIERCING_LINE -> armSpearModifier(player, SkillMechanic.SPEAR_PIERCING_LINE);
            case SPEAR_HUNTER_AIM -> armSpearModifier(player, SkillMechanic.SPEAR_HUNTER_AIM);
            case SPEAR_LIGHTHOUSE_CORRECTION -> armSpearModifier(player, SkillMechanic.SPEAR_LIGHTHOUSE_CORRECTION);
            case SPEAR_REINFORCEMENT -> armSpearModifier(player, SkillMechanic.SPEAR_REINFORCEMENT);
            case SPEAR_PIPE_VOLLEY -> armSpearModifier(player, SkillMechanic.SPEAR_PIPE_VOLLEY);
            case SPEAR_HORIZON_BREAKER -> armSpearModifier(player, SkillMechanic.SPEAR_HORIZON_BREAKER);
            case SCOUT_DEPLOY_OBSERVER -> deployMarker(player, definition, SkillMarkerTracker.MarkerKind.OBSERVER,
                    Items.f_151059_);
            case SCOUT_CURRENT_READING -> scoutCurrentReading(player);
            case SCOUT_RECON_STEP -> scoutReconStep(player);
            case SCOUT_MARK_WEAKNESS -> scoutMarkWeakness(player);
            case SCOUT_INTERFERENCE_PULSE -> scoutInterferencePulse(player);
            case SCOUT_OBSERVER_PROJECTION -> scoutObserverProjection(player);
            case SCOUT_COMBAT_WINDOW -> scoutCombatWindow(player);
            case SCOUT_CUT_THE_EYES -> scoutCutTheEyes(player);
            case SCOUT_OBSERVER_NETWORK -> scoutObserverNetwork(player);
            case SCOUT_GHOST_ROUTE -> scoutGhostRoute(player);
            case LIGHT_DEPLOY_LIGHTHOUSE -> deployLighthouse(player);
            case LIGHT_REMOTE_VIEW -> remoteView(player);
            case LIGHT_INFORMATION_LINK -> lightInformationLink(player);
            case LIGHT_BARRIER -> lightBarrier(player);
            case LIGHT_REINFORCEMENT -> lightReinforcement(player);
            case LIGHT_FLOW_CONTROL -> lightFlowControl(player);
            case LIGHT_SECOND_LIGHTHOUSE -> lightSecondLighthouse(player);
            case LIGHT_TRAJECTORY_GUIDE -> lightTrajectoryGuide(player);
            case LIGHT_SHORT_TRANSPOSITION -> lightShortTransposition(player);
            case LIGHT_NO_BLIND_SPOTS -> lightNoBlindSpots(player);
            case WAVE_SHINSOO_BAANG -> waveShinsooBaang(player);
            case WAVE_SHINSOO_REINFORCEMENT -> waveShinsooReinforcement(player);
            case WAVE_SHINSOO_ORB -> waveShinsooOrb(player);
            case WAVE_SHINSOO_RAIN -> waveShinsooRain(player);
            case WAVE_REVERSE_FLOW -> waveReverseFlow(player);
            case WAVE_SECOND_BAANG -> waveSecondBaang(player);
            case WAVE_SOO_COMPRESSION -> waveSooCompression(player);
            case WAVE_MYUN_EXPANSION -> waveMyunExpansion(player);
            case WAVE_MANIFEST_QUALITY -> waveManifestQuality(player);
            case WAVE_TIDE_DOMAIN -> waveTideDomain(player);
            case YEON_SPARK_GUARD,
                    YEON_INCANDESCENT_PULSE,
                    YEON_FLAME_STEP,
                    YEON_BODY_MANTLE,
                    YEON_WEAPON_TEMPER,
                    YEON_BURNING_WINGS,
                    YEON_HEART_KILN,
                    YEON_HWAYEOMSA_DOMAIN,
                    YEON_PRIMEVAL_AWAKENING,
                    YEON_PRIMEVAL_DESTRUCTIVE_FLAME -> YeonSkillExecutor.execute(player, definition);
            // The default branch catches every mechanic without a case above, so a new
            // SkillMechanic constant still compiles and reports STUB until it gets a handler.
            default -> safeStub(player, definition);
        };
    }

    /**
     * Launches the player along look's horizontal part, normalized and scaled to 1.15. The
     * vertical is kept at least 0.12, so an ongoing rise is kept while a fall or standstill
     * becomes a small hop. Example: horizontal (0.3, 0, 0.4) normalizes to (0.6, 0, 0.8) and gives
     * impulse x 0.69, z 0.92.
     */
    private static ExecutionResult dash(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Squared-length test: when look has almost no x or z part there is no usable direction to
        // normalize, so the dash fails instead of scaling a near-zero vector.
        if (horizontal.m_82556_() < 0.0001D) {
            return ExecutionResult.FAILED;
        }
        Vec3 impulse = horizontal.m_82541_().m_82490_(1.15D);
        player.m_20334_(impulse.f_82479_, Math.max(0.12D, player.m_20184_().f_82480_), impulse.f_82481_);
        player.f_19864_ = true;
        ServerLevel level = player.m_284548_();
        level.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 0.2D,
                player.m_20189_(), 10, 0.25D, 0.08D, 0.25D, 0.02D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.7F, 1.35F);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * The switch has no default, so every outcome of deployOrRecall must be listed; a new outcome
     * constant would stop this from compiling rather than being silently mapped.
     */
    private static ExecutionResult deployLighthouse(ServerPlayer player) {
        return switch (LighthouseService.deployOrRecall(player)) {
            // Creating and recalling both count as a visible action; BLOCKED is reported as
            // FAILED, not REMOTE_UNAVAILABLE.
            case CREATED, RECALLED -> ExecutionResult.OBSERVABLE;
            case BLOCKED, FAILED -> ExecutionResult.FAILED;
        };
    }

    /**
     * Any StartResult other than STARTED, whatever its reason, becomes REMOTE_UNAVAILABLE.
     */
    private static ExecutionResult remoteView(ServerPlayer player) {
        return LighthouseSessionService.start(player) == LighthouseSessionService.StartResult.STARTED
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.REMOTE_UNAVAILABLE;
    }

    /**
     * Spawns a tagged armor stand at player.m_20182_() plus (2 × look.x, 1.15 + look.y, 2 ×
     * look.z). It registers the stand with SkillMarkerTracker only after the level accepts it.
     * Example: m_20182_ at (10, 64, 10) with look (0, 0, 1) puts the marker at (10, 65.15, 12).
     */
    private static ExecutionResult deployMarker(ServerPlayer player,
                                                SkillDefinition definition,
                                                SkillMarkerTracker.MarkerKind kind,
                                                Item displayItem) {
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_();
        Vec3 spawn = player.m_20182_().m_82520_(look.f_82479_ * 2.0D, 1.15D + look.f_82480_, look.f_82481_ * 2.0D);
        ArmorStand marker =
                new ArmorStand(level, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        marker.m_6842_(true);
        marker.m_20331_(true);
        marker.m_20242_(true);
        marker.m_146915_(true);
        // The name is a translatable component built from the definition's metadata key, so the
        // text is resolved per client language.
        marker.m_6593_(Component.m_237115_(definition.metadata().displayNameKey()));
        marker.m_20340_(true);
        marker.m_8061_(EquipmentSlot.HEAD, new ItemStack(displayItem));
        // Two tags are added: one shared by every skill marker and one per kind, so OBSERVER gives
        // tog_observer. Locale.ROOT keeps the lowercasing independent of the server's default
        // locale.
        marker.m_20049_("tog_skill_marker");
        marker.m_20049_("tog_" + kind.name().toLowerCase(Locale.ROOT));
        // Owner id and absolute expiry tick are stored on the entity itself, so they travel with
        // it in its saved data.
        marker.getPersistentData().m_128362_("togOwner", player.m_20148_());
        marker.getPersistentData().m_128356_("togExpiresAt", level.m_46467_() + MARKER_LIFETIME_TICKS);
        // Both checks must pass before the marker counts as placed. On failure the method returns
        // before the tracker is touched, so the tracker is not handed a marker the level refused.
        if (!level.m_45786_(marker) || !level.m_7967_(marker)) {
            return ExecutionResult.FAILED;
        }
        // The expiry here is computed the same way as togExpiresAt, from the level time plus
        // MARKER_LIFETIME_TICKS.
        SkillMarkerTracker.replace(player.m_20194_(), player.m_20148_(), kind, level, marker,
                level.m_46467_() + MARKER_LIFETIME_TICKS);
        // Particle type and sound pitch differ between OBSERVER and any other kind, 1.55 versus
        // 1.25 for the pitch.
        level.m_8767_(kind == SkillMarkerTracker.MarkerKind.OBSERVER ? ParticleTypes.f_175830_ : ParticleTypes.f_123810_,
                spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 18, 0.25D, 0.25D, 0.25D, 0.02D);
        level.m_5594_(null, marker.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS,
                0.55F, kind == SkillMarkerTracker.MarkerKind.OBSERVER ? 1.55F : 1.25F);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Self-buff with no failure path: two effects on the player for 220 and 100 ticks at amplifier
     * 0, then particles 1.0 above the player and a sound.
     */
    private static ExecutionResult fishermanCenterStance(ServerPlayer player) {
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 220, 0, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0, false, true, true));
        player.m_284548_().m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0D,
                player.m_20189_(), 16, 0.4D, 0.4D, 0.4D, 0.02D);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 0.65F, 1.4F);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Takes the nearest enemy within 7.5 that passes the 0.45 facing test and line of sight, and
     * hurt repeats those checks before dealing 4.8. Only after damage lands is the target pushed
     * along the normalized offset from player to target, scaled to 0.34, with a fixed 0.12 lift.
     * Example: offset (3, 0, 4) pushes by x 0.204, z 0.272.
     */
    private static ExecutionResult fishermanNeedleThrust(ServerPlayer player, SkillDefinition definition) {
        LivingEntity target = facingTarget(player, 7.5D, 0.45D);
        // If hurt returns false, for example because the target refused the damage, the skill
        // fails with no push, particles or sound.
        if (target == null || !hurt(player, target, 4.8F, 7.5D, true, 0.45D)) {
            return ExecutionResult.FAILED;
        }
        Vec3 direction = target.m_20182_().m_82546_(player.m_20182_());
        // The push is skipped when both positions coincide, since a zero offset has no direction
        // to normalize.
        if (direction.m_82556_() > 0.0001D) {
            direction = direction.m_82541_().m_82490_(0.34D);
            target.m_5997_(direction.f_82479_, 0.12D, direction.f_82481_);
            target.f_19864_ = true;
        }
        lineParticles(player.m_284548_(), player.m_146892_(), target.m_146892_(), ParticleTypes.f_123797_, 8);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12313_,
                SoundSource.PLAYERS, 0.75F, 1.25F);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Pulls the faced enemy within 9 toward the player after a 3.0 hit, then applies an 80-tick
     * effect and draws a particle line.
     */
    private static ExecutionResult fishermanReelControl(ServerPlayer player) {
        LivingEntity target = facingTarget(player, 9.0D, 0.50D);
        if (target == null || !hurt(player, target, 3.0F, 9.0D, true, 0.50D)) {
            return ExecutionResult.FAILED;
        }
        Vec3 pull = player.m_20182_().m_82546_(target.m_20182_());
        if (pull.m_82556_() > 0.0001D) {
            pull = pull.m_82541_().m_82490_(0.28D);
            // After scaling, pull has length 0.28, so Math.min yields 0.22 here; only x and z
            // follow the direction.
            target.m_5997_(pull.f_82479_, Math.min(0.22D, pull.m_82553_()), pull.f_82481_);
            target.f_19864_ = true;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 0, false, true, true));
        lineParticles(player.m_284548_(), player.m_146892_(), target.m_146892_(), ParticleTypes.f_175827_, 8);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Reach 12 at dot 0.42. A landed 4.2 hit applies two 100-tick effects, the second at amplifier
     * 1, then pulls the target toward the player at 0.32 with a 0.16 lift.
     */
    private static ExecutionResult fishermanCaptureHook(ServerPlayer player) {
        LivingEntity target = facingTarget(player, 12.0D, 0.42D);
        if (target == null || !hurt(player, target, 4.2F, 12.0D, true, 0.42D)) {
            return ExecutionResult.FAILED;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0, false, true, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1, false, true, true));
        Vec3 pull = player.m_20182_().m_82546_(target.m_20182_());
        if (pull.m_82556_() > 0.0001D) {
            pull = pull.m_82541_().m_82490_(0.32D);
            target.m_5997_(pull.f_82479_, 0.16D, pull.f_82481_);
            target.f_19864_ = true;
        }
        player.m_284548_().m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 0.2D,
                target.m_20189_(), 10, 0.35D, 0.20D, 0.35D, 0.01D);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12314_,
                SoundSource.PLAYERS, 0.70F, 1.50F);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Self-buff with no failure path: two 280-tick effects, the first at amplifier 1.
     */
    private static ExecutionResult fishermanBodyReinforcement(ServerPlayer player) {
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 280, 1, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 280, 0, false, true, true));
        player.m_284548_().m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 0.8D,
                player.m_20189_(), 12, 0.5D, 0.3D, 0.5D, 0.02D);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Leap variant of dash: the horizontal impulse is 0.90 and the vertical at least 0.75, so the
     * jump is mostly upward while any larger rise already under way is kept. It fails like dash
     * when look has almost no horizontal part.
     */
    private static ExecutionResult fishermanTakeHighGround(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (horizontal.m_82556_() < 0.0001D) {
            return ExecutionResult.FAILED;
        }
        Vec3 impulse = horizontal.m_82541_().m_82490_(0.90D);
        player.m_20334_(impulse.f_82479_, Math.max(0.75D, player.m_20184_().f_82480_), impulse.f_82481_);
        player.f_19864_ = true;
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12387_,
                SoundSource.PLAYERS, 0.55F, 1.10F);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Area snare centered 3.6 along look from player.m_146892_(), catching up to 10 enemies in a
     * 5.5 box around that point. It reports OBSERVABLE once any enemy was found, even if none took
     * damage.
     */
    private static ExecutionResult fishermanReelNet(ServerPlayer player) {
        Vec3 center = player.m_146892_().m_82549_(player.m_20154_().m_82490_(3.6D));
        List<LivingEntity> targets = nearbyEnemiesAt(player, center, 5.5D, TARGET_CAP_BIG);
        if (targets.isEmpty()) {
            return ExecutionResult.FAILED;
        }
        for (LivingEntity target : targets) {
            // Facing and line of sight are not required, but hurt measures the 5.5 limit from the
            // player, not from center. Only net targets also within 5.5 of the player are damaged,
            // slowed and pulled at 0.18; the rest are skipped.
            if (!hurt(player, target, 2.0F, 5.5D, false, 0.0D)) {
                continue;
            }
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1, false, true, true));
            Vec3 pull = player.m_20182_().m_82546_(target.m_20182_());
            if (pull.m_82556_() > 0.0001D) {
                pull = pull.m_82541_().m_82490_(0.18D);
                target.m_5997_(pull.f_82479_, 0.05D, pull.f_82481_);
            }
        }
        player.m_284548_().m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_, center.f_82481_,
                18, 1.8D, 0.3D, 1.8D, 0.04D);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Short-range heavy hit: 6.5 damage within 5.0 at the 0.58 threshold, then a 90-tick effect
     * and knockback of 0.45 along the normalized offset with 0.18 lift. Example: offset (0, 0, 2)
     * adds (0, 0.18, 0.45).
     */
    private static ExecutionResult fishermanCloseBreak(ServerPlayer player) {
        LivingEntity target = facingTarget(player, 5.0D, 0.58D);
        if (target == null || !hurt(player, target, 6.5F, 5.0D, true, 0.58D)) {
            return ExecutionResult.FAILED;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 90, 0, false, true, true));
        Vec3 knock = target.m_20182_().m_82546_(player.m_20182_());
        if (knock.m_82556_() > 0.0001D) {
            knock = knock.m_82541_();
            target.m_5997_(knock.f_82479_ * 0.45D, 0.18D, knock.f_82481_ * 0.45D);
            target.f_19864_ = true;
        }
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Cone strike on up to 10 enemies within 8.5 and dot 0.48. The result of hurt is ignored, so
     * the 75-tick effect and 0.36 push reach every cone target even when its damage was refused;
     * the skill fails only when the cone is empty.
     */
    private static ExecutionResult fishermanApex(ServerPlayer player) {
        List<LivingEntity> targets = enemiesInFacingCone(player, 8.5D, 0.48D, TARGET_CAP_BIG);
        if (targets.isEmpty()) {
            return ExecutionResult.FAILED;
        }
        for (LivingEntity target : targets) {
            hurt(player, target, 3.8F, 8.5D, false, 0.48D);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 75, 0, false, true, true));
            Vec3 away = target.m_20182_().m_82546_(player.m_20182_());
            if (away.m_82556_() > 0.0001D) {
                away = away.m_82541_().m_82490_(0.36D);
                target.m_5997_(away.f_82479_, 0.12D, away.f_82481_);
            }
            target.f_19864_ = true;
        }
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11705_,
                SoundSource.PLAYERS, 0.65F, 0.85F);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Allows at most one training spear: the scan over every inventory slot stops with a message
     * and FAILED as soon as any stack matches the registered weapon item.
     */
    private static ExecutionResult manifestTrainingSpear(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(TogRegistries.SPEAR_BEARER_CLASS_WEAPON.get())) {
                player.m_5661_(Component.m_237115_(
                        "message.tog_ascension.training_spear.already_manifested"), true);
                return ExecutionResult.FAILED;
            }
        }
        ItemStack spear = new ItemStack(TogRegistries.SPEAR_BEARER_CLASS_WEAPON.get());
        // If the first call reports false, m_36176_ is tried with the same stack, and the skill
        // fails only if that returns null; otherwise the spear counts as manifested.
        if (!player.m_150109_().m_36054_(spear) && player.m_36176_(spear, false) == null) {
            return ExecutionResult.FAILED;
        }
        ServerLevel level = player.m_284548_();
        level.m_8767_(ParticleTypes.f_175827_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                24, 0.35D, 0.65D, 0.35D, 0.035D);
        level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 0.85D, player.m_20189_(),
                10, 0.18D, 0.40D, 0.18D, 0.02D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS, 0.70F, 1.45F);
        player.m_5661_(Component.m_237115_(
                "message.tog_ascension.training_spear.manifested"), true);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Arms one modifier on the training spear the player holds. The timestamp passed to arm comes
     * from the level returned by m_129783_ on the server, not from player.m_284548_().
     */
    private static ExecutionResult armSpearModifier(ServerPlayer player, SkillMechanic mechanic) {
        // fromMechanic returns an Optional; orElse(null) folds a missing mapping into the same
        // failure check as a missing spear.
        SpearModifier modifier = SpearModifier.fromMechanic(mechanic).orElse(null);
        ItemStack spear = heldTrainingSpear(player);
        if (modifier == null || spear.m_41619_()) {
            return ExecutionResult.FAILED;
        }
        SpearEnhancementState.arm(spear, modifier, player.m_20194_().m_129783_().m_46467_());
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
        ServerLevel level = player.m_284548_();
        // HORIZON_BREAKER gets its own particle, 26 particles instead of 13, a different sound and
        // a fixed low pitch of 0.65. Other modifiers rise 0.045 in pitch per ordinal, so ordinal 4
        // gives 1.15 + 0.18 = 1.33.
        level.m_8767_(modifier == SpearModifier.HORIZON_BREAKER
                        ? ParticleTypes.f_123810_
                        : ParticleTypes.f_175830_,
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                modifier == SpearModifier.HORIZON_BREAKER ? 26 : 13, 0.35D, 0.55D, 0.35D, 0.025D);
        level.m_5594_(null, player.m_20183_(),
                modifier == SpearModifier.HORIZON_BREAKER
                        ? SoundEvents.f_11739_
                        : SoundEvents.f_276532_,
                SoundSource.PLAYERS, 0.65F,
                modifier == SpearModifier.HORIZON_BREAKER ? 0.65F : 1.15F + modifier.ordinal() * 0.045F);
        // The message embeds the modifier's own translation key as an argument, so the armed
        // modifier's name is shown.
        player.m_5661_(Component.m_237110_(
                "message.tog_ascension.training_spear.modifier_armed",
                Component.m_237115_(modifier.translationKey())), true);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Checks m_21205_ first, then m_21206_, so when both hold a spear the first is armed. It
     * returns ItemStack.f_41583_ rather than null, so callers can call methods on the result
     * without a null check.
     */
    private static ItemStack heldTrainingSpear(ServerPlayer player) {
        if (player.m_21205_().m_150930_(TogRegistries.SPEAR_BEARER_CLASS_WEAPON.get())) {
            return player.m_21205_();
        }
        if (player.m_21206_().m_150930_(TogRegistries.SPEAR_BEARER_CLASS_WEAPON.get())) {
            return player.m_21206_();
        }
        return ItemStack.f_41583_;
    }

    /**
     * Applies two 100-tick effects to up to 10 nearest enemies within 17. There is no damage,
     * facing or line-of-sight check, so targets behind walls are affected too.
     */
    private static ExecutionResult scoutCurrentReading(ServerPlayer player) {
        List<LivingEntity> targets = nearbyEnemies(player, 17.0D, TARGET_CAP_BIG);
        if (targets.isEmpty()) {
            return ExecutionResult.FAILED;
        }
        for (LivingEntity target : targets) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 0, false, true, true));
        }
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 0.45F, 1.25F);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Sidestep to a random side: (-z, 0, x) is perpendicular to (x, 0, z) because their dot is -zx
     * + xz = 0, and side picks which of the two. horizontal is not normalized here, so with
     * horizontal length 0.5 the speed is 0.525 instead of 1.05. The vertical is a fixed 0.16.
     */
    private static ExecutionResult scoutReconStep(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (horizontal.m_82556_() < 0.0001D) {
            return ExecutionResult.FAILED;
        }
        double side = player.m_217043_().m_188499_() ? 1.0D : -1.0D;
        Vec3 lateral = new Vec3(-horizontal.f_82481_ * side, 0.0D, horizontal.f_82479_ * side).m_82490_(1.05D);
        player.m_20334_(lateral.f_82479_, 0.16D, lateral.f_82481_);
        player.f_19864_ = true;
        player.m_284548_().m_8767_(ParticleTypes.f_123766_, player.m_20185_(), player.m_20186_() + 0.2D,
                player.m_20189_(), 8, 0.25D, 0.10D, 0.25D, 0.01D);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Single-target mark: 4.3 damage within 11 at dot 0.58, and only on a landed hit a 220-tick
     * effect at amplifier 1 plus a 10-point particle line.
     */
    private static ExecutionResult scoutMarkWeakness(ServerPlayer player) {
        LivingEntity target = facingTarget(player, 11.0D, 0.58D);
        if (target == null || !hurt(player, target, 4.3F, 11.0D, true, 0.58D)) {
            return ExecutionResult.FAILED;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 220, 1, false, true, true));
        lineParticles(player.m_284548_(), player.m_146892_(), target.m_146892_(), ParticleTypes.f_175828_, 10);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Pulse around the player: up to 10 enemies within 8 take 1.6 damage and two 80-tick effects,
     * the first at amplifier 1. The result of hurt is ignored, so the effects land even where
     * damage was refused.
     */
    private static ExecutionResult scoutInterferencePulse(ServerPlayer player) {
        List<LivingEntity> targets = nearbyEnemies(player, 8.0D, TARGET_CAP_BIG);
        if (targets.isEmpty()) {
            return ExecutionResult.FAILED;
        }
        for (LivingEntity target : targets) {
            hurt(player, target, 1.6F, 8.0D, false, 0.0D);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 80, 0, false, true, true));
        }
        player.m_284548_().m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 0.3D,
                player.m_20189_(), 12, 1.7D, 0.3D, 1.7D, 0.03D);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Needs only a faced target within 14. Damage is attempted but its outcome does not change the
     * result, and the 60-tick effect and particle line follow either way.
     */
    private static ExecutionResult scoutObserverProjection(ServerPlayer player) {
        LivingEntity target = facingTarget(player, 14.0D, 0.42D);
        if (target == null) {
            return ExecutionResult.FAILED;
        }
        hurt(player, target, 2.4F, 14.0D, true, 0.42D);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, true, true));
        lineParticles(player.m_284548_(), player.m_146892_(), target.m_146892_(), ParticleTypes.f_123745_, 8);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Self-buff with no failure path: two 160-tick effects at amplifier 1.
     */
    private static ExecutionResult scoutCombatWindow(ServerPlayer player) {
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 160, 1, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 160, 1, false, true, true));
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Strongest scout hit, 7.0 within 9 at dot 0.38. A landed hit applies 90- and 100-tick
     * effects, both at amplifier 1.
     */
    private static ExecutionResult scoutCutTheEyes(ServerPlayer player) {
        LivingEntity target = facingTarget(player, 9.0D, 0.38D);
        if (target == null || !hurt(player, target, 7.0F, 9.0D, true, 0.38D)) {
            return ExecutionResult.FAILED;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 90, 1, false, true, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1, false, true, true));
        lineParticles(player.m_284548_(), player.m_146892_(), target.m_146892_(), ParticleTypes.f_123796_, 10);
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * It requests 12 targets, but nearbyEnemies caps the list at TARGET_CAP_BIG, so at most 10
     * enemies within 15 get the 160-tick effect and a 6-point particle line each.
     */
    private static ExecutionResult scoutObserverNetwork(ServerPlayer player) {
        List<LivingEntity> targets = nearbyEnemies(player, 15.0D, 12);
        if (targets.isEmpty()) {
            return ExecutionResult.FAILED;
        }
        for (LivingEntity target : targets) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 160, 0, false, true, true));
            // The second effect goes only to targets whose m_20184_ vector has squared length
            // above 0.0001.
            if (target.m_20184_().m_82556_() > 0.0001D) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 0, false, true, true));
            }
            lineParticles(player.m_284548_(), player.m_146892_(), target.m_146892_(), ParticleTypes.f_123810_, 6);
        }
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * Largest horizontal burst, 1.90 along the normalized horizontal look. A fixed 0.20 vertical
     * replaces the current one. It fails when look has almost no horizontal part.
     */
    private static ExecutionResult scoutGhostRoute(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (horizontal.m_82556_() < 0.0001D) {
            return ExecutionResult.FAILED;
        }
        Vec3 impulse = horizontal.m_82541_().m_82490_(1.90D);
        player.m_20334_(impulse.f_82479_, 0.20D, impulse.f_82481_);
        player.f_19864_ = true;
        return ExecutionResult.OBSERVABLE;
    }

    /**
     * The lighthouse wrappers differ only in how a false result is reported. informationMesh,
     * barrier, toggleGrandLighthouse, enterOrTranspose and noBlindSpotsDomain map it to
     * REMOTE_UNAVAILABLE. toggleEscort, flowControl and trajectoryMatrix map it to FAILED.
     */
    private static ExecutionResult lightInformationLink(ServerPlayer player) {
        return LighthouseService.informationMesh(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.REMOTE_UNAVAILABLE;
    }

    private static ExecutionResult lightBarrier(ServerPlayer player) {
        return LighthouseService.barrier(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.REMOTE_UNAVAILABLE;
    }

    private static ExecutionResult lightReinforcement(ServerPlayer player) {
        return LighthouseService.toggleEscort(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.FAILED;
    }

    private static ExecutionResult lightFlowControl(ServerPlayer player) {
        return LighthouseService.flowControl(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.FAILED;
    }

    private static ExecutionResult lightSecondLighthouse(ServerPlayer player) {
        return LighthouseService.toggleGrandLighthouse(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.REMOTE_UNAVAILABLE;
    }

    private static ExecutionResult lightTrajectoryGuide(ServerPlayer player) {
        return LighthouseService.trajectoryMatrix(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.FAILED;
    }

    private static ExecutionResult lightShortTransposition(ServerPlayer player) {
        return LighthouseService.enterOrTranspose(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.REMOTE_UNAVAILABLE;
    }

    private static ExecutionResult lightNoBlindSpots(ServerPlayer player) {
        return LighthouseService.noBlindSpotsDomain(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.REMOTE_UNAVAILABLE;
    }

    /**
     * Each wave wrapper passes the player to one WaveControllerService call and reports FAILED
     * when it returns false.
     */
    private static ExecutionResult waveShinsooBaang(ServerPlayer player) {
        return WaveControllerService.beginBaang(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.FAILED;
    }

    private static ExecutionResult waveShinsooReinforcement(ServerPlayer player) {
        return WaveControllerService.activateReinforcement(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.FAILED;
    }

    private static ExecutionResult waveShinsooOrb(ServerPlayer player) {
        return WaveControllerService.activateOrb(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.FAILED;
    }

    private static ExecutionResult waveShinsooRain(ServerPlayer player) {
        return WaveControllerService.beginShinsooRain(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.FAILED;
    }

    /**
     * Handled locally rather than by WaveControllerService. It passes Vec3.f_82478_ to the faced
     * enemy's m_20256_ and applies a 36-tick effect at amplifier 8 plus a 50-tick effect at
     * amplifier 1; no damage is dealt.
     */
    private static ExecutionResult waveReverseFlow(ServerPlayer player) {
        LivingEntity target = facingTarget(player, 14.0D, 0.35D);
        if (target == null || !player.m_142582_(target)) {
            return ExecutionResult.FAILED;
        }
        target.m_20256_(Vec3.f_82478_);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 36, 8, false, true, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 50, 1, false, true, true));
        // 14 points stays under the 16-point cap in lineParticles, so all are drawn.
        lineParticles(player.m_284548_(), player.m_146892_(), target.m_146892_(), ParticleTypes.f_175827_, 14);
        return ExecutionResult.OBSERVABLE;
    }

    private static ExecutionResult waveSecondBaang(ServerPlayer player) {
        return WaveControllerService.enableParallelBaangs(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.FAILED;
    }

    private static ExecutionResult waveSooCompression(ServerPlayer player) {
        return WaveControllerService.enableSooCompression(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.FAILED;
    }

    private static ExecutionResult waveMyunExpansion(ServerPlayer player) {
        return WaveControllerService.enableMyunExpansion(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.FAILED;
    }

    private static ExecutionResult waveManifestQuality(ServerPlayer player) {
        return WaveControllerService.manifestQuality(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.FAILED;
    }

    private static ExecutionResult waveTideDomain(ServerPlayer player) {
        return WaveControllerService.beginTideDomain(player)
                ? ExecutionResult.OBSERVABLE
                : ExecutionResult.FAILED;
    }

    /**
     * Fallback for mechanics without a handler: a small particle burst and a quiet sound whose
     * pitch rises 0.025 per slot, so slot 4 gives 1.10.
     */
    private static ExecutionResult safeStub(ServerPlayer player, SkillDefinition definition) {
        ServerLevel level = player.m_284548_();
        level.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0D,
                player.m_20189_(), 7, 0.35D, 0.45D, 0.35D, 0.01D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 0.35F, 1.0F + definition.slot() * 0.025F);
        return ExecutionResult.STUB;
    }

    /**
     * Central damage gate: any failing check returns false before damage. It tests enemy status,
     * then squared distance against maxDistance squared, then the facing dot only when
     * minFacingDot is positive, then line of sight if requested. Example: maxDistance 7.5 rejects
     * a distanceSq above 56.25.
     */
    private static boolean hurt(ServerPlayer player,
                                LivingEntity target,
                                float rawDamage,
                                double maxDistance,
                                boolean requireLineOfSight,
                                double minFacingDot) {
        if (target == null || !target.m_6084_() || !isEnemy(player, target)) {
            return false;
        }
        double distanceSq = player.m_20280_(target);
        if (distanceSq > maxDistance * maxDistance) {
            return false;
        }
        if (minFacingDot > 0.0D && !facing(player, target, minFacingDot)) {
            return false;
        }
        if (requireLineOfSight && !player.m_142582_(target)) {
            return false;
        }
        // Damage is clamped to 0..14, so a rawDamage of 20 deals 14, and zero or negative returns
        // false without calling m_6469_. Otherwise the result is whatever m_6469_ reports.
        float damage = Math.max(0.0F, Math.min(14.0F, rawDamage));
        return damage > 0.0F && target.m_6469_(player.m_269291_().m_269333_(player), damage);
    }

    /**
     * Takes the dot of the normalized offset between the two m_146892_ points and the normalized
     * look, and compares it with minDot. For unit vectors 0.5 admits targets within 60 degrees of
     * look, and 0 admits a half-space.
     */
    private static boolean facing(ServerPlayer player, LivingEntity target, double minDot) {
        Vec3 toTarget = target.m_146892_().m_82546_(player.m_146892_());
        // Coincident points give no direction, so they count as not faced.
        if (toTarget.m_82556_() < 0.0001D) {
            return false;
        }
        return toTarget.m_82541_().m_82526_(player.m_20154_().m_82541_()) >= minDot;
    }

    /**
     * Excludes the player itself, targets failing m_6084_, targets for which m_5833_ holds, player
     * targets for which m_7500_ or m_5833_ holds, and allies.
     */
    private static boolean isEnemy(ServerPlayer player, LivingEntity target) {
        return target != player
                && target.m_6084_()
                && !target.m_5833_()
                && (!(target instanceof Player playerTarget) || (!playerTarget.m_7500_() && !playerTarget.m_5833_()))
                && !isAlly(player, target);
    }

    /**
     * Checks m_7307_ in both directions, so an alliance reported by either side counts; the player
     * itself is always an ally.
     */
    private static boolean isAlly(ServerPlayer player, LivingEntity target) {
        return target == player || player.m_7307_(target) || target.m_7307_(player);
    }

    /**
     * The query area is a box built from m_20191_ and radius, so it is square rather than round,
     * and hurt rechecks the real distance. Results are sorted nearest first by m_20280_, the same
     * value hurt compares as distanceSq, and capped to between 1 and TARGET_CAP_BIG.
     */
    private static List<LivingEntity> nearbyEnemies(ServerPlayer player, double radius, int maximum) {
        return player.m_284548_().m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(radius),
                        candidate -> isEnemy(player, candidate)).stream()
                .sorted(Comparator.comparingDouble(player::m_20280_))
                .limit(Math.max(1, Math.min(TARGET_CAP_BIG, maximum)))
                .toList();
    }

    private static List<LivingEntity> nearbyAllies(ServerPlayer player, double radius, int maximum) {
        return player.m_284548_().m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(radius),
                        candidate -> isAlly(player, candidate)).stream()
                .sorted(Comparator.comparingDouble(player::m_20280_))
                .limit(Math.max(1, Math.min(14, maximum)))
                .toList();
    }

    /**
     * Like nearbyEnemies, but the cube is centered on an arbitrary point and sorted by
     * m_20238_(center), so the cap keeps enemies closest to that point. Example: center (0, 64, 0)
     * with radius 5.5 spans x and z from -5.5 to 5.5 and y from 58.5 to 69.5.
     */
    private static List<LivingEntity> nearbyEnemiesAt(ServerPlayer owner,
                                                      Vec3 center,
                                                      double radius,
                                                      int maximum) {
        AABB area = new AABB(
                center.f_82479_ - radius,
                center.f_82480_ - radius,
                center.f_82481_ - radius,
                center.f_82479_ + radius,
                center.f_82480_ + radius,
                center.f_82481_ + radius
        );
        return owner.m_284548_().m_6443_(LivingEntity.class, area,
                        candidate -> isEnemy(owner, candidate)).stream()
                .sorted(Comparator.comparingDouble(entity -> entity.m_20238_(center)))
                .limit(Math.max(1, Math.min(TARGET_CAP_BIG, maximum)))
                .toList();
    }

    private static List<LivingEntity> enemiesInLine(ServerPlayer player,
                                                    double range,
                                                    double width,
                                                    int maximum) {
        Vec3 origin = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        return nearbyEnemies(player, range, TARGET_CAP_BIG).stream()
                .filter(target -> {
                    Vec3 relative = target.m_146892_().m_82546_(origin);
                    double forward = relative.m_82526_(look);
                    if (forward <= 0.0D || forward > range) {
                        return false;
                    }
                    Vec3 closest = origin.m_82549_(look.m_82490_(forward));
                    return closest.m_82557_(target.m_146892_()) <= width * width;
                })
                .limit(Math.max(1, maximum))
                .toList();
    }

    /**
     * Filters the nearest-first candidates by facing, then cuts to maximum, so the result is the
     * nearest faced enemies. Candidates come only from the 10 nearest, so enemies beyond them are
     * never in the cone result.
     */
    private static List<LivingEntity> enemiesInFacingCone(ServerPlayer player,
                                                          double range,
                                                          double minDot,
                                                          int maximum) {
        return nearbyEnemies(player, range, Math.max(maximum, TARGET_CAP_SMALL)).stream()
                .filter(target -> facing(player, target, minDot))
                .limit(Math.max(1, maximum))
                .toList();
    }

    /**
     * Returns the nearest enemy in range that passes both facing and m_142582_, or null when none
     * does; each caller checks for null. Only the 10 nearest are scanned, so nearer enemies that
     * are not faced can push a faced one out of the list.
     */
    private static LivingEntity facingTarget(ServerPlayer player, double maxDistance, double minDot) {
        return nearbyEnemies(player, maxDistance, TARGET_CAP_BIG).stream()
                .filter(target -> facing(player, target, minDot) && player.m_142582_(target))
                .findFirst()
                .orElse(null);
    }

    /**
     * Points are drawn at fractions i/n for i from 1 to n, so the start point is skipped and the
     * end included, with n clamped to 1..16. Example: 8 points land at 0.125, 0.25 and so on up to
     * 1.0 of the way from start to end.
     */
    private static void lineParticles(ServerLevel level,
                                      Vec3 start,
                                      Vec3 end,
                                      SimpleParticleType particle,
                                      int points) {
        int boundedPoints = Math.max(1, Math.min(16, points));
        for (int i = 1; i <= boundedPoints; i++) {
            Vec3 point = start.m_165921_(end, i / (double) boundedPoints);
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }
}
