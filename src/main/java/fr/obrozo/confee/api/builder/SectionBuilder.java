/*
 * Provides the fluent declaration calls shared by the root config builder and its categories. Each
 * option call creates an OptionBuilder tied to this builder and sets its OptionType; collection
 * options also get an element type or enum class on the builder's delegate. Preview, decoration
 * and category calls write straight into the wrapped Section, and each first asks the owning
 * ConfigBuilder to check that the config is not built yet. category(key) finds or adds a child
 * Section and wraps it in a CategoryBuilder with the same owner, so that check covers the whole
 * tree.
 */
package fr.obrozo.confee.api.builder;

import fr.obrozo.confee.api.Decoration;
import fr.obrozo.confee.api.Preview;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.core.Section;
import fr.obrozo.confee.core.WidgetHint;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Common part of {@link ConfigBuilder} (the root) and {@link CategoryBuilder}.
 */
public abstract sealed class SectionBuilder permits ConfigBuilder, CategoryBuilder {

    /**
     * Maps each boxed class accepted by list and map to its OptionType; lookup is by exact class,
     * so int.class or Short.class finds nothing and is rejected.
     */
    private static final Map<Class<?>, OptionType> LIST_ELEMENTS = Map.of(
            String.class, OptionType.STRING,
            Integer.class, OptionType.INT,
            Long.class, OptionType.LONG,
            Float.class, OptionType.FLOAT,
            Double.class, OptionType.DOUBLE,
            Boolean.class, OptionType.BOOLEAN);

    /**
     * Shared by every builder in the tree, so its checkNotBuilt guards the root and all nested
     * categories alike.
     */
    final ConfigBuilder owner;
    /**
     * The node that previews, decorations and child categories are written into.
     */
    final Section section;

    /**
     * A null owner makes this builder its own owner, which the cast only permits when this is a
     * ConfigBuilder; a CategoryBuilder given null would throw ClassCastException.
     */
    SectionBuilder(ConfigBuilder owner, Section section) {
        // The root references itself so option methods stay usable there.
        this.owner = owner == null ? (ConfigBuilder) this : owner;
        this.section = section;
    }

    public OptionBuilder<Boolean> bool(String key, boolean defaultValue) {
        return new OptionBuilder<>(this, key, OptionType.BOOLEAN, defaultValue);
    }

    public OptionBuilder<Integer> intValue(String key, int defaultValue) {
        return new OptionBuilder<>(this, key, OptionType.INT, defaultValue);
    }

    /** {@code int} restricted to a range. */
    public OptionBuilder<Integer> intRange(String key, int defaultValue, int min, int max) {
        // Same as chaining by hand, e.g. intRange("volume", 50, 0, 100) equals intValue("volume",
        // 50).range(0, 100), so range applies its own checks either way.
        return intValue(key, defaultValue).range(min, max);
    }

    public OptionBuilder<Long> longValue(String key, long defaultValue) {
        return new OptionBuilder<>(this, key, OptionType.LONG, defaultValue);
    }

    public OptionBuilder<Long> longRange(String key, long defaultValue, long min, long max) {
        return longValue(key, defaultValue).range(min, max);
    }

    public OptionBuilder<Float> floatValue(String key, float defaultValue) {
        return new OptionBuilder<>(this, key, OptionType.FLOAT, defaultValue);
    }

    public OptionBuilder<Float> floatRange(String key, float defaultValue, float min, float max) {
        return floatValue(key, defaultValue).range(min, max);
    }

    public OptionBuilder<Double> doubleValue(String key, double defaultValue) {
        return new OptionBuilder<>(this, key, OptionType.DOUBLE, defaultValue);
    }

    public OptionBuilder<Double> doubleRange(String key, double defaultValue, double min, double max) {
        return doubleValue(key, defaultValue).range(min, max);
    }

    public OptionBuilder<String> string(String key, String defaultValue) {
        return new OptionBuilder<>(this, key, OptionType.STRING, defaultValue);
    }

    public <E extends Enum<E>> OptionBuilder<E> enumValue(String key, E defaultValue) {
        OptionBuilder<E> builder = new OptionBuilder<>(this, key, OptionType.ENUM, defaultValue);
        // getDeclaringClass rather than getClass records the enum type even for a constant with
        // its own body; a null default throws NullPointerException here.
        builder.delegate.enumClass(defaultValue.getDeclaringClass());
        return builder;
    }

    /** Generic list. The element type must be an enum or one of String, Integer, Long, Float, Double, Boolean. */
    @SuppressWarnings("unchecked")
    public <E> OptionBuilder<List<E>> list(String key, Class<E> elementType, List<E> defaultValue) {
        // Enums are handled before the table lookup because they are not in LIST_ELEMENTS; the raw
        // cast below is needed since E is not bounded by Enum in this signature.
        if (elementType.isEnum()) {
            // List.copyOf keeps an immutable snapshot, so later changes to the caller's list do
            // not reach the default; a null list or element throws NullPointerException.
            OptionBuilder<List<E>> builder = new OptionBuilder<>(this, key, OptionType.LIST, List.copyOf(defaultValue));
            builder.delegate.elementType(OptionType.ENUM);
            builder.delegate.enumClass((Class) elementType);
            return builder;
        }
        // Exact match only, e.g. Short.class yields null and the exception below.
        OptionType element = LIST_ELEMENTS.get(elementType);
        if (element == null) {
            throw new IllegalArgumentException("[Confee] Unsupported list element type " + elementType.getName()
                    + " (use String, Integer, Long, Float, Double or Boolean)");
        }
        OptionBuilder<List<E>> builder = new OptionBuilder<>(this, key, OptionType.LIST, List.copyOf(defaultValue));
        builder.delegate.elementType(element);
        return builder;
    }

    /** String list tied to a registry. */
    public OptionBuilder<List<String>> idList(String key, String registry, String... defaultValues) {
        // List.of copies the varargs and rejects null entries; the registry restriction is layered
        // on an ordinary String list.
        return list(key, String.class, List.of(defaultValues)).registry(registry);
    }

    public OptionBuilder<List<String>> itemList(String key, String... defaultValues) {
        return list(key, String.class, List.of(defaultValues)).item();
    }

    public OptionBuilder<List<String>> blockList(String key, String... defaultValues) {
        return list(key, String.class, List.of(defaultValues)).block();
    }

    public OptionBuilder<List<String>> modList(String key, String... defaultValues) {
        return list(key, String.class, List.of(defaultValues)).modId();
    }

    /** List marked as sorted. */
    public <E> OptionBuilder<List<E>> sortedList(String key, Class<E> elementType, List<E> defaultValue) {
        // Goes through list first, so the same element type validation applies before the list is
        // flagged as sorted.
        return list(key, elementType, defaultValue).sorted();
    }

    /** String-keyed map; the value type must be one of the list element types or an enum. */
    @SuppressWarnings("unchecked")
    public <V> OptionBuilder<Map<String, V>> map(String key, Class<V> valueType, Map<String, V> defaultValue) {
        // The LinkedHashMap copy keeps the caller's iteration order and detaches the default from
        // later edits; here the builder is created before the value type is checked, so an
        // unsupported type still throws afterwards.
        OptionBuilder<Map<String, V>> builder = new OptionBuilder<>(this, key, OptionType.MAP,
                Collections.unmodifiableMap(new LinkedHashMap<>(defaultValue)));
        if (valueType.isEnum()) {
            builder.delegate.elementType(OptionType.ENUM);
            builder.delegate.enumClass((Class) valueType);
        } else {
            OptionType element = LIST_ELEMENTS.get(valueType);
            if (element == null) {
                throw new IllegalArgumentException("[Confee] Unsupported map value type " + valueType.getName());
            }
            builder.delegate.elementType(element);
        }
        return builder;
    }

    /** List of objects whose fields follow the given spec. */
    public OptionBuilder<List<Map<String, Object>>> objectList(String key, ObjectSpec spec,
                                                               List<Map<String, Object>> defaultValue) {
        OptionBuilder<List<Map<String, Object>>> builder = new OptionBuilder<>(this, key, OptionType.OBJECT_LIST,
                List.copyOf(defaultValue));
        // The spec's field definitions are handed to the delegate, which describes the shape of
        // each object in the list.
        builder.delegate.objectFields(spec.fields());
        return builder;
    }

    /** An ARGB color. */
    public OptionBuilder<Integer> color(String key, int defaultArgb) {
        return new OptionBuilder<>(this, key, OptionType.COLOR, defaultArgb);
    }

    /** A generic resource identifier. */
    public OptionBuilder<String> identifier(String key, String defaultValue) {
        return new OptionBuilder<>(this, key, OptionType.IDENTIFIER, defaultValue);
    }

    /** A single item id. */
    public OptionBuilder<String> item(String key, String defaultItem) {
        // Builds an IDENTIFIER option, while modId below builds a plain STRING option; both then
        // narrow it through OptionBuilder.
        return identifier(key, defaultItem).item();
    }

    /** A single block id. */
    public OptionBuilder<String> block(String key, String defaultBlock) {
        return identifier(key, defaultBlock).block();
    }

    /** A mod id. */
    public OptionBuilder<String> modId(String key, String defaultModId) {
        return string(key, defaultModId).modId();
    }

    /** A key, edited with the keybind widget. */
    public OptionBuilder<String> keybind(String key, String defaultKey) {
        OptionBuilder<String> builder = string(key, defaultKey);
        // Still a STRING option; only the widget hint changes how it is edited.
        builder.delegate.widgetHint(WidgetHint.KEYBIND);
        return builder;
    }

    /** A set of enum constants stored as a list, shown as checkboxes. */
    public <E extends Enum<E>> OptionBuilder<List<E>> enumSet(String key, Class<E> enumClass, Collection<E> defaultValues) {
        // Duplicates are dropped and order follows declaration, e.g. defaults [C, A, C] of an enum
        // declared A, B, C become the unmodifiable list [A, C].
        List<E> sorted = defaultValues.stream().distinct()
                .sorted(Comparator.comparingInt(E::ordinal)).toList();
        OptionBuilder<List<E>> builder = new OptionBuilder<>(this, key, OptionType.LIST, sorted);
        builder.delegate.elementType(OptionType.ENUM);
        builder.delegate.enumClass(enumClass);
        builder.delegate.widgetHint(WidgetHint.CHECKBOXES);
        return builder;
    }

    /** Sets the preview of this section. */
    public SectionBuilder preview(Preview preview) {
        // Checked before touching the section, so a built config is never changed.
        owner.checkNotBuilt();
        // A null preview fails here rather than later during rendering.
        section.setPreview(Objects.requireNonNull(preview));
        return this;
    }

    /** Adds an inline decoration (header, separator, info, image, button). */
    public SectionBuilder decoration(Decoration decoration) {
        owner.checkNotBuilt();
        section.addDecoration(Objects.requireNonNull(decoration));
        return this;
    }

    public SectionBuilder header(String text) {
        // Routed through decoration so the build check and null check apply to every shortcut.
        return decoration(Decoration.header(text));
    }

    public SectionBuilder separator() {
        return decoration(Decoration.separator());
    }

    public SectionBuilder info(String text) {
        return decoration(Decoration.info(text));
    }

    /** Adds an image decoration of the given height. */
    public SectionBuilder image(String texture, int height) {
        return decoration(Decoration.image(texture, height));
    }

    /** Adds a button decoration. */
    public SectionBuilder button(String text, Runnable action) {
        return decoration(Decoration.button(text, action));
    }

    /** Adds (or continues) a named category at this level. */
    public CategoryBuilder category(String key) {
        owner.checkNotBuilt();
        // For example null, "  " or "menu.sub" all throw.
        if (key == null || key.isBlank() || key.contains(".")) {
            throw new IllegalArgumentException("[Confee] Invalid category key '" + key + "'");
        }
        // An existing child Section with this key is reused, so a second category("menu") call
        // continues the same category; an option already holding the key throws instead.
        Section sub = section.find(key).map(node -> {
            if (node instanceof Section existing) return existing;
            throw new IllegalArgumentException("[Confee] Category '" + key + "' has the same key as an option");
        }).orElseGet(() -> section.add(new Section(key, null, null)));
        // A fresh wrapper is made on every call, but it writes into the same Section and shares
        // the root owner.
        return new CategoryBuilder(owner, sub);
    }

    /** Convenient way to fill a category: {@code category("menu", c -> c.bool(...))}. */
    public SectionBuilder category(String key, Consumer<CategoryBuilder> body) {
        // The body runs at once, and this parent is returned so chaining continues at this level
        // rather than inside the category.
        body.accept(this.category(key));
        return this;
    }
}
