/*
 * Registers the admin command tree /tog floor two|three with build, status and retry leaves. Each
 * leaf rechecks permission and then forwards to the FloorTarget constant bound to it at
 * registration. FloorTarget hides which builder class serves a floor, so the three handlers are
 * written once and differ only in the constant they receive. Replies are translation keys built
 * from the target name, the build phase and the status detail. Each handler returns 1 on success
 * and 0 when it refuses or fails.
 */
package br.com.zalrerix.tog.command;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;
import br.com.zalrerix.tog.tower.floor.three.FloorThreeBuilder;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBuilder;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Forge-bus subscription makes register run whenever a RegisterCommandsEvent is posted with
 * the dispatcher to fill.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FloorBuildCommands {
    private FloorBuildCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The requires on the floor node hides both floor subtrees from sources that fail the
        // admin check; each handler repeats the check when it runs.
        dispatcher.register(Commands.m_82127_("tog")
                .then(Commands.m_82127_("floor")
                        .requires(TogPermissions::canUseAdminMenu)
                        .then(Commands.m_82127_("two")
                                .then(Commands.m_82127_("build").executes(ctx -> build(ctx, FloorTarget.TWO)))
                                .then(Commands.m_82127_("status").executes(ctx -> status(ctx, FloorTarget.TWO)))
                                .then(Commands.m_82127_("retry").executes(ctx -> retry(ctx, FloorTarget.TWO))))
                        .then(Commands.m_82127_("three")
                                .then(Commands.m_82127_("build").executes(ctx -> build(ctx, FloorTarget.THREE)))
                                .then(Commands.m_82127_("status").executes(ctx -> status(ctx, FloorTarget.THREE)))
                                .then(Commands.m_82127_("retry").executes(ctx -> retry(ctx, FloorTarget.THREE))))));
    }

    /**
     * The status is captured before ensureReady, which may change the phase. This earlier snapshot
     * is what tells a fresh start apart from a build that was already running, and it also
     * supplies the detail for the blocked message.
     */
    private static int build(CommandContext<CommandSourceStack> ctx, FloorTarget target) {
        CommandSourceStack source = ctx.getSource();
        if (!recheckPermission(source)) return 0;
        MinecraftServer server = source.m_81377_();
        FloorBuildStatus before = target.status(server);
        if (!target.ensureReady(server)) {
            source.m_81352_(Component.m_237110_("command.tog_ascension.floor.build.blocked",
                    target.displayName(), detailComponent(before)));
            return 0;
        }

        // After ensureReady succeeds, three outcomes are checked in order. READY reports that the
        // floor is done. A phase that was already active before the call reports progress from the
        // new status. Anything else is announced as started, with the chunk count the build needs.
        FloorBuildStatus after = target.status(server);
        if (after.phase() == FloorBuildPhase.READY) {
            source.m_288197_(() -> Component.m_237110_(
                    "command.tog_ascension.floor.build.already_ready", target.displayName()), false);
            return 1;
        }
        if (before.phase().active()) {
            source.m_288197_(() -> Component.m_237110_(
                    "command.tog_ascension.floor.build.already_running",
                    target.displayName(), phaseComponent(after.phase()), after.progressPercent()), false);
            return 1;
        }
        // The started message passes true, where the status and progress replies pass false; the
        // accepted retry message passes true as well.
        source.m_288197_(() -> Component.m_237110_(
                "command.tog_ascension.floor.build.started", target.displayName(), after.requiredChunks()), true);
        return 1;
    }

    /**
     * Sends one summary line of counts, all taken from a single status snapshot, then one line for
     * each sampled conflict position.
     */
    private static int status(CommandContext<CommandSourceStack> ctx, FloorTarget target) {
        CommandSourceStack source = ctx.getSource();
        if (!recheckPermission(source)) return 0;
        FloorBuildStatus status = target.status(source.m_81377_());
        source.m_288197_(() -> Component.m_237110_(
                "command.tog_ascension.floor.status",
                target.displayName(),
                phaseComponent(status.phase()),
                status.progressPercent(),
                status.plannedBlocks(),
                status.placedBlocks(),
                status.verifiedBlocks(),
                status.conflictCount(),
                status.ownedChunkTickets(),
                status.requiredChunks(),
                detailComponent(status)), false);
        // index and pos are fresh locals on each pass because the message supplier is a lambda,
        // which may capture only effectively final variables. Numbering starts at 1, so the first
        // sample is reported as 1.
        for (int i = 0; i < status.conflictSamples().size(); i++) {
            int index = i + 1;
            BlockPos pos = status.conflictSamples().get(i);
            source.m_288197_(() -> Component.m_237110_(
                    "command.tog_ascension.floor.status.conflict",
                    index, pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), false);
        }
        return 1;
    }

    /**
     * When the builder refuses the retry, a fresh status is read only to show the phase that
     * caused the rejection.
     */
    private static int retry(CommandContext<CommandSourceStack> ctx, FloorTarget target) {
        CommandSourceStack source = ctx.getSource();
        if (!recheckPermission(source)) return 0;
        if (!target.retry(source.m_81377_())) {
            FloorBuildStatus status = target.status(source.m_81377_());
            source.m_81352_(Component.m_237110_(
                    "command.tog_ascension.floor.retry.rejected",
                    target.displayName(), phaseComponent(status.phase())));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_(
                "command.tog_ascension.floor.retry.accepted", target.displayName()), true);
        return 1;
    }

    /**
     * Sends the denial message itself, so callers only need to return 0 when this is false.
     */
    private static boolean recheckPermission(CommandSourceStack source) {
        if (TogPermissions.canUseAdminMenu(source)) return true;
        source.m_81352_(Component.m_237115_("command.tog_ascension.admin.denied"));
        return false;
    }

    /**
     * Locale.ROOT keeps the key the same on any default locale; a phase named READY maps to
     * command.tog_ascension.floor.phase.ready.
     */
    private static Component phaseComponent(FloorBuildPhase phase) {
        return Component.m_237115_("command.tog_ascension.floor.phase."
                + phase.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The detail value is appended with no case conversion, unlike the phase and name keys, which
     * lower-case the enum name.
     */
    private static Component detailComponent(FloorBuildStatus status) {
        return Component.m_237115_("command.tog_ascension.floor.detail." + status.detail());
    }

    /**
     * Each constant overrides the three abstract operations with static calls into its floor's
     * builder. Supporting another floor means adding a constant here and a matching branch in
     * register.
     */
    private enum FloorTarget {
        TWO {
            @Override
            boolean ensureReady(MinecraftServer server) {
                return FloorTwoBuilder.ensureReady(server);
            }

            @Override
            FloorBuildStatus status(MinecraftServer server) {
                return FloorTwoBuilder.status(server);
            }

            @Override
            boolean retry(MinecraftServer server) {
                return FloorTwoBuilder.retry(server);
            }
        },
        THREE {
            @Override
            boolean ensureReady(MinecraftServer server) {
                return FloorThreeBuilder.ensureReady(server);
            }

            @Override
            FloorBuildStatus status(MinecraftServer server) {
                return FloorThreeBuilder.status(server);
            }

            @Override
            boolean retry(MinecraftServer server) {
                return FloorThreeBuilder.retry(server);
            }
        };

        abstract boolean ensureReady(MinecraftServer server);

        abstract FloorBuildStatus status(MinecraftServer server);

        abstract boolean retry(MinecraftServer server);

        /**
         * Builds the name key from the constant; for example, TWO gives
         * command.tog_ascension.floor.name.two.
         */
        Component displayName() {
            return Component.m_237115_("command.tog_ascension.floor.name."
                    + name().toLowerCase(Locale.ROOT));
        }
    }
}
