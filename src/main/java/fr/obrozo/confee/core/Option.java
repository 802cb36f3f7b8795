package fr.obrozo.confee.core;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.api.ChangeListener;
import fr.obrozo.confee.api.ConfigValue;
import fr.obrozo.confee.api.ItemFilter;
import fr.obrozo.confee.api.PickerStyle;
import fr.obrozo.confee.api.Preview;
import fr.obrozo.confee.api.SuggestionProvider;
import fr.obrozo.confee.api.SuggestionSource;
import fr.obrozo.confee.api.ValueValidator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.Nullable;

/**
 * A configuration value: its type, its default, its current value and the way it is validated.
 *
 * @param <T> the Java type of the value
 */
public final class Option<T> implements Node, ConfigValue<T> {

    /**
     * The limits of an option whose values are item stacks: {@code maxCount} caps the count of
     * each stack ({@code 0} or less = no cap).
     */
    public record StackSpec(boolean count, boolean components, int maxCount) {
    }

    private final String key;
    private final OptionType type;
    @Nullable
    private final T defaultValue;
    private final ValueStore<T> store;

    // constraints
    @Nullable
    private final Number min;
    @Nullable
    private final Number max;
    @Nullable
    private final Number step;
    @Nullable
    private final List<T> allowedValues;
    @Nullable
    private final Class<? extends Enum<?>> enumClass;
    @Nullable
    private final OptionType elementType;
    /** Only for a STRING option: a regular expression the value must match the whole of. */
    @Nullable
    private final Pattern pattern;
    /** Only for a STRING option: the maximum number of characters (0 = no limit). */
    private final int maxLength;
    /** Whether a colour uses an alpha channel. */
    private final boolean colorAlpha;

    // metadata
    @Nullable
    private final String displayName;
    @Nullable
    private final String comment;
    private final boolean requiresRestart;
    private final boolean hidden;
    private final boolean readOnly;

    // rules
    @Nullable
    private final Predicate<Object> validator;
    /** A custom value validator of the mod, {@code null} when none is set. */
    @Nullable
    private final ValueValidator<Object> modValidator;
    private final boolean keepRefused;

    /** Item stack limits, {@code null} when the values are not item stacks. */
    @Nullable
    private final StackSpec stackSpec;

    // editor hints
    @Nullable
    private final Preview preview;
    /** The condition enabling the option. */
    @Nullable
    private final String enabledIf;
    /** The condition making the option visible. */
    @Nullable
    private final String visibleIf;
    /** The label shown next to a number, e.g. "ms" or "%". */
    @Nullable
    private final String unit;
    /** The registry of an identifier option, e.g. {@code minecraft:enchantment}. */
    @Nullable
    private final String registry;
    /** The fields of one entry of an {@link OptionType#OBJECT_LIST} option, in order. */
    private final List<ObjectField> objectFields;
    /** The forced editor widget, or AUTO. */
    private final WidgetHint widgetHint;

    // lists and pickers
    /** Whether a list accepts the same value twice. */
    private final boolean allowDuplicates;
    /** Whether the entries of a list can be reordered. */
    private final boolean reorderable;
    /** Category filters a picker shows as segments, e.g. an EntityFilter or an ItemFilter. */
    private final List<Enum<?>> filters;
    /** The collection presentations a picker offers. */
    private final List<PickerStyle> pickerStyles;
    /** The presentation opened first. */
    private final PickerStyle pickerDefault;
    /** The number of values a list must have at least (0 = no minimum). See {@code @Size} / {@code size()}. */
    private final int minSize;
    /** The number of values a list may have at most ({@code Integer.MAX_VALUE} = no maximum). */
    private final int maxSize;
    /** Whether a list keeps its values sorted ({@code @Sorted} / {@code sorted()}). */
    private final boolean sorted;
    /** Whether a {@code LIST<String>} finds duplicates ignoring case ("MINECRAFT:stone" ≙ "minecraft:stone"). */
    private final boolean ignoreCase;
    /** The bounds of each value of a list ({@code @Range}, {@code @Pattern}, {@code @MaxLength} on a list). */
    @Nullable
    private final Number elementMin;
    @Nullable
    private final Number elementMax;
    @Nullable
    private final Pattern elementPattern;
    private final int elementMaxLength;

    /**
     * Copy-on-write: the loop in apply works on a snapshot, so a listener may add another listener
     * without a ConcurrentModificationException.
     */
    private final List<ChangeListener<T>> listeners = new CopyOnWriteArrayList<>();

    /**
     * The dotted path of the option. Not final: it starts as the key and is set by
     * {@link #setPath(String)}.
     */
    private String path;

    @Nullable
    private final String description;
    /** Whether identifier values may be prefixed with "#" (tags). */
    private final boolean allowTags;
    /** The editor completion provider, or {@code null} when none is set. */
    @Nullable
    private final SuggestionProvider suggestions;
    /** Dynamic editor suggestion sources. */
    private final List<SuggestionSource> suggestionSources;
    /** The editor widget factory, or {@code null} when the default widget is used. */
    @Nullable
    private final Supplier<?> widgetFactory;

    /**
     * Private: options are created only through Builder.build(), which checks the parameters
     * first.
     */
    private Option(final Builder<T> b) {
        this.key = b.key;
        this.type = b.type;
        this.defaultValue = b.defaultValue;
        // Without an explicit store, values live in memory, starting at the default. An explicit
        // store is used as it is and is not seeded here.
        this.store = b.store != null ? b.store : ValueStore.memory(b.defaultValue);
        this.min = b.min;
        this.max = b.max;
        this.step = b.step;
        // An unmodifiable snapshot, so later changes to the builder's list do not reach the
        // option. List.copyOf rejects null entries with a NullPointerException.
        this.allowedValues = b.allowedValues == null ? null : List.copyOf(b.allowedValues);
        this.enumClass = b.enumClass;
        this.elementType = b.elementType;
        this.pattern = b.pattern;
        this.maxLength = b.maxLength;
        this.colorAlpha = b.colorAlpha;
        this.displayName = b.displayName;
        this.comment = b.comment;
        this.requiresRestart = b.requiresRestart;
        this.hidden = b.hidden;
        this.readOnly = b.readOnly;
        this.validator = b.validator;
        this.modValidator = b.modValidator;
        this.keepRefused = b.keepRefused;
        this.stackSpec = b.stackSpec;
        this.preview = b.preview;
        this.enabledIf = b.enabledIf;
        this.visibleIf = b.visibleIf;
        this.unit = b.unit;
        this.registry = b.registry;
        this.objectFields = b.objectFields == null ? List.of() : List.copyOf(b.objectFields);
        this.widgetHint = b.widgetHint;
        this.allowDuplicates = b.allowDuplicates;
        this.reorderable = b.reorderable;
        this.filters = List.copyOf(b.filters);
        this.pickerStyles = List.copyOf(b.pickerStyles);
        this.pickerDefault = b.pickerDefault;
        this.minSize = b.minSize;
        this.maxSize = b.maxSize;
        this.sorted = b.sorted;
        this.ignoreCase = b.ignoreCase;
        this.elementMin = b.elementMin;
        this.elementMax = b.elementMax;
        this.elementPattern = b.elementPattern;
        this.elementMaxLength = b.elementMaxLength;
        this.description = b.description;
        this.allowTags = b.allowTags;
        this.suggestions = b.suggestions;
        this.suggestionSources = List.copyOf(b.suggestionSources);
        this.widgetFactory = b.widgetFactory;
        this.path = b.key;
    }

    /**
     * Starts the programmatic creation of an option. Mandatory constraints
     * (enumClass for {@code ENUM}, elementType for a list or a map) are checked
     * on {@link Builder#build()}.
     *
     * @param key  the key of the option, sans séparateur {@code .}
     * @param type the type of the option
     * @param <T>  the Java type of the value
     * @return the builder
     * @throws IllegalArgumentException si la clé est vide ou contient {@code .}
     */
    public static <T> Builder<T> builder(final String key, final OptionType type) {
        return new Builder<>(key, type);
    }

    // typed access

    /**
     * {@inheritDoc}
     */
    @Override
    public T get() {
        return this.store.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(final T value) {
        final Validated<T> result = this.validate(value);
        // Only OK and CORRECTED results are stored. A value refused by the mod but kept (KEPT) is
        // not stored here, even with keepRefused. A REPLACED_BY_DEFAULT result leaves the current
        // value as it was rather than applying the default. A corrected value, e.g. 150 clamped to
        // a max of 100, is stored as 100 after a warning.
        if (result.status() == Validated.Status.REPLACED_BY_DEFAULT || result.status() == Validated.Status.KEPT) {
            ConfeeLog.warn("Rejected value {} for option '{}': {}", value, this.path, result.message());
            return;
        }
        if (result.status() == Validated.Status.CORRECTED) {
            ConfeeLog.warn("Option '{}': {}", this.path, result.message());
        }
        this.apply(result.value());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable T getDefault() {
        return this.defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // The default is applied without validation and only when one exists. With no default,
        // reset does nothing.
        if (this.defaultValue != null) this.apply(this.defaultValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(final ChangeListener<T> listener) {
        this.listeners.add(Objects.requireNonNull(listener));
    }

    /**
     * Stores an already validated value and notifies the change listeners.
     * A no-op when the value is unchanged.
     *
     * @param newValue the new value (assumed valid)
     */
    public void apply(final T newValue) {
        // The old value is read before the store changes, so listeners receive the pair (old,
        // new).
        final T old = this.store.get();
        // An equal value, by equals, is not stored again and no listener is called.
        if (Objects.equals(old, newValue)) return;
        this.store.set(newValue);
        // one buggy listener must not take down the others
        for (final ChangeListener<T> listener : this.listeners) {
            // Listeners run on the caller's thread after the store is updated. A listener that
            // throws RuntimeException is logged and the rest still run, while an Error propagates
            // with the new value already stored. A listener added during this loop is not called
            // for this change.
            try {
                listener.onChange(old, newValue);
            } catch (final RuntimeException e) {
                ConfeeLog.error("Change listener of option '" + this.path + "' threw an exception", e);
            }
        }
    }

    /**
     * Whether the current value equals the default value.
     *
     * @return {@code false} when there is no default value
     */
    public boolean isDefault() {
        // With no default this is false, even when the current value is null.
        return this.defaultValue != null && Objects.equals(this.defaultValue, this.store.get());
    }

    /**
     * Validates and normalizes a raw value: coercion, then the declared constraints,
     * then the optional custom {@link #validator}. When the value cannot be
     * used, the default value is used (see {@link Validated.Status#REPLACED_BY_DEFAULT}).
     *
     * @param raw the raw value
     * @return the result of the validation
     */
    @SuppressWarnings("unchecked")
    public Validated<T> validate(final @Nullable Object raw) {
        final Object coerced;
        try {
            // A "#" prefixed identifier designates a tag: coerce the name, keep the "#".
            if (this.allowTags && this.type == OptionType.IDENTIFIER && raw instanceof final String s
                    && s.startsWith("#")) {
                // Only the part after "#" goes through coercion, and the prefix is added back, so
                // "#ns:name" is checked as "#" followed by the coerced name. An
                // IllegalArgumentException from this branch is also turned into a default
                // replacement by the catch below.
                return (Validated<T>) this.checkConstraints("#" + Coercion.coerce(s.substring(1), this.type,
                        this.enumClass, this.elementType, this.objectFields));
            }
            coerced = Coercion.coerce(raw, this.type, this.enumClass, this.elementType, this.objectFields);
        } catch (final IllegalArgumentException e) {
            // Only IllegalArgumentException becomes a result, and the default given back may
            // itself be null. Other exceptions reach the caller.
            return Validated.replaced(this.defaultValue, e.getMessage());
        }
        return (Validated<T>) this.checkConstraints(coerced);
    }

    private Validated<?> checkConstraints(Object value) {
        // Check boxes hold a set: duplicates are removed and the values kept in ordinal order.
        if (this.widgetHint == WidgetHint.CHECKBOXES && value instanceof final List<?> values) {
            // Normalizing check boxes here, before the list loop, means reordering and dropping
            // repeats count as no correction. The later duplicate step finds nothing, and the
            // result can still be OK. The Enum cast relies on build() allowing CHECKBOXES only on
            // a LIST of ENUM.
            value = values.stream().distinct()
                    .sorted(Comparator.comparingInt(e -> ((Enum<?>) e).ordinal()))
                    .toList();
        }

        final List<String> fixes = new ArrayList<>();

        // Each value of a list is checked on its own: a corrected value replaces it, an invalid one
        // replaces the whole list by the default. A value refused by the mod but kept (keepRefused)
        // stays in the list, and the first one makes the whole list KEPT.
        Validated<Object> refusedElement = null;
        if (this.type == OptionType.LIST && value instanceof final List<?> values) {
            final List<Object> out = new ArrayList<>(values.size());
            for (final Object element : values) {
                final Validated<Object> ev = this.checkElement(element);
                // A kept element goes in unchanged. Only the first one's message and reason are
                // reported, at the end.
                if (ev.status() == Validated.Status.KEPT) {
                    if (refusedElement == null) refusedElement = ev;
                    out.add(element);
                    continue;
                }
                if (ev.status() == Validated.Status.REPLACED_BY_DEFAULT) {
                    // The first element that cannot be used discards the whole list, not just that
                    // element. A non-null reason marks a refusal by the mod (stack check or mod
                    // validator) and is kept as a refusal. A failed length or pattern check has no
                    // reason and gives a plain replacement.
                    return ev.reason() != null
                            ? Validated.refused(this.defaultValue, ev.message(), ev.reason())
                            : Validated.replaced(this.defaultValue, ev.message());
                }
                if (ev.status() == Validated.Status.CORRECTED) {
                    fixes.add(ev.message());
                }
                out.add(ev.value());
            }
            // The list steps run in a fixed order: per-element checks, duplicate removal, sorting,
            // truncation to maxSize, then the minSize check. Because duplicates go first, removal
            // can push a list below the minimum. With ignoreCase and minSize 2, ["a", "A"] becomes
            // ["a"] and the list is replaced by the default.
            List<?> result = out;
            // Unless duplicates are allowed, repeats (compared by duplicateKey) are removed,
            // the first occurrence kept as written.
            if (!this.allowDuplicates && this.hasDuplicates(result)) {
                result = this.withoutDuplicates(result);
                fixes.add("duplicate values removed");
            }

            // Sorting runs after the duplicates are removed.
            if (this.sorted) {
                final List<?> sortedList = this.sortedCopy(result);
                if (!sortedList.equals(result)) {
                    result = sortedList;
                    fixes.add("values sorted");
                }
            }

            // @Size: too many values are removed (the last ones), too few replace the list by the default.
            if (result.size() > this.maxSize) {
                // Truncation follows sorting, so on a sorted list the values sorting puts last are
                // the ones dropped: maxSize 2 turns [3, 1, 2] into [1, 2]. subList is a view, and
                // the copy below detaches it.
                result = result.subList(0, this.maxSize);
                fixes.add("more than " + this.maxSize + " values, the last ones were removed");
            }
            if (result.size() < this.minSize) {
                return Validated.replaced(this.defaultValue, "fewer than " + this.minSize + " values");
            }

            // The stored list is unmodifiable. List.copyOf throws NullPointerException on a null
            // element.
            value = List.copyOf(result);
        }

        // Bounds are compared as doubles, and a value outside them becomes the bound converted to
        // the option's type. For example, -5 on an INT option with min 0 becomes 0.
        if (this.type.isNumeric() && (this.min != null || this.max != null)) {
            final Validated<?> clamped = this.clamp((Number) value);
            if (clamped.status() == Validated.Status.CORRECTED) fixes.add(clamped.message());
            value = clamped.value();
        }
        // A too long or non-matching text is replaced by the default.
        if (this.type == OptionType.STRING) {
            final String text = (String) value;
            // Length counts UTF-16 code units, as String.length does. It is checked before the
            // pattern, whose match must cover the whole text.
            if (this.maxLength > 0 && text.length() > this.maxLength) {
                return Validated.replaced(this.defaultValue,
                        "text longer than " + this.maxLength + " characters");
            }
            if (this.pattern != null && !this.pattern.matcher(text).matches()) {
                return Validated.replaced(this.defaultValue,
                        "text does not match " + this.pattern.pattern());
            }
        }
        // Membership uses equals on the coerced value, so the allowed values must be of the
        // coerced Java type.
        if (this.allowedValues != null && !this.allowedValues.contains(value)) {
            return Validated.replaced(this.defaultValue, "'" + value + "' is not one of " + this.allowedValues);
        }
        // A refusal by this predicate always falls back to the default. keepRefused applies only
        // to the mod validator below.
        if (this.validator != null && !this.validator.test(value)) {
            return Validated.replaced(this.defaultValue, "'" + value + "' is refused by the mod");
        }
        // A list was checked by the mod value by value above.
        if (this.type != OptionType.LIST) {
            final String reason = this.modCheck(value);
            if (reason != null) {
                final String message = "'" + value + "' is refused by the mod: " + reason;
                // With keepRefused the refused value itself is the result (KEPT) instead of the
                // default. In both cases the reason travels with the result.
                return this.keepRefused
                        ? Validated.kept(value, message, reason)
                        : Validated.refused(this.defaultValue, message, reason);
            }
        }
        // A refused value kept in a list makes the whole list KEPT.
        if (refusedElement != null) {
            // When an element was kept, the corrections collected in fixes are not reported.
            return Validated.kept(value, refusedElement.message(), refusedElement.reason());
        }
        // Several fixes join into one message, e.g. "duplicate values removed, values sorted".
        return fixes.isEmpty() ? Validated.ok(value) : Validated.corrected(value, String.join(", ", fixes));
    }

    private Validated<?> clamp(final Number value) {
        // Comparison is in double, so a Long bound and an Integer value compare by numeric value.
        // build() rejects min above max, so both branches cannot fire.
        final double v = value.doubleValue();
        if (this.min != null && v < this.min.doubleValue()) {
            return Validated.corrected(Coercion.toType(this.min, this.type), value + " is below the minimum, clamped to " + this.min);
        }
        if (this.max != null && v > this.max.doubleValue()) {
            return Validated.corrected(Coercion.toType(this.max, this.type), value + " is above the maximum, clamped to " + this.max);
        }
        return Validated.ok(value);
    }

    // accessors

    @Override
    public String key() {
        return this.key;
    }

    /**
     * The dotted path of the option, e.g. {@code video.vsync}.
     *
     * @return the path
     */
    public String path() {
        return this.path;
    }

    /**
     * Sets the dotted path.
     *
     * @param path the dotted path, e.g. {@code audio.general}
     */
    void setPath(final String path) {
        this.path = path;
    }

    /**
     * The type of the option.
     *
     * @return the type
     */
    public OptionType type() {
        return this.type;
    }

    /**
     * The minimum bound applied to a numeric option, or {@code null} when none was declared.
     *
     * @return the minimum bound
     */
    public @Nullable Number min() {
        return this.min;
    }

    /**
     * The maximum bound applied to a numeric option, or {@code null} when none was declared.
     *
     * @return the maximum bound
     */
    public @Nullable Number max() {
        return this.max;
    }

    /**
     * The slider increment of a numeric option, or {@code null} when none was declared.
     *
     * @return the slider increment
     */
    public @Nullable Number step() {
        return this.step;
    }

    /**
     * The closed set of values an option may take, or {@code null} when there is none.
     *
     * @return the allowed values
     */
    public @Nullable List<T> allowedValues() {
        return this.allowedValues;
    }

    /**
     * The enum class of an {@code ENUM} option, or {@code null} for any other type.
     *
     * @return the enum class
     */
    public @Nullable Class<? extends Enum<?>> enumClass() {
        return this.enumClass;
    }

    /**
     * The element type of a {@code LIST} or {@code MAP} option, or {@code null} for any other type.
     *
     * @return the element type
     */
    public @Nullable OptionType elementType() {
        return this.elementType;
    }

    /**
     * The regular expression a {@code STRING} option must match, or {@code null} when none was declared.
     *
     * @return the regular expression
     */
    public @Nullable Pattern pattern() {
        return this.pattern;
    }

    /**
     * The maximum character length of a {@code STRING} option, or {@code 0} for no limit.
     *
     * @return the maximum character length
     */
    public int maxLength() {
        return this.maxLength;
    }

    /**
     * Whether a colour uses an alpha channel.
     *
     * @return whether the alpha channel is used
     */
    public boolean colorAlpha() {
        return this.colorAlpha;
    }

    /**
     * The UI display name, or {@code null}.
     *
     * @return the display name
     */
    @Override
    public @Nullable String displayName() {
        return this.displayName;
    }

    @Override
    public @Nullable String comment() {
        return this.comment;
    }

    /**
     * Whether a restart is required for the change to take effect.
     *
     * @return whether a restart is required
     */
    public boolean requiresRestart() {
        return this.requiresRestart;
    }

    /**
     * Whether the option is hidden in the UI.
     *
     * @return whether the option is hidden
     */
    public boolean hidden() {
        return this.hidden;
    }

    /**
     * The preview style of the option, or {@code null} when none was declared.
     *
     * @return the style of preview
     */
    public @Nullable Preview preview() {
        return this.preview;
    }

    /**
     * The enable condition of the option, or {@code null} when none was declared.
     *
     * @return the enable condition
     */
    public @Nullable String enabledIf() {
        return this.enabledIf;
    }

    /**
     * The visibility condition of the option, or {@code null} when none was declared.
     *
     * @return the visibility condition
     */
    public @Nullable String visibleIf() {
        return this.visibleIf;
    }

    /**
     * The unit label of a numeric option, or {@code null} when none was declared.
     *
     * @return the unit label
     */
    public @Nullable String unit() {
        return this.unit;
    }

    /**
     * The registry of an identifier option, or {@code null} when none was declared.
     *
     * @return the registry
     */
    public @Nullable String registry() {
        return this.registry;
    }

    /**
     * The fields of one entry of an {@code OBJECT_LIST} option. Empty for any other type.
     *
     * @return the fields of one entry
     */
    public List<ObjectField> objectFields() {
        return this.objectFields;
    }

    /**
     * Whether the option is read-only (shown in the UI but never editable).
     *
     * @return whether the option is read-only
     */
    public boolean readOnly() {
        return this.readOnly;
    }

    /**
     * The forced editor widget, or {@link WidgetHint#AUTO}.
     *
     * @return the widget hint
     */
    public WidgetHint widgetHint() {
        return this.widgetHint;
    }

    /**
     * The collection presentations offered for a picker option; empty when none were set.
     *
     * @return the collection presentations
     */
    public List<PickerStyle> pickerStyles() {
        return this.pickerStyles;
    }

    /**
     * The collection presentation opened first ({@link PickerStyle#AUTO} when not set).
     *
     * @return the initial collection presentation
     */
    public PickerStyle pickerDefault() {
        return this.pickerDefault;
    }

    /**
     * The category filters a picker shows as segments; empty when it has none.
     *
     * @return the filters
     */
    public List<Enum<?>> filters() {
        return this.filters;
    }

    /**
     * Whether the entries of a list can be reordered.
     *
     * @return whether the list can be reordered
     */
    public boolean reorderable() {
        return this.reorderable;
    }

    /**
     * Whether a list accepts the same value twice, from {@code @AllowDuplicates}.
     *
     * @return whether duplicates are allowed
     */
    public boolean allowDuplicates() {
        return this.allowDuplicates;
    }

    /**
     * The minimum number of values a list must have, from {@code @Size} / {@code size()}.
     *
     * @return the minimum number of values
     */
    public int minSize() {
        return this.minSize;
    }

    /**
     * The maximum number of values a list may have, from {@code @Size} / {@code size()}
     * ({@code Integer.MAX_VALUE} = no maximum).
     *
     * @return the maximum number of values
     */
    public int maxSize() {
        return this.maxSize;
    }

    /**
     * Whether a list keeps its values sorted, from {@code @Sorted} / {@code sorted()}.
     *
     * @return whether the list is sorted
     */
    public boolean sorted() {
        return this.sorted;
    }

    /**
     * Whether a {@code LIST<String>} finds duplicates ignoring case, from {@code @IgnoreCase} / {@code ignoreCase()}.
     *
     * @return whether duplicate detection ignores case
     */
    public boolean ignoreCase() {
        return this.ignoreCase;
    }

    /**
     * The minimum bound of each number of a list, from {@code @Range} on a list, or {@code null}.
     *
     * @return the minimum bound
     */
    public @Nullable Number elementMin() {
        return this.elementMin;
    }

    /**
     * The maximum bound of each number of a list, from {@code @Range} on a list, or {@code null}.
     *
     * @return the maximum bound
     */
    public @Nullable Number elementMax() {
        return this.elementMax;
    }

    /**
     * The regular expression every String of a list must match, from {@code @Pattern} on a list,
     * or {@code null} when not bounded.
     *
     * @return the element pattern
     */
    public @Nullable Pattern elementPattern() {
        return this.elementPattern;
    }

    /**
     * The maximum character length of each String of a list, from {@code @MaxLength} on a list,
     * or {@code 0} for no limit.
     *
     * @return the element maximum length
     */
    public int elementMaxLength() {
        return this.elementMaxLength;
    }

    /**
     * Normalizes a List value like {@link #checkConstraints}: removes duplicates
     * (unless {@code allowDuplicates}) and sorts (when {@code sorted}), without the other
     * checks. Returns the same instance when neither applies.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public T normalizeList(final T value) {
        if (this.type == OptionType.LIST && value instanceof final List<?> values) {
            List<?> result = values;
            if (!this.allowDuplicates && this.hasDuplicates(result)) result = this.withoutDuplicates(result);
            if (this.sorted) result = this.sortedCopy(result);
            // sortedCopy always returns a new list, so with sorted on a copy comes back even when
            // the order was already right. The same instance is returned only when neither step
            // applied.
            if (result == values) return value;
            return (T) List.copyOf(result);
        }
        return value;
    }

    /**
     * The key used to find duplicates: Strings lower-cased when {@code ignoreCase}.
     * Callers such as {@link #withoutDuplicates} compare by this key but keep the exact element.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object duplicateKey(final Object value) {
        // Locale.ROOT keeps lower-casing independent of the system default locale, so a Turkish
        // locale does not turn "I" into a dotless i. Only Strings are changed; any other value is
        // its own key.
        return this.ignoreCase && value instanceof final String s ? s.toLowerCase(Locale.ROOT) : value;
    }

    private boolean hasDuplicates(final List<?> values) {
        // Stops at the first repeat. An empty list has none.
        final Set<Object> seen = new HashSet<>();
        for (final Object value : values) {
            if (!seen.add(this.duplicateKey(value))) return true;
        }
        return false;
    }

    private List<?> withoutDuplicates(final List<?> values) {
        final Set<Object> seen = new HashSet<>();
        final List<Object> out = new ArrayList<>(values.size());
        for (final Object value : values) {
            if (seen.add(this.duplicateKey(value))) out.add(value); // keeps the exact first occurrence
        }
        return out;
    }

    /** A sorted copy of {@code values}, in the natural order of their element type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<?> sortedCopy(final List<?> values) {
        // Sorts a copy, so the input list, which may be unmodifiable, is left as it is.
        final List<Object> out = new ArrayList<>(values);
        // Enums sort by ordinal; Strings sort without case when @IgnoreCase (consistent with the
        // duplicate rule); numbers sort by value; the rest fall back on their Comparable order.
        final java.util.Comparator<Object> order;
        if (this.elementType == OptionType.ENUM) {
            order = java.util.Comparator.comparingInt(e -> ((Enum<?>) e).ordinal());
        } else if (this.elementType == OptionType.STRING && this.ignoreCase) {
            order = (a, b) -> String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b);
        } else if (this.elementType != null && this.elementType.isNumeric()) {
            order = java.util.Comparator.comparingDouble(e -> ((Number) e).doubleValue());
        } else {
            // Falls back on the elements' own compareTo. A value that is not Comparable, or values
            // of mixed types, make the sort throw ClassCastException.
            order = (a, b) -> ((Comparable) a).compareTo(b);
        }
        // List.sort is stable, so elements that compare equal keep their input order.
        out.sort(order);
        return out;
    }

    /**
     * Coerces and checks ONE value of a list.
     *
     * @param raw the value to check
     * @return the result of the value validation
     */
    public Validated<Object> validateElement(final @Nullable Object raw) {
        // Checks one value alone: no duplicate, sort or size rule applies. A failure result holds
        // null rather than the default.
        if (this.type != OptionType.LIST || this.elementType == null) {
            return Validated.replaced(null, "not a list");
        }
        final Object element;
        try {
            // A list of enums is coerced with the option's enumClass.
            element = Coercion.coerce(raw, this.elementType, this.enumClass, null);
        } catch (final IllegalArgumentException e) {
            return Validated.replaced(null, e.getMessage());
        }
        return this.checkElement(element);
    }

    /** Checks one coerced value against the per-element bounds and regular expression of a list. */
    private Validated<Object> checkElement(final Object element) {
        // Per-value numeric bounds of a list (@Range on a list): clamped like a plain number.
        if ((this.elementMin != null || this.elementMax != null) && element instanceof final Number n) {
            final double v = n.doubleValue();
            if (this.elementMin != null && v < this.elementMin.doubleValue()) {
                // A clamped value returns here converted to the element type: 120 with an element
                // max of 100 gives 100.
                return Validated.corrected(Coercion.toType(this.elementMin, this.elementType),
                        n + " is below " + this.elementMin + ", clamped");
            }
            if (this.elementMax != null && v > this.elementMax.doubleValue()) {
                return Validated.corrected(Coercion.toType(this.elementMax, this.elementType),
                        n + " is above " + this.elementMax + ", clamped");
            }
        }
        // Per-value text bounds of a list (@MaxLength / @Pattern on a list): a too long or
        // non-matching value is rejected.
        if (this.elementMaxLength > 0 && element instanceof final String s && s.length() > this.elementMaxLength) {
            // Failures here carry no reason, so in checkConstraints the list is replaced by the
            // default rather than refused. keepRefused does not apply to them.
            return Validated.replaced(null,
                    "'" + s + "' is longer than " + this.elementMaxLength + " characters");
        }
        if (this.elementPattern != null && element instanceof final String text
                && !this.elementPattern.matcher(text).matches()) {
            return Validated.replaced(null,
                    "'" + text + "' does not match " + this.elementPattern.pattern());
        }
        final String reason = this.modCheck(element);
        if (reason == null) {
            return Validated.ok(element);
        }
        // When the element is refused, keep it or drop it (refused), per keepRefused
        final String message = "'" + element + "' is refused by the mod: " + reason;
        // In checkConstraints, a refused element either stays in the list (KEPT) or, with null as
        // value and a reason, makes the whole list fall back to the default.
        return this.keepRefused
                ? Validated.kept(element, message, reason)
                : Validated.refused(null, message, reason);
    }

    /**
     * The mod's check of a value: the item stack checks, then the custom validator.
     *
     * @param value the coerced value to check
     * @return the reason the value is refused, or {@code null} when it is accepted
     */
    private @Nullable String modCheck(final Object value) {
        // The stack check applies only to String values and runs before the mod validator. Its
        // reasons are the fixed strings below.
        if (this.stackSpec != null && value instanceof final String s) {
            final String problem = this.stackProblem(s);
            if (problem != null) return problem;
        }
        // A null value is never passed to the mod validator.
        if (this.modValidator != null && value != null) {
            try {
                final String reason = this.modValidator.validate(value);
                // A null or blank answer means accepted; any other text is the refusal reason.
                return reason == null || reason.isBlank() ? null : reason;
            } catch (final RuntimeException | LinkageError e) {
                // A failing validator is logged and does not refuse the value.
                ConfeeLog.warn("Validator of option '{}' failed on '{}': {}", this.path(), value, e.toString());
                // A validator that throws accepts the value rather than blocking it. LinkageError
                // is caught too, e.g. a NoClassDefFoundError raised inside the validator.
                return null;
            }
        }
        return null;
    }

    /** The problem of a single item stack (unparsable text or too large count), or {@code null} when OK. */
    private @Nullable String stackProblem(final String text) {
        try {
            final StackText stack = StackText.parse(text);
            // A maxCount of 0 or less means no cap. With maxCount 64, a parsed count of 65 is
            // refused.
            if (this.stackSpec.maxCount() > 0 && stack.count() > this.stackSpec.maxCount()) {
                return "confee.error.stack_count";
            }
            return null;
        } catch (final IllegalArgumentException e) {
            // Only an IllegalArgumentException from parsing counts as unparsable; other exceptions
            // propagate.
            return "confee.error.stack";
        }
    }

    /**
     * The item stack limits of this option, or {@code null} when its values are not item stacks.
     *
     * @return the stack limits
     */
    public @Nullable StackSpec stackSpec() {
        return this.stackSpec;
    }

    /**
     * Whether refused elements are kept in the value (rather than replaced).
     *
     * @return whether refused elements are kept
     */
    public boolean keepsRefused() {
        return this.keepRefused;
    }

    /**
     * Whether the option carries a custom value validator of the mod.
     *
     * @return whether a validator is set
     */
    public boolean hasModValidator() {
        return this.modValidator != null;
    }

    /**
     * The tooltip text, or {@code null}.
     *
     * @return the tooltip
     */
    public @Nullable String description() {
        return this.description;
    }

    /**
     * Dynamic editor suggestion sources.
     *
     * @return the source list (possibly empty)
     */
    public @Nullable List<SuggestionSource> suggestionSources() {
        return this.suggestionSources;
    }

    /**
     * The editor completion provider, or {@code null} when none is set.
     *
     * @return the suggestion provider
     */
    public @Nullable SuggestionProvider suggestions() {
        return this.suggestions;
    }

    /**
     * The editor widget factory, or {@code null} for the default widget.
     *
     * @return the widget factory
     */
    public @Nullable Supplier<?> widgetFactory() {
        return this.widgetFactory;
    }

    /**
     * Whether identifier values may be prefixed with "#" (tags).
     *
     * @return whether tags are allowed
     */
    public boolean allowTags() {
        return this.allowTags;
    }

    @Override
    public String toString() {
        // Reads the store, so it shows the current value, not the default.
        return "Option[" + this.path + "=" + this.store.get() + "]";
    }

    // builder

    /**
     * Builder for programmatic option registration.
     *
     * @param <T> the Java type of the value
     */
    public static final class Builder<T> {
        private final String key;
        private final OptionType type;
        private T defaultValue;
        private ValueStore<T> store;
        private Number min;
        private Number max;
        private Number step;
        private List<T> allowedValues;
        private Class<? extends Enum<?>> enumClass;
        private OptionType elementType;
        private Pattern pattern;
        private int maxLength;
        private boolean colorAlpha;
        /** Set when {@code .pattern(...)} holds an invalid regular expression; reported by {@link #build()}. */
        private String patternError;
        private String displayName;
        private String comment;
        private boolean requiresRestart;
        private boolean hidden;
        private boolean readOnly;
        private Predicate<Object> validator;
        private ValueValidator<Object> modValidator;
        private boolean keepRefused;
        private StackSpec stackSpec;
        private Preview preview;
        private String enabledIf;
        private String visibleIf;
        private String unit;
        private String registry;
        private List<ObjectField> objectFields;
        private WidgetHint widgetHint = WidgetHint.AUTO;
        private boolean allowDuplicates;
        /** Whether a list is reorderable — builder twin of {@code @Reorderable}. */
        private boolean reorderable;
        /** Category filters a picker shows as segments. */
        private List<Enum<?>> filters = List.of();
        /** The collection presentations a picker offers — twin of {@code @Picker(styles)}. */
        private List<PickerStyle> pickerStyles = List.of();
        /** The initial presentation of the picker — twin of {@code defaultStyle}. */
        private PickerStyle pickerDefault = PickerStyle.AUTO;
        /**
         * The bounds of a LIST's number of values — twins of {@code @Size}.
         */
        private int minSize;
        /**
         * Integer.MAX_VALUE means no maximum. The truncation step never fires then, since a list
         * cannot hold more elements than that.
         */
        private int maxSize = Integer.MAX_VALUE;
        /** Keeps a list sorted — twin of {@code @Sorted}. */
        private boolean sorted;
        /** Dedups {@code LIST<String>} ignoring case — twin of {@code @IgnoreCase}. */
        private boolean ignoreCase;
        private Number elementMin;
        private Number elementMax;
        private Pattern elementPattern;
        private int elementMaxLength;
        private String description;
        private boolean allowTags;
        private SuggestionProvider suggestions;
        private List<SuggestionSource> suggestionSources = List.of();
        private Supplier<?> widgetFactory;
        private Builder(final String key, final OptionType type) {
            // The key holds no "." because the dot separates the parts of a dotted path. This runs
            // when the builder is created, not in build().
            if (key == null || key.isBlank() || key.contains(".")) {
                throw new IllegalArgumentException(
                        "Invalid option key '" + key + "': must be non-empty and contain no '.'");
            }
            this.key = key;
            this.type = Objects.requireNonNull(type);
        }

        /**
         * Sets the default value.
         *
         * @param value the default value
         * @return this builder
         */
        public Builder<T> defaultValue(final @Nullable T value) {
            this.defaultValue = value;
            return this;
        }

        /**
         * Sets an explicit storage (default is in memory, seeded by the default value).
         *
         * @param store the storage
         * @return this builder
         */
        public Builder<T> store(final ValueStore<T> store) {
            this.store = store;
            return this;
        }

        /**
         * Sets the numeric bounds. Use {@code null} for an open bound.
         *
         * @param min the minimum bound (inclusive)
         * @param max the maximum bound (inclusive)
         * @return this builder
         */
        public Builder<T> range(final @Nullable Number min, final @Nullable Number max) {
            this.min = min;
            this.max = max;
            return this;
        }

        /**
         * Sets the slider increment of a numeric option.
         *
         * @param step the increment in the unit of the bounds
         * @return this builder
         */
        public Builder<T> step(final @Nullable Number step) {
            this.step = step;
            return this;
        }

        /**
         * Sets the closed set of admissible values.
         *
         * @param values the values
         * @return this builder
         */
        public Builder<T> allowedValues(final @Nullable List<T> values) {
            this.allowedValues = values;
            return this;
        }

        /**
         * Sets the enum class (mandatory for {@code ENUM}).
         *
         * @param enumClass the class
         * @return this builder
         */
        public Builder<T> enumClass(final Class<? extends Enum<?>> enumClass) {
            this.enumClass = enumClass;
            return this;
        }

        /**
         * Sets the element type (mandatory for {@code LIST} and {@code MAP}).
         *
         * @param elementType the element type
         * @return this builder
         */
        public Builder<T> elementType(final OptionType elementType) {
            this.elementType = elementType;
            return this;
        }

        /**
         * Sets the regular expression a {@code STRING} option must match, REPLACING the default
         * when a value does not match the whole of it. Use {@code null} for no constraint.
         *
         * <p>An invalid pattern string is reported by {@link #build()}, as is any non-String use.</p>
         *
         * @param regex the pattern
         * @return this builder
         */
        public Builder<T> pattern(final @Nullable String regex) {
            try {
                // A null or empty regex means no pattern. A regex that fails to compile leaves the
                // previous pattern in place and records the error, which build() reports. A later
                // valid call clears it, so the last call wins.
                this.pattern = regex == null || regex.isEmpty() ? null : Pattern.compile(regex);
                this.patternError = null;
            } catch (final PatternSyntaxException e) {
                this.patternError = "'" + regex + "' is not a valid regular expression (" + e.getDescription() + ")";
            }
            return this;
        }

        /**
         * Sets the maximum character length of a {@code STRING} option (0 = no limit). A longer value
         * is replaced by the default.
         *
         * @param maxLength the maximum character length (0 = no limit)
         * @return this builder
         */
        public Builder<T> maxLength(final int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        /**
         * Whether a colour uses an alpha channel.
         *
         * @param alpha whether the alpha channel is used
         * @return this builder
         */
        public Builder<T> colorAlpha(final boolean alpha) {
            this.colorAlpha = alpha;
            return this;
        }

        /**
         * Sets the UI display name.
         *
         * @param name the name
         * @return this builder
         */
        public Builder<T> displayName(final @Nullable String name) {
            this.displayName = name;
            return this;
        }

        /**
         * Sets the comment.
         *
         * @param comment the comment
         * @return this builder
         */
        public Builder<T> comment(final @Nullable String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Declares that a change of this option requires a restart.
         *
         * @param requiresRestart whether a restart is required
         * @return this builder
         */
        public Builder<T> requiresRestart(final boolean requiresRestart) {
            this.requiresRestart = requiresRestart;
            return this;
        }

        /**
         * Hides the option in the UI.
         *
         * @param hidden whether to hide
         * @return this builder
         */
        public Builder<T> hidden(final boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        /**
         * Sets a preview for the editor.
         *
         * @param preview style of preview
         * @return this builder
         */
        public Builder<T> preview(final @Nullable Preview preview) {
            this.preview = preview;
            return this;
        }

        /**
         * Sets the condition enabling the option. A blank condition is dropped, others are trimmed.
         *
         * @param condition the condition, e.g. {@code "tls.enabled"}
         * @return this builder
         */
        public Builder<T> enabledIf(final @Nullable String condition) {
            // Trimmed, so " tls.enabled " is stored as "tls.enabled".
            this.enabledIf = condition == null || condition.isBlank() ? null : condition.trim();
            return this;
        }

        /**
         * Sets the condition making the option visible. A blank condition is dropped, others are trimmed.
         *
         * @param condition the condition, e.g. {@code "mode.advanced"}
         * @return this builder
         */
        public Builder<T> visibleIf(final @Nullable String condition) {
            this.visibleIf = condition == null || condition.isBlank() ? null : condition.trim();
            return this;
        }

        /**
         * The unit label of a numeric option ("ms", "%", "MB"), shown in its editor.
         *
         * @param unit the unit label
         * @return this builder
         */
        public Builder<T> unit(final @Nullable String unit) {
            this.unit = unit == null || unit.isBlank() ? null : unit;
            return this;
        }

        /**
         * The registry of a text holding an identifier, e.g. {@code minecraft:enchantment}.
         *
         * @param registry the registry ID
         * @return this builder
         */
        public Builder<T> registry(final @Nullable String registry) {
            this.registry = registry == null || registry.isBlank() ? null : registry;
            return this;
        }

        /** Sets the fields of one entry of an {@code OBJECT_LIST} option. */
        public Builder<T> objectFields(final List<ObjectField> fields) {
            this.objectFields = fields;
            return this;
        }

        /**
         * Sets a custom value validator. Runs after coercion and the declared constraints;
         * REPLACING the default when it fails.
         *
         * @param validator the validator predicate
         * @return this builder
         */
        public Builder<T> validator(final @Nullable java.util.function.Predicate<Object> validator) {
            this.validator = validator;
            return this;
        }

        /**
         * Sets a custom value validator of the mod; a non-blank answer is the reason a value is refused.
         *
         * @param validator the validator
         * @return this builder
         */
        @SuppressWarnings("unchecked")
        public Builder<T> modValidator(final @Nullable ValueValidator<?> validator) {
            // Unchecked cast: the validator is invoked with Object values. One typed for another
            // value type fails with ClassCastException at call time, which modCheck logs and
            // treats as acceptance.
            this.modValidator = (ValueValidator<Object>) validator;
            return this;
        }

        /**
         * Sets the dynamic editor suggestion sources.
         *
         * @param sources the suggestion sources
         * @return this builder
         */
        public Builder<T> suggestionSources(final List<SuggestionSource> sources) {
            // Copied at once, so a null list or a null entry throws NullPointerException here.
            this.suggestionSources = List.copyOf(sources);
            return this;
        }

        /**
         * Keeps refused elements in the value ({@link Validated.Status#KEPT}).
         * Default: refused elements are replaced by the default value.
         *
         * @param keep whether to keep refused elements
         * @return this builder
         */
        public Builder<T> keepRefused(final boolean keep) {
            this.keepRefused = keep;
            return this;
        }

        /**
         * Checks the text values of the option as item stacks, with the given limits.
         *
         * @param spec the stack limits, or {@code null} to drop them
         * @return this builder
         */
        public Builder<T> itemStack(final @Nullable StackSpec spec) {
            this.stackSpec = spec;
            return this;
        }

        /**
         * Marks the option read-only (shown in the UI but never editable).
         *
         * @param readOnly whether the option is read-only
         * @return this builder
         */
        public Builder<T> readOnly(final boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        /**
         * Sets the editor tooltip.
         *
         * @param description the tooltip
         * @return this builder
         */
        public Builder<T> description(final @Nullable String description) {
            this.description = description == null || description.isBlank() ? null : description;
            return this;
        }

        /**
         * Allows "#" prefixed tags for the option.
         *
         * @param allowTags whether to allow tags
         * @return this builder
         */
        public Builder<T> allowTags(final boolean allowTags) {
            this.allowTags = allowTags;
            return this;
        }

        /**
         * Sets the completion provider.
         *
         * @param suggestions the provider
         * @return this builder
         */
        public Builder<T> suggestions(final @Nullable SuggestionProvider suggestions) {
            this.suggestions = suggestions;
            return this;
        }

        /**
         * Contributes the editor widget of the option.
         *
         * @param factory the factory, or {@code null} for the default widget
         * @return this builder
         */
        public Builder<T> widgetFactory(final @Nullable Supplier<?> factory) {
            this.widgetFactory = factory;
            return this;
        }

        // list and picker builders — twins of the annotations, checked by build()

        /**
         * Allows a list to hold the same value twice.
         *
         * <p>Without it, repeated values are removed, first occurrence kept.</p>
         */
        public Builder<T> allowDuplicates(final boolean allow) {
            this.allowDuplicates = allow;
            return this;
        }

        /**
         * The category filters a picker shows as segments.
         *
         * @param filters the filters offered
         * @return this builder
         */
        public Builder<T> filters(final List<? extends Enum<?>> filters) {
            this.filters = List.copyOf(filters);
            return this;
        }

        /**
         * Makes a list reorderable.
         *
         * @param reorderable whether the list is reorderable
         * @return this builder
         */
        public Builder<T> reorderable(final boolean reorderable) {
            this.reorderable = reorderable;
            return this;
        }

        /**
         * The collection presentations offered by the picker.
         *
         * @param styles presentations offered
         * @return this builder
         */
        public Builder<T> pickerStyles(final List<PickerStyle> styles) {
            this.pickerStyles = List.copyOf(styles);
            return this;
        }

        /**
         * The initial collection presentation of the picker.
         *
         * @param style initial presentation
         * @return this builder
         */
        public Builder<T> pickerDefault(final PickerStyle style) {
            // A null style is rejected at once; AUTO stands for no preference.
            this.pickerDefault = Objects.requireNonNull(style);
            return this;
        }

        /**
         * The number of values a list must have: at least {@code min}, at most {@code max}
         * ({@code @Size}). Exceeding the maximum REMOVES the last values,
         * below the minimum replaces the list by the default.
         *
         * @param min minimum number of values
         * @param max maximum number of values
         * @return this builder
         */
        public Builder<T> size(final int min, final int max) {
            this.minSize = min;
            this.maxSize = max;
            return this;
        }

        /**
         * Keeps the list sorted ({@code @Sorted}).
         *
         * @param sorted whether the list is sorted
         * @return this builder
         */
        public Builder<T> sorted(final boolean sorted) {
            this.sorted = sorted;
            return this;
        }

        /**
         * Makes a {@code LIST<String>} find its duplicates ignoring case ({@code @IgnoreCase}).
         *
         * @param ignoreCase whether duplicate detection ignores case
         * @return this builder
         */
        public Builder<T> ignoreCase(final boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
            return this;
        }

        /** Forces a widget for the editor (e.g. {@link WidgetHint#MULTILINE}). */
        public Builder<T> widgetHint(final WidgetHint hint) {
            this.widgetHint = Objects.requireNonNull(hint);
            return this;
        }

        /**
         * Builds the option, checks its parameters and validates the default value.
         *
         * @return the option
         * @throws IllegalStateException in case of invalid parameters or default
         */
        public Option<T> build() {
            // accumulate the problems to give a single complete error
            final java.util.List<String> problems = new java.util.ArrayList<>();

            // a regular expression that does not compile is a startup-time error, not a crash later
            if (this.patternError != null) {
                // Problems are collected rather than thrown one by one, so a single
                // IllegalStateException lists all of them, joined with "; ".
                problems.add("@Pattern / pattern(): " + this.patternError);
            }

            // On a list, @Range / @Pattern / @MaxLength bound each value: they are moved to the
            // element* fields and removed from the option itself.
            if (this.type == OptionType.LIST) {
                // On a LIST, range(), pattern() and maxLength() bound each value, so they move to
                // the element fields here, before any check runs. Every later check sees min, max,
                // pattern and maxLength empty for a list. That is why a list with a range passes
                // the "only allowed on numbers" rule below, while a SLIDER hint on a list always
                // fails for lack of bounds.
                this.elementMin = this.min;
                this.elementMax = this.max;
                this.elementPattern = this.pattern;
                this.elementMaxLength = this.maxLength;
                this.min = null;
                this.max = null;
                this.pattern = null;
                this.maxLength = 0;
            }

            // Coherence of the parameters
            if (this.type == OptionType.ENUM && this.enumClass == null) {
                problems.add("ENUM option needs an enum class");
            }
            if (this.type == OptionType.LIST && this.elementType == null) {
                problems.add("LIST option needs an element type");
            }
            if (this.type == OptionType.LIST && this.elementType == OptionType.LIST) {
                problems.add("nested lists are not supported. Fix: use a list of objects (List<YourSectionClass>)");
            }
            if (this.type == OptionType.LIST && this.elementType == OptionType.ENUM && this.enumClass == null) {
                problems.add("a list of enums needs the enum class");
            }
            // Maps are typed by their value type, which must be a scalar.
            if (this.type == OptionType.MAP
                    && (this.elementType == null || !ObjectField.ALLOWED.contains(this.elementType))) {
                problems.add("a map needs scalar values (String, Integer, Long, Float, Double, Boolean or an enum)");
            }
            if (this.type == OptionType.MAP && this.elementType == OptionType.ENUM && this.enumClass == null) {
                problems.add("a map of enums needs the enum class");
            }
            if (this.type == OptionType.OBJECT_LIST && (this.objectFields == null || this.objectFields.isEmpty())) {
                problems.add("a list of objects needs at least one field");
            }

            // Constraints incompatible with the type
            final boolean textual = this.type == OptionType.IDENTIFIER
                    || this.type == OptionType.STRING
                    || this.type == OptionType.LIST && this.elementType == OptionType.STRING;
            // These run after the move above, so list bounds are seen in the element fields.
            listProblems(problems);
            pickerProblems(problems);
            filterProblems(problems);
            if (this.widgetHint == WidgetHint.MULTILINE && this.type != OptionType.STRING) {
                problems.add("@Multiline / multiline() is only allowed on String options");
            }
            if (this.registry != null && !textual) {
                problems.add("@Registry, @Item and @Block need a Identifier, String or List<String> value");
            }
            // A mod list holds plain String mod IDs and has no tags.
            if (PseudoRegistries.isModList(String.valueOf(this.registry)) && this.type == OptionType.IDENTIFIER) {
                problems.add("@ModId / modId() needs a String or List<String> field: a mod ID such as \"sodium\" is not a Identifier");
            }
            if (this.allowTags && PseudoRegistries.isModList(String.valueOf(this.registry))) {
                problems.add("mods have no tags. Fix: remove tags from @ModId / modId()");
            }
            if (this.allowTags && this.registry == null) {
                problems.add("tags need a registry. Fix: use @Registry(..., tags = true) or a shortcut such as @Item(tags = true)");
            }
            // A registry is a resource ID: "namespace:path", the path possibly containing "/" as in
            // "worldgen/biome".
            if (this.registry != null && !this.registry.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) {
                // The optional namespace and the path allow only lower-case letters, digits, "_",
                // "." and "-", and the path also allows "/". So "minecraft:worldgen/biome" and a
                // bare "item" pass, but "Minecraft:Item" fails.
                problems.add("'" + this.registry + "' is not a valid registry ID. Fix: e.g. \"minecraft:entity_type\" or \"minecraft:worldgen/biome\"");
            }
            // Suggestions need a text value
            if (this.suggestions != null && !textual) {
                problems.add("suggestions need a Identifier, String or List<String> value. Fix: for a fixed choice, use an enum");
            }
            if (this.widgetHint == WidgetHint.STEPPER && !this.type.isNumeric()) {
                problems.add("@Stepper / stepper() is only allowed on numbers");
            }
            if (this.widgetHint == WidgetHint.KEYBIND && this.type != OptionType.STRING) {
                problems.add("@Keybind / keybind() needs a String value such as \"key.keyboard.g\"");
            }
            // Check boxes tick several distinct values: only a set of enums fits
            if (this.widgetHint == WidgetHint.CHECKBOXES
                    && (this.type != OptionType.LIST || this.elementType != OptionType.ENUM)) {
                problems.add("check boxes need a set of enum values (Set<YourEnum> / EnumSet<YourEnum>, or enumSet() in the builder)");
            }
            if ((this.min != null || this.max != null) && !this.type.isNumeric()) {
                problems.add("a range (@Range / range()) is only allowed on numbers");
            }
            // Bounds compare as doubles, so mixed Integer and Double bounds work. Equal bounds are
            // allowed.
            if (this.min != null && this.max != null && this.min.doubleValue() > this.max.doubleValue()) {
                problems.add("min (" + this.min + ") is greater than max (" + this.max + ")");
            }
            // A slider needs both bounds
            if (this.widgetHint == WidgetHint.SLIDER && (this.min == null || this.max == null)) {
                problems.add("a slider needs both bounds. Fix: add @Range(min = ..., max = ...) or use intRange()/doubleRange()");
            }
            // A null step leaves the increment unset; zero or a negative step is rejected.
            if (this.step != null && this.step.doubleValue() <= 0) {
                problems.add("step must be positive");
            }
            // @Pattern / @MaxLength are textual: they qualify a String (the element* fields on a list)
            if ((this.pattern != null || this.maxLength > 0) && this.type != OptionType.STRING) {
                problems.add("@Pattern / @MaxLength are only allowed on String options");
            }

            // Gives e.g. "Invalid option 'x': ENUM option needs an enum class; step must be
            // positive".
            if (!problems.isEmpty()) {
                throw new IllegalStateException(
                        "Invalid option '" + this.key + "': " + String.join("; ", problems));
            }

            // When sorted is on, this first option serves only to call normalizeList on the raw
            // default.
            Option<T> option = new Option<>(this);

            // @Sorted: the default value is normalized through the option, which is then rebuilt with it.
            if (this.sorted && this.defaultValue instanceof java.util.List<?>) {
                // The constructor copied the default and seeded the in-memory store with it, so
                // once the default is normalized the option is built again. Otherwise the field
                // and the store would still hold the unsorted list. normalizeList also drops
                // duplicates unless they are allowed, so with sorted on, a default of [3, 1, 3]
                // silently becomes [1, 3]. An explicit store() is passed on to the second option
                // as it is.
                this.defaultValue = option.normalizeList(this.defaultValue);
                option = new Option<>(this);
            }

            // The default value must be valid per the declared rules
            if (this.defaultValue != null) {
                // The default goes through the option's own rules, so the predicate and mod
                // validators already run once here, at build time.
                final Validated<T> defaultCheck = option.validate(this.defaultValue);
                if (!defaultCheck.isOk()) {
                    // The check already explains the violated rule; we only name the fix
                    throw new IllegalStateException("Invalid default value for option '" + this.key + "': "
                            + defaultCheck.message() + defaultValueFix(defaultCheck.message()));
                }
            }
            return option;
        }

        @SuppressWarnings("rawtypes")
        private void filterProblems(final List<String> problems) {
            // An empty filter list adds no problem.
            for (final Enum<?> filter : this.filters) {
                // Every *Filter enum names the ONE registry it belongs to
                final String expected = switch (filter.getClass().getSimpleName()) {
                    // Matched on the enum's simple class name. An enum with any other name maps to
                    // no registry and always fails.
                    case "EntityFilter" -> "minecraft:entity_type";
                    case "ItemFilter" -> "minecraft:item";
                    case "EffectFilter" -> "minecraft:mob_effect";
                    case "EnchantmentFilter" -> "minecraft:enchantment";
                    case "BiomeFilter" -> "minecraft:worldgen/biome";
                    default -> null;
                };
                // An ItemFilter also fits the block registry.
                final boolean ok = expected != null && (expected.equals(this.registry)
                        || filter instanceof ItemFilter && "minecraft:block".equals(this.registry));
                // An ItemFilter also fits "minecraft:block". A null registry never fits.
                if (!ok) {
                    problems.add(filter.getClass().getSimpleName() + "." + filter.name()
                            + " does not fit " + (this.registry == null ? "an option without registry"
                            : "the registry " + this.registry)
                            + ". Fix: EntityFilter with @Entity, ItemFilter with @Item / @Block, "
                            + "EffectFilter with @Effect, EnchantmentFilter with @Enchantment, "
                            + "BiomeFilter with @Biome");
                    // Stops at the first mismatch, so only one message is added however many
                    // filters are wrong.
                    return; // only the first mismatch is reported
                }
            }
        }
        private void pickerProblems(final List<String> problems) {
            final boolean customized = !this.pickerStyles.isEmpty()
                    || this.pickerDefault != PickerStyle.AUTO;
            // Styles, or a default other than AUTO, need a registry that Pickers knows. The
            // builder defaults (no styles, AUTO) skip this check.
            if (customized && !Pickers.hasPicker(this.registry)) {
                problems.add("@Picker / picker() needs an ID option that has a picker:"
                        + " @Item, @Block, @Entity, @Enchantment, @Effect, @Fluid or @ModId"
                        + " (or .item(), .block(), .modId()...)");
            }
            // AUTO is valid only as the initial style, never in the offered list.
            if (this.pickerStyles.contains(PickerStyle.AUTO)) {
                problems.add("AUTO is not a picker style. Fix: @Picker(styles = ...)"
                        + " takes GRID, LIST and/or DETAILED; AUTO is only for defaultStyle");
            }
            // With no styles listed, any default style passes this check.
            if (!this.pickerStyles.isEmpty() && this.pickerDefault != PickerStyle.AUTO
                    && !this.pickerStyles.contains(this.pickerDefault)) {
                problems.add("the default picker style " + this.pickerDefault
                        + " is not in the allowed styles " + this.pickerStyles
                        + ". Fix: add it to @Picker(styles) / pickerStyles(), or change defaultStyle");
            }
        }
        private void listProblems(final List<String> problems) {
            // Each list-only setting used on another type gets its own message, naming that type.
            final boolean list = this.type == OptionType.LIST;
            // A suffix naming the actual type for the messages below, e.g. " (this option is a
            // object list)" for OBJECT_LIST. It is empty on a list.
            final String where = list ? ""
                    : " (this option is a "
                    + this.type.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ")";

            if (this.allowDuplicates && !list) {
                problems.add("@AllowDuplicates / allowDuplicates() is only allowed on List options" + where);
            }
            // Only a size other than the builder defaults (0 and Integer.MAX_VALUE) counts as set.
            if ((this.minSize != 0 || this.maxSize != Integer.MAX_VALUE) && !list) {
                problems.add("@Size / size() is only allowed on List options" + where);
            }
            // Checked on every type: size(5, 2) and size(-1, 3) both fail.
            if (this.minSize < 0 || this.maxSize < this.minSize) {
                problems.add("invalid size: min " + this.minSize + ", max " + this.maxSize
                        + ". Fix: 0 <= min <= max, e.g. @Size(min = 1, max = 10)");
            }

            // Reordering applies to lists and lists of objects.
            if (this.reorderable && !list && this.type != OptionType.OBJECT_LIST) {
                problems.add("@Reorderable / reorderable() is only allowed on List options and lists of objects"
                        + where);
            }
            // Sorting on each validation would undo any manual order, so the two are refused
            // together.
            if (this.reorderable && this.sorted) {
                problems.add("@Reorderable and @Sorted cannot be used together: a sorted list keeps its own order. Fix: keep one of them");
            }

            if (this.sorted && !list) {
                problems.add("@Sorted / sorted() is only allowed on List options" + where);
            }
            if (this.ignoreCase && (!list || this.elementType != OptionType.STRING)) {
                problems.add("@IgnoreCase / ignoreCase() needs a List<String>" + where);
            }
            if (this.ignoreCase && this.allowDuplicates) {
                problems.add("@IgnoreCase only changes how duplicates are found, it does nothing with @AllowDuplicates. Fix: remove one of them");
            }
            // On a LIST, @Range bounds each value — not the list's size, which @Size does.
            // So it needs numeric values.
            if (list && (this.elementMin != null || this.elementMax != null)
                    && (this.elementType == null || !this.elementType.isNumeric())) {
                problems.add("@Range / range() on a list bounds each value: it needs a list of numbers"
                        + " (List<Integer>, List<Double>...), not a List<"
                        + (this.elementType == null ? "?"
                        : this.elementType.name().toLowerCase(Locale.ROOT)) + ">."
                        + " Fix: for the number of values, use @Size / size()");
            }
            // elementMin and elementMax hold what range() set on a list, moved there at the top of
            // build().
            if (list && this.elementMin != null && this.elementMax != null
                    && this.elementMin.doubleValue() > this.elementMax.doubleValue()) {
                problems.add("min (" + this.elementMin + ") is greater than max (" + this.elementMax + ")");
            }
            // On a LIST, @Pattern / @MaxLength check each String value (see the element* fields).
            if (list && (this.elementPattern != null || this.elementMaxLength > 0)
                    && this.elementType != OptionType.STRING) {
                problems.add("@Pattern / @MaxLength on a list check each value: they need a List<String>");
            }
            if (list && this.elementMaxLength < 0) {
                problems.add("@MaxLength must be positive");
            }
        }

        // The raw message already names the offending value and the violated bound;
        // what remains is telling the author where to fix it: the default value or the rule.
        private static String defaultValueFix(final @Nullable String defaultMessage) {
            // A null message adds nothing to the error.
            if (defaultMessage == null) return "";
            // Order matters here. The message "duplicate values removed" also contains " values",
            // so the duplicate test must run before the size test. The messages matched here are
            // the ones written in checkConstraints, clamp and checkElement, and rewording one of
            // them drops its hint.
            if (defaultMessage.contains("duplicate")) {
                return ". Fix: remove the duplicates from the default value,"
                       + " or allow them with @AllowDuplicates / allowDuplicates()";
            }
            // Matches both "fewer than N values" and "more than N values, the last ones were
            // removed".
            if (defaultMessage.contains(" values")) {
                return ". Fix: give the default value a size allowed by @Size / size()";
            }
            if (defaultMessage.contains("clamped") || defaultMessage.contains("does not match")
                || defaultMessage.contains("longer than")) {
                return ". Fix: change the default value, or the @Range / @Pattern / @MaxLength of the list";
            }
            return "";
        }
    }
}
