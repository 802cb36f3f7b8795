package fr.obrozo.confee.api.builder;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.api.BiomeFilter;
import fr.obrozo.confee.api.ChangeListener;
import fr.obrozo.confee.api.ConfigValue;
import fr.obrozo.confee.api.EffectFilter;
import fr.obrozo.confee.api.EnchantmentFilter;
import fr.obrozo.confee.api.EntityFilter;
import fr.obrozo.confee.api.ItemFilter;
import fr.obrozo.confee.api.OnFileError;
import fr.obrozo.confee.api.PickerStyle;
import fr.obrozo.confee.api.Preview;
import fr.obrozo.confee.api.SuggestionProvider;
import fr.obrozo.confee.api.SuggestionSource;
import fr.obrozo.confee.api.ValueValidator;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.core.WidgetHint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fluent builder of an option, finished with {@link #build()}.
 */
public final class OptionBuilder<T> {

    private final SectionBuilder parent;
    private final String key;
    private final T defaultValue;
    /**
     * Package-private, so other builders in this package can reach the underlying Option builder.
     */
    final Option.Builder<T> delegate;
    /**
     * Held here instead of on the delegate, and attached only once the option is built and added.
     */
    private final List<
            ChangeListener<T>> listeners
            = new ArrayList<>();
    private boolean built;

    OptionBuilder(SectionBuilder parent, String key, OptionType type, T defaultValue) {
        // Creating an option on an already built config fails at once.
        parent.owner.checkNotBuilt();
        this.parent = parent;
        this.key = key;
        this.defaultValue = defaultValue;
        // Key, type and default are fixed here. The setters below only pass settings to the
        // delegate.
        this.delegate = Option.<T>builder(key, type).defaultValue(defaultValue);
    }

    /** Option comment. */
    public OptionBuilder<T> comment(String comment) {
        // Setters do not check whether the config is built. Only the constructor and build() do.
        delegate.comment(comment);
        return this;
    }

    /** Display name. */
    public OptionBuilder<T> name(String name) {
        delegate.displayName(name);
        return this;
    }

    /** [min, max] range. */
    public OptionBuilder<T> range(Number min, Number max) {
        delegate.range(min, max);
        return this;
    }

    /** Renders the numeric as a SLIDER, with step. */
    public OptionBuilder<T> slider(double step) {
        // Sets both the SLIDER hint and its step increment.
        delegate.widgetHint(WidgetHint.SLIDER).step(step);
        return this;
    }

    /** Value only fully applied after a restart. */
    public OptionBuilder<T> requiresRestart() {
        delegate.requiresRestart(true);
        return this;
    }

    /** Does not appear in the GUI. */
    public OptionBuilder<T> hidden() {
        delegate.hidden(true);
        return this;
    }

    /** Enforced regex. */
    public OptionBuilder<T> pattern(String regex) {
        delegate.pattern(regex);
        return this;
    }

    /** Custom validator. */
    public <V> OptionBuilder<T> validator(
            ValueValidator<V> validator) {
        // A null validator fails right at this call instead of later at build.
        delegate.modValidator(Objects.requireNonNull(validator));
        return this;
    }

    /** Invalid value in file: {@code KEEP} keeps it, anything else uses the default. */
    public OptionBuilder<T> onFileError(OnFileError policy) {
        // Only KEEP keeps refused file values. Every other policy falls back to the default.
        delegate.keepRefused(policy == OnFileError.KEEP);
        return this;
    }

    /** ItemStack option with count and components editable and no max count. */
    public OptionBuilder<T> itemStack() {
        return itemStack(true, true, -1);
    }

    /** ItemStack option with editable count, editable components and max count settings. */
    public OptionBuilder<T> itemStack(boolean count, boolean components, int maxCount) {
        delegate.itemStack(new Option.StackSpec(count, components, maxCount));
        return this;
    }

    /** Maximum length. */
    public OptionBuilder<T> maxLength(int maxLength) {
        delegate.maxLength(maxLength);
        return this;
    }

    /** Enables the alpha channel of a color. */
    public OptionBuilder<T> alpha() {
        delegate.colorAlpha(true);
        return this;
    }

    /** Preview of the current value. */
    public OptionBuilder<T> preview(
            Preview preview) {
        delegate.preview(preview);
        return this;
    }

    /** Enables the option only when the condition holds. */
    public OptionBuilder<T> enabledIf(String condition) {
        delegate.enabledIf(condition);
        return this;
    }

    /** Shows the option only when the condition holds. */
    public OptionBuilder<T> visibleIf(String condition) {
        delegate.visibleIf(condition);
        return this;
    }

    /** Unit suffix displayed next to the value. */
    public OptionBuilder<T> unit(String unit) {
        delegate.unit(unit);
        return this;
    }

    /** Allows duplicates in the list. */
    public OptionBuilder<T> allowDuplicates() {
        delegate.allowDuplicates(true);
        return this;
    }

    /** Elements count limits. */
    public OptionBuilder<T> size(int min, int max) {
        delegate.size(min, max);
        return this;
    }

    /** Maximum of elements. */
    public OptionBuilder<T> maxSize(int max) {
        // A minimum of 0 leaves only the upper bound in force.
        delegate.size(0, max);
        return this;
    }

    /** Allows reordering the list. */
    public OptionBuilder<T> reorderable() {
        delegate.reorderable(true);
        return this;
    }

    /** Keeps the list sorted. */
    public OptionBuilder<T> sorted() {
        delegate.sorted(true);
        return this;
    }

    /** Ignores case. */
    public OptionBuilder<T> ignoreCase() {
        delegate.ignoreCase(true);
        return this;
    }

    /** String option rendered as a multi-line text area. */
    public OptionBuilder<T> multiline() {
        delegate.widgetHint(WidgetHint.MULTILINE);
        return this;
    }

    /** Pick a registry value. */
    public OptionBuilder<T> registry(String registry) {
        delegate.registry(registry);
        return this;
    }

    /** Default picker style. */
    public OptionBuilder<T> picker(
            PickerStyle defaultStyle) {
        delegate.pickerDefault(defaultStyle);
        return this;
    }

    /** Picker styles offered. */
    public OptionBuilder<T> pickerStyles(
            PickerStyle... styles) {
        // List.of throws if any style is null.
        delegate.pickerStyles(List.of(styles));
        return this;
    }

    // --- Helpers: aliases for common registries ---

    /** A mod id, alias of {@code registry("confee:mod")}. */
    public OptionBuilder<T> modId() {
        return registry("confee:mod");
    }

    /** An item, narrowed by the given filters. */
    public OptionBuilder<T> item(ItemFilter... only) {
        // Filters are stored before the registry is set. Passing no filters stores an empty list.
        delegate.filters(List.of(only));
        return item();
    }

    /** An item, alias of {@code registry("minecraft:item")}. */
    public OptionBuilder<T> item() {
        return registry("minecraft:item");
    }

    /** A block, narrowed by the same filters as {@link #item(ItemFilter...)}. */
    public OptionBuilder<T> block(ItemFilter... only) {
        // Blocks are filtered with ItemFilter, the same type used for items.
        delegate.filters(List.of(only));
        return block();
    }

    /** A block, alias of {@code registry("minecraft:block")}. */
    public OptionBuilder<T> block() {
        return registry("minecraft:block");
    }

    /** An entity, narrowed by the given filters. */
    public OptionBuilder<T> entity(EntityFilter... only) {
        delegate.filters(List.of(only));
        return entity();
    }

    /** An entity, alias of {@code registry("minecraft:entity_type")}. */
    public OptionBuilder<T> entity() {
        return registry("minecraft:entity_type");
    }

    /** A biome, narrowed by the given filters. */
    public OptionBuilder<T> biome(BiomeFilter... only) {
        delegate.filters(List.of(only));
        return biome();
    }

    /** A biome, alias of {@code registry("minecraft:worldgen/biome")}. */
    public OptionBuilder<T> biome() {
        return registry("minecraft:worldgen/biome");
    }

    /** A dimension, alias of {@code registry("minecraft:dimension")}. */
    public OptionBuilder<T> dimension() {
        return registry("minecraft:dimension");
    }

    /** A structure, alias of {@code registry("minecraft:worldgen/structure")}. */
    public OptionBuilder<T> structure() {
        return registry("minecraft:worldgen/structure");
    }

    /** An enchantment, narrowed by the given filters. */
    public OptionBuilder<T> enchantment(EnchantmentFilter... only) {
        delegate.filters(List.of(only));
        return enchantment();
    }

    /** An enchantment, alias of {@code registry("minecraft:enchantment")}. */
    public OptionBuilder<T> enchantment() {
        return registry("minecraft:enchantment");
    }

    /** A mob effect, narrowed by the given filters. */
    public OptionBuilder<T> effect(EffectFilter... only) {
        delegate.filters(List.of(only));
        return effect();
    }

    /** A mob effect, alias of {@code registry("minecraft:mob_effect")}. */
    public OptionBuilder<T> effect() {
        return registry("minecraft:mob_effect");
    }

    /** A sound event, alias of {@code registry("minecraft:sound_event")}. */
    public OptionBuilder<T> sound() {
        return registry("minecraft:sound_event");
    }

    /** A fluid, alias of {@code registry("minecraft:fluid")}. */
    public OptionBuilder<T> fluid() {
        return registry("minecraft:fluid");
    }

    /** Allows {@code #namespace:group} tags in a registry picker. */
    public OptionBuilder<T> tags() {
        delegate.allowTags(true);
        return this;
    }

    /** Description text of the option. */
    public OptionBuilder<T> description(String description) {
        delegate.description(description);
        return this;
    }

    /** Fixed list of suggestions. */
    public OptionBuilder<T> suggestions(String... values) {
        List<String> fixed = List.of(values);
        // The list is copied once, and the supplier returns that same immutable list on every
        // call.
        delegate.suggestions(() -> fixed);
        return this;
    }

    /** Live suggestion sources. */
    public OptionBuilder<T> suggestions(
            SuggestionSource... sources) {
        delegate.suggestionSources(List.of(sources));
        return this;
    }

    /** Dynamic source of suggestions. */
    public OptionBuilder<T> suggestions(
            SuggestionProvider provider) {
        delegate.suggestions(provider);
        return this;
    }

    /** Renders the numeric as a STEPPER (+/- buttons), with step. */
    public OptionBuilder<T> stepper(double step) {
        delegate.widgetHint(WidgetHint.STEPPER).step(step);
        return this;
    }

    /** Change listener, added to the option by {@link #build()}. */
    public OptionBuilder<T> listener(
            ChangeListener<T> listener) {
        // Listeners are kept until build(). An option that fails to build never receives them.
        listeners.add(listener);
        return this;
    }

    /**
     * Finalizes the option and returns its {@link ConfigValue}.
     * <p>Invalid option: in development mode an exception is thrown; otherwise the error is logged
     * and a detached value (never registered) is returned.
     */
    public ConfigValue<T> build() {
        // If the config was built after this option builder was created, the build is still
        // refused.
        parent.owner.checkNotBuilt();
        if (built) {
            throw new IllegalStateException(
                    "[Confee] Option '" + key + "' was already built");
        }
        // Marked built before trying, so a failed build cannot be retried by calling build()
        // again.
        built = true;
        Option<T> option;
        try {
            option = delegate.build();
            // Inside the try, so an error while adding to the section is handled the same way as a
            // failed delegate build.
            parent.section.add(option);
        } catch (RuntimeException e) {
            // Development mode turns the error into an exception that names the key and the mod
            // id.
            if (parent.owner.environment().development()) {
                throw new IllegalStateException("[Confee] Invalid option '" + key
                        + "' in config '" + parent.owner.modId() + "': " + e.getMessage(), e);
            }
            ConfeeLog.warn(
                    "Ignoring option '{}' of config '{}': {}",
                    key, parent.owner.modId(), e.getMessage());
            // Outside development the caller still gets a usable value holding the default, so mod
            // code need not handle failure.
            return new DetachedValue<>(defaultValue);
        }
        // Runs only after the option is added to its section.
        listeners.forEach(option::addListener);
        return option;
    }

    /** Stand-in value for an option rejected at build; never registered, listeners are ignored. */
    private static final class DetachedValue<T> implements ConfigValue<T> {

        /**
         * In-memory only: set() assigns without any validation or persistence.
         */
        private T value;
        private final T defaultValue;

        /**
         * Starts at the default, the same value reset() restores.
         */
        DetachedValue(T defaultValue) {
            this.value = defaultValue;
            this.defaultValue = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        @Override
        public void set(T value) {
            this.value = value;
        }

        @Override
        public T getDefault() {
            return defaultValue;
        }

        @Override
        public void reset() {
            this.value = defaultValue;
        }

        /**
         * Listeners are dropped, so a detached value never reports changes.
         */
        @Override
        public void addListener(ChangeListener<T> listener) {
        }
    }
}
