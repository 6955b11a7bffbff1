/*
 * Registers the admin-only /tog gate subtree and runs each of its actions: queueing dry-run or
 * real gate builds, listing and inspecting build jobs, retrying a job, manually registering an
 * anchor, and locating or validating the nearest saved anchor. Build and register both take the
 * site from the player's position and facing. Both then pass the same site checks before calling
 * SelectionGateBuilder or GateAnchorSavedData: the singleton site, world height, and no overlap
 * with saved anchors or live jobs. Every executor checks admin permission again before acting, on
 * top of the node requirement. Job state is read through SelectionGateBuilder, and anchors through
 * the server's GateAnchorSavedData.
 */
package br.com.zalrerix.tog.command;

import br.com.zalrerix.tog.config.TogConfig;
import br.com.zalrerix.tog.tower.gate.GateBounds;
import br.com.zalrerix.tog.tower.gate.GateBuildHandle;
import br.com.zalrerix.tog.tower.gate.GateBuildMode;
import br.com.zalrerix.tog.tower.gate.GateJobPhase;
import br.com.zalrerix.tog.tower.gate.GateJobSnapshot;
import br.com.zalrerix.tog.tower.gate.SelectionGateBuilder;
import br.com.zalrerix.tog.tower.gate.SelectionGateSingleton;
import br.com.zalrerix.tog.tower.gate.runtime.GateAnchor;
import br.com.zalrerix.tog.tower.gate.runtime.GateAnchorIssue;
import br.com.zalrerix.tog.tower.gate.runtime.GateAnchorSavedData;
import br.com.zalrerix.tog.tower.gate.runtime.GateAnchorValidation;
import br.com.zalrerix.tog.tower.gate.runtime.GateGeometry;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Admin commands for Selection Gate jobs, recovery and diagnostics. */
public final class GateCommands {
    /**
     * Records who queued, retried or registered gates, and logs enqueue or registration failures
     * with their stack traces.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GateCommands.class);

    /**
     * Caps how many of the newest jobs statusAll prints; older jobs still count toward the total
     * in the header.
     */
    private static final int STATUS_LIST_LIMIT = 8;

    private GateCommands() {
    }

    /**
     * The requires check on the gate literal applies to its whole subtree, so sources without
     * admin access cannot reach any gate action. dryrun and build each take an optional long seed,
     * status takes an optional job UUID, and retry requires one. Registering another "tog" root is
     * safe because Brigadier merges literal children that share a name, so this tree joins the one
     * TogCommands registers.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("tog")
                .then(Commands.m_82127_("gate").requires(TogPermissions::canUseAdminMenu)
                        .then(Commands.m_82127_("dryrun")
                                .executes(context -> enqueue(context, GateBuildMode.DRY_RUN, null))
                                .then(Commands.m_82129_("seed", LongArgumentType.longArg())
                                        .executes(context -> enqueue(context, GateBuildMode.DRY_RUN,
                                                LongArgumentType.getLong(context, "seed")))))
                        .then(Commands.m_82127_("build")
                                .executes(context -> enqueue(context, GateBuildMode.BUILD, null))
                                .then(Commands.m_82129_("seed", LongArgumentType.longArg())
                                        .executes(context -> enqueue(context, GateBuildMode.BUILD,
                                                LongArgumentType.getLong(context, "seed")))))
                        .then(Commands.m_82127_("status")
                                .executes(GateCommands::statusAll)
                                .then(Commands.m_82129_("job", UuidArgument.m_113850_())
                                        .executes(GateCommands::statusOne)))
                        .then(Commands.m_82127_("retry")
                                .then(Commands.m_82129_("job", UuidArgument.m_113850_())
                                        .executes(GateCommands::retry)))
                        .then(Commands.m_82127_("register")
                                .executes(GateCommands::registerAnchor))
                        .then(Commands.m_82127_("locate")
                                .executes(GateCommands::locate))
                        .then(Commands.m_82127_("validate")
                                .executes(GateCommands::validate))));
    }

    /**
     * Shared executor for dryrun and build; requestedSeed is null when no seed argument was typed.
     * Only a player source works here, since the player lookup is the call that can throw the
     * declared CommandSyntaxException. Returns 1 once the job is queued and 0 when any check
     * rejects the site or queueing fails.
     */
    private static int enqueue(CommandContext<CommandSourceStack> context, GateBuildMode mode, Long requestedSeed)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (!recheckPermission(source)) return 0;
        ServerPlayer player = source.m_81375_();
        MinecraftServer server = source.m_81377_();
        ServerLevel level = player.m_284548_();
        // The anchor, facing and bounds are computed exactly as in registerAnchor, so both
        // commands judge the same site for the same player stance; bounds is the footprint used by
        // the height and overlap checks.
        BlockPos anchor = GateGeometry.anchorBelow(player);
        Direction facing = GateGeometry.horizontal(player.m_6350_());
        GateBounds bounds = GateBounds.around(anchor, facing);

        // Only real builds must sit on the singleton site, so dry runs can be tried at any spot
        // that passes the height and overlap checks. The error shows the Y of the canonical anchor
        // for this level's height range, or 64 when canonicalAnchor finds none.
        if (mode == GateBuildMode.BUILD && !SelectionGateSingleton.matches(level, anchor, facing)) {
            source.m_81352_(Component.m_237110_("command.tog_ascension.gate.site.singleton_only",
                    SelectionGateSingleton.canonicalAnchor(level.m_141937_(), level.m_151558_())
                            .map(Vec3i::m_123342_).orElse(64)));
            return 0;
        }
        // Rejects footprints outside the level's vertical range; the message compares the
        // footprint's Y span with the level minimum and the upper value minus one.
        if (!GateGeometry.fitsBuildHeight(level, bounds)) {
            source.m_81352_(Component.m_237110_("command.tog_ascension.gate.site.outside_height",
                    bounds.min().m_123342_(), bounds.max().m_123342_(), level.m_141937_(),
                    level.m_151558_() - 1));
            return 0;
        }
        // Checks both stored anchors in this dimension and jobs that still hold their footprint,
        // so two queued builds cannot claim intersecting space before either one is recorded as an
        // anchor.
        if (GateAnchorSavedData.get(server).overlaps(level.m_46472_(), bounds)
                || overlapsReservedJob(server, level, bounds)) {
            source.m_81352_(Component.m_237115_("command.tog_ascension.gate.site.overlap"));
            return 0;
        }

        // requestedSeed is a boxed Long, so a missing argument (null) differs from an explicit
        // seed of 0, which is used as given; only a missing seed falls back to deterministicSeed
        // for this level and anchor.
        long seed = requestedSeed != null
                ? requestedSeed
                : SelectionGateBuilder.deterministicSeed(level, anchor);
        // Any runtime failure while queueing is logged with the operator's name and reported as a
        // generic failure, and does not propagate to the command system.
        try {
            GateBuildHandle handle = mode == GateBuildMode.DRY_RUN
                    ? SelectionGateBuilder.enqueueDryRun(server, level, anchor, facing, seed)
                    : SelectionGateBuilder.enqueueBuild(server, level, anchor, facing, seed);
            // The portal position is computed only for the feedback and log lines.
            BlockPos portal = GateGeometry.portalFor(anchor, facing);
            String key = mode == GateBuildMode.DRY_RUN
                    ? "command.tog_ascension.gate.dryrun.queued"
                    : "command.tog_ascension.gate.build.queued";
            // Feedback is sent with its broadcast flag set and lists the job id, the anchor and
            // portal coordinates, and the seed actually used.
            source.m_288197_(() -> Component.m_237110_(key,
                    handle.jobId().toString(), anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_(),
                    portal.m_123341_(), portal.m_123342_(), portal.m_123343_(), seed), true);
            LOGGER.info("Selection Gate {} queued by {}: job={}, dimension={}, anchor={}, portal={}, seed={}",
                    mode, source.m_81368_(), handle.jobId(), level.m_46472_().m_135782_(), anchor, portal, seed);
            return 1;
        } catch (RuntimeException exception) {
            LOGGER.error("Selection Gate enqueue failed for operator {}.", source.m_81368_(), exception);
            source.m_81352_(Component.m_237115_("command.tog_ascension.gate.enqueue.failed"));
            return 0;
        }
    }

    /**
     * Prints the last STATUS_LIST_LIMIT entries of the snapshot list in reverse order, with a
     * header giving the total and the number shown. Example: with 11 jobs, first is 3, so indices
     * 10 down to 3 are printed and the command returns 8. An empty list prints a notice and still
     * returns 1.
     */
    private static int statusAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!recheckPermission(source)) return 0;
        List<GateJobSnapshot> jobs = SelectionGateBuilder.snapshots(source.m_81377_());
        if (jobs.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("command.tog_ascension.gate.status.empty"), false);
            return 1;
        }
        int first = Math.max(0, jobs.size() - STATUS_LIST_LIMIT);
        source.m_288197_(() -> Component.m_237110_("command.tog_ascension.gate.status.header",
                jobs.size(), jobs.size() - first), false);
        for (int index = jobs.size() - 1; index >= first; index--) {
            sendStatus(source, jobs.get(index));
        }
        return jobs.size() - first;
    }

    /**
     * An unknown job id is reported as an error and returns 0; a found job prints the same line
     * format statusAll uses.
     */
    private static int statusOne(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!recheckPermission(source)) return 0;
        UUID jobId = UuidArgument.m_113853_(context, "job");
        Optional<GateJobSnapshot> job = SelectionGateBuilder.snapshot(source.m_81377_(), jobId);
        if (job.isEmpty()) {
            source.m_81352_(Component.m_237110_("command.tog_ascension.gate.status.not_found", jobId.toString()));
            return 0;
        }
        sendStatus(source, job.get());
        return 1;
    }

    /**
     * Only a true result from retryBlocked counts as accepted, and only then is it broadcast and
     * logged; false sends the rejection message and returns 0.
     */
    private static int retry(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!recheckPermission(source)) return 0;
        UUID jobId = UuidArgument.m_113853_(context, "job");
        if (!SelectionGateBuilder.retryBlocked(source.m_81377_(), jobId)) {
            source.m_81352_(Component.m_237110_("command.tog_ascension.gate.retry.rejected", jobId.toString()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("command.tog_ascension.gate.retry.accepted", jobId.toString()), true);
        LOGGER.info("Selection Gate job {} retried by {}.", jobId, source.m_81368_());
        return 1;
    }

    /**
     * Runs the same site derivation and checks as enqueue, except that the singleton check always
     * applies here. On success it echoes the anchor, portal and entrance facing from the
     * GateAnchor that the saved data returns, not the values computed here.
     */
    private static int registerAnchor(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (!recheckPermission(source)) return 0;
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        MinecraftServer server = source.m_81377_();
        BlockPos anchor = GateGeometry.anchorBelow(player);
        Direction facing = GateGeometry.horizontal(player.m_6350_());
        GateBounds bounds = GateBounds.around(anchor, facing);

        if (!SelectionGateSingleton.matches(level, anchor, facing)) {
            source.m_81352_(Component.m_237110_("command.tog_ascension.gate.site.singleton_only",
                    SelectionGateSingleton.canonicalAnchor(level.m_141937_(), level.m_151558_())
                            .map(Vec3i::m_123342_).orElse(64)));
            return 0;
        }
        if (!GateGeometry.fitsBuildHeight(level, bounds)) {
            source.m_81352_(Component.m_237110_("command.tog_ascension.gate.site.outside_height",
                    bounds.min().m_123342_(), bounds.max().m_123342_(), level.m_141937_(),
                    level.m_151558_() - 1));
            return 0;
        }
        if (GateAnchorSavedData.get(server).overlaps(level.m_46472_(), bounds)
                || overlapsReservedJob(server, level, bounds)) {
            source.m_81352_(Component.m_237115_("command.tog_ascension.gate.site.overlap"));
            return 0;
        }
        try {
            GateAnchor registered = GateAnchorSavedData.get(server).registerManual(level, anchor, facing);
            source.m_288197_(() -> Component.m_237110_("command.tog_ascension.gate.register.success",
                    registered.jobId().toString(), registered.anchor().m_123341_(), registered.anchor().m_123342_(),
                    registered.anchor().m_123343_(), registered.portal().m_123341_(), registered.portal().m_123342_(),
                    registered.portal().m_123343_(), directionComponent(registered.entranceFacing())), true);
            LOGGER.info("Selection Gate manually registered by {}: id={}, dimension={}, anchor={}, portal={}",
                    source.m_81368_(), registered.jobId(), level.m_46472_().m_135782_(),
                    registered.anchor(), registered.portal());
            return 1;
        } catch (RuntimeException exception) {
            LOGGER.error("Selection Gate manual registration failed for {}.", source.m_81368_(), exception);
            source.m_81352_(Component.m_237115_("command.tog_ascension.gate.register.failed"));
            return 0;
        }
    }

    /**
     * Reads the configured chunk radius once, so the "none" message shows the same radius the
     * search used.
     */
    private static int locate(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (!recheckPermission(source)) return 0;
        ServerPlayer player = source.m_81375_();
        int radiusChunks = TogConfig.SERVER.gateSearchRadiusChunks.get();
        Optional<GateAnchor> located = GateAnchorSavedData.get(source.m_81377_())
                .findNearest(player, radiusChunks);
        if (located.isEmpty()) {
            source.m_81352_(Component.m_237110_("command.tog_ascension.gate.locate.none", radiusChunks));
            return 0;
        }
        GateAnchor anchor = located.get();
        // Square-roots the squared distance from the player's position to a Vec3 made from the
        // portal block, then floors it. Example: a squared distance of 50 gives about 7.07, shown
        // as 7.
        int distance = Mth.m_14107_(Math.sqrt(Vec3.m_82512_(anchor.portal()).m_82557_(player.m_20182_())));
        source.m_288197_(() -> Component.m_237110_("command.tog_ascension.gate.locate.success",
                anchor.jobId().toString(), anchor.dimension().m_135782_().toString(),
                anchor.portal().m_123341_(), anchor.portal().m_123342_(), anchor.portal().m_123343_(),
                distance, statusComponent(anchor)), false);
        return 1;
    }

    /**
     * Checks only the nearest anchor within the configured radius. A valid result returns 1; an
     * invalid one sends the issue count, then one error line per issue translation key, and
     * returns 0.
     */
    private static int validate(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (!recheckPermission(source)) return 0;
        ServerPlayer player = source.m_81375_();
        Optional<GateAnchor> nearest = GateAnchorSavedData.get(source.m_81377_())
                .findNearest(player, TogConfig.SERVER.gateSearchRadiusChunks.get());
        if (nearest.isEmpty()) {
            source.m_81352_(Component.m_237115_("command.tog_ascension.gate.validate.none"));
            return 0;
        }
        GateAnchorValidation validation = GateAnchorSavedData.get(source.m_81377_())
                .validate(source.m_81377_(), nearest.get());
        if (validation.valid()) {
            source.m_288197_(() -> Component.m_237110_("command.tog_ascension.gate.validate.success",
                    validation.anchor().jobId().toString()), false);
            return 1;
        }
        source.m_81352_(Component.m_237110_("command.tog_ascension.gate.validate.failed",
                validation.anchor().jobId().toString(), validation.issues().size()));
        for (GateAnchorIssue issue : validation.issues()) {
            source.m_81352_(Component.m_237115_(issue.translationKey()));
        }
        return 0;
    }

    /**
     * A job reserves its footprint while it is in this level's dimension and its phase is runnable
     * or BLOCKED; jobs in any other phase do not block new sites. Dimensions are compared by
     * location id, the form the snapshots store.
     */
    private static boolean overlapsReservedJob(MinecraftServer server, ServerLevel level, GateBounds bounds) {
        return SelectionGateBuilder.snapshots(server).stream().anyMatch(job -> job
                .dimension().equals(level.m_46472_().m_135782_())
                && (job.phase().isRunnable() || job.phase() == GateJobPhase.BLOCKED)
                && job.bounds().intersects(bounds));
    }

    /**
     * Treats passProgress as a fraction, rounds it to a whole percent and clamps it to 0..100:
     * 0.456 becomes 46 and 1.2 becomes 100. The done count adds placed and cleared blocks for
     * comparison with the planned total. The last field names the chunk being waited on, or
     * otherwise shows working.
     */
    private static void sendStatus(CommandSourceStack source, GateJobSnapshot job) {
        int progress = Mth.m_14045_((int) Math.round(job.passProgress() * 100.0), 0, 100);
        Component wait = job.waitingForChunk()
                ? Component.m_237110_("command.tog_ascension.gate.status.waiting",
                job.waitingChunkX(), job.waitingChunkZ())
                : Component.m_237115_("command.tog_ascension.gate.status.working");
        source.m_288197_(() -> Component.m_237110_("command.tog_ascension.gate.status.line",
                job.jobId().toString(), modeComponent(job.mode()), phaseComponent(job.phase()), progress,
                job.plannedBlocks(), job.placedBlocks() + job.clearedBlocks(),
                job.conflictCount(), wait), false);
    }

    /**
     * This helper and the next ones build translation keys from the enum constant name, lowercased
     * with Locale.ROOT so the key does not change with the server locale; for example, DRY_RUN
     * maps to the mode.dry_run key. Each constant therefore needs a matching language entry.
     */
    private static Component modeComponent(GateBuildMode mode) {
        return Component.m_237115_("command.tog_ascension.gate.mode."
                + mode.name().toLowerCase(Locale.ROOT));
    }

    private static Component phaseComponent(GateJobPhase phase) {
        return Component.m_237115_("command.tog_ascension.gate.phase."
                + phase.name().toLowerCase(Locale.ROOT));
    }

    private static Component statusComponent(GateAnchor anchor) {
        return Component.m_237115_("command.tog_ascension.gate.anchor_status."
                + anchor.status().name().toLowerCase(Locale.ROOT));
    }

    /**
     * The key suffix is the string the Direction itself supplies through its name method.
     */
    private static Component directionComponent(Direction direction) {
        return Component.m_237115_("command.tog_ascension.gate.direction." + direction.m_122433_());
    }

    /**
     * Sends the denial message before returning false, so callers only need to return 0.
     */
    private static boolean recheckPermission(CommandSourceStack source) {
        if (TogPermissions.canUseAdminMenu(source)) return true;
        source.m_81352_(Component.m_237115_("command.tog_ascension.admin.denied"));
        return false;
    }
}
