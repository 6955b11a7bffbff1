// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.attributes;

/**
 * Only ten generic attributes, unregistered; Minecraft also has flying speed, jump strength and
 * reinforcement chance.
 */
public final class Attributes {
    private Attributes() {}

    public static final Attribute f_22276_ = new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0); // MAX_HEALTH
    public static final Attribute f_22277_ = new RangedAttribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0); // FOLLOW_RANGE
    public static final Attribute f_22278_ = new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0); // KNOCKBACK_RESISTANCE
    public static final Attribute f_22279_ = new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0); // MOVEMENT_SPEED
    public static final Attribute f_22281_ = new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0); // ATTACK_DAMAGE
    public static final Attribute f_22282_ = new RangedAttribute("attribute.name.generic.attack_knockback", 0.0, 0.0, 5.0); // ATTACK_KNOCKBACK
    public static final Attribute f_22283_ = new RangedAttribute("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0); // ATTACK_SPEED
    public static final Attribute f_22284_ = new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0); // ARMOR
    public static final Attribute f_22285_ = new RangedAttribute("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0); // ARMOR_TOUGHNESS
    public static final Attribute f_22286_ = new RangedAttribute("attribute.name.generic.luck", 0.0, -1024.0, 1024.0); // LUCK

    /** Every constant above, for lookups by description id (save/load). */
    public static final Attribute[] ALL = {f_22276_, f_22277_, f_22278_, f_22279_, f_22281_, f_22282_, f_22283_, f_22284_, f_22285_, f_22286_};

    @javax.annotation.Nullable
    public static Attribute byId(String descriptionId) {
        for (Attribute a : ALL) if (a.m_22087_().equals(descriptionId)) return a;
        return null;
    }
}
