package br.com.zalrerix.tog.entity.alliance;

import br.com.zalrerix.tog.TogAscension;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Context-qualified allegiance identity used only for visual outline grouping.
 *
 * @param system resolver that owns the key, keeping ids of unrelated systems apart
 * @param contextId scope such as a battle; zero for unscoped keys
 * @param allianceId owner of the visual alliance inside that scope
 */
public record AllianceOutlineKey(ResourceLocation system, UUID contextId, UUID allianceId)
        implements Comparable<AllianceOutlineKey> {
    /**
     * The all-zero UUID marks "no scope" for global and individual keys.
     */
    private static final UUID NO_CONTEXT = new UUID(0L, 0L);
    /**
     * A dedicated system keeps individual keys from equalling a scoped alliance whose UUIDs happen
     * to match.
     */
    private static final ResourceLocation INDIVIDUAL_SYSTEM = TogAscension.id("individual_outline");

    public AllianceOutlineKey {
        Objects.requireNonNull(system, "system");
        Objects.requireNonNull(contextId, "contextId");
        Objects.requireNonNull(allianceId, "allianceId");
    }

    public static AllianceOutlineKey scoped(ResourceLocation system, UUID contextId, UUID allianceId) {
        return new AllianceOutlineKey(system, contextId, allianceId);
    }

    public static AllianceOutlineKey global(ResourceLocation system) {
        return new AllianceOutlineKey(system, NO_CONTEXT, NO_CONTEXT);
    }

    public static AllianceOutlineKey individual(UUID entityId) {
        return new AllianceOutlineKey(INDIVIDUAL_SYSTEM, NO_CONTEXT, entityId);
    }

    @Override
    public int compareTo(AllianceOutlineKey other) {
        // Comparing systems as strings gives a total order that stays the same across runs, which
        // resolve relies on.
        int bySystem = system.toString().compareTo(other.system.toString());
        if (bySystem != 0) return bySystem;

        int byContext = contextId.compareTo(other.contextId);
        return byContext != 0 ? byContext : allianceId.compareTo(other.allianceId);
    }
}
