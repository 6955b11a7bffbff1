/*
 * Defines the bounded dialogue model (speakers, choices, steps and whole sequences) and its wire
 * format over a FriendlyByteBuf. Every constructor enforces the bounds. Each decode reads fields
 * in the order its encode writes them, then rebuilds the record through its constructor, so
 * decoded data passes the same checks as locally built data. Sequence.encode writes every Step,
 * and each Step writes its own choices, so one call serialises the whole tree. The
 * literal-argument helpers tag fixed text with a prefix so it can be told apart from other
 * argument values.
 */
package br.com.zalrerix.tog.dialogue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Bounded, immutable dialogue data exchanged between server and client.
 * Dynamic values travel as translation arguments, so translators own the
 * complete sentence structure. Every string, argument list, choice list and
 * step list is length-checked on construction and when decoded.
 */
public final class DialogueSequence {

    /**
     * Shared bound for the constructor length checks and for every string written or read in this
     * file; a literal argument must fit its prefix within it too.
     */
    private static final int MAX_UTF_LENGTH = 256;
    /**
     * A Sequence needs between one and this many steps; decode rejects a larger count before
     * reading any step.
     */
    private static final int MAX_STEPS = 32;
    /**
     * Checked both in the Step constructor and by readBoundedCount on decode; the same holds for
     * MAX_CHOICES below.
     */
    private static final int MAX_ARGUMENTS = 4;
    private static final int MAX_CHOICES = 4;

    /** Prefix uniquely identifying fixed text in translation argument slots. */
    private static final String LITERAL_ARGUMENT_PREFIX = "literal:";

    /**
     * Dialogue speakers. Each Speaker carries a stable internal id, the
     * localization key for its display name, a name color (0xAARRGGBB),
     * and a default animation id.
     */
    public enum Speaker {
        HEADON("headon", "character.tog_ascension.headon",
                0xFFD0AA52, "talk_calm"),
        RACHEL("rachel", "character.tog_ascension.rachel",
                0xFFD7C49B, "talk_cautious"),
        YURI("yuri", "character.tog_ascension.yuri",
                0xFFC72D34, "talk_confident"),
        EVAN("evan", "character.tog_ascension.evan",
                0xFF45644A, "talk_cautious"),
        /** Fallback speaker for unknown ids. */
        SYSTEM("system", "character.tog_ascension.system",
                0xFF52DDE5, "ambient"),
        RANKER("ranker", "character.tog_ascension.ranker",
                0xFFE0B15B, "talk_confident"),
        REGULAR("regular", "entity.tog_ascension.regular",
                0xFF7FDDE5, "talk_cautious"),
        KHUN("khun", "character.tog_ascension.khun",
                0xFF6EB7D8, "talk_cautious"),
        EVANKHELL("evankhell", "character.tog_ascension.evankhell",
                0xFFF28C3B, "talk_confident");

        private final String id;
        private final String nameKey;
        private final int color;
        private final String defaultAnim;

        Speaker(String id, String nameKey, int color, String defaultAnim) {
            this.id = id;
            this.nameKey = nameKey;
            this.color = color;
            this.defaultAnim = defaultAnim;
        }

        public String id() { return id; }
        /** Localization key for this Speaker's display name. */
        public String nameKey() { return nameKey; }
        public int color() { return color; }
        public String defaultAnim() { return defaultAnim; }

        /**
         * Matches ignoring case, so "Yuri" and "YURI" both give YURI; a null or unknown id falls
         * back to SYSTEM instead of failing, which lets Step.decode accept speaker ids it does not
         * know.
         */
        public static Speaker fromId(String id) {
            for (Speaker s : values()) if (s.id.equalsIgnoreCase(id)) return s;
            return SYSTEM;
        }
    }

    public record Choice(String id, String textKey) {
        /**
         * Both id and textKey must be non-blank and at most MAX_UTF_LENGTH characters; decode
         * builds through this constructor, so a blank id on the wire throws
         * IllegalArgumentException.
         */
        public Choice {
            if (id == null || id.isBlank() || id.length() > MAX_UTF_LENGTH
                    || textKey == null || textKey.isBlank()
                    || textKey.length() > MAX_UTF_LENGTH) {
                throw new IllegalArgumentException(
                        "Dialogue choice contains an invalid bounded identifier");
            }
        }

        /**
         * Called only from Step.encode; the id-then-textKey order must match decode.
         */
        private void encode(FriendlyByteBuf buf) {
            buf.m_130072_(id, MAX_UTF_LENGTH);
            buf.m_130072_(textKey, MAX_UTF_LENGTH);
        }

        private static Choice decode(FriendlyByteBuf buf) {
            return new Choice(buf.m_130136_(MAX_UTF_LENGTH),
                    buf.m_130136_(MAX_UTF_LENGTH));
        }
    }

    public record Step(
            Speaker speaker,
            String textKey,
            String animationTrigger,
            String soundCue,
            List<String> translationArguments,
            List<Choice> choices
    ) {
        /**
         * @param animationTrigger  client animation id fired on display
         *   (nullable)
         * @param soundCue          sound id played on display
         *   (nullable)
         * @param translationArguments ordered values for translation
         *   placeholders (nullable)
         * @param choices           empty for linear beats; otherwise the
         *   exact player choice set for this step (nullable)
         */
        public Step {
            // Null lists become empty ones, and List.copyOf stores unmodifiable copies, so later
            // changes to the caller's lists cannot slip past the checks below; it throws
            // NullPointerException on null elements.
            translationArguments = List.copyOf(Objects.requireNonNullElse(
                    translationArguments, List.of()));
            choices = List.copyOf(Objects.requireNonNullElse(choices,
                    List.of()));
            if (speaker == null || textKey == null || textKey.isBlank()
                    || textKey.length() > MAX_UTF_LENGTH
                    || translationArguments.size() > MAX_ARGUMENTS
                    || choices.size() > MAX_CHOICES
                    || translationArguments.stream().anyMatch(value ->
                            value == null || value.length() > MAX_UTF_LENGTH)) {
                throw new IllegalArgumentException(
                        "Dialogue step exceeds its bounded contract");
            }
        }
        /**
         * Shorthand for a linear step with no translation arguments and no choices.
         */
        public Step(Speaker speaker, String textKey, String animationTrigger,
                    String soundCue) {
            this(speaker, textKey, animationTrigger, soundCue, List.of(), List.of());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(speaker.id(), MAX_UTF_LENGTH);
            buf.m_130072_(textKey, MAX_UTF_LENGTH);
            // Null optional fields go out as empty strings and decode maps empty back to null, so
            // a trigger given as an empty string also returns as null.
            buf.m_130072_(animationTrigger == null ? "" : animationTrigger,
                    MAX_UTF_LENGTH);
            buf.m_130072_(soundCue == null ? "" : soundCue, MAX_UTF_LENGTH);
            // Each list is preceded by its size so decode knows how many entries follow; arguments
            // always come before choices.
            buf.m_130130_(translationArguments.size());
            translationArguments.forEach(value ->
                    buf.m_130072_(value, MAX_UTF_LENGTH));
            buf.m_130130_(choices.size());
            choices.forEach(choice -> choice.encode(buf));
        }

        public static Step decode(FriendlyByteBuf buf) {
            Speaker speaker = Speaker.fromId(buf.m_130136_(MAX_UTF_LENGTH));
            String textKey = buf.m_130136_(MAX_UTF_LENGTH);
            String animation = buf.m_130136_(MAX_UTF_LENGTH);
            String sound = buf.m_130136_(MAX_UTF_LENGTH);
            // Counts are checked before any list is sized from them: an argument count of 5 throws
            // "Invalid dialogue arguments count: 5" and nothing more is read.
            int argumentCount = readBoundedCount(buf, MAX_ARGUMENTS,
                    "dialogue arguments");
            List<String> arguments = new ArrayList<>(argumentCount);
            for (int i = 0; i < argumentCount; i++) {
                arguments.add(buf.m_130136_(MAX_UTF_LENGTH));
            }
            int choiceCount = readBoundedCount(buf, MAX_CHOICES, "dialogue choices");
            List<Choice> choices = new ArrayList<>(choiceCount);
            for (int i = 0; i < choiceCount; i++) choices.add(Choice.decode(buf));
            // Rebuilding through the canonical constructor re-applies every Step bound to the
            // decoded values.
            return new Step(speaker, textKey,
                    animation.isEmpty() ? null : animation,
                    sound.isEmpty() ? null : sound, arguments, choices);
        }
    }

    public record Sequence(
            String sequenceId,
            List<Step> steps,
            String onCompleteAction
    ) {
        public Sequence {
            // A null steps list becomes empty, which the check below rejects, so every Sequence
            // holds 1 to MAX_STEPS steps.
            steps = List.copyOf(Objects.requireNonNullElse(steps, List.of()));
            if (sequenceId == null || sequenceId.isBlank()
                    || sequenceId.length() > MAX_UTF_LENGTH
                    || steps.isEmpty() || steps.size() > MAX_STEPS
                    || onCompleteAction != null
                            && onCompleteAction.length() > MAX_UTF_LENGTH) {
                throw new IllegalArgumentException(
                        "Dialogue sequence exceeds its bounded contract");
            }
        }

        /**
         * Wire order is id, step count, the steps, then the completion action; decode reads in
         * exactly this order.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(sequenceId, MAX_UTF_LENGTH);
            buf.m_130130_(steps.size());
            steps.forEach(step -> step.encode(buf));
            buf.m_130072_(onCompleteAction == null ? "" : onCompleteAction,
                    MAX_UTF_LENGTH);
        }

        public static Sequence decode(FriendlyByteBuf buf) {
            String id = buf.m_130136_(MAX_UTF_LENGTH);
            int stepCount = readBoundedCount(buf, MAX_STEPS, "dialogue steps");
            List<Step> steps = new ArrayList<>(stepCount);
            for (int i = 0; i < stepCount; i++) steps.add(Step.decode(buf));
            // This comes after the last step's choices on the wire; an empty action decodes as
            // null, matching the null-to-empty mapping in encode.
            String action = buf.m_130136_(MAX_UTF_LENGTH);
            return new Sequence(id, steps, action.isEmpty() ? null : action);
        }
    }

    /**
     * Shared by all decode paths: it throws IllegalArgumentException, naming the label, for a
     * negative count or one above the given maximum.
     */
    private static int readBoundedCount(FriendlyByteBuf buf, int maximum,
                                        String label) {
        int count = buf.m_130242_();
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException("Invalid " + label
                    + " count: " + count);
        }
        return count;
    }

    /** Encodes fixed text for explicit placement in a translation slot. */
    public static String literalArgument(Object value) {
        // String.valueOf turns null into "null". The check counts the 8-character prefix, so a
        // 248-character text totals 256 and passes, while 249 characters throw.
        String text = String.valueOf(value);
        if (text.length() + LITERAL_ARGUMENT_PREFIX.length() > MAX_UTF_LENGTH) {
            throw new IllegalArgumentException(
                    "Dialogue literal argument exceeds its bounded contract");
        }
        return LITERAL_ARGUMENT_PREFIX + text;
    }

    /**
     * False for null and for any value without the prefix.
     */
    public static boolean isLiteralArgument(String value) {
        return value != null && value.startsWith(LITERAL_ARGUMENT_PREFIX);
    }

    /**
     * Strips the prefix, so "literal:42" gives "42"; any other value, including null, comes back
     * unchanged.
     */
    public static String literalArgumentValue(String value) {
        return isLiteralArgument(value)
                ? value.substring(LITERAL_ARGUMENT_PREFIX.length()) : value;
    }

    /**
     * Never instantiated; the outer class only groups the nested types and static helpers.
     */
    private DialogueSequence() {}
}
