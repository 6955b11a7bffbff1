/*
 * Holds one rolled Destiny as four resource IDs, a rarity and nine attribute values, and checks
 * them in the compact constructor so an invalid candidate cannot be built. save() writes each ID
 * as a string, the rarity as an int and the attributes as an int array. load() reads the same keys
 * back and reports any bad or incomplete tag as an empty Optional instead of throwing.
 * DestinyCatalogVerifier relies on load(save()) giving back an equal record.
 */
package br.com.zalrerix.tog.destiny;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** One rolled Destiny candidate, saved to and loaded from NBT. */
public record DestinyCandidate(
        ResourceLocation id,
        ResourceLocation lineageId,
        ResourceLocation giftId,
        ResourceLocation shinsooQualityId,
        int rarity,
        List<Integer> attributes) {
    /**
     * These keys are the saved format; renaming one makes load() reject every tag saved before the
     * change.
     */
    private static final String TAG_ID = "id";
    private static final String TAG_LINEAGE = "lineage";
    private static final String TAG_GIFT = "gift";
    private static final String TAG_QUALITY = "quality";
    private static final String TAG_RARITY = "rarity";
    private static final String TAG_ATTRIBUTES = "attributes";
    public static final int MIN_RARITY = 1;
    public static final int MAX_RARITY = 5;

    public DestinyCandidate {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(lineageId, "lineageId");
        Objects.requireNonNull(giftId, "giftId");
        Objects.requireNonNull(shinsooQualityId, "shinsooQualityId");
        // The attributes are replaced by an immutable copy, so later changes to the caller's list
        // do not reach the record.
        attributes = List.copyOf(Objects.requireNonNull(attributes, "attributes"));
        if (rarity < MIN_RARITY || rarity > MAX_RARITY) {
            throw new IllegalArgumentException("Destiny rarity must be between one and five");
        }
        // The list must hold exactly nine values, each from 0 to 1,000,000 inclusive;
        // DestinyRoller's values, 6 to 16, fall well inside.
        if (attributes.size() != 9 || attributes.stream().anyMatch(value ->
                value == null || value < 0 || value > 1000000)) {
            throw new IllegalArgumentException("A Destiny requires exactly nine bounded attributes");
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(TAG_ID, id.toString());
        tag.m_128359_(TAG_LINEAGE, lineageId.toString());
        tag.m_128359_(TAG_GIFT, giftId.toString());
        tag.m_128359_(TAG_QUALITY, shinsooQualityId.toString());
        tag.m_128405_(TAG_RARITY, rarity);
        tag.m_128385_(TAG_ATTRIBUTES, attributes.stream().mapToInt(Integer::intValue).toArray());
        return tag;
    }

    public static Optional<DestinyCandidate> load(CompoundTag tag) {
        // 8 = string tag, 11 = int array tag
        if (tag == null || !tag.m_128425_(TAG_ID, 8)
                || !tag.m_128425_(TAG_LINEAGE, 8)
                || !tag.m_128425_(TAG_GIFT, 8)
                || !tag.m_128425_(TAG_QUALITY, 8)
                || !tag.m_128425_(TAG_ATTRIBUTES, 11)) {
            return Optional.empty();
        }
        // A null from any of these four conversions rejects the tag just below.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_(TAG_ID));
        ResourceLocation lineage = ResourceLocation.m_135820_(tag.m_128461_(TAG_LINEAGE));
        ResourceLocation gift = ResourceLocation.m_135820_(tag.m_128461_(TAG_GIFT));
        ResourceLocation quality = ResourceLocation.m_135820_(tag.m_128461_(TAG_QUALITY));
        int[] rawAttributes = tag.m_128465_(TAG_ATTRIBUTES);
        if (id == null || lineage == null || gift == null || quality == null
                || rawAttributes.length != 9) {
            return Optional.empty();
        }

        List<Integer> attributes = new ArrayList<>(rawAttributes.length);
        for (int value : rawAttributes) {
            attributes.add(value);
        }
        try {
            return Optional.of(new DestinyCandidate(
                    id,
                    lineage,
                    gift,
                    quality,
                    tag.m_128451_(TAG_RARITY),
                    attributes));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
