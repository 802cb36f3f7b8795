package fr.obrozo.confee.format.yaml;

import fr.obrozo.confee.format.FormatAdapter;
import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.ValueWriter;

/**
 * The {@link FormatAdapter} for YAML with {@code #} comments: parsing goes through {@link YamlParser}, value
 * edits through {@link YamlValues}, and the first-install document through {@link YamlConfigWriter}.
 */
public final class YamlAdapter implements FormatAdapter {

    @Override
    public String name() {
        return "YAML";
    }

    @Override
    public ParsedDocument parse(SourceText source) throws FormatException {
        return YamlParser.parse(source);
    }

    @Override
    public ValueWriter values() {
        // One shared instance serves every caller; YamlValues has a private constructor, so this
        // is the only one.
        return YamlValues.INSTANCE;
    }

    @Override
    public String commentPrefix() {
        return "#";
    }

    @Override
    public ConfigWriter configWriter() {
        // This method reference stands in for ConfigWriter, so write must keep taking the schema,
        // line separator and previous document in that order.
        return YamlConfigWriter::write;
    }
}
