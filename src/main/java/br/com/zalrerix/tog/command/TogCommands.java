/*
 * Registers two admin-only branches under /tog: one gives a player the tower management seal item,
 * and one spawns a RegularEntity with a chosen position and variant in front of the calling player
 * for debugging. Each executor repeats the admin check, answers with translated messages, and
 * returns 1 on success or 0 on any failure.
 */
package br.com.zalrerix.tog.command;

import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.entity.regular.RegularPosition;
import br.com.zalrerix.tog.entity.regular.RegularVariant;
import br.com.zalrerix.tog.registry.TogRegistries;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;

/** Admin tool command plus entity debug commands. */
public final class TogCommands {
    private TogCommands() {}

    /**
     * The admin and debug literals each carry the admin requirement. The position and variant word
     * arguments suggest a string taken from each enum constant's id, but any word passes parsing,
     * so invalid input is only rejected inside spawnRegular.
     */
    public static void register(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("tog")
                .then(Commands.m_82127_("admin")
                        .requires(TogPermissions::canUseAdminMenu)
                        .then(Commands.m_82127_("tool")
                                .then(Commands.m_82127_("give")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(TogCommands::giveManagementSeal)))))
                .then(Commands.m_82127_("debug")
                        .requires(TogPermissions::canUseAdminMenu)
                        .then(Commands.m_82127_("regular")
                                .then(Commands.m_82127_("spawn")
                                        .then(Commands.m_82129_("position", StringArgumentType.word())
                                                .suggests((context, suggestions) -> SharedSuggestionProvider.m_82981_(
                                                        Arrays.stream(RegularPosition.values())
                                                                .map(value -> value.id().m_135815_()), suggestions))
                                                .then(Commands.m_82129_("variant", StringArgumentType.word())
                                                        .suggests((context, suggestions) -> SharedSuggestionProvider.m_82981_(
                                                                Arrays.stream(RegularVariant.values())
                                                                        .map(value -> value.id().m_135815_()), suggestions))
                                                        .executes(TogCommands::spawnRegular)))))));
    }

    /**
     * First tries to place the seal in the target's inventory. If that fails, it tries the drop
     * call, and it reports failure only when that call also returns null. On success the operator
     * sees a broadcast message and the target receives a chat notice.
     */
    private static int giveManagementSeal(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (!TogPermissions.canUseAdminMenu(source)) {
            source.m_81352_(Component.m_237115_("command.tog_ascension.admin.denied"));
            return 0;
        }
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        ItemStack seal = new ItemStack(TogRegistries.TOWER_MANAGEMENT_SEAL.get());
        if (!target.m_36356_(seal) && target.m_36176_(seal, false) == null) {
            source.m_81352_(Component.m_237110_("command.tog_ascension.admin.tool.give.failed",
                    target.m_5446_()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("command.tog_ascension.admin.tool.give.success",
                target.m_5446_()), true);
        target.m_5661_(Component.m_237115_("command.tog_ascension.admin.tool.received"), false);
        return 1;
    }

    /**
     * Both words must parse; an unknown word in either one gives the invalid-identity error before
     * the player or world is touched.
     */
    private static int spawnRegular(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (!TogPermissions.canUseAdminMenu(source)) {
            source.m_81352_(Component.m_237115_("command.tog_ascension.admin.denied"));
            return 0;
        }
        RegularPosition position = RegularPosition
                .parse(StringArgumentType.getString(context, "position")).orElse(null);
        RegularVariant variant = RegularVariant
                .parse(StringArgumentType.getString(context, "variant")).orElse(null);
        if (position == null || variant == null) {
            source.m_81352_(Component.m_237115_("command.tog_ascension.debug.regular.invalid_identity"));
            return 0;
        }
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_();
        // Two blocks ahead of the player along the horizontal look direction
        double horizontalLength = Math.max(0.001, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_));
        Vec3 destination = new Vec3(
                player.m_20185_() + (look.f_82479_ / horizontalLength) * 2.0,
                player.m_20186_(),
                player.m_20189_() + (look.f_82481_ / horizontalLength) * 2.0);
        BlockPos blockPos = BlockPos.m_274446_(destination);
        // Refuses the spawn when the destination block is not loaded or lies outside the world
        // border.
        if (!level.m_46805_(blockPos) || !level.m_6857_().m_61937_(blockPos)) {
            source.m_81352_(Component.m_237115_("command.tog_ascension.debug.regular.unloaded"));
            return 0;
        }

        RegularEntity regular = TogRegistries.REGULAR.get().m_20615_(level);
        if (regular == null) {
            source.m_81352_(Component.m_237115_("command.tog_ascension.debug.regular.failed"));
            return 0;
        }
        // Places the entity at the destination facing back toward the player (player yaw plus 180)
        // before the collision test, so the test checks its final position.
        regular.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, player.m_146908_() + 180.0F, 0.0F);
        if (!level.m_45786_(regular)) {
            source.m_81352_(Component.m_237115_("command.tog_ascension.debug.regular.blocked"));
            return 0;
        }
        // Identity is set before the spawn-setup call, so that call runs on an entity that already
        // has its position and variant; the spawn type passed is COMMAND.
        regular.setIdentity(position, variant);
        DifficultyInstance difficulty = level.m_6436_(blockPos);
        regular.m_6518_(level, difficulty, MobSpawnType.COMMAND, null, null);
        // Adding the entity to the level can still fail, and only that case reports a failure;
        // otherwise the success broadcast shows the translated position and variant names.
        if (!level.m_7967_(regular)) {
            source.m_81352_(Component.m_237115_("command.tog_ascension.debug.regular.failed"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("command.tog_ascension.debug.regular.success",
                Component.m_237115_(position.translationKey()),
                Component.m_237115_(variant.translationKey())), true);
        return 1;
    }
}
