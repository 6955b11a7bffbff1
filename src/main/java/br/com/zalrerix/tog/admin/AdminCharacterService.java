/*
 * Server side of the admin character menu. openForSelf checks permission and profile support,
 * creates a session keyed by the administrator with a random nonce, the profile's sync revision
 * and a 90 second expiry, then sends the current choices mapped onto catalog values. commit checks
 * the returned request against that session and the live profile, applies it through
 * TowerPlayerService, audits before and after snapshots, and always replies with a status and a
 * revision. Sessions sit in an unsynchronized static HashMap, so calls must not run concurrently.
 */
package br.com.zalrerix.tog.admin;

import br.com.zalrerix.tog.admin.network.AdminMenuCommitC2S;
import br.com.zalrerix.tog.admin.network.AdminMenuOpenS2C;
import br.com.zalrerix.tog.admin.network.AdminMenuResultS2C;
import br.com.zalrerix.tog.character.AdminCharacterProfile;
import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.command.TogPermissions;
import br.com.zalrerix.tog.network.TogNetwork;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class AdminCharacterService {
private static final long SESSION_LIFETIME_MILLIS = Duration.ofSeconds(90).toMillis();
    /**
     * There is one session per administrator, so opening again replaces the previous one and its
     * nonce.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private AdminCharacterService() {
    }

    public static boolean openForSelf(ServerPlayer administrator) {
        if (administrator == null || !TogPermissions.canUseAdminMenu(administrator)) {
            return false;
        }
        Optional<ITowerPlayerData> profile = TowerPlayerService.find(administrator);
        if (profile.isEmpty() || !profile.get().schemaSupported()) {
            return false;
        }
        // Expired sessions are pruned only here and in the test counter; otherwise a commit,
        // cancel or clearAll removes them.
        pruneExpired();
        ITowerPlayerData data = profile.get();
        long now = System.currentTimeMillis();
        // Administrator and target are both set from the caller's m_20148_ value, so only the
        // caller's own profile is edited.
        Session session = new Session(
            UUID.randomUUID(),
            administrator.m_20148_(),
            administrator.m_20148_(),
            data.syncRevision(),
            now + SESSION_LIFETIME_MILLIS);
        SESSIONS.put(administrator.m_20148_(), session);
        // Stored values outside the catalog fall back to defaults: the first origin, no family,
        // the first listed gift found in the catalog or else no gift, and the first position.
        ResourceLocation origin = data.originId().filter(AdminCharacterCatalog.ORIGINS::contains).orElse(AdminCharacterCatalog.ORIGINS.get(0));
        ResourceLocation lineage = data.lineageId().filter(AdminCharacterCatalog.LINEAGES::contains).orElse(AdminCharacterCatalog.NO_FAMILY);
        ResourceLocation gift = data.innateGiftIds().stream()
            .filter(AdminCharacterCatalog.GIFTS::contains)
            .findFirst()
            .orElse(AdminCharacterCatalog.NO_GIFT);
        ResourceLocation primary = data.primaryPositionId().filter(AdminCharacterCatalog.POSITIONS::contains).orElse(AdminCharacterCatalog.POSITIONS.get(0));
        // The secondary falls back to the second position (the first when the primary is the
        // second) when it is missing, unlisted or equal to the primary, keeping the two different.
        ResourceLocation secondary = data.secondaryPositionId()
            .filter(id -> AdminCharacterCatalog.POSITIONS.contains(id) && !id.equals(primary))
            .orElse(AdminCharacterCatalog.POSITIONS.get(primary.equals(AdminCharacterCatalog.POSITIONS.get(1)) ? 0 : 1));
        // Attributes that break the budget rule are replaced by nine tens.
        java.util.List<Integer> attributes = AdminCharacterCatalog.hasValidAttributeBudget(data.attributes())
            ? data.attributes()
            : AdminCharacterCatalog.DEFAULT_ATTRIBUTES;
        TogNetwork.sendAdminMenuOpen(administrator, new AdminMenuOpenS2C(
            session.nonce,
            session.targetId,
            administrator.m_36316_().getName(),
            session.baseRevision,
            session.expiresAtEpochMillis,
            origin,
            lineage,
            gift,
            primary,
            secondary,
            attributes));
        return true;
    }

    public static void commit(ServerPlayer administrator, AdminMenuCommitC2S request) {
        AdminCommitStatus status = validateAndCommit(administrator, request);
        // The reply carries the revision read after the attempt, whatever the status, or 0 when no
        // profile is found.
        long revision = TowerPlayerService.find(administrator).map(ITowerPlayerData::syncRevision).orElse(0L);
        TogNetwork.sendAdminMenuResult(administrator, new AdminMenuResultS2C(status, revision));
    }

    /**
     * Checks run in a fixed order and stop at the first failure. A missing permission or a nonce
     * mismatch discards the session. Once the nonce matches, the session is removed before any
     * later check, so each session allows at most one commit attempt.
     */
    private static AdminCommitStatus validateAndCommit(ServerPlayer administrator, AdminMenuCommitC2S request) {
        if (!TogPermissions.canUseAdminMenu(administrator)) {
            SESSIONS.remove(administrator.m_20148_());
            return AdminCommitStatus.NO_PERMISSION;
        }
        Session session = SESSIONS.get(administrator.m_20148_());
        if (session == null) {
            return AdminCommitStatus.NO_SESSION;
        }
        if (!session.nonce.equals(request.nonce())) {
            SESSIONS.remove(administrator.m_20148_());
            return AdminCommitStatus.NONCE_MISMATCH;
        }
        SESSIONS.remove(administrator.m_20148_());
        // Expiry is checked after removal, so an expired session is consumed as well.
        if (System.currentTimeMillis() > session.expiresAtEpochMillis) {
            return AdminCommitStatus.SESSION_EXPIRED;
        }
        if (!session.administratorId.equals(administrator.m_20148_()) || !session.targetId.equals(administrator.m_20148_())) {
            return AdminCommitStatus.TARGET_INVALID;
        }
        // The revision is compared twice: the client's echoed value against the session, then the
        // live profile against the session, which catches profile changes made since the menu
        // opened.
        if (request.baseRevision() != session.baseRevision) {
            return AdminCommitStatus.REVISION_CONFLICT;
        }
        Optional<ITowerPlayerData> current = TowerPlayerService.find(administrator);
        if (current.isEmpty()) {
            return AdminCommitStatus.PROFILE_UNAVAILABLE;
        }
        if (current.get().syncRevision() != session.baseRevision) {
            return AdminCommitStatus.REVISION_CONFLICT;
        }
        if (!AdminCharacterCatalog.isValidSelection(
            request.originId(),
            request.lineageId(),
            request.giftId(),
            request.primaryPositionId(),
            request.secondaryPositionId())) {
            return AdminCommitStatus.INVALID_SELECTION;
        }
        // The catalog check allows equal positions, so they are rejected here.
        if (request.primaryPositionId().equals(request.secondaryPositionId())) {
            return AdminCommitStatus.SAME_POSITIONS;
        }
        if (!AdminCharacterCatalog.hasValidAttributeBudget(request.attributes())) {
            return AdminCommitStatus.INVALID_ATTRIBUTES;
        }

        AdminAuditLogger.AuditView before = AdminAuditLogger.capture(current.get());
        // Sentinel choices become empty optionals, so NO_FAMILY is saved as no lineage and NO_GIFT
        // as no gift.
        AdminCharacterProfile profile = new AdminCharacterProfile(
            request.originId(),
            optionalUnless(request.lineageId(), AdminCharacterCatalog.NO_FAMILY),
            optionalUnless(request.giftId(), AdminCharacterCatalog.NO_GIFT),
            request.primaryPositionId(),
            request.secondaryPositionId(),
            request.attributes());
        TowerPlayerService.AdminProfileApplyResult result = TowerPlayerService.applyAdminCharacter(
            administrator,
            administrator,
            session.baseRevision,
            profile);
        if (result != TowerPlayerService.AdminProfileApplyResult.SUCCESS) {
            // REJECTED and an unexpected SUCCESS both report INTERNAL_ERROR.
            return switch (result) {
                case PROFILE_UNAVAILABLE -> AdminCommitStatus.PROFILE_UNAVAILABLE;
                case REVISION_CONFLICT -> AdminCommitStatus.REVISION_CONFLICT;
                case TARGET_NOT_SUPPORTED -> AdminCommitStatus.TARGET_INVALID;
                case NO_PERMISSION -> AdminCommitStatus.NO_PERMISSION;
                case REJECTED, SUCCESS -> AdminCommitStatus.INTERNAL_ERROR;
            };
        }
        // The profile is read again for the after snapshot; if none is found, nothing is audited,
        // but SUCCESS is still returned.
        TowerPlayerService.find(administrator).ifPresent(after -> AdminAuditLogger.record(
            administrator.m_20148_(),
            session.targetId,
            session.nonce,
            before,
            AdminAuditLogger.capture(after)));
        return AdminCommitStatus.SUCCESS;
    }

    /**
     * The session is removed only when both the nonce and the base revision match, so a cancel
     * carrying an older nonce leaves a newer session in place.
     */
    public static void cancel(UUID administratorId, UUID nonce, long baseRevision) {
        Session session = SESSIONS.get(administratorId);
        if (session != null && session.nonce.equals(nonce) && session.baseRevision == baseRevision) {
            SESSIONS.remove(administratorId);
        }
    }

    /**
     * Removes sessions owned by the player as well as sessions that target the player.
     */
    public static void cancelAllFor(UUID playerId) {
        SESSIONS.entrySet().removeIf(entry ->
            entry.getKey().equals(playerId) || entry.getValue().targetId.equals(playerId));
    }

    public static void clearAll() {
        SESSIONS.clear();
    }

    static int activeSessionCountForTests() {
        pruneExpired();
        return SESSIONS.size();
    }

    private static Optional<ResourceLocation> optionalUnless(ResourceLocation value, ResourceLocation sentinel) {
        return sentinel.equals(value) ? Optional.empty() : Optional.of(value);
    }

    /**
     * The comparison is strictly greater, so a session is still valid at its exact expiry
     * millisecond, the same as in commit.
     */
    private static void pruneExpired() {
        long now = System.currentTimeMillis();
        SESSIONS.values().removeIf(session -> now > session.expiresAtEpochMillis);
    }

    private record Session(
        UUID nonce,
        UUID administratorId,
        UUID targetId,
        long baseRevision,
        long expiresAtEpochMillis) {
    }
}
