package fr.obrozo.confee.core;

import java.util.Locale;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Evaluates {@code enabledIf} / {@code visibleIf} conditions. A condition points, with a dotted
 * path, at an {@link Option} of the same config:
 *
 * <pre>
 * "dash.enabled"       // true when this Boolean option is on
 * "!dash.enabled"      // true when this Boolean option is off
 * "mode=adaptive"      // equality with the value of an option (enum name, case-insensitive)
 * </pre>
 */
public final class Conditions {

    private Conditions() {
    }

    /** The key of the option a condition depends on, without the {@code !} prefix or the {@code =...} part. */
    public static String target(String condition) {
        // "!mode=adaptive" gives "mode": the '!' goes first, then everything from '='.
        String c = condition.startsWith("!") ? condition.substring(1) : condition;
        int eq = c.indexOf('=');
        return (eq < 0 ? c : c.substring(0, eq)).trim();
    }

    /**
     * Whether the condition is satisfied, given the current values.
     *
     * @param valueOf returns the effective value of an option (or a pending, unsaved one).
     */
    public static boolean test(@Nullable String condition, Section root, Function<Option<?>, Object> valueOf) {
        if (condition == null) {
            return true;
        }
        Option<?> option = root.findOption(target(condition)).orElse(null);
        if (option == null) {
            return true; // unknown option: reported by validate()
        }
        Object value = valueOf.apply(option);
        // A '!' condition only tests for Boolean false, so any "=..." part is ignored and a
        // non-Boolean value gives false.
        if (condition.startsWith("!")) {
            return Boolean.FALSE.equals(value);
        }
        int eq = condition.indexOf('=');
        if (eq < 0) {
            // A value that is not a Boolean, or is null, gives false.
            return Boolean.TRUE.equals(value);
        }
        String expected = condition.substring(eq + 1).trim();
        // Enums compare by name. A null value compares as the text "null".
        String actual = value instanceof Enum<?> e ? e.name() : String.valueOf(value);
        // Integral numbers compare by their long value; floats and doubles by their text.
        if (value instanceof Number n && !(value instanceof Float || value instanceof Double)) {
            // An int 5 matches "5". A float 5.0f has the text "5.0", so it does not match "5".
            actual = Long.toString(n.longValue());
        }
        return actual.equalsIgnoreCase(expected)
                || actual.toLowerCase(java.util.Locale.ROOT).equals(expected.toLowerCase(java.util.Locale.ROOT));
    }

    /** Throws if a condition references an unknown option. */
    public static void validate(Section root) {
        // Every problem is collected first, so one exception lists all bad conditions.
        StringBuilder problems = new StringBuilder();
        root.forEachOption(option -> {
            for (String condition : new String[] {option.enabledIf(), option.visibleIf()}) {
                check(root, condition, "'" + option.path() + "'", problems);
            }
        });
        validateDecorations(root, root, problems);
        if (problems.length() > 0) {
            throw new IllegalStateException("[Confee] Invalid conditions:" + problems
                    + "\n  Fix: use the dotted path of an option of the same config, e.g. \"dash.enabled\" or \"!dash.enabled\"");
        }
    }

    private static void validateDecorations(Section root, Section section, StringBuilder problems) {
        for (fr.obrozo.confee.core.Section.Placed placed : section.decorations()) {
            check(root, placed.decoration().visibleIf(),
                    "a decoration of '" + (section.isRoot() ? "(root)" : section.path()) + "'", problems);
        }
        for (fr.obrozo.confee.core.Node child : section.children()) {
            if (child instanceof fr.obrozo.confee.core.Section sub) {
                validateDecorations(root, sub, problems);
            }
        }
    }

    private static void check(Section root, @Nullable String condition, String who, StringBuilder problems) {
        if (condition == null || root.findOption(target(condition)).isPresent()) {
            return;
        }
        String target = target(condition);
        problems.append("\n  ").append(who).append(" depends on unknown option '").append(target).append("'");
        // Suggest an option whose key matches the last segment of the path.
        String last = target.substring(target.lastIndexOf('.') + 1);
        StringBuilder guess = new StringBuilder();
        root.forEachOption(o -> {
            if (guess.length() == 0 && o.key().equalsIgnoreCase(last)) {
                guess.append(o.path());
            }
        });
        if (guess.length() > 0) {
            problems.append(" (did you mean '").append(guess).append("'?)");
        }
    }
}
