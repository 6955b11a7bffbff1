/*
 * Lists the body models a Regular can be given. Each constant ties a lookup id to a geometry
 * model, its texture size and a flag that says whether the texture is painted as a whole creature.
 * parse turns user text into a constant.
 */
package br.com.zalrerix.tog.entity.regular;

import br.com.zalrerix.tog.TogAscension;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Registered model-only body assignments for a Regular NPC. */
public enum RegularBodyType {
    HUMANOID("humanoid", "geo/entity/regular.geo.json", 128, 128, false),
    LIZARD_MALE("lizard_male", "geo/entity/regular_lizard_male.geo.json", 128, 128, true),
    CAT_FEMALE("cat_female", "geo/entity/regular_cat_female.geo.json", 128, 128, true),
    CYCLOPS("cyclops", "geo/entity/regular_cyclops.geo.json", 128, 128, true),
    /**
     * This is the only body with a 64×32 texture; every other body uses 128×128.
     */
    STEVE("steve", "geo/entity/regular_steve.geo.json", 64, 32, false);

    private final ResourceLocation id;
    private final ResourceLocation model;
    private final int textureWidth;
    private final int textureHeight;
    private final boolean authoredCreature;

    RegularBodyType(
            final String path,
            final String modelPath,
            final int textureWidth,
            final int textureHeight,
            final boolean authoredCreature) {
        this.id = TogAscension.id(path);
        this.model = TogAscension.id(modelPath);
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.authoredCreature = authoredCreature;
    }

    public ResourceLocation id() { return this.id; }

    public ResourceLocation model() { return this.model; }

    public int textureWidth() { return this.textureWidth; }

    public int textureHeight() { return this.textureHeight; }

    /**
     * Returns whether this U-V atlas must be painted as a complete creature.
     */
    public boolean authoredCreature() { return this.authoredCreature; }

    /**
     * Trims and lowercases the text, then prefixes the "tog_ascension" namespace when no colon is
     * given, so " Cat_Female " becomes "tog_ascension:cat_female". A match also needs
     * TogAscension.id to build ids in that same namespace. Null, blank or unparseable text, or an
     * id that matches no constant, gives an empty result.
     */
    public static Optional<RegularBodyType> parse(final String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        final String normalized = raw.trim().toLowerCase(Locale.ROOT);
        final ResourceLocation id = ResourceLocation.m_135820_(
                normalized.indexOf(':') >= 0 ? normalized :
                        "tog_ascension:" + normalized);
        return id == null ? Optional.empty() :
                Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst();
    }
}
