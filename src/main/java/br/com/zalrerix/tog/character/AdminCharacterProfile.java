/*
 * Holds an administrator-supplied character definition as an immutable record whose compact
 * constructor rejects null components and requires an attribute list of exactly nine non-null
 * integers.
 */
package br.com.zalrerix.tog.character;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Complete administrative character definition. */
public record AdminCharacterProfile(ResourceLocation originId, Optional<ResourceLocation> lineageId, Optional<ResourceLocation> innateGiftId,
                                    ResourceLocation primaryPositionId, ResourceLocation secondaryPositionId, List<Integer> attributes) {
    public AdminCharacterProfile {
        Objects.requireNonNull(originId, "originId");
        Objects.requireNonNull(lineageId, "lineageId");
        Objects.requireNonNull(innateGiftId, "innateGiftId");
        Objects.requireNonNull(primaryPositionId, "primaryPositionId");
        Objects.requireNonNull(secondaryPositionId, "secondaryPositionId");
        // The list is copied with List.copyOf before the checks, so later changes to the caller's
        // list cannot reach the record; List.copyOf throws NullPointerException on a null element,
        // so a list containing nulls fails here rather than with the IllegalArgumentException
        // below.
        attributes = List.copyOf(Objects.requireNonNull(attributes, "attributes"));
        // A list of eight or ten entries, for example, is rejected; lineage and innate gift may be
        // empty Optionals, but the Optional itself must be non-null.
        if (attributes.size() != 9 || attributes.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("An administrative profile requires exactly nine attributes");
        }
    }
}
