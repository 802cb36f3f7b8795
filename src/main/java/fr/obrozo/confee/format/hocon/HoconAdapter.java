package fr.obrozo.confee.format.hocon;

import fr.obrozo.confee.format.FormatAdapter;
import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.ValueWriter;

import org.jetbrains.annotations.Nullable;

/**
 * HOCON format. Wraps {@link HoconParser} and {@link HoconValues} and provides the comment prefix.
 *
 * <p><b>Reads</b>: everything {@code HoconParser} understands (see its class doc).
 * <b>Rewrites</b>: scalar values, strings in their recorded quote style ({@link HoconStyle.Quote}),
 * and arrays following the layout recorded in {@link HoconStyle}.
 */
public final class HoconAdapter implements FormatAdapter {

    /**
     * One writer is kept and returned on every call; HoconValues has only static constants, so
     * sharing it carries no per-call state.
     */
    private final HoconValues values = new HoconValues();

    @Override
    public String name() {
        return "HOCON";
    }

    @Override
    public ParsedDocument parse(SourceText source) throws FormatException {
        return HoconParser.parse(source);
    }

    @Override
    public ValueWriter values() {
        return this.values;
    }

    @Override
    public @Nullable String commentPrefix() {
        // HOCON also allows // comments, but this prefix is the single one reported for the
        // format.
        return "#";
    }
}
