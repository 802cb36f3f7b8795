/*
 * Parses text as a Forge config first and, if that fails, as INI; when both fail, the caller sees
 * the Forge error. Rewriting goes through write. A value that carries a ForgeCfgParser.Style is
 * spelled here according to its parsed kind, and any other value is handed to a shared
 * IniAdapter's writer. TextScalars checks each new value against the original's kind, so a value
 * of the wrong type raises IllegalArgumentException instead of producing text.
 */
package fr.obrozo.confee.format.cfg;

import fr.obrozo.confee.format.FormatAdapter;
import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.TextScalars;
import fr.obrozo.confee.format.ValueKind;
import fr.obrozo.confee.format.ValueWriter;
import fr.obrozo.confee.format.ini.IniAdapter;
import fr.obrozo.confee.format.ini.IniParser;

import java.util.List;

/**
 * CFG: the Forge configs, read by {@link ForgeCfgParser} and rewritten in
 * place; a file that is not a Forge config falls back to INI, read by
 * {@link IniParser} and written by {@link IniAdapter}.
 */
public final class CfgAdapter implements FormatAdapter {
    @Override
    public String name() {
        return "CFG";
    }

    @Override
    public ParsedDocument parse(final SourceText source) throws FormatException {
        // Forge is tried first, and INI is attempted only after the Forge parser has rejected the
        // text.
        try {
            return ForgeCfgParser.parse(source);
        } catch (final FormatException forgeError) {
            try {
                return IniParser.parse(source);
            } catch (final FormatException ignored) {
                // Not INI either: report what a Forge config must be.
                throw forgeError;
            }
        }
    }

    @Override
    public ValueWriter values() {
        return CfgAdapter::write;
    }

    private static String write(final ParsedValue original, final Object newValue, final String lineSeparator) {
        // Only values carrying a ForgeCfgParser.Style are written by the Forge rules below; any
        // other value goes to the INI writer.
        if (!(original.style() instanceof ForgeCfgParser.Style style)) {
            return ini.values().write(original, newValue, lineSeparator); // not a Forge entry: INI
        }
        return switch (original.kind()) {
            // Booleans are always written in lower case, whatever case the file used, since the
            // Forge parser reads them case-insensitively.
            case BOOLEAN -> TextScalars.expect(newValue, Boolean.class, original) ? "true" : "false";
            // integral accepts only Long, Integer, Short or Byte and widens them, so a Double here
            // is rejected rather than truncated.
            case INTEGER -> Long.toString(TextScalars.integral(newValue, original));
            // fractional accepts only Double or Float, so the integer 3 must be passed as 3.0, and
            // floating refuses NaN and infinities.
            case FLOAT -> TextScalars.floating(TextScalars.fractional(newValue, original));
            case STRING -> text(TextScalars.expect(newValue, String.class, original), original);
            case LIST -> list(TextScalars.expect(newValue, List.class, original), style, original, lineSeparator);
            // DATETIME and COMPLEX values cannot be rewritten; the Forge parser gives COMPLEX to
            // malformed scalars and to empty or unreadable lists.
            default -> throw new IllegalArgumentException("Value '" + original.joinedPath() + "' is read-only");
        };
    }

    /** CFG string literals cannot represent a line break. */
    private static String text(final String value, final ParsedValue original) {
        // The replacement sits on the entry's own line, so a line break would split the entry;
        // both LF and CR are refused.
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            throw new IllegalArgumentException(
                    "'" + original.joinedPath() + "' cannot contain a line break");
        }
        return value;
    }

    /** A Forge list, one element per line, each with the first element's indent. */
    private static String list(final List<?> items, final ForgeCfgParser.Style style, final ParsedValue original,
                               final String nl) {
        // The written text replaces the span running from the first item to the end of the last
        // one, so at least one element is needed to fill it.
        if (items.isEmpty()) {
            throw new IllegalArgumentException(
                    "'" + original.joinedPath() + "': a Forge list needs at least one element here");
        }
        // The element type comes from the entry's prefix letter: a list written as I:ids < gives
        // INTEGER for every element.
        final var elementKind = ForgeCfgParser.kindOf(style.prefix());
        final var out = new StringBuilder();
        // The parser captured the first item's leading whitespace, and it is repeated before each
        // later element; the first element needs none because the replaced span starts after its
        // indent.
        final var indent = style.itemIndent();
        for (int i = 0; i < items.size(); i++) {
            // For example, items 1 and 2 with a four-space indent and LF give 1, a newline, four
            // spaces, then 2.
            if (i > 0) {
                out.append(nl).append(indent);
            }
            final var item = items.get(i);
            final var text = switch (elementKind) {
                case BOOLEAN -> TextScalars.expect(item, Boolean.class, original) ? "true" : "false";
                case INTEGER -> Long.toString(TextScalars.integral(item, original));
                case FLOAT -> TextScalars.floating(TextScalars.fractional(item, original));
                default -> {
                    final var str = text(TextScalars.expect(item, String.class, original), original);
                    if (str.trim().equals(">") || !str.equals(str.strip())) {
                        // A '>' line would close the list, and surrounding
                        // spaces would not read back.
                        throw new IllegalArgumentException("'" + original.joinedPath()
                                + "': invalid list element '" + str + "'");
                    }
                    yield str;
                }
            };
            out.append(text);
        }
        return out.toString();
    }

    /**
     * Writer for the INI fallback; as a static field it is initialized when the class loads,
     * before write can run.
     */
    private static final IniAdapter ini = new IniAdapter();
}
