// Plain stand-in for Minecraft's net.minecraft.world.effect.MobEffects: not the class itself; only what this mod uses.
package net.minecraft.world.effect;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Far fewer effects than Minecraft's MobEffects; poison, for one, does not exist here.
 */
public final class MobEffects {
    private MobEffects() {}

    public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF, "speed") // MOVEMENT_SPEED
            .m_19472_(Attributes.f_22279_, "91AEAA56-376B-4498-935B-2F7F68070635", 0.2, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0, "slowness") // MOVEMENT_SLOWDOWN
            .m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700, "strength") // DAMAGE_BOOST
            .m_19472_(Attributes.f_22281_, "648D7064-6A60-4F59-8ABE-C2C23A6DD7A9", 3.0, AttributeModifier.Operation.ADDITION);
    public static final MobEffect f_19604_ = new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A, "nausea"); // CONFUSION
    public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB, "regeneration"); // REGENERATION
    public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0, "resistance"); // DAMAGE_RESISTANCE
    public static final MobEffect f_19607_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900, "fire_resistance"); // FIRE_RESISTANCE
    public static final MobEffect f_19608_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x98DAC0, "water_breathing"); // WATER_BREATHING
    public static final MobEffect f_19609_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF6F6F6, "invisibility"); // INVISIBILITY
    public static final MobEffect f_19610_ = new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23, "blindness"); // BLINDNESS
    public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66, "night_vision"); // NIGHT_VISION
    public static final MobEffect f_19613_ = new MobEffect(MobEffectCategory.HARMFUL, 0x484D48, "weakness") // WEAKNESS
            .m_19472_(Attributes.f_22281_, "22653B89-116E-49DC-9B6B-9971489B5BE5", -4.0, AttributeModifier.Operation.ADDITION);
    /**
     * A plain effect here; Minecraft's absorption grants 4 absorption points per level when
     * applied.
     */
    public static final MobEffect f_19617_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5, "absorption"); // ABSORPTION
    public static final MobEffect f_19619_ = new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061, "glowing"); // GLOWING
    public static final MobEffect f_19591_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9, "slow_falling"); // SLOW_FALLING
    public static final MobEffect f_19593_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x88A3BE, "dolphins_grace"); // DOLPHINS_GRACE

    static MobEffect byName(String name) { return MobEffect.BY_NAME.get(name); }
}
