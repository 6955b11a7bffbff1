/*
 * Holds a skill's display name key, source text and lore status, which CODEC decodes from three
 * required fields. A missing field or an unknown lore status string makes decoding fail, and the
 * compact constructor rejects null for each component. The field names match the keys
 * SkillJsonGuard allows under metadata.
 */
package br.com.zalrerix.tog.skill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

public record SkillMetadata(String displayNameKey,
                            String source,
                            SkillLoreStatus loreStatus) {
    public static final Codec<SkillMetadata> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("displayNameKey").forGetter(SkillMetadata::displayNameKey),
            Codec.STRING.fieldOf("source").forGetter(SkillMetadata::source),
            SkillLoreStatus.CODEC.fieldOf("loreStatus").forGetter(SkillMetadata::loreStatus)
    ).apply(instance, SkillMetadata::new));

    public SkillMetadata {
        Objects.requireNonNull(displayNameKey, "displayNameKey");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(loreStatus, "loreStatus");
    }
}
