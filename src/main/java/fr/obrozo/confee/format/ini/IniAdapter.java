package fr.obrozo.confee.format.ini;

import fr.obrozo.confee.format.FormatAdapter;
import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.TextScalars;
import fr.obrozo.confee.format.ValueWriter;
import fr.obrozo.confee.format.toml.TomlStyle;
import fr.obrozo.confee.format.toml.TomlValues;

/**
 * The INI format: a configuration written as sectioned {@code key=value} lines.
 *
 * <p>A value keeps its quoting when it had it and is written back unquoted when it had not.
 */
public final class IniAdapter implements FormatAdapter {

    @Override
    public String name() {
        return "INI";
    }

    @Override
    public ParsedDocument parse(final SourceText source) throws FormatException {
        return IniParser.parse(source);
    }

    @Override
    public ValueWriter values() {
        // Writing needs no state, so the static write method serves as the writer.
        return IniAdapter::write;
    }

    /**
     * Re-renders one value in the style it was read with. A string that would not fit on one
     * line, or a quoted one that contains a double quote, is refused.
     */
    static String write(final ParsedValue original, final Object newValue, final String lineSeparator) {
        // With no recorded Style, the value is treated as unquoted, with default boolean case and
        // integer style.
        final IniParser.Style style = original.style() instanceof IniParser.Style s ? s : new IniParser.Style(false, null, null);
        return switch (original.kind()) {
            case BOOLEAN -> TextScalars.bool(TextScalars.expect(newValue, Boolean.class, original), style.boolCase());
            // Reuses the TOML integer renderer. The parser records radix 10 and whether a leading
            // + was written, so "+5" stays "+5".
            case INTEGER -> TomlValues.integer(TextScalars.integral(newValue, original), style.integer() != null ? style.integer() : TomlStyle.IntegerStyle.DEFAULT);
            case FLOAT -> TextScalars.floating(TextScalars.fractional(newValue, original));
            case STRING -> text(TextScalars.expect(newValue, String.class, original), style.quoted(), original);
            default -> throw new IllegalArgumentException("Value '" + original.joinedPath() + "' is read-only");
        };
    }

    private static String text(final String value, final boolean quoted, final ParsedValue original) {
        // A value never spans lines in INI; writing one into several lines would corrupt the file.
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("'" + original.joinedPath() + "' cannot contain a line break");
        }
        if (quoted) {
            // The parser reads no escapes and treats a value as quoted only when its sole inner "
            // is the closing one, so an embedded quote could not be read back.
            if (value.indexOf('"') >= 0) {
                throw new IllegalArgumentException("'" + original.joinedPath() + "' cannot contain a double quote");
            }
            return '"' + value + '"';
        }
        // Leading and trailing spaces are stripped on read, so they cannot survive an unquoted value:
        // such a value is quoted, under the rules of a quoted one.
        return value.equals(value.strip()) ? value : text(value, true, original);
    }
}
