/*
 * Turns five Shinsoo attributes into a pressure outcome: an aptitude score, whether a
 * non-irregular entrant may enter, how fast it moves and how often it takes damage. Both evaluate
 * overloads end in the int version, which clamps each attribute to 0..20, sums them with weights
 * totalling 1.00 and adds 2.0 for the gift. Irregular origin then short-circuits to a full-speed,
 * damage-free bypass. isDamageTick applies the resulting interval, and PressureResult rejects
 * non-finite or out-of-range values.
 */
package br.com.zalrerix.tog.tower.floor.two;

import java.util.List;

public final class FloorTwoShinsooPressurePolicy {

    /**
     * Positions read by the list overload; other positions are ignored.
     */
    public static final int VITALITY_INDEX = 2;

    public static final int WILLPOWER_INDEX = 5;

    public static final int CAPACITY_INDEX = 6;

    public static final int CONTROL_INDEX = 7;

    public static final int RESISTANCE_INDEX = 8;

    /**
     * The five weights sum to 1.00, so equal attributes give that value as aptitude, e.g. all 10
     * gives 10.0.
     */
    public static final double RESISTANCE_WEIGHT = 0.45D;

    public static final double WILLPOWER_WEIGHT = 0.20D;

    public static final double CONTROL_WEIGHT = 0.15D;

    public static final double CAPACITY_WEIGHT = 0.10D;

    public static final double VITALITY_WEIGHT = 0.10D;

    public static final double EXCEPTIONAL_RESISTANCE_BONUS = 2.0D;

    /**
     * Entry needs 7.25; movement rises linearly from 0.08 there to 1.0 at 18.0.
     */
    public static final double ENTRY_APTITUDE = 7.25D;

    public static final double FULL_SPEED_APTITUDE = 18.0D;

    public static final double MIN_PASSING_MOVEMENT_SCALE = 0.08D;

    public static final double MAX_MOVEMENT_SCALE = 1.0D;

    public static final int MIN_DAMAGE_INTERVAL_TICKS = 60;

    public static final int MAX_DAMAGE_INTERVAL_TICKS = 240;

    public static final float PRESSURE_DAMAGE = 1.0F;

    private static final int MIN_ATTRIBUTE = 0;

    private static final int MAX_ATTRIBUTE = 20;

    private FloorTwoShinsooPressurePolicy() {
    }

    /**
     * A null list, short list or null entry reads as 0, so missing data gives aptitude 0 and a
     * blocked result.
     */
    public static PressureResult evaluate(List<Integer> attributes,
                                          boolean exceptionalResistanceGift,
                                          boolean irregularOrigin) {
        return evaluate(attribute(attributes, VITALITY_INDEX),
                attribute(attributes, WILLPOWER_INDEX),
                attribute(attributes, CAPACITY_INDEX),
                attribute(attributes, CONTROL_INDEX),
                attribute(attributes, RESISTANCE_INDEX),
                exceptionalResistanceGift,
                irregularOrigin);
    }

    public static PressureResult evaluate(int vitality,
                                          int willpower,
                                          int capacity,
                                          int control,
                                          int resistance,
                                          boolean exceptionalResistanceGift,
                                          boolean irregularOrigin) {
        double aptitude = clampAttribute(resistance) * RESISTANCE_WEIGHT
                + clampAttribute(willpower) * WILLPOWER_WEIGHT
                + clampAttribute(control) * CONTROL_WEIGHT
                + clampAttribute(capacity) * CAPACITY_WEIGHT
                + clampAttribute(vitality) * VITALITY_WEIGHT
                + (exceptionalResistanceGift ? EXCEPTIONAL_RESISTANCE_BONUS : 0.0D);
        // Returned before the entry check, so an irregular entrant passes at full speed with no
        // damage at any aptitude, while the aptitude is still reported.
        if (irregularOrigin) {
            return new PressureResult(aptitude, MAX_MOVEMENT_SCALE, true, 0, 0.0F, true);
        }

        boolean canEnter = aptitude >= ENTRY_APTITUDE;
        double performance = normalized(aptitude, ENTRY_APTITUDE, FULL_SPEED_APTITUDE);
        // Aptitude 8.0 gives performance 0.75 / 10.75 ≈ 0.070 and scale 0.08 + 0.070 × 0.92 ≈
        // 0.144; 18 or more gives 1.0; below 7.25 the scale is 0.
        double movementScale = canEnter
                ? clamp(MIN_PASSING_MOVEMENT_SCALE
                        + performance * (MAX_MOVEMENT_SCALE - MIN_PASSING_MOVEMENT_SCALE),
                MIN_PASSING_MOVEMENT_SCALE, MAX_MOVEMENT_SCALE)
                : 0.0D;
        // Higher aptitude means rarer damage: 6.0 gives 100 ticks, 2.0 gives the floor of 60, and
        // the top aptitude 22.0 gives 260, clamped to 240.
        int damageInterval = clamp((int) Math.round(40.0D + aptitude * 10.0D),
                MIN_DAMAGE_INTERVAL_TICKS, MAX_DAMAGE_INTERVAL_TICKS);
        return new PressureResult(aptitude, movementScale, canEnter, damageInterval,
                PRESSURE_DAMAGE, false);
    }

    /**
     * Tick 0, bypassed and zero-interval results never damage; otherwise every exact multiple of
     * the interval does.
     */
    public static boolean isDamageTick(long exposureTicks, PressureResult result) {
        return result != null && !result.bypassed()
                && result.damageIntervalTicks() > 0
                && exposureTicks > 0L
                && exposureTicks % result.damageIntervalTicks() == 0L;
    }

    private static int attribute(List<Integer> attributes, int index) {
        if (attributes == null || index < 0 || index >= attributes.size()) return 0;
        Integer value = attributes.get(index);
        return value == null ? 0 : clampAttribute(value);
    }

    private static int clampAttribute(int value) {
        return clamp(value, MIN_ATTRIBUTE, MAX_ATTRIBUTE);
    }

    private static double normalized(double value, double minimum, double maximum) {
        // Guards against dividing by zero or by a negative span.
        if (maximum <= minimum) return 0.0D;
        return clamp((value - minimum) / (maximum - minimum), 0.0D, 1.0D);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record PressureResult(double aptitude,
                                 double movementScale,
                                 boolean canEnter,
                                 int damageIntervalTicks,
                                 float damageAmount,
                                 boolean bypassed) {
        /**
         * Values built by evaluate stay inside these bounds; direct construction with NaN, a scale
         * outside 0..1, a negative interval or negative damage throws.
         */
        public PressureResult {
            if (!Double.isFinite(aptitude) || !Double.isFinite(movementScale)
                    || movementScale < 0.0D || movementScale > MAX_MOVEMENT_SCALE
                    || damageIntervalTicks < 0 || !Float.isFinite(damageAmount)
                    || damageAmount < 0.0F) {
                throw new IllegalArgumentException("Invalid Shinsoo pressure result");
            }
        }

        /**
         * Bypassed results never block, whatever canEnter holds.
         */
        public boolean blocksEntry() {
            return !canEnter && !bypassed;
        }
    }
}
