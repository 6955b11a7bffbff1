/*
 * Describes each kind of sea creature with fixed stats, read through plain accessors. Two lookups
 * turn a stored ordinal or name back into a kind, and both fall back to UNDERWATER_FISH instead of
 * failing, so unreadable stored values still give a kind.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import java.util.Locale;

public enum SeaShinheuhKind {
    /**
     * Arguments are, in order: path, aggressive, lore status, health, damage, width, height. Every
     * non-aggressive kind has zero damage.
     */
    BULL("bull", true, LoreStatus.CANON, 260.0D, 22.0D, 1.20F, 4.20F),
    GIANT_MARSH_WORM("giant_marsh_worm", true, LoreStatus.CANON, 220.0D, 16.0D, 2.60F, 2.20F),
    STRIPED_GROUND_PIG("striped_ground_pig", true, LoreStatus.CANON, 190.0D, 14.0D, 2.30F, 1.65F),
    NET_DOLPHIN("net_dolphin", false, LoreStatus.CANON, 90.0D, 0.0D, 1.55F, 1.15F),
    UNDERWATER_FISH("underwater_fish", false, LoreStatus.CANON, 36.0D, 0.0D, 1.15F, 0.80F),
    SHINSU_LUMENFISH("shinsu_lumenfish", false, LoreStatus.ORIGINAL_ADAPTATION, 70.0D, 0.0D, 1.45F, 0.95F);

    private final String path;
    private final boolean aggressive;
    private final LoreStatus loreStatus;
    private final double health;
    private final double damage;
    private final float width;
    private final float height;

    SeaShinheuhKind(String path, boolean aggressive, LoreStatus loreStatus, double health, double damage, float width, float height) {
        this.path = path;
        this.aggressive = aggressive;
        this.loreStatus = loreStatus;
        this.health = health;
        this.damage = damage;
        this.width = width;
        this.height = height;
    }

    public String path() {
        return path;
    }

    public boolean aggressive() {
        return aggressive;
    }

    public LoreStatus loreStatus() {
        return loreStatus;
    }

    public double health() {
        return health;
    }

    public double damage() {
        return damage;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    /**
     * Out-of-range input, such as -1 or 6 with six constants, gives UNDERWATER_FISH. Reordering
     * the constants changes what stored ordinals resolve to.
     */
    public static SeaShinheuhKind fromOrdinal(int value) {
        SeaShinheuhKind[] values = values();
        return value >= 0 && value < values.length ? values[value] : UNDERWATER_FISH;
    }

    /**
     * Matches the constant name after uppercasing with Locale.ROOT, so "net_dolphin" resolves to
     * NET_DOLPHIN under any default locale. Null, blank or unknown names give UNDERWATER_FISH.
     */
    public static SeaShinheuhKind fromName(String value) {
        if (value == null || value.isBlank()) return UNDERWATER_FISH;
        try {
            return SeaShinheuhKind.valueOf(value.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return UNDERWATER_FISH;
        }
    }

    public enum LoreStatus {
        CANON,
        ORIGINAL_ADAPTATION
    }
}
