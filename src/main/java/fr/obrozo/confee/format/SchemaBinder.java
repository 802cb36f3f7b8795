package fr.obrozo.confee.format;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.core.ObjectField;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.core.Section;
import fr.obrozo.confee.core.Validated;
import fr.obrozo.confee.format.properties.PropertiesAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * Binds the parsed values to a schema's options, validating each one and
 * reporting what was missing, corrected or replaced by its default.
 */
public final class SchemaBinder {
    private SchemaBinder() {
    }

    /** What {@link #load} found: options missing from the file and values corrected or replaced. */
    public record Report(List<String> missing, List<String> corrected, List<String> replaced) {
        /** True if the file doesn't match the schema anymore and must be (re)saved. */
        public boolean needsRewrite() {
            return !missing.isEmpty() || !corrected.isEmpty() || !replaced.isEmpty();
        }
    }

    /**
     * Walks every schema option and puts it in at most one report list. A missing option is not
     * validated and keeps its current value.
     */
    public static Report load(final Section root, final ParsedDocument document, final String displayName) {
        final var missing = new ArrayList<String>();
        final var corrected = new ArrayList<String>();
        final var replaced = new ArrayList<String>();
        root.forEachOption(option -> {
            // The dotted path is tried as nested keys first, so "a.b.c" is looked up as [a, b, c].
            final var records = List.of(option.path().split("\\."));
            final var parsed = document.find(records)
                    // Fallback: the dotted path written as one single key.
                    .or(() -> document.find(List.of(option.path())))
                    .orElse(null);
            final Object raw;
            // Map and flat object-list options are gathered from the whole document, not only from
            // the single lookup above.
            if (option.type() == OptionType.MAP) {
                // The option itself is the object: gather all its entries.
                raw = gatherMap(option, records, document);
            } else if (option.type() == OptionType.OBJECT_LIST
                    && (parsed == null || parsed.value() instanceof String)) {
                // A list whose elements are written as flat dotted keys.
                raw = gatherObjects(option, document);
            } else {
                // Covers scalars, plain lists and object lists written as a real list value.
                raw = parsed == null ? null : rawValue(option, parsed, document);
            }
            // A missing option makes needsRewrite() true, so the file is saved with it added.
            if (raw == null) {
                missing.add(option.path());
                return;
            }
            // Loosely typed formats guess scalar types: a text field such as 1.0
            // may have been read as a number, so string fields get their text back.
            final Object text = option.type() == OptionType.OBJECT_LIST && document.looselyTyped()
                    ? textFields(option, raw)
                    : raw;
            // Every found value is validated, even one that ends up unchanged.
            apply(option, text, displayName, corrected, replaced);
        });
        // Immutable copies, so the report cannot be changed through the lists built here.
        return new Report(List.copyOf(missing), List.copyOf(corrected), List.copyOf(replaced));
    }

    /**
     * Gathers a map option's entries: a nested table, per-entry flat keys
     * ({@code group.key = ...}), or an inline value already read as a map.
     */
    @Nullable
    private static Object gatherMap(final Option<?> option, final List<String> records,
                                    final ParsedDocument document) {
        final var entries = new LinkedHashMap<String, Object>();
        // A table header at exactly this path counts as found, so an empty [group] gives an empty
        // map rather than a missing option.
        boolean found = document.tables().stream().anyMatch(table -> table.path().equals(records));
        final var prefix = option.path() + ".";
        for (final var entry : document.values()) {
            final var entryPath = entry.path();
            // Only direct children count: for records [a, b], the path [a, b, c] is an entry but
            // [a, b, c, d] is not.
            if (entryPath.size() == records.size() + 1
                    && entryPath.subList(0, records.size()).equals(records)) {
                entries.put(entryPath.get(entryPath.size() - 1), elementValue(option, entry, document));
                found = true;
            } else if (entryPath.size() == 1 && entryPath.get(0).startsWith(prefix)
                    && entryPath.get(0).length() > prefix.length()) {
                // A single flat key such as "group.key". The length check excludes "group." with
                // an empty entry name.
                entries.put(entryPath.get(0).substring(prefix.length()), elementValue(option, entry, document));
                found = true;
            } else if (entryPath.equals(records) && entry.value() instanceof Map<?, ?> inline) {
                // An inline map is returned as is, and any entries gathered so far are dropped.
                return inline;
            }
        }
        return found ? entries : null;
    }

    /** One map entry, honoring the option's element type. */
    private static Object elementValue(final Option<?> option, final ParsedValue entry,
                                       final ParsedDocument document) {
        // Only string-typed maps in loosely typed documents get a scalar's raw text back.
        if (option.elementType() == OptionType.STRING && !(entry.value() instanceof String)
                && document.looselyTyped() && entry.kind().isScalar()) {
            return document.rawText(entry);
        }
        return entry.value();
    }

    /**
     * Gathers an object-list option whose elements are written as flat dotted keys
     * ({@code option.0.x}, {@code option.1.x}, ...).
     */
    @Nullable
    private static Object gatherObjects(final Option<?> option, final ParsedDocument document) {
        // Sorted by numeric index, so "opt.10" comes after "opt.2". Gaps collapse: indices 0 and 2
        // give a two-element list.
        final var elements = new TreeMap<Integer, Map<String, Object>>();
        boolean found = false;
        final var prefix = option.path() + ".";
        for (final var entry : document.values()) {
            // Nested paths are joined so they compare like a single flat key.
            final var key = entry.path().size() == 1 ? entry.path().get(0) : entry.joinedPath();
            // The bare option path marks a list that exists but is empty.
            if (key.equals(option.path())) {
                found = true; // a real empty list
                continue;
            }
            if (!key.startsWith(prefix)) {
                continue;
            }
            final var rest = key.substring(prefix.length());
            final int dot = rest.indexOf('.');
            // Skips keys with no index, such as "opt.x" ("x" has no dot), and an empty index, as
            // in "opt..x".
            if (dot <= 0) {
                continue;
            }
            try {
                final int index = Integer.parseInt(rest.substring(0, dot));
                // A repeated field of the same element keeps the later value.
                elements.computeIfAbsent(index, i -> new LinkedHashMap<>()).put(rest.substring(dot + 1), entry.value());
                found = true;
            } catch (final NumberFormatException ignored) {
                // Not a list element.
            }
        }
        // Found but with no indexed keys gives an empty list, not null.
        return found ? new ArrayList<Object>(elements.values()) : null;
    }

    /** Text conversion for a loosely typed format's object-list elements. */
    private static Object textFields(final Option<?> option, final Object raw) {
        // A value that is not a list is left for the validator to judge.
        if (!(raw instanceof List<?> list)) {
            return raw;
        }
        final var converted = new ArrayList<>();
        for (final var element : list) {
            if (element instanceof Map<?, ?> table) {
                final var fields = new LinkedHashMap<String, Object>();
                // Keys are turned into strings so they match the schema's field keys.
                table.forEach((key, value) -> fields.put(String.valueOf(key), value));
                for (final var field : option.objectFields()) {
                    final var fieldValue = fields.get(field.key());
                    if (field.type() == OptionType.STRING && fieldValue != null
                            && !(fieldValue instanceof String)) {
                        // 1.0 read as a number meant the text 1.0: restore it.
                        fields.put(field.key(), String.valueOf(fieldValue));
                    }
                }
                // Adds a new map; the parsed element itself is left unchanged.
                converted.add(fields);
            } else {
                converted.add(element);
            }
        }
        return converted;
    }

    /** The value to validate: packed lists are split, string fields of loosely typed formats keep their text. */
    private static Object rawValue(final Option<?> option, final ParsedValue parsed,
                                   final ParsedDocument document) {
        final var value = parsed.value();
        // A list written as one string, such as a packed properties value, is split into its
        // elements.
        if (option.type() == OptionType.LIST && value instanceof String text) {
            return PropertiesAdapter.splitList(text);
        }
        final var expectsText = option.type() == OptionType.STRING || option.type() == OptionType.IDENTIFIER;
        // Only scalars get their text back: version 1.10 stays "1.10" instead of the number 1.1.
        if (expectsText && !(value instanceof String) && document.looselyTyped() && parsed.kind().isScalar()) {
            return document.rawText(parsed);
        }
        return value;
    }

    /**
     * KEPT is logged but not reported, so it alone never triggers a rewrite.
     */
    private static <T> void apply(final Option<T> option, final Object raw, final String displayName,
                                  final List<String> corrected, final List<String> replaced) {
        final var validated = option.validate(raw);
        switch (validated.status()) {
            case CORRECTED -> {
                corrected.add(option.path());
                ConfeeLog.warn("{}: '{}' {}", displayName, option.path(), validated.message());
            }
            case REPLACED_BY_DEFAULT -> {
                replaced.add(option.path());
                ConfeeLog.warn("{}: '{}' {}, using the default value", displayName, option.path(),
                        validated.message());
            }
            case KEPT -> ConfeeLog.warn("{}: '{}' {}; kept as written, the mod skips it", displayName,
                    option.path(), validated.message());
            default -> {
            }
        }
        final T value = validated.value();
        // Whatever the status, a null result leaves the option's current value in place.
        if (value != null) {
            option.apply(value);
        }
    }
}
