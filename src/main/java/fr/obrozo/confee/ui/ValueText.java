package fr.obrozo.confee.ui;

import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.core.Validated;

import java.math.BigDecimal;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Tout ce qui sépare le <b>texte</b> d'une valeur : ce qu'un champ en affiche, ce qu'il en
 * relit, et le problème qu'il signale quand le texte ne devient pas une valeur.
 */
public final class ValueText {

    private ValueText() {}

    /**
     * Une clé en libellé lisible : {@code MinecraftOptions} → {@code Minecraft Options},
     * {@code playerHUD} → {@code Player HUD}. Les acronymes d'une clé mixte restent entiers.
     */
    public static String humanize(String key) {
        if (key.isEmpty()) return key;
        StringBuilder words = new StringBuilder();
        // An all-uppercase key is split only on separators: "MAX_SIZE" becomes "Max Size".
        boolean allUpper = key.equals(key.toUpperCase(java.util.Locale.ROOT));
        char prev = '\0';
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '_' || c == '-' || c == ' ' || c == '.') {
                words.append(' ');
            } else {
                // Lower-to-upper splits "playerHUD". Upper-to-upper followed by lowercase splits
                // "HUDColor" into "HUD Color".
                boolean boundary = !allUpper && i > 0 && Character.isUpperCase(c) && (
                        Character.isLowerCase(prev) || Character.isDigit(prev)
                                || (i + 1 < key.length() && Character.isLowerCase(key.charAt(i + 1)) && Character.isUpperCase(prev)));
                // Un chiffre qui suit une lettre commence un nouveau mot.
                boolean digitBoundary = i > 0 && Character.isDigit(c) != Character.isDigit(prev) && prev != '_' && prev != '-' && Character.isLetter(prev);
                if (boundary || digitBoundary) words.append(' ');
                words.append(c);
            }
            prev = c;
        }
        StringBuilder out = new StringBuilder();
        // Consecutive separators collapse into one space: "a__b" becomes "A B".
        for (String word : words.toString().trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            // A single letter is capitalized rather than kept as an acronym.
            boolean acronym = !allUpper && word.length() > 1 && word.equals(word.toUpperCase(java.util.Locale.ROOT));
            out.append(acronym ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase(java.util.Locale.ROOT));
        }
        return out.toString();
    }

    /**
     * Présentation d'un nombre : sans la dérive binaire d'un {@code float}
     * (0.1 et non 0.10000000149011612) ni les zéros de fin d'un {@code double}.
     */
    public static String number(Object value) {
        if (value instanceof Float f) {
            // Float.toString gives the shortest decimal, e.g. "0.1", before BigDecimal drops
            // trailing zeros.
            return new java.math.BigDecimal(Float.toString(f)).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Double d) {
            // BigDecimal cannot hold NaN or Infinity, so those keep Double.toString.
            return Double.isNaN(d) || Double.isInfinite(d) ? d.toString() : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /** Le texte qu'un champ affiche d'emblée pour {@code value}. */
    public static String toFieldText(Option<?> option, Object value) {
        return switch (option.type()) {
            case FLOAT, DOUBLE -> number(value);
            // A COLOR value must be an Integer here.
            case COLOR -> color((Integer) value, option.colorAlpha());
            default -> String.valueOf(value);
        };
    }

    public static String color(int argb, boolean alpha) {
        // Without alpha the top byte is dropped: 0xFF112233 gives "#112233"; with alpha it gives
        // "#FF112233".
        return alpha ? String.format("#%08X", argb) : String.format("#%06X", argb & 0xffffff);
    }

    /** Pourquoi un texte n'a pas pu devenir une valeur. */
    public enum Problem {
        NOT_A_NUMBER,
        NOT_AN_INTEGER,
        OUT_OF_RANGE,
        PATTERN,
        MAX_LENGTH,
        IDENTIFIER,
        COLOR,
        INVALID,
        /** Refusé par le validateur ; sa raison est dans {@link Parsed#reason()}. */
        REFUSED
    }

    /** Résultat d'un parse : la valeur, ou le problème qui l'a retenue, mais jamais les deux. */
    public record Parsed(@Nullable Object value, @Nullable Problem problem, @Nullable String reason) {

        public Parsed(@Nullable Object value, @Nullable Problem problem) {
            this(value, problem, null);
        }

        public boolean ok() {
            return problem == null;
        }

        public @Nullable Object value() {
            return value;
        }

        public @Nullable Problem problem() {
            return problem;
        }

        /**
         * La raison du {@link Problem#REFUSED refus} donnée par le validateur (clé de
         * traduction ou texte). {@code null} sinon.
         */
        public @Nullable String reason() {
            return reason;
        }
    }

    /** Relit {@code text} au type d'{@code option}, puis le valide. */
    public static Parsed parse(Option<?> option, String text) {
        return parse(option, option.type(), text);
    }

    /** Relit un élément de liste au type de ses éléments, sans validation. */
    public static Parsed parseElement(Option<?> listOption, String text) {
        return parse(null, listOption.elementType(), text);
    }

    /** Relit {@code text} au type donné, sans validation. */
    public static Parsed parseScalar(OptionType type, String text) {
        return parse(null, type, text);
    }

    /**
     * Normalise {@code text} selon {@code type}, puis passe le résultat dans {@code option}
     * quand il y en a une.
     *
     * <p>Une valeur corrigée compte comme hors bornes. Un refus accompagné d'une raison devient
     * {@link Problem#REFUSED} ; sans raison, le problème se déduit du type de l'option.
     */
    private static Parsed parse(@Nullable Option<?> option, OptionType type, String text) {
        String t = text.trim();
        Object raw;
        switch (type) {
            case FLOAT, DOUBLE -> {
                // « .5 », « 5. » et la notation exponentielle sont refusés.
                try {
                    if (t.isEmpty() || t.endsWith(".") || t.startsWith(".")
                            || t.contains("e") || t.contains("E")) throw new NumberFormatException();
                    double d = Double.parseDouble(t);
                    // parseDouble accepts "NaN" and "Infinity"; both are refused here.
                    if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
                    raw = type == OptionType.FLOAT ? (Object) (float) d : (Object) d;
                } catch (NumberFormatException e) {
                    return new Parsed(null, Problem.NOT_A_NUMBER);
                }
            }
            // Only trimmed; turning the text into a colour is left to option.validate.
            case COLOR -> raw = text.trim();
            case INT, LONG -> {
                long value;
                try {
                    value = Long.parseLong(t);
                } catch (NumberFormatException e) {
                    // "1.5" reports NOT_AN_INTEGER, while "abc" reports NOT_A_NUMBER; a whole
                    // number too large for a long is OUT_OF_RANGE.
                    return new Parsed(null, t.matches("[+-]?\\d+") ? Problem.OUT_OF_RANGE
                            : looksDecimal(t) ? Problem.NOT_AN_INTEGER : Problem.NOT_A_NUMBER);
                }
                // INT is read as a long so overflow reports OUT_OF_RANGE: "3000000000" fails here,
                // not as NOT_A_NUMBER.
                if (type == OptionType.INT && value != (int) value) return new Parsed(null, Problem.OUT_OF_RANGE);
                raw = type == OptionType.INT ? (Object) (int) value : (Object) value;
            }
            case BOOLEAN -> raw = t;
            default -> raw = text;
        }
        // Without an option the value is returned unvalidated.
        if (option == null) return new Parsed(raw, null);

        Validated<?> validated = option.validate(raw);
        return switch (validated.status()) {
            case OK -> new Parsed(validated.value(), null);
            // Corrigé = « hors des bornes ».
            case CORRECTED -> new Parsed(null, Problem.OUT_OF_RANGE);
            // Refusé par le validateur, avec sa raison. Un refus sans raison
            // retombe sur le problème propre au type de l'option.
            case KEPT, REPLACED_BY_DEFAULT -> validated.reason() != null
                    ? new Parsed(null, Problem.REFUSED, validated.reason())
                    : new Parsed(null, problemFor(option, raw));
        };
    }

    /** Le problème d'un refus sans raison, d'après le type de l'option. */
    private static Problem problemFor(Option<?> option, Object raw) {
        return switch (option.type()) {
            case COLOR -> Problem.COLOR;
            case IDENTIFIER -> Problem.IDENTIFIER;
            // maxLength 0 or less means no limit, so a refused string counts as a pattern failure.
            case STRING -> option.maxLength() > 0 && raw instanceof String s && s.length() > option.maxLength()
                    ? Problem.MAX_LENGTH : Problem.PATTERN;
            default -> Problem.INVALID;
        };
    }

    private static boolean looksDecimal(String t) {
        try {
            Double.parseDouble(t);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Si {@code text} ne contient que des chiffres, des {@code -} et, pour un champ décimal,
     * des {@code .}.
     */
    public static boolean isNumberText(String text, boolean decimal) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only the characters are checked, not their order or count: "--1." passes, and so
            // does empty text.
            boolean ok = Character.isDigit(c) || c == '-' || (decimal && c == '.');
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Cale {@code value} sur le pas compté depuis {@code min}, la borne dans
     * [{@code min}, {@code max}] et l'arrondit à dix décimales.
     */
    public static double snap(double value, double min, double max, double step) {
        // E.g. value 0.37, min 0, step 0.25 gives round(1.48)=1, so 0.25. Clamping comes after
        // snapping so a bound holds even off-step.
        double snapped = step > 0.0 ? min + Math.round((value - min) / step) * step : value;
        snapped = Math.max(min, Math.min(max, snapped));
        // Ten decimals remove float drift: 0.30000000000000004 becomes 0.3.
        return java.math.BigDecimal.valueOf(snapped).setScale(10, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * La phrase d'une raison laissée par le validateur : une clé de traduction si la langue la
     * connaît, sinon le texte tel quel.
     */
    public static Component reason(String reason) {
        // The same string serves as a translation key or as literal text.
        return net.minecraft.locale.Language.getInstance().has(reason)
                ? Component.translatable(reason) : Component.literal(reason);
    }
}
