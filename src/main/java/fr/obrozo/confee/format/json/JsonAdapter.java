package fr.obrozo.confee.format.json;

import fr.obrozo.confee.format.FormatAdapter;
import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.ValueWriter;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link FormatAdapter} for JSON, optionally in the relaxed JSON5 dialect.
 *
 * <p>Only JSON5 has a comment prefix. A config writer is offered only when
 * the adapter is created for the confee format.
 */
public final class JsonAdapter implements FormatAdapter {

    private final String name;
    private final boolean json5;
    private final boolean confeeFormat;
    private final JsonValues values;

    /** @param confeeFormat whether {@link #configWriter()} provides a {@link JsonConfigWriter}. */
    public JsonAdapter(final String name, final boolean json5, final boolean confeeFormat) {
        this.name = name;
        this.json5 = json5;
        this.confeeFormat = confeeFormat;
        // The value writer is built once per adapter and follows the same JSON5 flag that parsing
        // uses.
        this.values = new JsonValues(json5);
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public ParsedDocument parse(final SourceText source) throws FormatException {
        return JsonParser.parse(source, this.json5);
    }

    @Override
    public ValueWriter values() {
        return this.values;
    }

    @Override
    public @Nullable String commentPrefix() {
        return this.json5 ? "//" : null;
    }

    @Override
    public @Nullable ConfigWriter configWriter() {
        // The writer reuses this adapter's dialect, so a JSON5 adapter writes comments and a plain
        // JSON adapter drops them.
        return this.confeeFormat
                ? (schema, nl, previous) -> JsonConfigWriter.write(schema, nl, previous, this.json5)
                : null;
    }
}
