package fr.obrozo.confee.format.toml;

import fr.obrozo.confee.format.FormatAdapter;
import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.ValueWriter;

/**
 * The TOML {@link FormatAdapter}.
 * <p>
 * Because TOML expresses nesting with paths ({@code [a.b]}) rather than indentation,
 * {@link fr.obrozo.confee.core.Section#path() Section.path()} maps directly to a
 * TOML table name: the adapter writes a {@code [path]} header per section and emits
 * options bare, with no indentation.
 */
public final class TomlAdapter implements FormatAdapter {

    @Override
    public String name() {
        return "TOML";
    }

    @Override
    public ParsedDocument parse(SourceText source) throws FormatException {
        return TomlParser.parse(source);
    }

    @Override
    public ValueWriter values() {
        // One shared instance serves every caller; TomlValues holds no per-call state, only a
        // static key pattern.
        return TomlValues.INSTANCE;
    }

    @Override
    public String commentPrefix() {
        return "#";
    }

    @Override
    public ConfigWriter configWriter() {
        // The static write builds a new TomlConfigWriter per call, so the output buffer and
        // carried entries of one write never leak into another.
        return TomlConfigWriter::write;
    }
}
