/*
 * Runs every server-side action on a player's single lighthouse entity, with LighthouseSavedData
 * as the record of which entity, dimension and lease each owner currently holds. deployOrRecall
 * either moves a still-current entity or discards a stale one, then claims a new lease before
 * spawning a replacement. Each skill first resolves the entity through resolveLoadedForOwner,
 * which rejects anything unloaded, in another level, no longer current or too far away. It then
 * applies effects to allies and enemies chosen by the shared targeting helpers. Leases run 12000
 * ticks past the current game time, and both the entity and the saved data are renewed with the
 * same deadline.
 */
package br.com.zalrerix.tog.skill.lighthouse;

import br.com.zalrerix.tog.registry.TogRegistries;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side lifecycle and authorization boundary for Lighthouse Ability.
 *
 * <p>Every entity point re-reads current ownership and lease state before it
 * changes, renews, controls, or discards an entity.</p>
 */
public final class LighthouseService {
    /**
     * Distance along the owner's look vector, measured from eye height, for the first placement
     * candidate in findSafeDestination.
     */
    private static final double DEPLOY_DISTANCE = 2.4D;
    /**
     * Default owner-to-lighthouse limit for skills; toggleGrandLighthouse and noBlindSpotsDomain
     * use 64 and enterOrTranspose uses 24 instead.
     */
    private static final double SKILL_RANGE = 48.0D;
    /**
     * Limit on results from candidates and nearby, applied after sorting nearest first, so the
     * 17th closest match is never affected.
     */
    private static final int EFFECT_TARGET_CAP = 16;

    private LighthouseService() {
    }

    /**
     * BLOCKED means no candidate spot passed the placement checks. FAILED covers unwritable saved
     * data, an entity type that returns null, or a level that refuses the new entity.
     */
    public enum DeployResult { CREATED, RECALLED, BLOCKED, FAILED }

    /**
     * Recalls the existing lighthouse when it is still valid; otherwise replaces it. A new lease
     * is claimed only on the create path.
     */
    public static DeployResult deployOrRecall(ServerPlayer owner) {
        MinecraftServer server = owner.m_20194_();
        ServerLevel level = owner.m_284548_();
        LighthouseSavedData data = LighthouseSavedData.get(server);
        // With unwritable saved data nothing is touched: no session stop, no discard and no spawn.
        if (!data.writable()) return DeployResult.FAILED;
        Optional<LighthouseSavedData.ActiveLink> previous = data.active(owner.m_20148_());
        LighthouseEntity previousEntity = previous.map(link -> loadedEntity(server, link)).orElse(null);
        long now = server.m_129783_().m_46467_();
        // Example: at game time 1000 the deadline is 13000.
        long deadline = now + 12000L;

        // Recall needs all four checks: the entity is loaded, it names this owner, its lease is
        // current for its own dimension, and it sits in the owner's level. Failing any one leads
        // to the replace path.
        if (previousEntity != null && owner.m_20148_().equals(previousEntity.ownerId())
                && previous.filter(link -> data.isCurrent(owner.m_20148_(), previousEntity.m_20148_(),
                previousEntity.m_9236_().m_46472_(), previousEntity.lease())).isPresent()
                && previousEntity.m_9236_() == level) {
            // Move the existing entity instead of replacing it.
            LighthouseSessionService.stop(owner, LighthouseCameraEndReason.REDEPLOYED);
            // If no spot is found, the session has already been stopped, but the entity keeps its
            // position and lease because findSafeDestination restores it.
            Vec3 recall = findSafeDestination(level, owner, previousEntity);
            if (recall == null) return DeployResult.BLOCKED;
            previousEntity.m_7678_(recall.f_82479_, recall.f_82480_, recall.f_82481_,
                    owner.m_146908_(), 0.0F);
            previousEntity.m_20153_();
            // The escort is cleared and hover is restored so the recalled entity stops following
            // its old target.
            previousEntity.clearEscort();
            previousEntity.hover();
            previousEntity.renew(deadline);
            // The saved data receives the same deadline as the entity, so validateLoadedEntity's
            // expiry check and the saved lease agree.
            data.renew(owner.m_20148_(), previousEntity.m_20148_(), previousEntity.lease(), deadline);
            effects(level, recall);
            return DeployResult.RECALLED;
        }
        // A loaded previous entity that failed the recall test is unlinked and discarded. A link
        // whose entity is not loaded is left for claim to deal with.
        if (previousEntity != null) {
            invalidateAndDiscard(previousEntity, LighthouseCameraEndReason.REDEPLOYED);
        }
        LighthouseEntity created = TogRegistries.LIGHTHOUSE_ENTITY.get().m_20615_(level);
        if (created == null) return DeployResult.FAILED;
        Vec3 destination = findSafeDestination(level, owner, created);
        // On this path any previous entity has already been discarded.
        if (destination == null) return DeployResult.BLOCKED;
        created.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_,
                owner.m_146908_(), 0.0F);
        // Claim the lease before the entity is added to the level.
        LighthouseSavedData.ActiveLink link = data.claim(owner.m_20148_(), created.m_20148_(),
                level.m_46472_(), deadline);
        // The entity stores the lease number returned by claim, which every later isCurrent check
        // compares against.
        created.bind(owner.m_20148_(), link.lease(), deadline);
        created.hover();
        if (!level.m_7967_(created)) {
            // The claim is rolled back only if it still names this entity and lease, so a newer
            // claim made in the meantime survives.
            data.clearIfCurrent(owner.m_20148_(), created.m_20148_(), link.lease());
            return DeployResult.FAILED;
        }
        effects(level, destination);
        return DeployResult.CREATED;
    }

    @Nullable
    public static LighthouseEntity resolveForRemoteView(ServerPlayer viewer) {
        LighthouseSavedData data = LighthouseSavedData.get(viewer.m_20194_());
        LighthouseSavedData.ActiveLink link = data.active(viewer.m_20148_()).orElse(null);
        if (link == null) return null;
        LighthouseEntity entity = loadedEntity(viewer.m_20194_(), link);
        boolean loaded = entity != null && entity.m_6084_() && !entity.m_213877_();
        boolean owner = loaded && viewer.m_20148_().equals(entity.ownerId());
        boolean current = loaded && data.isCurrent(viewer.m_20148_(), entity.m_20148_(),
                entity.m_9236_().m_46472_(), entity.lease());
        // Compares the link's recorded dimension with the viewer's level, not the entity's own
        // level.
        boolean sameDim = link.dimension().equals(viewer.m_284548_().m_46472_());
        double distanceSq = loaded
                ? viewer.m_20280_(entity) : Double.POSITIVE_INFINITY;
        double range = LighthouseSessionPolicy.controlRange(loaded && entity.isGrand());
        // The squared range is compared with a squared distance; for example, a range of 32 gives
        // 1024.
        double square = range * range;
        LighthouseSessionPolicy.Verdict verdict = LighthouseSessionPolicy.evaluate(owner, current, sameDim,
                loaded, distanceSq, square);
        return verdict == LighthouseSessionPolicy.Verdict.ALLOWED
                && link.expiresAt() > viewer.m_20194_().m_129783_().m_46467_() ? entity : null;
    }

    @Nullable
    public static LighthouseEntity resolveLoadedForOwner(ServerPlayer owner, double maxDistance) {
        LighthouseSavedData.ActiveLink link = LighthouseSavedData.get(owner.m_20194_())
                .active(owner.m_20148_()).orElse(null);
        LighthouseEntity entity = link == null ? null : loadedEntity(owner.m_20194_(), link);
        return entity == null || entity.m_213877_() || !entity.m_6084_()
                || entity.m_9236_() != owner.m_284548_()
                || !isCurrentForOwner(owner, entity)
                || !Double.isFinite(maxDistance)
                || owner.m_20280_(entity) > maxDistance * maxDistance ? null : entity;
    }

    /**
     * Returns silently when the entity is null, removed, in another level or no longer current for
     * this owner. Otherwise it places the entity near the owner, drops it and renews the lease.
     */
    public static void returnToOwnerAndDrop(ServerPlayer owner, LighthouseEntity entity) {
        if (entity == null || entity.m_213877_() || entity.m_9236_() != owner.m_284548_()
                || !isCurrentForOwner(owner, entity)) {
            return;
        }
        Vec3 back = findSafeDestination(owner.m_284548_(), owner, entity);
        if (back == null) {
            // Fallback point above the owner's head: the owner's height plus 1.25 blocks.
            back = owner.m_20182_().m_82520_(0.0D, owner.m_20206_() + 1.25D, 0.0D);
            entity.m_7678_(back.f_82479_, back.f_82480_, back.f_82481_,
                    owner.m_146908_(), 0.0F);
        }
        entity.m_7678_(back.f_82479_, back.f_82480_, back.f_82481_,
                owner.m_146908_(), 0.0F);
        // Starts the entity's fall with a slight upward velocity of 0.04.
        entity.beginPhysicalFall(new Vec3(0.0D, 0.04D, 0.0D));
        long newDeadline = owner.m_20194_().m_129783_().m_46467_()
                + 12000L;
        entity.renew(newDeadline);
        // The saved data is renewed with the entity's own expiresAt, keeping the two deadlines
        // equal.
        LighthouseSavedData.get(owner.m_20194_()).renew(owner.m_20148_(), entity.m_20148_(),
                entity.lease(), entity.expiresAt());
        owner.m_284548_().m_8767_(ParticleTypes.f_175830_, back.f_82479_, back.f_82480_,
                back.f_82481_, 24, 0.4D, 0.6D, 0.4D, 0.04D);
        owner.m_284548_().m_5594_(null, owner.m_20183_(), SoundEvents.f_11738_,
                SoundSource.PLAYERS, 0.8F, 0.72F);
    }

    /**
     * Affects targets in a cube of half-side 14 around the lighthouse, not a sphere, with up to 16
     * enemies and 16 allies. Effects last 180 ticks at amplifier 0. The ally effect hides its
     * icon. The owner always receives the effect, even when standing outside the cube.
     */
    public static boolean informationMesh(ServerPlayer player) {
        LighthouseEntity lighthouse = resolveLoadedForOwner(player, SKILL_RANGE);
        if (lighthouse == null) return false;
        List<LivingEntity> enemies = nearby(player, lighthouse.m_20182_(), 14.0, false);
        List<LivingEntity> allies = nearby(player, lighthouse.m_20182_(), 14.0, true);
        enemies.forEach(target -> target.m_7292_(new MobEffectInstance(
                MobEffects.f_19619_, 180, 0, false, true, true)));
        allies.forEach(target -> target.m_7292_(new MobEffectInstance(
                MobEffects.f_19611_, 180, 0, false, true, false)));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 180, 0, false, true, true));
        pulse(lighthouse, ParticleTypes.f_175828_, 14.0, 28);
        return true;
    }

    public static boolean barrier(ServerPlayer player) {
        LighthouseEntity lighthouse = resolveLoadedForOwner(player, SKILL_RANGE);
        if (lighthouse == null) return false;
        // The grand form widens the cube from 6.5 to 8.5 and raises the first ally effect's
        // amplifier from 0 to 1.
        double radius = lighthouse.isGrand() ? 8.5 : 6.5;
        nearby(player, lighthouse.m_20182_(), radius, true).forEach(target -> {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                    180, lighthouse.isGrand() ? 1 : 0, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19617_,
                    180, 1, false, true, true));
        });
        nearby(player, lighthouse.m_20182_(), radius, false).forEach(target -> {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0, false, true, true));
            // The push points from the lighthouse to the target, is normalized and scaled to 0.35
            // horizontally, and has a fixed 0.08 lift. An enemy 3 blocks east gets (0.35, 0.08,
            // 0). Targets almost exactly at the centre are skipped because their direction cannot
            // be normalized.
            Vec3 push = target.m_20182_().m_82546_(lighthouse.m_20182_());
            if (push.m_82556_() > 1.0E-4) {
                push = push.m_82541_().m_82490_(0.35);
                target.m_5997_(push.f_82479_, 0.08, push.f_82481_);
            }
        });
        pulse(lighthouse, ParticleTypes.f_123810_, radius, 32);
        lighthouse.m_9236_().m_5594_(null, lighthouse.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 0.75F, 1.2F);
        // Returns true even when no entity was in range.
        return true;
    }

    /**
     * Toggles the escort. An existing escort is released. Otherwise the nearest support target
     * within 18 that the player faces and can see becomes bound. The method returns false only
     * when the lighthouse is unresolved or no target qualifies.
     */
    public static boolean toggleEscort(ServerPlayer player) {
        LighthouseEntity lighthouse = resolveLoadedForOwner(player, SKILL_RANGE);
        if (lighthouse == null) return false;
        if (lighthouse.escortTargetId() != null) {
            lighthouse.clearEscort();
            lighthouse.hover();
            player.m_5661_(Component.m_237115_("message.tog_ascension.lighthouse.escort_released"), true);
            return true;
        }
        LivingEntity target = supportTarget(player, 18.0);
        if (target == null) {
            player.m_5661_(Component.m_237115_(
                    "message.tog_ascension.lighthouse.escort_target_required"), true);
            return false;
        }
        lighthouse.bindEscort(target.m_20148_());
        target.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 1, false, true, true));
        player.m_5661_(Component.m_237110_(
                "message.tog_ascension.lighthouse.escort_bound", target.m_5446_()), true);
        // Only player targets get the notification; mobs are bound silently.
        if (target instanceof ServerPlayer ally) {
            ally.m_5661_(Component.m_237110_(
                    "message.tog_ascension.lighthouse.escort_received", player.m_5446_()), true);
        }
        pulse(lighthouse, ParticleTypes.f_123748_, 2.0, 16);
        return true;
    }

    /**
     * Unlike barrier, this returns false and shows nothing when no enemy is inside the 9 or 12
     * block cube.
     */
    public static boolean flowControl(ServerPlayer player) {
        LighthouseEntity lighthouse = resolveLoadedForOwner(player, SKILL_RANGE);
        if (lighthouse == null) return false;
        double radius = lighthouse.isGrand() ? 12.0 : 9.0;
        List<LivingEntity> targets = nearby(player, lighthouse.m_20182_(), radius, false);
        if (targets.isEmpty()) return false;
        targets.forEach(target -> {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1, false, true, true));
        });
        pulse(lighthouse, ParticleTypes.f_123789_, radius, 30);
        return true;
    }

    /**
     * Toggles the grand form. When no lighthouse is within 64, it deploys one first. The freshly
     * placed entity sits within a few blocks of the owner, so the second lookup within 48 normally
     * finds it.
     */
    public static boolean toggleGrandLighthouse(ServerPlayer player) {
        LighthouseEntity lighthouse = resolveLoadedForOwner(player, 64.0);
        if (lighthouse == null) {
            DeployResult deployed = deployOrRecall(player);
            if (deployed == DeployResult.FAILED || deployed == DeployResult.BLOCKED) {
                return false;
            }
            lighthouse = resolveLoadedForOwner(player, SKILL_RANGE);
            if (lighthouse == null) return false;
        }
        boolean grand = !lighthouse.isGrand();
        lighthouse.setGrand(grand);
        // Hover is applied only when there is no escort, so an escort binding is left untouched.
        if (lighthouse.escortTargetId() == null) lighthouse.hover();
        pulse(lighthouse, grand ? ParticleTypes.f_123745_ : ParticleTypes.f_175829_,
                grand ? 5.0 : 2.5, grand ? 48 : 22);
        lighthouse.m_9236_().m_5594_(null, lighthouse.m_20183_(), grand
                        ? SoundEvents.f_11736_ : SoundEvents.f_11738_,
                SoundSource.PLAYERS, 0.95F, grand ? 0.72F : 1.35F);
        player.m_5661_(Component.m_237115_(grand
                ? "message.tog_ascension.lighthouse.matrix_manifested"
                : "message.tog_ascension.lighthouse.matrix_collapsed"), true);
        return true;
    }

    /**
     * The target must be an enemy among the 16 living entities nearest the player within 24. It
     * must lie within about 69.5 degrees of the look direction (dot 0.35), pass the sight check
     * and be no more than 28 blocks from the lighthouse (784 squared). The lighthouse null check
     * runs before the distance call.
     */
    public static boolean trajectoryMatrix(ServerPlayer player) {
        LighthouseEntity lighthouse = resolveLoadedForOwner(player, SKILL_RANGE);
        LivingEntity target = enemyTarget(player, 24.0);
        if (lighthouse == null || target == null || lighthouse.m_20280_(target) > 28.0 * 28.0) return false;
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 160, 0, false, true, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 0, false, true, true));
        nearby(player, lighthouse.m_20182_(), 12.0, true).forEach(ally ->
                ally.m_7292_(new MobEffectInstance(
                        MobEffects.f_19600_, 120, 0, false, true, true)));
        // Draws 20 particles from the lighthouse's eye position to the target's eye position.
        lineParticles(player.m_284548_(), lighthouse.m_146892_(), target.m_146892_(), 20);
        return true;
    }

    /**
     * Works within 24 blocks. If the player is already riding this lighthouse, they are dismounted
     * and moved to an exit spot. A grand lighthouse can be entered from within 10 blocks when it
     * has no passengers. A normal lighthouse instead teleports the player beside it.
     */
    public static boolean enterOrTranspose(ServerPlayer player) {
        LighthouseEntity lighthouse = resolveLoadedForOwner(player, 24.0);
        if (lighthouse == null) return false;
        if (player.m_20202_() == lighthouse) {
            player.m_8127_();
            Vec3 exit = safePassengerExit(player.m_284548_(), player, lighthouse);
            player.m_6021_(exit.f_82479_, exit.f_82480_, exit.f_82481_);
            player.m_5661_(Component.m_237115_(
                    "message.tog_ascension.lighthouse.chamber_exited"), true);
            return true;
        }
        if (lighthouse.isGrand()) {
            // The distance is squared: 10 blocks becomes 100. Boarding fails when anyone is
            // already aboard or when the mount call is refused.
            if (player.m_20280_(lighthouse) > 10.0 * 10.0 || !lighthouse.m_20197_().isEmpty()
                    || !player.m_7998_(lighthouse, true)) {
                return false;
            }
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 2, false, true, true));
            player.m_5661_(Component.m_237115_(
                    "message.tog_ascension.lighthouse.chamber_entered"), true);
            return true;
        }
        Vec3 exit = safePassengerExit(player.m_284548_(), player, lighthouse);
        player.m_6021_(exit.f_82479_, exit.f_82480_, exit.f_82481_);
        player.m_183634_();
        pulse(lighthouse, ParticleTypes.f_123760_, 2.0, 22);
        return true;
    }

    /**
     * Uses a wider reach of 64 and a cube of 13 or 18. Allies and enemies get longer effects here
     * than in the other skills, from 180 to 380 ticks.
     */
    public static boolean noBlindSpotsDomain(ServerPlayer player) {
        LighthouseEntity lighthouse = resolveLoadedForOwner(player, 64.0);
        if (lighthouse == null) return false;
        double radius = lighthouse.isGrand() ? 18.0 : 13.0;
        nearby(player, lighthouse.m_20182_(), radius, true).forEach(ally -> {
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19611_,
                    380, 0, false, true, false));
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                    260, 1, false, true, true));
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_,
                    260, 0, false, true, true));
        });
        nearby(player, lighthouse.m_20182_(), radius, false).forEach(enemy -> {
            enemy.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 320, 0, false, true, true));
            enemy.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 180, 1, false, true, true));
            enemy.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 180, 1, false, true, true));
        });
        pulse(lighthouse, ParticleTypes.f_235898_, radius, 48);
        lighthouse.m_9236_().m_5594_(null, lighthouse.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 1.0F, 0.82F);
        return true;
    }

    // ── Saved-data truth helpers ────────────────────────────────────────────

    public static void validateLoadedEntity(LighthouseEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        UUID owner = entity.ownerId();
        LighthouseSavedData data = LighthouseSavedData.get(level.m_7654_());
        if (!data.writable()) return;
        boolean current = owner != null && entity.lease() > 0L
                && data.isCurrent(owner, entity.m_20148_(), level.m_46472_(), entity.lease());
        boolean expired = entity.expiresAt() <= level.m_7654_().m_129783_().m_46467_();
        if (!current || expired) {
            invalidateAndDiscard(entity, LighthouseCameraEndReason.ENTITY_UNAVAILABLE);
        }
    }

    /**
     * True only when the entity names this owner and the saved data confirms its lease for the
     * entity's current dimension.
     */
    public static boolean isCurrentForOwner(ServerPlayer owner, LighthouseEntity entity) {
        UUID ownerId = entity.ownerId();
        return ownerId != null && ownerId.equals(owner.m_20148_())
                && LighthouseSavedData.get(owner.m_20194_()).isCurrent(
                ownerId, entity.m_20148_(), entity.m_9236_().m_46472_(), entity.lease());
    }

    /**
     * Clears the saved link only while it still points at this entity and lease, so a newer claim
     * is never erased. Sessions bound to the entity are ended before removal. Outside a server
     * level the entity is only removed.
     */
    private static void invalidateAndDiscard(LighthouseEntity entity,
                                             LighthouseCameraEndReason reason) {
        if (entity.m_9236_() instanceof ServerLevel level) {
            UUID owner = entity.ownerId();
            if (owner != null) LighthouseSavedData.get(level.m_7654_())
                    .clearIfCurrent(owner, entity.m_20148_(), entity.lease());
            LighthouseSessionService.stopForEntity(level.m_7654_(), entity.m_20148_(), reason);
            entity.m_146870_();
        } else {
            entity.m_146870_();
        }
    }

    @Nullable
    private static LighthouseEntity loadedEntity(MinecraftServer server,
                                                 LighthouseSavedData.ActiveLink link) {
        ServerLevel level = server.m_129880_(link.dimension());
        if (level == null) return null;
        Entity entity = level.m_8791_(link.entityId());
        return entity instanceof LighthouseEntity lighthouse ? lighthouse : null;
    }

    @Nullable
    private static Vec3 findSafeDestination(ServerLevel level, ServerPlayer owner,
                                            LighthouseEntity entity) {
        Vec3 oldPos = entity.m_20182_();
        float oldYaw = entity.m_146908_();
        float oldPitch = entity.m_146909_();
        Vec3 look = owner.m_20154_();
        Vec3[] candidates = {
                owner.m_146892_().m_82549_(look.m_82490_(DEPLOY_DISTANCE)),
                owner.m_20182_().m_82520_(0.0, 1.8, 0.0),
                owner.m_20182_().m_82520_(look.f_82479_ * 1.2, 1.2, look.f_82481_ * 1.2)
        };
        for (Vec3 candidate : candidates) {
            BlockPos blockPos = BlockPos.m_274446_(candidate);
            if (candidate.f_82480_ < level.m_141937_() || candidate.f_82480_ >= level.m_151558_()
                    || !level.m_46805_(blockPos) || !level.m_6857_().m_61937_(blockPos)) continue;
            entity.m_7678_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_,
                    owner.m_146908_(), 0.0F);
            if (level.m_45786_(entity)) return candidate;
        }
        entity.m_7678_(oldPos.f_82479_, oldPos.f_82480_, oldPos.f_82481_, oldYaw, oldPitch);
        return null;
    }

    /**
     * Shared arrival burst of 22 particles and a sound, used after both recall and creation.
     */
    private static void effects(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                22, 0.28, 0.28, 0.28, 0.015);
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_12376_,
                SoundSource.PLAYERS, 0.65F, 1.35F);
    }

    /**
     * Picks the nearest qualifying ally, excluding the player, that lies within about 56.6 degrees
     * of the look direction (dot 0.55) and passes the sight check.
     */
    private static LivingEntity supportTarget(ServerPlayer player, double range) {
        return candidates(player, range).stream()
                .filter(target -> target != player && isSupportAlly(player, target))
                .filter(target -> facing(player, target, 0.55D)
                        && player.m_142582_(target))
                .findFirst().orElse(null);
    }

    private static LivingEntity enemyTarget(ServerPlayer player, double range) {
        return candidates(player, range).stream()
                .filter(target -> isEnemy(player, target))
                .filter(target -> facing(player, target, 0.35D)
                        && player.m_142582_(target))
                .findFirst().orElse(null);
    }

    /**
     * Box around the player's bounds, inflated by range, keeping only living entities. The player
     * is included, which callers filter out. The results are sorted nearest first and capped at 16
     * before any ally or enemy filter runs.
     */
    private static List<LivingEntity> candidates(ServerPlayer player, double range) {
        return player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_()
                        .m_82400_(range), LivingEntity::m_6084_).stream()
                .sorted(Comparator.comparingDouble(player::m_20280_))
                .limit(EFFECT_TARGET_CAP)
                .toList();
    }

    /**
     * Unlike candidates, this filters by ally or enemy before sorting and capping. Distance is
     * measured from the given centre, not from the player.
     */
    private static List<LivingEntity> nearby(ServerPlayer player, Vec3 center, double radius,
                                             boolean allies) {
        AABB box = new AABB(center, center).m_82400_(radius);
        return player.m_284548_().m_6443_(LivingEntity.class, box,
                        target -> target.m_6084_() && (allies
                                ? isAlly(player, target) : isEnemy(player, target))).stream()
                .sorted(Comparator.comparingDouble(target -> target.m_20238_(center)))
                .limit(EFFECT_TARGET_CAP)
                .toList();
    }

    private static boolean isSupportAlly(ServerPlayer player, LivingEntity target) {
        // A player target also qualifies when m_6144_ is true for them, even without an alliance.
        if (target instanceof Player other) return isAlly(player, target) || other.m_6144_();
        return isAlly(player, target);
    }

    private static boolean isAlly(ServerPlayer player, LivingEntity target) {
        // The player always counts as their own ally, so ally effects can reach the caster. The
        // alliance check is made in both directions.
        return target == player || player.m_7307_(target) || target.m_7307_(player);
    }

    /**
     * Excludes the player, any target for which m_5833_ is true, players for which m_7500_ is
     * true, and allies. All other living entities count as enemies.
     */
    private static boolean isEnemy(ServerPlayer player, LivingEntity target) {
        return target != player && !target.m_5833_()
                && (!(target instanceof Player other)
                || (!other.m_7500_() && !other.m_5833_()))
                && !isAlly(player, target);
    }

    /**
     * Compares the cosine between the look direction and the eye-to-eye vector with dot. Targets
     * whose eyes almost coincide with the player's are rejected, because that vector cannot be
     * normalized.
     */
    private static boolean facing(ServerPlayer player, LivingEntity target, double dot) {
        Vec3 toTarget = target.m_146892_().m_82546_(player.m_146892_());
        if (toTarget.m_82556_() <= 1.0E-4) return false;
        return toTarget.m_82541_().m_82526_(player.m_20154_().m_82541_()) >= dot;
    }

    private static Vec3 safePassengerExit(ServerLevel level, ServerPlayer player,
                                          LighthouseEntity entity) {
        Vec3 look = entity.m_20154_();
        // In order: 2 blocks behind the lighthouse's facing, 2 blocks toward +x, 2 blocks toward
        // -x, then 2.4 above. Each spot is tested by shifting the player's bounding box by that
        // offset and checking the world border.
        Vec3[] offsets = {
                entity.m_20182_().m_82520_(-look.f_82479_ * 2.0, 0.2, -look.f_82481_ * 2.0),
                entity.m_20182_().m_82520_(2.0, 0.2, 0.0),
                entity.m_20182_().m_82520_(-2.0, 0.2, 0.0),
                entity.m_20182_().m_82520_(0.0, 2.4, 0.0)
        };
        Vec3 original = player.m_20182_();
        for (Vec3 offset : offsets) {
            Vec3 ownerMovement = offset.m_82546_(original);
            if (level.m_45756_(player, player.m_20191_().m_82383_(ownerMovement))
                    && level.m_6857_().m_61937_(BlockPos.m_274446_(offset))) return offset;
        }
        // The final fallback, 0.5 above the entity's top, is returned without any space test.
        return entity.m_20182_().m_82520_(0.0, entity.m_20206_() + 0.5, 0.0);
    }

    private static void pulse(LighthouseEntity entity, SimpleParticleType type,
                              double radius, int points) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        // The point count is clamped to the range 8 to 48. Each point's radius varies between 0.82
        // and 1.0 of radius. With radius 10, the first point at angle 0 sits 8.2 blocks out, and
        // all points are 0.45 above the entity.
        int safePoints = Math.max(8, Math.min(48, points));
        for (int index = 0; index < safePoints; index++) {
            double angle = 2.0D * Math.PI * index / safePoints;
            double visualRadius = radius * (0.82D + 0.18D * Math.sin(index * 1.7D));
            level.m_8767_(type, entity.m_20185_() + Math.cos(angle) * visualRadius,
                    entity.m_20186_() + 0.45, entity.m_20189_() + Math.sin(angle) * visualRadius,
                    1, 0.02, 0.04, 0.02, 0.0);
        }
    }

    private static void lineParticles(ServerLevel level, Vec3 start, Vec3 end, int points) {
        // The count is clamped to the range 4 to 24. Starting at index 1 leaves out the start
        // point and includes the end point, so 20 points step by 0.05 from 0.05 to 1.0.
        int safePoints = Math.max(4, Math.min(24, points));
        for (int index = 1; index <= safePoints; index++) {
            Vec3 point = start.m_165921_(end, index / (double) safePoints);
            level.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_,
                    point.f_82481_, 1, 0.015, 0.015, 0.015, 0.0);
        }
    }
}
