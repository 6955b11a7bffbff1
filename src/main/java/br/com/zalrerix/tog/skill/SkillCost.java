/*
 * Pairs a shinsoo and a stamina cost for the codec; SkillCatalogVerifier rejects negatives, values
 * above 100000 and a zero total.
 */
package br.com.zalrerix.tog.skill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record SkillCost(int shinsoo, int stamina) {
    public static final Codec<SkillCost> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("shinsoo").forGetter(SkillCost::shinsoo),
            Codec.INT.fieldOf("stamina").forGetter(SkillCost::stamina)
    ).apply(instance, SkillCost::new));
}
