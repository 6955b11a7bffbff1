// Plain stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: not the class itself; only what this mod uses.
package net.minecraft.core.particles;

/** The vanilla particle types the mod names. */
public class ParticleTypes {
    public static final ParticleType<DustParticleOptions> f_123805_ = new ParticleType<DustParticleOptions>(false).named("dust"); // DUST
    public static final SimpleParticleType f_123744_ = simple("flame", false); // FLAME
    public static final SimpleParticleType f_123745_ = simple("soul_fire_flame", false); // SOUL_FIRE_FLAME
    public static final SimpleParticleType f_123746_ = simple("soul", false); // SOUL
    public static final SimpleParticleType f_123748_ = simple("happy_villager", false); // HAPPY_VILLAGER
    public static final SimpleParticleType f_123750_ = simple("heart", false); // HEART
    public static final SimpleParticleType f_123759_ = simple("poof", true); // POOF
    public static final SimpleParticleType f_123760_ = simple("portal", false); // PORTAL
    public static final SimpleParticleType f_123762_ = simple("smoke", false); // SMOKE
    public static final SimpleParticleType f_123766_ = simple("sweep_attack", true); // SWEEP_ATTACK
    public static final SimpleParticleType f_123769_ = simple("splash", false); // SPLASH
    public static final SimpleParticleType f_123772_ = simple("bubble_pop", false); // BUBBLE_POP
    public static final SimpleParticleType f_123774_ = simple("bubble_column_up", false); // BUBBLE_COLUMN_UP
    public static final SimpleParticleType f_123789_ = simple("reverse_portal", false); // REVERSE_PORTAL
    public static final SimpleParticleType f_123796_ = simple("cloud", false); // CLOUD
    public static final SimpleParticleType f_123797_ = simple("crit", false); // CRIT
    public static final SimpleParticleType f_123808_ = simple("enchanted_hit", false); // ENCHANTED_HIT
    public static final SimpleParticleType f_123809_ = simple("enchant", false); // ENCHANT
    public static final SimpleParticleType f_123810_ = simple("end_rod", false); // END_ROD
    public static final SimpleParticleType f_123813_ = simple("explosion", true); // EXPLOSION
    public static final SimpleParticleType f_123815_ = simple("firework", false); // FIREWORK
    public static final SimpleParticleType f_175827_ = simple("glow", true); // GLOW
    public static final SimpleParticleType f_175828_ = simple("wax_on", true); // WAX_ON
    public static final SimpleParticleType f_175829_ = simple("wax_off", true); // WAX_OFF
    public static final SimpleParticleType f_175830_ = simple("electric_spark", true); // ELECTRIC_SPARK
    public static final SimpleParticleType f_235898_ = simple("sculk_soul", false); // SCULK_SOUL

    /**
     * Minecraft registers each of these types in the particle type registry; this stub only sets
     * the type's id and registers nothing.
     */
    private static SimpleParticleType simple(String id, boolean overrideLimiter) {
        SimpleParticleType type = new SimpleParticleType(overrideLimiter);
        type.named(id);
        return type;
    }
}
