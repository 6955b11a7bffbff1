/*
 * Server-side use of an entry token. It first validates the player's issued token against the
 * token's origins and turns each failed result into a red message. A valid use searches for the
 * nearest gate within the configured chunk radius and starts the configured cooldown. When the
 * gate is in the player's own dimension, it records that a gate was located and reports the gate's
 * X and Z and the distance to it.
 */
package br.com.zalrerix.tog.item;

import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.config.TogConfig;
import br.com.zalrerix.tog.entry.TowerEntryHooks;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Entry token representing one or more origins. Using it validates the player's
 * issued token against those origins and then points to the nearest gate.
 */
public final class EntryTokenItem extends Item {
    /**
     * This set is never empty and never holds null, because the constructor throws otherwise.
     * Duplicate origins collapse to one entry.
     */
    private final Set<ResourceLocation> representedOrigins;

    public EntryTokenItem(Properties properties, ResourceLocation... representedOrigins) {
        super(properties.m_41487_(1));
        if (representedOrigins == null || representedOrigins.length == 0) {
            throw new IllegalArgumentException("An entry token must represent at least one origin");
        }
        // The LinkedHashSet removes duplicates while nulls are rejected one argument at a time.
        // Set.copyOf then makes the stored set unmodifiable, and its iteration order is
        // unspecified.
        LinkedHashSet<ResourceLocation> origins = new LinkedHashSet<>();
        for (ResourceLocation origin : representedOrigins) {
            if (origin == null) {
                throw new IllegalArgumentException("An entry token origin cannot be null");
            }
            origins.add(origin);
        }
        this.representedOrigins = Set.copyOf(origins);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client reports success without doing anything, since validation and the gate search
        // need server state.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stack);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        TowerPlayerService.EntryTokenValidation validation =
                TowerPlayerService.validateEntryToken(serverPlayer, representedOrigins);
        // Any result other than VALID is mapped to a message key. The VALID branch is only there
        // to make the switch exhaustive and cannot run inside this guard.
        if (validation != TowerPlayerService.EntryTokenValidation.VALID) {
            String key = switch (validation) {
                case CONSUMED -> "message.tog_ascension.entry.already_consumed";
                case WRONG_REPRESENTATION -> "message.tog_ascension.entry.wrong_representation";
                // A token that was never issued and an unavailable profile share one message.
                case NOT_ISSUED, PROFILE_UNAVAILABLE -> "message.tog_ascension.entry.not_authorized";
                case VALID -> throw new IllegalStateException("Handled valid entry token as invalid");
            };
            serverPlayer.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        Optional<GlobalPos> located = TowerEntryHooks.findNearestGate(serverPlayer, TogConfig.SERVER.gateSearchRadiusChunks.get());
        // The cooldown starts before the result is checked, so a "no gate" answer also starts it.
        // Invalid tokens return earlier and get no cooldown.
        serverPlayer.m_36335_().m_41524_(this, TogConfig.SERVER.entryGuidanceCooldownTicks.get());
        // A gate found in another dimension is treated as if no gate had been found, since the
        // reported coordinates would not apply where the player stands.
        if (located.isEmpty() || !located.get().m_122640_().equals(serverPlayer.m_284548_().m_46472_())) {
            serverPlayer.m_5661_(Component.m_237115_("message.tog_ascension.entry.no_gate_registered")
                    .m_130940_(ChatFormatting.AQUA), true);
            return InteractionResultHolder.m_19090_(stack);
        }

        GlobalPos gate = located.get();
        // The whole-block distance shown in the guidance message comes from this square root.
        int distance = Mth.m_14107_(Math.sqrt(Vec3.m_82512_(gate.m_122646_()).m_82557_(serverPlayer.m_20182_())));
        // The gate is recorded as located only when guidance is actually given.
        TowerPlayerService.recordGateLocated(serverPlayer);
        serverPlayer.m_5661_(Component.m_237110_(
                "message.tog_ascension.entry.guidance", gate.m_122646_().m_123341_(), gate.m_122646_().m_123343_(), distance)
                .m_130940_(ChatFormatting.AQUA), true);
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
