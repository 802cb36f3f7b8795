/*
 * Turns a class marked @Config into a ConfigHandle by reflection. create makes one instance
 * through the no-argument constructor, and the values of its fields become the option defaults.
 * Walker goes through the declared public, non-static, non-transient fields and sends each one to
 * the root, to a @Category section or to a nested @Section class. option() maps each field's type
 * and annotations to an Option backed by a ValueStore that reads and writes that field on the same
 * instance. In development (strict) mode, field problems are collected and thrown together;
 * otherwise each bad field is logged and left out. After the walk, conditions are checked and the
 * schema is built with its theme, layout and file settings.
 */
package fr.obrozo.confee.core;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.api.Decoration;
import fr.obrozo.confee.api.OnFileError;
import fr.obrozo.confee.api.PreviewRenderer;
import fr.obrozo.confee.api.SuggestionProvider;
import fr.obrozo.confee.api.annotation.AllowDuplicates;
import fr.obrozo.confee.api.annotation.Biome;
import fr.obrozo.confee.api.annotation.Block;
import fr.obrozo.confee.api.annotation.Category;
import fr.obrozo.confee.api.annotation.Color;
import fr.obrozo.confee.api.annotation.Comment;
import fr.obrozo.confee.api.annotation.Config;
import fr.obrozo.confee.api.annotation.Description;
import fr.obrozo.confee.api.annotation.Dimension;
import fr.obrozo.confee.api.annotation.Effect;
import fr.obrozo.confee.api.annotation.EnabledIf;
import fr.obrozo.confee.api.annotation.Enchantment;
import fr.obrozo.confee.api.annotation.Entity;
import fr.obrozo.confee.api.annotation.Fluid;
import fr.obrozo.confee.api.annotation.Hidden;
import fr.obrozo.confee.api.annotation.Icon;
import fr.obrozo.confee.api.annotation.IgnoreCase;
import fr.obrozo.confee.api.annotation.Item;
import fr.obrozo.confee.api.annotation.ItemStack;
import fr.obrozo.confee.api.annotation.Key;
import fr.obrozo.confee.api.annotation.Keybind;
import fr.obrozo.confee.api.annotation.Layout;
import fr.obrozo.confee.api.annotation.MaxLength;
import fr.obrozo.confee.api.annotation.ModId;
import fr.obrozo.confee.api.annotation.Multiline;
import fr.obrozo.confee.api.annotation.Name;
import fr.obrozo.confee.api.annotation.Pattern;
import fr.obrozo.confee.api.annotation.Picker;
import fr.obrozo.confee.api.annotation.Preview;
import fr.obrozo.confee.api.annotation.Range;
import fr.obrozo.confee.api.annotation.Registry;
import fr.obrozo.confee.api.annotation.Reorderable;
import fr.obrozo.confee.api.annotation.RequiresRestart;
import fr.obrozo.confee.api.annotation.Size;
import fr.obrozo.confee.api.annotation.Slider;
import fr.obrozo.confee.api.annotation.Sorted;
import fr.obrozo.confee.api.annotation.Sound;
import fr.obrozo.confee.api.annotation.Stepper;
import fr.obrozo.confee.api.annotation.Structure;
import fr.obrozo.confee.api.annotation.Suggestions;
import fr.obrozo.confee.api.annotation.Theme;
import fr.obrozo.confee.api.annotation.Unit;
import fr.obrozo.confee.api.annotation.Validator;
import fr.obrozo.confee.api.annotation.VisibleIf;
import fr.obrozo.confee.api.annotation.Widget;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a {@link ConfigHandle} from an annotated config class. Each {@code public} instance field
 * becomes one option: its type selects the option type, its value is the default, the display name
 * comes from {@link Name}, the comment comes from {@link Comment}.
 */
public final class AnnotationConfigs {

    /**
     * Fully qualified class name that option() compares with a field type's name to recognise
     * Identifier fields; the test compares names, not Class objects.
     */
    private static final String RESOURCE_LOCATION = "net.minecraft.resources.Identifier";

    /** The registry targeted by each registry annotation. */
    private static final Map<Class<? extends Annotation>, String> REGISTRY_SHORTCUTS = Map.ofEntries(
        Map.entry(Item.class, "minecraft:item"),
        Map.entry(Block.class, "minecraft:block"),
        Map.entry(Entity.class, "minecraft:entity_type"),
        Map.entry(Biome.class, "minecraft:worldgen/biome"),
        Map.entry(Dimension.class, "minecraft:dimension"),
        Map.entry(Structure.class, "minecraft:worldgen/structure"),
        Map.entry(Enchantment.class, "minecraft:enchantment"),
        Map.entry(Effect.class, "minecraft:mob_effect"),
        Map.entry(Sound.class, "minecraft:sound_event"),
        Map.entry(Fluid.class, "minecraft:fluid"),
        Map.entry(ModId.class, "confee:mod"));

    /**
     * Boxed element types accepted for List elements and Map values. A lookup that returns null
     * means the element type is unsupported, and the callers turn that into an error.
     */
    private static final Map<Class<?>, OptionType> LIST_ELEMENTS = Map.of(
        String.class, OptionType.STRING,
        Integer.class, OptionType.INT,
        Long.class, OptionType.LONG,
        Float.class, OptionType.FLOAT,
        Double.class, OptionType.DOUBLE,
        Boolean.class, OptionType.BOOLEAN);

    private AnnotationConfigs() {}

    /** Builds a config for the current environment. */
    public static <T> ConfigHandle<T> create(Class<T> type) {
        // Delegates to the two-argument overload with ConfeeEnvironment.current().
        return create(type, ConfeeEnvironment.current());
    }

    /**
     * Builds a config: creates one instance of {@code type} and reads its fields as the defaults.
     *
     * @throws IllegalArgumentException if {@code type} is not annotated with {@link Config} or has
     *                                  no constructor without arguments
     */
    public static <T> ConfigHandle<T> create(Class<T> type, ConfeeEnvironment environment) {
        // The annotation is checked before anything else, so a class without @Config is never
        // instantiated.
        Config config = type.getAnnotation(Config.class);
        if (config == null) {
            throw new IllegalArgumentException("[Confee] " + type.getName() + " is not annotated with @Config");
        }
        // This single instance is the one the returned handle holds, and every field store created
        // during the walk reads and writes it.
        T instance = instantiate(type);
        Comment classComment = type.getAnnotation(Comment.class);
        // The class-level @Comment, if present, becomes the root section's comment; otherwise the
        // root gets null.
        Section root = Section.root(classComment == null ? null : classComment.value());

        // Strict mode follows the development flag. The error list lives in the record and is
        // shared by the nested walks of @Section fields, so problems from every depth are reported
        // together.
        Walker walker = new Walker(environment.development(), type.getName(), new ArrayList<>());
        // true allows @Category only at this top level; nested walks pass false.
        walker.walk(type, instance, root, true);
        // Each collected problem reads "Class.field: message", and all of them are joined into one
        // exception. For example, two bad fields give "2 problem(s) in config class ..." followed
        // by two bullet lines.
        if (!walker.errors().isEmpty()) {
            throw new IllegalStateException("[Confee] " + walker.errors().size() + " problem(s) in config class "
                + type.getName() + ":\n  - " + String.join("\n  - ", walker.errors()));
        }
        // Runs after the walk, so the conditions are checked against the complete section tree,
        // with the same strictness.
        validateConditions(root, environment.development(), type.getName());

        // An empty @Config name becomes null, and that null is passed to both filePath and the
        // schema.
        String name = config.name().isEmpty() ? null : config.name();
        ConfigSchema schema = new ConfigSchema(config.modId(), name, config.scope(), config.format(),
            ConfigHandle.filePath(environment, config.modId(), name, config.format()),
            theme(type.getAnnotation(Theme.class)),
            ConfigSource.CONFEE,
            root,
            layout(type.getAnnotation(Layout.class)))
            .withFileOptions(config.writeDefaults(), List.of(config.legacyFiles()));
        // Whether the handle is active depends on the environment and the config's scope.
        return new ConfigHandle<>(schema, instance, ConfigHandle.isActive(environment, config.scope()));
    }

    /**
     * Validates the conditions of the section tree. Strict mode rethrows the problem with its
     * location, otherwise it is logged and the conditions are ignored.
     *
     * @throws IllegalStateException in strict mode when a condition is invalid
     */
    public static void validateConditions(Section root, boolean strict, String where) {
        // Conditions.validate reports problems as IllegalStateException; only that exception type
        // is handled here.
        try {
            Conditions.validate(root);
        } catch (IllegalStateException e) {
            if (strict) {
                // The original message gets the location appended, and the cause is kept.
                throw new IllegalStateException(e.getMessage() + " (in " + where + ")", e);
            }
            // In lenient mode, the message is logged and the method returns normally.
            ConfeeLog.warn("{} (in {}); these conditions are ignored", e.getMessage(), where);
        }
    }

    /**
     * Shared by the config class, nested sections, validators, widgets, suggestion providers and
     * preview renderers.
     */
    private static <T> T instantiate(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            // setAccessible lets a private or package-private no-argument constructor be used.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            // A missing no-argument constructor is reported as an argument problem. Any other
            // reflective failure, such as the constructor throwing, becomes an
            // IllegalStateException below.
            throw new IllegalArgumentException("[Confee] " + type.getName() + " needs a constructor without arguments", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("[Confee] Cannot create an instance of " + type.getName(), e);
        }
    }

    /** Builds {@link Layout} from the {@link Layout} annotation on the class (no annotation → default). */
    static fr.obrozo.confee.api.Layout layout(@Nullable Layout annotation) {
        // Starts from the builder's defaults; without an annotation those defaults are returned
        // unchanged.
        fr.obrozo.confee.api.Layout.Builder builder = fr.obrozo.confee.api.Layout.builder();
        if (annotation == null) {
            return builder.build();
        }
        // A width of 0 counts as unset, so the builder keeps its own width.
        if (annotation.panelWidth() != 0) builder.panelWidth(annotation.panelWidth());
        if (annotation.previewWidth() != 0) builder.previewWidth(annotation.previewWidth());
        // The sidebar setting is always copied, with no unset value.
        builder.sidebar(annotation.sidebar());
        // The banner height is applied only together with a non-blank banner; a blank background
        // is ignored.
        if (!annotation.banner().isBlank()) builder.banner(annotation.banner(), annotation.bannerHeight());
        if (!annotation.background().isBlank()) builder.background(annotation.background());
        return builder.build();
    }

    /** Builds {@link Theme} from the {@link Theme} annotation on the class (no annotation → default). */
    static fr.obrozo.confee.api.Theme theme(Theme annotation) {
        fr.obrozo.confee.api.Theme.Builder builder = fr.obrozo.confee.api.Theme.builder();
        if (annotation == null) {
            return builder.build();
        }
        // Every colour equal to 0 is treated as not set and keeps the builder's default, so 0
        // itself cannot be chosen through the annotation.
        int unset = 0;
        if (annotation.accent() != unset) builder.accent(annotation.accent());
        if (annotation.accentDark() != unset) builder.accentDark(annotation.accentDark());
        if (annotation.accentLight() != unset) builder.accentLight(annotation.accentLight());
        if (annotation.onAccentText() != unset) builder.onAccentText(annotation.onAccentText());
        if (annotation.panelBg() != unset) builder.panelBg(annotation.panelBg());
        if (annotation.panelBgDeep() != unset) builder.panelBgDeep(annotation.panelBgDeep());
        if (annotation.buttonFace() != unset) builder.buttonFace(annotation.buttonFace());
        if (annotation.buttonFaceHover() != unset) builder.buttonFaceHover(annotation.buttonFaceHover());
        if (annotation.buttonShadow() != unset) builder.buttonShadow(annotation.buttonShadow());
        if (annotation.outline() != unset) builder.outline(annotation.outline());
        if (annotation.textOnDark() != unset) builder.textOnDark(annotation.textOnDark());
        if (annotation.textOnLight() != unset) builder.textOnLight(annotation.textOnLight());
        if (annotation.textDisabled() != unset) builder.textDisabled(annotation.textDisabled());
        if (annotation.warning() != unset) builder.warning(annotation.warning());
        if (annotation.error() != unset) builder.error(annotation.error());
        if (annotation.toggleOffTrack() != unset) builder.toggleOffTrack(annotation.toggleOffTrack());
        if (annotation.titleBarBg() != unset) builder.titleBarBg(annotation.titleBarBg());
        if (annotation.titleBarText() != unset) builder.titleBarText(annotation.titleBarText());
        return builder.build();
    }

    /**
     * Walks the declared fields and builds the section tree. Fields whose type is a {@link Section}
     * class become sub-sections; {@link Category} moves a field into a category; in strict mode
     * errors accumulate to be thrown together, otherwise they are logged.
     */
    private record Walker(boolean strict, String rootClass, List<String> errors) {

        /**
         * getDeclaredFields covers only this class's own fields, not inherited ones.
         */
        void walk(Class<?> type, Object instance, Section target, boolean allowCategories) {
            for (Field field : type.getDeclaredFields()) {
                int mods = field.getModifiers();
                // Only public instance fields that are not transient and not compiler-generated
                // become options, sections or decorations.
                if (Modifier.isStatic(mods) || Modifier.isTransient(mods) || !Modifier.isPublic(mods) || field.isSynthetic()) {
                    continue;
                }
                try {
                    // The destination is resolved first, so a Decoration marked with @Category
                    // goes into that category.
                    Section destination = destination(field, target, allowCategories);
                    // Decorations are matched by exact field type; their value is added as is and
                    // they get no key.
                    if (field.getType() == Decoration.class) {
                        Object decoration = get(field, instance);
                        if (decoration == null) {
                            throw new IllegalArgumentException("the Decoration field has no value. Fix: initialize it, e.g. = Decoration.separator()");
                        }
                        destination.addDecoration((Decoration) decoration);
                        continue;
                    }
                    // The key is checked for both sub-sections and options, so a bad @Key on a
                    // section field is also reported.
                    String key = key(field);
                    // The field's own class, not the field, must carry the Section annotation for
                    // the field to become a sub-section.
                    if (field.getType().isAnnotationPresent(fr.obrozo.confee.api.annotation.Section.class)) {
                        addSubSection(field, instance, destination, key);
                    } else {
                        destination.add(option(field, instance, key));
                    }
                } catch (RuntimeException e) {
                    // The location uses the declaring class's simple name, for example
                    // "Sounds.volume" for a field in a nested section class.
                    String where = field.getDeclaringClass().getSimpleName() + "." + field.getName();
                    if (strict) {
                        errors.add(where + ": " + e.getMessage());
                    } else {
                        ConfeeLog.warn("Ignoring config field {}: {}", rootClass + "/" + where, e.getMessage());
                    }
                }
            }
        }

        /** Resolves the section that receives the field: the root/section itself or its {@link Category}. */
        private Section destination(Field field, Section target, boolean allowCategories) {
            // With no @Category, the field stays in the section being walked.
            Category category = field.getAnnotation(Category.class);
            if (category == null) {
                return target;
            }
            if (!allowCategories) {
                throw new IllegalArgumentException("@Category is only allowed in the @Config class, not in a @Section");
            }
            String key = category.value();
            // Category keys follow the same rule as option keys: not blank and no '.'.
            if (key.isBlank() || key.contains(".")) {
                throw new IllegalArgumentException("invalid category key '" + key + "'. Fix: a non-empty key without '.'");
            }
            // Fields that name the same category share one Section: the first one creates it with
            // target.add, and later ones find it. A key already used by an option is an error.
            Section section = target.find(key).map(node -> {
                if (node instanceof Section existing) {
                    return existing;
                }
                throw new IllegalArgumentException("category '" + key + "' has the same key as an option. Fix: rename one of them");
            }).orElseGet(() -> target.add(new Section(key, null, null)));
            // The first non-blank icon sets the category icon. Repeating the same icon is
            // accepted, but a different second icon is an error.
            if (!category.icon().isBlank()) {
                if (section.icon() != null && !section.icon().equals(category.icon())) {
                    throw new IllegalArgumentException("category '" + key + "' has two icons ('"
                        + section.icon() + "' and '" + category.icon() + "'). Fix: set icon on one field only");
                }
                section.setIcon(category.icon());
            }
            return section;
        }

        private void addSubSection(Field field, Object instance, Section destination, String key) {
            // A null nested field is filled with a new instance and written back, so the nested
            // stores and the live object refer to the same nested object.
            Object nested = get(field, instance);
            if (nested == null) {
                nested = instantiate(field.getType());
                set(field, instance, nested);
            }
            // The comment comes from the field's @Comment, or from the section class's @Comment if
            // the field has none.
            Section section = destination.add(new Section(key, text(field.getAnnotation(Name.class)),
                comment(field, field.getType())));
            // An @Icon on the field takes precedence over one on the section class.
            Icon icon = field.getAnnotation(Icon.class);
            if (icon == null) {
                icon = field.getType().getAnnotation(Icon.class);
            }
            if (icon != null) {
                section.setIcon(icon.value());
            }
            // @Preview follows the same precedence: the field first, then the section class.
            Preview sectionPreview = field.getAnnotation(Preview.class);
            if (sectionPreview == null) {
                sectionPreview = field.getType().getAnnotation(Preview.class);
            }
            if (sectionPreview != null) {
                section.setPreview(AnnotationConfigs.preview(sectionPreview));
            }
            // Recurses over the nested object with allowCategories false, so @Category inside a
            // section is reported as an error.
            walk(field.getType(), nested, section, false);
        }

        private static String key(Field field) {
            // @Key replaces the field name as the option key, and the same non-blank, no-'.' rule
            // applies either way.
            Key key = field.getAnnotation(Key.class);
            String value = key == null ? field.getName() : key.value();
            if (value.isBlank() || value.contains(".")) {
                throw new IllegalArgumentException("invalid key '" + value + "'. Fix: a non-empty @Key without '.'");
            }
            return value;
        }

        @Nullable
        private static String comment(Field field, @Nullable Class<?> sectionType) {
            // sectionType is null for plain options, so only the field's own @Comment counts
            // there.
            Comment comment = field.getAnnotation(Comment.class);
            if (comment == null && sectionType != null) {
                comment = sectionType.getAnnotation(Comment.class);
            }
            return comment == null ? null : comment.value();
        }

        @Nullable
        private static String text(@Nullable Name name) {
            return name == null ? null : name.value();
        }
    }

    /**
     * Picks the OptionType from the field's declared class, chooses a matching store, reads the
     * default through it, then applies each annotation to the builder. Any violation throws
     * IllegalArgumentException, which the walker records.
     */
    private static Option<?> option(Field field, Object instance, String key) {
        Class<?> type = field.getType();
        Class<? extends Enum<?>> enumClass = null;
        OptionType elementType = null;
        boolean identifier = false;
        boolean enumSet = false;
        Class<?> objectClass = null;

        // @Color is checked before the type dispatch, and only on int or Integer fields.
        Color color = field.getAnnotation(Color.class);
        if (color != null && type != int.class && type != Integer.class) {
            throw new IllegalArgumentException("@Color is only allowed on int fields");
        }
        OptionType optionType;
        if (type == boolean.class || type == Boolean.class) {
            optionType = OptionType.BOOLEAN;
        } else if (type == int.class || type == Integer.class) {
            // With @Color, an int field becomes COLOR instead of INT.
            optionType = color != null ? OptionType.COLOR : OptionType.INT;
        } else if (type == long.class || type == Long.class) {
            optionType = OptionType.LONG;
        } else if (type == float.class || type == Float.class) {
            optionType = OptionType.FLOAT;
        } else if (type == double.class || type == Double.class) {
            optionType = OptionType.DOUBLE;
        } else if (type == String.class) {
            optionType = OptionType.STRING;
        } else if (type.isEnum()) {
            optionType = OptionType.ENUM;
            enumClass = (Class<? extends Enum<?>>) type;
        } else if (type == List.class) {
            Class<?> element = typeArgument(field, 0);
            if (element.isAnnotationPresent(fr.obrozo.confee.api.annotation.Section.class)) {
                optionType = OptionType.OBJECT_LIST;
                objectClass = element;
            } else if (element.isEnum()) {
                optionType = OptionType.LIST;
                elementType = OptionType.ENUM;
                enumClass = (Class<? extends Enum<?>>) element;
            } else {
                optionType = OptionType.LIST;
                elementType = listElementType(field);
            }
        } else if (type == Set.class || type == EnumSet.class) {
            Class<?> element = typeArgument(field, 0);
            if (!element.isEnum()) {
                throw new IllegalArgumentException("a Set must hold enum values (check boxes). Fix: use List<"
                    + element.getSimpleName() + "> for a list");
            }
            optionType = OptionType.LIST;
            elementType = OptionType.ENUM;
            enumClass = (Class<? extends Enum<?>>) element;
            enumSet = true;
        } else if (type == Map.class) {
            // Map keys must be exactly String, and values must be an enum or one of the
            // LIST_ELEMENTS types. For example, Map<String, Integer> gives MAP with INT elements.
            if (typeArgument(field, 0) != String.class) {
                throw new IllegalArgumentException("map keys must be String");
            }
            Class<?> value = typeArgument(field, 1);
            optionType = OptionType.MAP;
            if (value.isEnum()) {
                elementType = OptionType.ENUM;
                enumClass = (Class<? extends Enum<?>>) value;
            } else {
                elementType = LIST_ELEMENTS.get(value);
                if (elementType == null) {
                    throw new IllegalArgumentException("unsupported map value type " + value.getName());
                }
            }
        } else if (type.getName().equals(RESOURCE_LOCATION)) {
            optionType = OptionType.IDENTIFIER;
            identifier = true;
        } else {
            throw new IllegalArgumentException("unsupported type " + type.getName()
                + ". Fix: use boolean, int, long, float, double, String, an enum, Identifier,"
                + " List, Set<Enum>, Map<String, V>, a @Section class or List<@Section class>");
        }

        // The object-list field description is computed once and shared by the store and the
        // builder.
        List<ObjectField> objectFields = objectClass == null ? null : ObjectLists.fields(objectClass);
        // Precedence of stores: Identifier, object list, enum set, then the plain field store.
        // Each one goes through the FieldStore constructor, which rejects final fields.
        ValueStore store = identifier
            ? new IdentifierFieldStore(field, instance)
            : objectClass != null
            ? new ObjectListFieldStore(field, instance, objectClass, objectFields)
            : enumSet
            ? new EnumSetFieldStore(field, instance, enumClass)
            : new FieldStore(field, instance);
        // The default is read through the store, so it is already converted: an Identifier becomes
        // text, an EnumSet becomes a sorted list, and an object list becomes maps.
        Object initial = store.get();
        // A null field value is rejected, because the initial value is the option's default.
        if (initial == null) {
            throw new IllegalArgumentException("the field has no initial value (it is the default value)");
        }
        if (optionType == OptionType.LIST) {
            // List.copyOf makes an unmodifiable snapshot, so later changes to the live field do
            // not change the default. A null element makes it throw NullPointerException, which
            // the walker reports like any other field error.
            initial = List.copyOf((Collection<?>) initial);
        }
        if (optionType == OptionType.MAP) {
            // The map default is a LinkedHashMap copy, so it keeps the field map's iteration order
            // and cannot be modified.
            initial = Collections.unmodifiableMap(new LinkedHashMap<>((Map<?, ?>) initial));
        }

        Option.Builder builder = Option.builder(key, optionType)
            .defaultValue(initial)
            .store(store)
            .displayName(Walker.text(field.getAnnotation(Name.class)))
            .comment(Walker.comment(field, null))
            .requiresRestart(field.isAnnotationPresent(RequiresRestart.class))
            .hidden(field.isAnnotationPresent(Hidden.class));
        if (enumClass != null) {
            builder.enumClass(enumClass);
        }
        if (elementType != null) {
            builder.elementType(elementType);
        }
        // Enum sets ask for check boxes. widgetHint is called again further down for @Slider,
        // @Multiline, @Stepper and @Keybind, in that order.
        if (enumSet) {
            builder.widgetHint(WidgetHint.CHECKBOXES);
        }
        Range range = field.getAnnotation(Range.class);
        if (range != null) {
            // An infinite min or max is passed as null. For example, a range with min 0 and an
            // infinite max gives (0.0, null).
            builder.range(Double.isInfinite(range.min()) ? null : range.min(),
                Double.isInfinite(range.max()) ? null : range.max());
        }
        Slider slider = field.getAnnotation(Slider.class);
        if (slider != null) {
            builder.widgetHint(WidgetHint.SLIDER).step(slider.step());
        }
        Pattern pattern = field.getAnnotation(Pattern.class);
        if (pattern != null) {
            builder.pattern(pattern.value());
        }
        Validator modValidator = field.getAnnotation(Validator.class);
        if (modValidator != null) {
            // The validator class is instantiated now, once, when the config is built.
            // OnFileError.KEEP sets keepRefused.
            builder.modValidator(instantiate(modValidator.value()));
            if (modValidator.onFileError() == OnFileError.KEEP) {
                builder.keepRefused(true);
            }
        }
        ItemStack stack = field.getAnnotation(ItemStack.class);
        if (stack != null) {
            // The List<String> test looks at the declared generic argument and requires it to be
            // exactly String.
            boolean stringList = field.getType() == List.class
                && field.getGenericType() instanceof ParameterizedType parameterized
                && parameterized.getActualTypeArguments()[0] == String.class;
            if (field.getType() != String.class && !stringList) {
                throw new IllegalArgumentException("@ItemStack needs a String or a List<String> field");
            }
            // maxCount accepts -1, 0 or any positive value; -2 or lower is rejected.
            if (stack.maxCount() < -1) {
                throw new IllegalArgumentException("@ItemStack(maxCount) must be -1 (no limit), 0 (stack size) or positive");
            }
            builder.itemStack(new Option.StackSpec(stack.count(), stack.components(), stack.maxCount()));
            if (stack.onFileError() == OnFileError.KEEP) builder.keepRefused(true);
        }
        MaxLength maxLength = field.getAnnotation(MaxLength.class);
        if (maxLength != null) {
            // Zero or a negative @MaxLength is rejected.
            if (maxLength.value() <= 0) {
                throw new IllegalArgumentException("@MaxLength must be positive");
            }
            builder.maxLength(maxLength.value());
        }
        if (color != null) {
            builder.colorAlpha(color.alpha());
        }
        if (objectFields != null) {
            builder.objectFields(objectFields);
        }
        EnabledIf enabledIf = field.getAnnotation(EnabledIf.class);
        if (enabledIf != null) {
            builder.enabledIf(enabledIf.value());
        }
        VisibleIf visibleIf = field.getAnnotation(VisibleIf.class);
        if (visibleIf != null) {
            builder.visibleIf(visibleIf.value());
        }
        Unit unit = field.getAnnotation(Unit.class);
        if (unit != null) {
            builder.unit(unit.value());
        }
        if (field.isAnnotationPresent(AllowDuplicates.class)) builder.allowDuplicates(true);
        Size size = field.getAnnotation(Size.class);
        if (size != null) {
            builder.size(size.min(), size.max());
        }
        if (field.isAnnotationPresent(Reorderable.class)) builder.reorderable(true);
        if (field.isAnnotationPresent(Sorted.class)) builder.sorted(true);
        if (field.isAnnotationPresent(IgnoreCase.class)) builder.ignoreCase(true);
        if (field.isAnnotationPresent(Multiline.class)) {
            builder.widgetHint(WidgetHint.MULTILINE);
        }
        Registry registry = field.getAnnotation(Registry.class);
        // Collects the name of every registry annotation present, so that conflicting ones can be
        // reported together.
        List<String> registries = new ArrayList<>();
        boolean tags = false;
        if (registry != null) {
            registries.add("@Registry");
            builder.registry(registry.value());
            tags = registry.tags();
        }
        // Each shortcut sets its registry and filters as it is found. If more than one registry
        // annotation is present, the check below throws before any of them takes effect.
        for (Map.Entry<Class<? extends Annotation>, String> shortcut : REGISTRY_SHORTCUTS.entrySet()) {
            Annotation annotation = field.getAnnotation(shortcut.getKey());
            if (annotation != null) {
                registries.add("@" + shortcut.getKey().getSimpleName());
                builder.registry(shortcut.getValue());
                // tags is ORed, so any annotation that allows tags turns it on. A shortcut
                // annotation without a tags() method adds false.
                tags |= shortcutTags(annotation);
                builder.filters(shortcutFilters(annotation));
            }
        }
        if (registries.size() > 1) {
            // The message lists every annotation found, for example "@Registry, @Item cannot be
            // used together"; their order follows the map's iteration order.
            throw new IllegalArgumentException(String.join(", ", registries) + " cannot be used together. Fix: keep one");
        }
        if (tags) {
            // Tags are refused on Identifier fields, because the value is parsed into an
            // Identifier on write.
            if (identifier) {
                throw new IllegalArgumentException("tags (#namespace:path) do not fit in a Identifier. Fix: use a String or List<String> field");
            }
            builder.allowTags(true);
        }
        Picker picker = field.getAnnotation(Picker.class);
        if (picker != null) {
            builder.pickerStyles(List.of(picker.styles()));
            builder.pickerDefault(picker.defaultStyle());
        }
        Preview preview = field.getAnnotation(Preview.class);
        if (preview != null) {
            builder.preview(preview(preview));
        }
        Description description = field.getAnnotation(Description.class);
        if (description != null) {
            builder.description(description.value());
        }
        Suggestions suggestions = field.getAnnotation(Suggestions.class);
        if (suggestions != null) {
            // The provider and the source list both come from the same @Suggestions annotation.
            builder.suggestions(suggestions(suggestions));
            builder.suggestionSources(List.of(suggestions.sources()));
        }
        Stepper stepper = field.getAnnotation(Stepper.class);
        if (stepper != null) {
            // This check runs after the slider hint has been applied, so the combination of the
            // two is rejected here.
            if (slider != null) {
                throw new IllegalArgumentException("@Slider and @Stepper cannot be used together");
            }
            builder.widgetHint(WidgetHint.STEPPER).step(stepper.step());
        }
        if (field.isAnnotationPresent(Keybind.class)) {
            builder.widgetHint(WidgetHint.KEYBIND);
        }
        Widget widget = field.getAnnotation(Widget.class);
        if (widget != null) {
            Class<?> widgetClass = widget.value();
            // The supplier instantiates a new widget object each time it is called.
            builder.widgetFactory(() -> instantiate(widgetClass));
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static List<Enum<?>> shortcutFilters(Annotation annotation) {
        try {
            Object only = annotation.annotationType().getMethod("only").invoke(annotation);
            List<Enum<?>> out = new ArrayList<>();
            for (Object filter : (Object[]) only) {
                out.add((Enum<?>) filter);
            }
            return out;
        } catch (ReflectiveOperationException e) {
            return List.of();
        }
    }

    /** Reads the {@code tags()} flag of a registry-shortcut annotation; false when it has none. */
    private static boolean shortcutTags(Annotation annotation) {
        try {
            // The cast expects tags() to return a boolean.
            return (boolean) annotation.annotationType().getMethod("tags").invoke(annotation);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** Combines the fixed values and the dynamic provider (instantiated on first use). */
    static SuggestionProvider suggestions(Suggestions annotation) {
        List<String> fixed = List.of(annotation.value());
        Class<? extends SuggestionProvider> providerClass = annotation.provider();
        // SuggestionProvider.class itself is the marker for "no provider", and then only the fixed
        // values are returned.
        if (providerClass == SuggestionProvider.class) {
            return () -> fixed;
        }
        // The one-element array holds the lazily created provider for the anonymous class. It is
        // created on the first call to suggestions() or needsWorld() and reused afterwards.
        SuggestionProvider[] provider = new SuggestionProvider[1];
        return new SuggestionProvider() {

            private SuggestionProvider provider() {
                if (provider[0] == null) {
                    provider[0] = instantiate(providerClass);
                }
                return provider[0];
            }

            @Override
            public Collection<String> suggestions() {
                // Fixed values come first, then the provider's, with duplicates kept. For example,
                // fixed ["a"] and a provider giving ["a","b"] yield ["a","a","b"].
                List<String> all = new ArrayList<>(fixed);
                all.addAll(provider().suggestions());
                return all;
            }

            @Override
            public boolean needsWorld() {
                return provider().needsWorld();
            }
        };
    }

    /** Builds the preview from the annotation ({@code renderer} instantiated on demand if set). */
    @Nullable
    static fr.obrozo.confee.api.Preview preview(Preview annotation) {
        Class<? extends PreviewRenderer> rendererClass = annotation.renderer();
        // PreviewRenderer.class itself means no renderer. When a renderer is set, the supplier
        // instantiates a new one on each call.
        boolean hasRenderer = rendererClass != PreviewRenderer.class;
        return fr.obrozo.confee.api.Preview.of(
            annotation.image(),
            annotation.text(),
            hasRenderer ? () -> instantiate(rendererClass) : null);
    }

    /** Generic type argument {@code index} of a parameterized field (e.g. {@code Map<String, …>}). */
    private static Class<?> typeArgument(Field field, int index) {
        // Needs a parameterized type whose argument at index is a plain class. A wildcard or a
        // nested generic such as List<List<String>> fails. For example, Map<String, Integer> at
        // index 1 gives Integer.class.
        Type generic = field.getGenericType();
        if (generic instanceof ParameterizedType parameterized
            && parameterized.getActualTypeArguments()[index] instanceof Class<?> argument) {
            return argument;
        }
        throw new IllegalArgumentException("the field must declare its type arguments, e.g. List<String> or Map<String, Integer>");
    }

    /** Element type declared by a {@link List} field (e.g. {@code List<String>} → STRING). */
    private static OptionType listElementType(Field field) {
        // Unlike typeArgument, this also requires the element type to be in LIST_ELEMENTS.
        Type generic = field.getGenericType();
        if (generic instanceof ParameterizedType parameterized
            && parameterized.getActualTypeArguments()[0] instanceof Class<?> element) {
            OptionType type = LIST_ELEMENTS.get(element);
            if (type != null) {
                return type;
            }
            throw new IllegalArgumentException("unsupported list element type " + element.getName()
                + " (use String, Integer, Long, Float, Double or Boolean)");
        }
        throw new IllegalArgumentException("a List field must declare its element type, e.g. List<String>");
    }

    @Nullable
    private static Object get(Field field, Object instance) {
        try {
            // setAccessible lets reads succeed even when the field's class is not public. An
            // access failure becomes an unchecked IllegalStateException.
            field.setAccessible(true);
            return field.get(instance);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot read field " + field.getName(), e);
        }
    }

    private static void set(Field field, Object instance, Object value) {
        try {
            // Writes go through the same accessibility handling as reads, and failures are wrapped
            // the same way.
            field.setAccessible(true);
            field.set(instance, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot write field " + field.getName(), e);
        }
    }

    /** Reflective store; {@link List} and {@link Map} values are copied when written. */
    private static class FieldStore implements ValueStore<Object> {

        final Field field;
        final Object instance;

        FieldStore(Field field, Object instance) {
            // Final fields are rejected here, so every store, including the subclasses, refuses
            // them.
            if (Modifier.isFinal(field.getModifiers())) {
                throw new IllegalArgumentException("config fields cannot be final");
            }
            this.field = field;
            this.instance = instance;
        }

        @Override
        public Object get() {
            return AnnotationConfigs.get(field, instance);
        }

        @Override
        public void set(Object value) {
            // A List value is stored as a new ArrayList and a Map value as a new LinkedHashMap.
            // The field therefore holds a mutable copy and is not tied to the caller's collection,
            // for example the unmodifiable default.
            Object copy = value instanceof List<?> list ? new ArrayList<>(list)
                : value instanceof Map<?, ?> map ? new LinkedHashMap<>(map)
                : value;
            AnnotationConfigs.set(field, instance, copy);
        }
    }

    /** Keeps the field as an {@link EnumSet} and exposes it as a list sorted by ordinal (check boxes). */
    private static final class EnumSetFieldStore extends FieldStore {

        /**
         * A raw Class is kept so that it can be passed to EnumSet.noneOf in set.
         */
        private final Class enumClass;

        @SuppressWarnings({"unchecked", "rawtypes"})
        EnumSetFieldStore(Field field, Object instance, Class<? extends Enum<?>> enumClass) {
            super(field, instance);
            this.enumClass = enumClass;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object get() {
            Object value = super.get();
            // Returns an unmodifiable list ordered by ordinal. For example, {C, A}, with A
            // declared first, gives [A, C].
            return value == null ? null : ((Collection<Enum>) value).stream()
                .sorted(Comparator.comparingInt(Enum::ordinal)).toList();
        }

        @Override
        public void set(Object value) {
            // Rebuilds an EnumSet from the list, so duplicates collapse and the field always
            // receives an EnumSet, even when it is declared as Set.
            EnumSet set = EnumSet.noneOf(enumClass);
            set.addAll((List) value);
            AnnotationConfigs.set(field, instance, set);
        }
    }

    /** Keeps the field as a {@code List<@Section>} and exposes it as a list of maps (UI). */
    private static final class ObjectListFieldStore extends FieldStore {

        private final Class<?> elementClass;
        private final List<ObjectField> fields;

        ObjectListFieldStore(Field field, Object instance, Class<?> elementClass, List<ObjectField> fields) {
            super(field, instance);
            this.elementClass = elementClass;
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object get() {
            Object value = super.get();
            // Each element object is converted to a map using the shared field descriptions.
            return value == null ? null : ObjectLists.toMaps((List) value, fields);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void set(Object value) {
            // The incoming list of maps is converted back into new instances of the element class
            // before it is written.
            AnnotationConfigs.set(field, instance, ObjectLists.toObjects((List) value, elementClass));
        }
    }

    /** Keeps the field as an {@link Identifier} and exposes it as {@code namespace:path} text. */
    private static final class IdentifierFieldStore extends FieldStore {

        IdentifierFieldStore(Field field, Object instance) {
            super(field, instance);
        }

        @Override
        public Object get() {
            Object value = super.get();
            // The Identifier's toString gives the namespace:path text that the option works with.
            return value == null ? null : value.toString();
        }

        @Override
        public void set(Object value) {
            // The value must be a String. Since the parsed Identifier is neither a List nor a Map,
            // FieldStore.set writes it unchanged.
            super.set(Identifier.parse((String) value));
        }
    }
}
