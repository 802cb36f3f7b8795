/*
 * Builds and logs a plain-text summary of a config schema. build walks every option under the root
 * section and counts the root's direct child sections. It then writes one padded line per option
 * with the widget it maps to and its constraints. widget and constraints read only the option's
 * own settings, with Pickers and PseudoRegistries deciding the picker part. translations then
 * loads the mod's English lang file through langKeys and lists the keys that visible options
 * without a display name lack. log wraps build so that a runtime failure becomes a warning instead
 * of reaching the caller.
 */
package fr.obrozo.confee.core;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.api.PickerStyle;
import fr.obrozo.confee.ui.ValueText;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * A summary of how an opened config shows up in the screen: one line per option
 * with its widget and its constraints, then the missing translations.
 */
public final class DevReport {

    /** How many untranslated options are listed before the rest is summarized. */
    private static final int MAX_LISTED = 12;

    /** Every quoted string followed by a colon, which matches the keys of a JSON object. */
    private static final Pattern JSON_KEY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:");

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private DevReport() {}

    /**
     * Logs the report. A report that cannot be built only logs a warning.
     */
    public static void log(ConfigSchema schema, @Nullable ClassLoader loader) {
        // A RuntimeException thrown anywhere in build, for example by one malformed option, is
        // reduced to a warning naming the schema id and the exception, so the caller goes on
        // normally.
        try {
            ConfeeLog.info("{}", build(schema, loader));
        } catch (RuntimeException e) {
            ConfeeLog.warn("Dev report of {} failed: {}", schema.id(), e.toString());
        }
    }

    /**
     * The report text: one line per option with its widget and its constraints,
     * then the translation keys the file lacks.
     */
    static String build(ConfigSchema schema, @Nullable ClassLoader loader) {
        // Options are gathered in the order forEachOption visits them, and that order is kept for
        // the report lines.
        List<Option<?>> options = new ArrayList<>();
        schema.root().forEachOption(options::add);
        // Only direct children of the root that are sections are counted, so a section nested
        // inside another section does not raise this number.
        int categories = 0;
        for (Node child : schema.root().children()) {
            if (child instanceof Section) {
                categories++;
            }
        }

        StringBuilder out = new StringBuilder();
        out.append("Dev report for ").append(schema.id()).append(" (shown in development only)\n");
        out.append("  file: ").append(schema.filePath())
                .append(" (").append(schema.format()).append(", scope ").append(schema.scope()).append(")\n");
        out.append("  ").append(options.size()).append(" option(s), ")
                .append(categories).append(" section(s)\n");

        // The column width starts at 8 and grows to the longest option path so that widgets line
        // up. For example, paths of length 5 and 11 give width 11, and the shorter one gets 6
        // spaces of padding.
        int width = 8;
        for (Option<?> option : options) {
            width = Math.max(width, option.path().length());
        }
        for (Option<?> option : options) {
            out.append("  - ").append(pad(option.path(), width)).append("  ")
                    .append(widget(option));
            // An empty constraint string means the option has none, and the bracket block is then
            // left out entirely.
            String details = constraints(option);
            if (!details.isEmpty()) {
                out.append("  [").append(details).append(']');
            }
            out.append('\n');
        }
        // translations appends its own lines ending in newlines, and stripTrailing removes the
        // last newline from the whole report.
        translations(schema, options, loader, out);
        return out.toString().stripTrailing();
    }

    /** The widget this option gets. */
    static String widget(Option<?> option) {
        // A custom widget factory is checked first, so it wins even over a hidden option.
        if (option.widgetFactory() != null) {
            return "your widget (@Widget)";
        }
        if (option.hidden()) {
            return "hidden (file only)";
        }
        return switch (option.type()) {
            case BOOLEAN -> "toggle";
            // The count comes from allowedValues when the option restricts its values, otherwise
            // from every constant of the enum class. Between 2 and 4 values become segmented
            // buttons unless the hint asks for a dropdown. For example, 3 constants with no hint
            // give "segmented buttons (3 values)", while 1 or 5 constants give a dropdown.
            case ENUM -> {
                int count = option.allowedValues() != null
                        ? option.allowedValues().size()
                        : option.enumClass().getEnumConstants().length;
                yield (count >= 2 && count <= 4 && option.widgetHint() != WidgetHint.DROPDOWN)
                        ? "segmented buttons (" + count + " values)"
                        : "dropdown (" + count + " values)";
            }
            // The checkbox hint overrides the element type. Otherwise a list bound to a registry
            // is described as IDs, e.g. "list of string IDs".
            case LIST -> option.widgetHint() == WidgetHint.CHECKBOXES
                    ? "check boxes"
                    : "list of " + lower(option.elementType())
                    + (option.registry() != null ? " IDs" : "");
            case MAP -> "key -> value editor (" + lower(option.elementType()) + " values)";
            case OBJECT_LIST -> "list of objects (" + option.objectFields().size() + " fields)";
            // The STRING hints are checked in order: multiline, then keybind, then a registry,
            // then a plain text field.
            case STRING -> option.widgetHint() == WidgetHint.MULTILINE ? "text area"
                    : option.widgetHint() == WidgetHint.KEYBIND ? "key binding"
                    : option.registry() != null ? "ID field" : "text field";
            case IDENTIFIER -> "ID field";
            case COLOR -> "color field + picker";
            // The remaining types here are INT, LONG, FLOAT and DOUBLE. A slider needs the hint
            // and both bounds. A slider hint with a missing bound falls through to the stepper
            // check and then to a number field.
            default -> option.widgetHint() == WidgetHint.SLIDER
                    && option.min() != null && option.max() != null ? "slider"
                    : option.widgetHint() == WidgetHint.STEPPER ? "stepper (- / +)"
                    : "number field";
        };
    }

    /** What the widget checks or offers on top of its type. */
    static String constraints(Option<?> option) {
        // Parts appear in this fixed order joined by ", ", and an option with no constraints
        // yields an empty string.
        List<String> parts = new ArrayList<>();
        if (option.min() != null || option.max() != null) {
            // A missing side prints as "any" through bound. For example, a min of 0 with no max
            // gives "range 0 ~ any".
            parts.add("range " + bound(option.min()) + " ~ " + bound(option.max()));
        }
        if (option.elementMin() != null || option.elementMax() != null) {
            parts.add("each value " + bound(option.elementMin())
                    + " ~ " + bound(option.elementMax()));
        }
        if (option.step() != null) {
            parts.add("step " + option.step());
        }
        if (option.pattern() != null) {
            parts.add("pattern " + option.pattern().pattern());
        }
        if (option.elementPattern() != null) {
            parts.add("each value matches " + option.elementPattern().pattern());
        }
        // A maxLength of 0 or less is treated as no limit and is not reported.
        if (option.maxLength() > 0) {
            parts.add("max " + option.maxLength() + " chars");
        }
        if (option.elementMaxLength() > 0) {
            parts.add("each value max " + option.elementMaxLength() + " chars");
        }
        // Size, duplicate, sort and reorder details apply only to lists that are not shown as
        // check boxes.
        if (option.type() == OptionType.LIST
                && option.widgetHint() != WidgetHint.CHECKBOXES) {
            // The size is reported only when it differs from the unbounded default of 0 to
            // Integer.MAX_VALUE. For example, minSize 1 with no max gives "size 1 ~ any".
            if (option.minSize() > 0 || option.maxSize() != Integer.MAX_VALUE) {
                parts.add("size " + option.minSize() + " ~ "
                        + (option.maxSize() == Integer.MAX_VALUE ? "any" : option.maxSize()));
            }
            // Exactly one duplicate wording is always added for such lists, and ignoreCase is only
            // looked at when duplicates are refused.
            parts.add(option.allowDuplicates() ? "duplicates allowed"
                    : option.ignoreCase() ? "no duplicates, any case" : "no duplicates");
            if (option.sorted()) {
                parts.add("sorted");
            }
            if (option.reorderable()) {
                parts.add("reorderable");
            }
        }
        // Mod-list sources get their own wording instead of the registry id and the tags note.
        if (option.registry() != null && PseudoRegistries.isModList(option.registry())) {
            parts.add("installed mods (logos, mod picker)");
        } else if (option.registry() != null) {
            parts.add("registry " + option.registry() + (option.allowTags() ? " + #tags" : ""));
        }
        if (!option.filters().isEmpty()) {
            List<String> names = new ArrayList<>();
            option.filters().forEach(f -> names.add(f.name()));
            parts.add("only " + String.join(" or ", names));
        }
        // hasPicker is false for a null registry, so options without a registry never get a picker
        // part.
        if (Pickers.hasPicker(option.registry())) {
            String def = Pickers.defaultStyle(option, option.registry()).name().toLowerCase(Locale.ROOT);
            List<String> others = new ArrayList<>();
            for (PickerStyle s : Pickers.allowed(option)) {
                others.add(s.name().toLowerCase(Locale.ROOT));
            }
            // The "also" list includes the default style itself. For example, with GRID and LIST
            // allowed and grid as default, the part reads "picker grid (also grid, list)"; with a
            // single allowed style it ends in " only".
            parts.add("picker " + def
                    + (others.size() > 1 ? " (also " + String.join(", ", others) + ")" : " only"));
        }
        if (option.unit() != null) {
            parts.add("unit " + option.unit());
        }
        if (option.enabledIf() != null) {
            parts.add("enabled if " + option.enabledIf());
        }
        if (option.visibleIf() != null) {
            parts.add("visible if " + option.visibleIf());
        }
        if (option.requiresRestart()) {
            parts.add("needs restart");
        }
        if (option.preview() != null) {
            parts.add("preview");
        }
        return String.join(", ", parts);
    }

    /**
     * Lists the translation keys of visible options without @Name that the mod's
     * en_us.json lacks.
     */
    private static void translations(ConfigSchema schema, List<Option<?>> options,
                                     @Nullable ClassLoader loader, StringBuilder out) {
        // The lang file is looked up as a classpath resource under the mod's own assets folder.
        String path = "assets/" + schema.modId() + "/lang/en_us.json";
        Set<String> keys = langKeys(path, loader);
        // The prefix adds the custom config name when there is one, and each expected key is this
        // prefix followed by the option path.
        String prefix = "config." + schema.modId() + "."
                + (schema.name() == null ? "" : schema.name() + ".");
        // When no lang file is found, the hint uses the first option's key as its example, or the
        // fixed "showHud" when the config has no options.
        if (keys == null) {
            out.append("  names: no ").append(path).append(", so names come from @Name or the field name")
                    .append(" (e.g. \"").append(options.isEmpty() ? "showHud" : options.get(0).key())
                    .append("\" -> \"").append(options.isEmpty() ? "Show Hud" : humanize(options.get(0).key()))
                    .append("\"). To translate: \"").append(prefix).append("<option>\" in your lang files\n");
            return;
        }
        List<String> missing = new ArrayList<>();
        for (Option<?> option : options) {
            // Hidden options and options with an explicit display name are skipped, since neither
            // shows a translated name.
            if (!option.hidden() && option.displayName() == null
                    && !keys.contains(prefix + option.path())) {
                missing.add(prefix + option.path());
            }
        }
        if (missing.isEmpty()) {
            out.append("  names: every visible option is translated or has @Name\n");
            return;
        }
        out.append("  names: ").append(missing.size()).append(" option(s) without translation nor @Name in ")
                .append(path).append(" (the field name is shown instead):\n");
        // At most MAX_LISTED keys are printed in a ready-to-paste form. For example, 15 missing
        // keys give 12 lines and then "... and 3 more".
        for (int i = 0; i < Math.min(MAX_LISTED, missing.size()); i++) {
            out.append("      \"").append(missing.get(i)).append("\": \"...\",\n");
        }
        if (missing.size() > MAX_LISTED) {
            out.append("      ... and ").append(missing.size() - MAX_LISTED).append(" more\n");
        }
    }

    /** The keys of a language file on the classpath, or null when there is none or it cannot be read. */
    private static @Nullable Set<String> langKeys(String path, @Nullable ClassLoader loader) {
        // Loaders are tried in this order: the given one, the thread's context loader, then this
        // class's loader. The first one that finds the file decides the result.
        List<ClassLoader> loaders = new ArrayList<>();
        if (loader != null) {
            loaders.add(loader);
        }
        if (Thread.currentThread().getContextClassLoader() != null) {
            loaders.add(Thread.currentThread().getContextClassLoader());
        }
        loaders.add(DevReport.class.getClassLoader());
        for (ClassLoader l : loaders) {
            // An IOException returns null right away instead of trying the next loader, so a read
            // failure looks the same as a missing file.
            try (InputStream in = l.getResourceAsStream(path)) {
                if (in == null) {
                    continue;
                }
                Set<String> keys = new HashSet<>();
                // The regex collects every quoted string followed by a colon at any nesting depth,
                // and escape sequences stay as written rather than being decoded.
                Matcher m = JSON_KEY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) {
                    keys.add(m.group(1));
                }
                return keys;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    private static String humanize(String key) {
        return ValueText.humanize(key);
    }

    /**
     * A null element type prints as "?" rather than failing.
     */
    private static String lower(@Nullable OptionType type) {
        return type == null ? "?" : type.name().toLowerCase(Locale.ROOT);
    }

    private static String bound(@Nullable Number n) {
        return n == null ? "any" : n.toString();
    }

    /**
     * A string already at or beyond the width is returned unchanged, never cut.
     */
    private static String pad(String s, int width) {
        return s.length() >= width ? s : s + " ".repeat(width - s.length());
    }
}
