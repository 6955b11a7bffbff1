/*
 * Defines the fixed catalogue of Regular appearances, each pairing an identifier, a body type and
 * a texture, and flagging ten entries as public skins. Callers pick a variant with random, look
 * one up by identifier with byId, or turn user text into one with parse. The model is taken from
 * the body type rather than stored per variant.
 */
package br.com.zalrerix.tog.entity.regular;

import br.com.zalrerix.tog.TogAscension;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Textures are not unique across the whole set: LIZARD_MALE, CAT_FEMALE and CYCLOPS reuse the
 * atlases of VARIANT_02, VARIANT_05 and VARIANT_03, and only the public entries are checked for
 * distinct textures.
 */
public enum RegularVariant {
    VARIANT_01("variant_01", RegularBodyType.HUMANOID, "variant_01.png", false),
    VARIANT_02("variant_02", RegularBodyType.HUMANOID, "variant_02.png", false),
    VARIANT_03("variant_03", RegularBodyType.HUMANOID, "variant_03.png", false),
    VARIANT_04("variant_04", RegularBodyType.HUMANOID, "variant_04.png", false),
    VARIANT_05("variant_05", RegularBodyType.HUMANOID, "variant_05.png", false),
    LIZARD_MALE("lizard_male", RegularBodyType.LIZARD_MALE, "variant_02.png", false),
    CAT_FEMALE("cat_female", RegularBodyType.CAT_FEMALE, "variant_05.png", false),
    CYCLOPS("cyclops", RegularBodyType.CYCLOPS, "variant_03.png", false),
    PUBLIC_01("public_01", RegularBodyType.STEVE, "public/public_01.png", true),
    PUBLIC_02("public_02", RegularBodyType.STEVE, "public/public_02.png", true),
    PUBLIC_03("public_03", RegularBodyType.STEVE, "public/public_03.png", true),
    PUBLIC_04("public_04", RegularBodyType.STEVE, "public/public_04.png", true),
    PUBLIC_05("public_05", RegularBodyType.STEVE, "public/public_05.png", true),
    PUBLIC_06("public_06", RegularBodyType.STEVE, "public/public_06.png", true),
    PUBLIC_07("public_07", RegularBodyType.STEVE, "public/public_07.png", true),
    PUBLIC_08("public_08", RegularBodyType.STEVE, "public/public_08.png", true),
    PUBLIC_09("public_09", RegularBodyType.STEVE, "public/public_09.png", true),
    PUBLIC_10("public_10", RegularBodyType.STEVE, "public/public_10.png", true);

    /**
     * Immutable list of every constant in declaration order, read only by random.
     */
    private static final List<RegularVariant> VALUES = List.of(values());

    private final ResourceLocation id;
    private final RegularBodyType bodyType;
    private final ResourceLocation texture;
    private final boolean publicSkin;

    RegularVariant(String path, RegularBodyType bodyType, String texturePath, boolean publicSkin) {
        this.id = TogAscension.id(path);
        this.bodyType = bodyType;
        // The texture path is prefixed with textures/entity/regular/, so PUBLIC_01 resolves to
        // textures/entity/regular/public/public_01.png through TogAscension.id.
        this.texture = TogAscension.id("textures/entity/regular/" + texturePath);
        this.publicSkin = publicSkin;
    }

    public ResourceLocation id() {
        return id;
    }

    public ResourceLocation texture() {
        return texture;
    }

    public RegularBodyType bodyType() {
        return bodyType;
    }

    public ResourceLocation model() {
        return bodyType.model();
    }

    public boolean publicSkin() {
        return publicSkin;
    }

    public String translationKey() {
        return "entity.tog_ascension.regular.variant." + id.m_135815_();
    }

    public static RegularVariant random(RandomSource random) {
        // Passes the variant count (18) to m_188503_ and uses its result as the list index.
        return VALUES.get(random.m_188503_(VALUES.size()));
    }

    public static Optional<RegularVariant> byId(ResourceLocation id) {
        // Linear scan over all constants; an identifier matching none gives an empty Optional.
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst();
    }

    public static Optional<RegularVariant> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // Trimming and lower-casing make input such as " Cyclops " compare as "cyclops". Text
        // without a colon gets the tog_ascension namespace, so "cyclops" becomes
        // "tog_ascension:cyclops" before lookup.
        final String normalized = raw.trim().toLowerCase(Locale.ROOT);
        final ResourceLocation id = ResourceLocation.m_135820_(normalized.indexOf(':') >= 0
                ? normalized
                : "tog_ascension:" + normalized);
        // A null from m_135820_ marks text it could not turn into an identifier, and that case
        // maps to empty instead of an exception.
        return id == null ? Optional.empty() : byId(id);
    }
}
