package fr.obrozo.confee.external;

import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.core.Section;
import fr.obrozo.confee.core.ValueStore;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedList;
import fr.obrozo.confee.format.ParsedTable;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.ui.ValueText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the browsing schema for parsed documents, one {@link Option} per value, nested
 * under {@link Section}s that mirror their tables.
 *
 * <p>Several documents may be merged into a single schema; each option remembers the file it
 * came from.
 */
final class RawSchemaBuilder {

    /** Where a saved option writes back: the file it belongs to and its position within. */
    record Binding(int file, ParsedValue value) {}

    /**
     * The root section plus a binding for each editable option, in the order the options were
     * added.
     */
    record Result(Section root, Map<Option<?>, Binding> bindings) {}

    private final Section root = Section.root(null);
    /**
     * Sections by table path. The empty path always maps to the root, which is where the recursion
     * in section() stops.
     */
    private final Map<List<String>, Section> sections = new HashMap<>();
    /**
     * When several documents comment the same table, the first document's comment is kept.
     */
    private final Map<List<String>, String> tableComments = new HashMap<>();
    private final Map<Option<?>, Binding> bindings = new LinkedHashMap<>();
    private ParsedDocument document;
    @Nullable private ParsedDocument original;
    private int fileIndex;
    private Set<List<String>> emptyLists = Set.of();

    private RawSchemaBuilder(List<ParsedDocument> documents) {
        // Expects at least one document, because get(0) throws on an empty list.
        this.document = documents.get(0);
        sections.put(List.of(), root);
        for (ParsedDocument doc : documents) {
            for (List<ParsedTable> list : List.of(doc.tables(), doc.nestedTables())) {
                for (ParsedTable table : list) {
                    if (table.comment() != null) tableComments.putIfAbsent(table.path(), table.comment());
                }
            }
        }
    }

    /**
     * Values are added file by file in source order before the table sections are made. Tables
     * with no values still get a section, and list actions are attached last.
     */
    static Result build(List<ParsedDocument> documents, List<ParsedDocument> originals,
                        Set<List<String>> emptyLists, java.util.function.Function<List<String>, fr.obrozo.confee.core.ListActions> listActions) {
        RawSchemaBuilder builder = new RawSchemaBuilder(documents);
        builder.emptyLists = emptyLists;
        for (int f = 0; f < documents.size(); f++) {
            ParsedDocument document = documents.get(f);
            builder.document = document;
            // A file with no matching original gets null here, so its options default to their
            // current values.
            builder.original = f < originals.size() ? originals.get(f) : null;
            builder.fileIndex = f;
            // Complex values that are lists are handled as lists below.
            List<ParsedValue> all = new ArrayList<>();
            for (ParsedValue value : document.values()) {
                if (value.kind() == fr.obrozo.confee.format.ValueKind.COMPLEX
                    && !document.list(value.path()).isEmpty()) continue;
                all.add(value);
            }
            all.addAll(document.nestedValues());
            // Sorting by start offset interleaves nested values with top-level ones, so options
            // appear in file order.
            all.sort(java.util.Comparator.comparingInt(fr.obrozo.confee.format.ParsedValue::start));
            for (ParsedValue value : all) builder.add(value);
        }
        // A section for every table, including empty ones.
        for (ParsedDocument document : documents) {
            for (List<ParsedTable> tables : List.of(document.tables(), document.nestedTables())) {
                for (ParsedTable table : tables) builder.section(table.path());
            }
        }
        // A list found in several documents is named once.
        java.util.Set<Section> named = new java.util.HashSet<>();
        for (ParsedDocument document : documents) {
            for (ParsedList list : document.lists()) {
                Section section = builder.section(list.path());
                section.setListActions(listActions.apply(list.path()));
                if (named.add(section)) builder.nameElements(section);
            }
        }
        // Empty lists get a section and list actions even when no document contains that path.
        for (List<String> path : emptyLists) builder.section(path).setListActions(listActions.apply(path));
        return new Result(builder.root, builder.bindings);
    }

    /** Keys worth showing for an object, most descriptive first. */
    private static final List<String> NAME_KEYS = List.of("name", "id", "key", "type", "item", "block", "entity", "mob");

    /** Appends a readable summary to each element heading so a list can be recognised at a glance. */
    private void nameElements(Section list) {
        for (fr.obrozo.confee.core.Node child : list.children()) {
            if (!(child instanceof Section element)) continue;
            // Only children whose key is a list index, such as "[0]", are treated as elements.
            if (fr.obrozo.confee.format.ParsedList.indexOf(element.key()) < 0) continue;
            String label = null;
            int best = Integer.MAX_VALUE;
            for (fr.obrozo.confee.core.Node node : element.children()) {
                if (!(node instanceof Option<?> option) || !(option.get() instanceof String text)) continue;
                if (text.isBlank()) continue;
                // A lower rank wins. On a tie the first option seen keeps the label.
                int rank = NAME_KEYS.indexOf(option.key().toLowerCase(java.util.Locale.ROOT));
                // Unknown keys rank last but still qualify, so a plain list of strings shows what it holds.
                rank = rank < 0 ? NAME_KEYS.size() : rank;
                if (rank < best) { best = rank; label = text; }
            }
            // An object holding only a single list of names (for example `Items = ["A", "B"]`).
            if (label == null && element.children().size() == 1
                    && element.children().get(0) instanceof Option<?> only
                    && only.get() instanceof List<?> items && !items.isEmpty()) {
                label = items.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(", "));
            }
            // An element that is itself a single value, like `5`, carries its own name.
            if (label == null && element.children().size() == 1
                    && element.children().get(0) instanceof Option<?> only
                    && only.get() != null && !(only.get() instanceof List<?>)) {
                label = String.valueOf(only.get());
            }
            if (label == null) continue;
            // Longer labels become 39 characters plus an ellipsis, 40 in all.
            if (label.length() > 40) label = label.substring(0, 39) + "…";
            element.setDisplayName(element.displayName() + " · " + label);
        }
    }

    private Section section(List<String> path) {
        Section existing = sections.get(path);
        if (existing != null) return existing;
        Section parent = section(path.subList(0, path.size() - 1));
        String segment = path.get(path.size() - 1);
        // "[2]" is shown as "#3". A bracketed segment must contain an integer, or parseInt throws.
        String display = segment.startsWith("[") && segment.endsWith("]")
            ? "#" + (Integer.parseInt(segment.substring(1, segment.length() - 1)) + 1)
            : ValueText.humanize(segment);
        Section section = new Section(uniqueKey(parent, segment), display, tableComments.get(path));
        parent.add(section);
        // The path is copied because callers pass subList views of longer paths.
        sections.put(List.copyOf(path), section);
        return section;
    }

    private void add(ParsedValue value) {
        List<String> path = value.path();
        // A path known to be an empty list becomes a section without values.
        if (emptyLists.contains(path)) { section(path); return; }
        Section parent = section(path.subList(0, path.size() - 1));
        String key = uniqueKey(parent, value.key());
        String displayName = ValueText.humanize(value.key());
        int index = fr.obrozo.confee.format.ParsedList.indexOf(value.key());
        // An index-like key becomes a list element only when its parent path is a known list.
        // Otherwise it stays an ordinary option.
        if (index >= 0 && document.list(path.subList(0, path.size() - 1)).isPresent()) {
            // An element of a plain list: the flattened key ends with an index. Each element
            // gets its own group.
            parent = section(path);
            // The element's value sits under a fixed key inside its own "#n" section.
            key = "value";
            displayName = "#" + (index + 1);
        }

        Object current = value.value();
        Object originalValue = originalValue(value);
        boolean editable = value.editable();

        Option.Builder builder;
        switch (value.kind()) {
            case BOOLEAN -> builder = Option.builder(key, OptionType.BOOLEAN);
            case INTEGER -> builder = Option.builder(key, OptionType.LONG);
            case FLOAT -> builder = Option.builder(key, OptionType.DOUBLE);
            case STRING -> builder = Option.builder(key, OptionType.STRING);
            case LIST -> builder = Option.builder(key, OptionType.LIST)
                .elementType(elementType(value.elementKind())).allowDuplicates(true);
            default -> {
                builder = Option.builder(key, OptionType.STRING);
                editable = false;
            }
        }
        // A non-editable value is rebuilt as a plain string, which drops any list element type.
        // Its default equals the shown text, so a reset changes nothing.
        if (!editable) {
            builder = Option.builder(key, OptionType.STRING);
            // A value that cannot be edited is shown as its text.
            current = value.kind() == fr.obrozo.confee.format.ValueKind.COMPLEX && value.value() instanceof String s && !s.isEmpty()
                ? s : rawText(value);
            originalValue = current;
        }
        // A range applies only to numbers, and either bound may be null.
        if (editable && (value.min() != null || value.max() != null)
            && (value.kind() == fr.obrozo.confee.format.ValueKind.INTEGER || value.kind() == fr.obrozo.confee.format.ValueKind.FLOAT)) {
            builder.range(value.min(), value.max());
        }
        builder.displayName(displayName).comment(value.comment())
            .readOnly(!editable)
            .defaultValue(originalValue)
            .store(ValueStore.memory(current));
        Option<?> option;
        try {
            option = builder.build();
        } catch (IllegalStateException invalid) {
            // A default the option rejects is dropped.
            option = builder.defaultValue(null).build();
        }
        parent.add(option);
        // Only editable options are bound, so read-only ones are never written back.
        if (editable) bindings.put(option, new Binding(fileIndex, value));
    }

    /** The matching value from this file's original content, used as the option's default. */
    @Nullable
    private Object originalValue(ParsedValue value) {
        // Without an original document, the current value is its own default.
        if (original == null) return value.value();
        // A missing value or a changed type has no original, so the default stays empty.
        return original.find(value.path())
            .filter(o -> o.kind() == value.kind() && (o.kind() != fr.obrozo.confee.format.ValueKind.LIST
                || o.elementKind() == null || value.elementKind() == null || o.elementKind() == value.elementKind()))
            .map(fr.obrozo.confee.format.ParsedValue::value)
            .orElse(null);
    }

    private static OptionType elementType(@Nullable fr.obrozo.confee.format.ValueKind kind) {
        // A list of unknown element kind is edited as strings.
        if (kind == null) return OptionType.STRING;
        return switch (kind) {
            case BOOLEAN -> OptionType.BOOLEAN;
            case INTEGER -> OptionType.LONG;
            case FLOAT -> OptionType.DOUBLE;
            default -> OptionType.STRING;
        };
    }

    private String rawText(ParsedValue value) {
        // The offsets belong to the current document, so this only works while document is the
        // value's own file.
        String text = document.source().text().substring(value.start(), value.end());
        // Whitespace runs collapse to one space, so "{ a = 1,\n  b = 2 }" becomes "{ a = 1, b = 2
        // }".
        return text.replaceAll("\\s+", " ").trim();
    }

    private static String uniqueKey(Section parent, String segment) {
        // An empty segment becomes "_" and "a.b" becomes "a_b". A second "a_b" under the same
        // parent becomes "a_b_2", then "a_b_3".
        String base = segment.isEmpty() ? "_" : segment.replace('.', '_');
        String key = base;
        int n = 2;
        while (parent.find(key).isPresent()) key = base + "_" + (n++);
        return key;
    }

    /** Whether a node is an option the user can change, as opposed to a read-only one. */
    static boolean isEditable(fr.obrozo.confee.core.Node node) {
        return node instanceof Option<?> option && !option.readOnly();
    }
}
