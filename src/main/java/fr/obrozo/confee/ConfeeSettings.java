/*
 * Declares Confee's own client-side settings and exposes them through null-tolerant static
 * accessors. register builds the config in one pass: it creates each value, stores it in a static
 * field, links two list options to pseudo-registries backed by mod-discovery suppliers, then
 * builds the config. Until register has run, every field is null. Each reader then falls back to a
 * default: true, empty, or null. The hidden pickerStyles list holds "registry=STYLE" strings that
 * the two picker-style methods read and rewrite, and every rewrite saves the config at once.
 */
package fr.obrozo.confee;

import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.ConfeeConfig;
import fr.obrozo.confee.api.ConfigScope;
import fr.obrozo.confee.api.ConfigValue;
import fr.obrozo.confee.api.PickerStyle;
import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.core.PseudoRegistries;
import fr.obrozo.confee.external.ExternalFiles;
import fr.obrozo.confee.platform.Services;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Réglages propres à Confee, enregistrés sous le nom « confee ». */
public final class ConfeeSettings {

    /**
     * Coffee — accent mocha chaud, texte crème.
     */
    private static final Theme COFFEE = Theme.builder()
        .accent(0xFF8F5628)
        .panelBg(0xFF33302E)
        .panelBgDeep(0xFF201E1D)
        .buttonFace(0xFFD6D2CE)
        .buttonFaceHover(0xFFEAE6E2)
        .buttonShadow(0xFF5C5754)
        .outline(0xFF1F1D1C)
        .textOnDark(0xFFFBF8F5)
        .textOnLight(0xFF221F1D)
        .textDisabled(0xFF75706C)
        .toggleOffTrack(0xFF8F8A86)
        .titleBarBg(0xFFE9E6E3)
        .titleBarText(0xFF221F1D)
        .build();

    /**
     * Null until register runs; each accessor below checks for this and returns a default instead.
     */
    private static ConfigValue<Boolean> injectConfigButtons;
    private static ConfigValue<Boolean> backupExternalFiles;
    private static ConfigValue<List<String>> fileMappings;
    private static ConfigValue<List<String>> ignoredMods;
    private static ConfigValue<List<String>> forceConfeeEditor;
    private static ConfigValue<List<String>> pickerStyles;
    /**
     * Set only at the end of register; rememberPickerStyle saves through it only once it exists.
     */
    @Nullable
    private static ConfeeConfig<Void> config;

    private ConfeeSettings() {
    }

    /**
     * The value fields are assigned before b.build(), so all of them, including pickerStyles, are
     * filled by the time config is set and returned.
     */
    static ConfeeConfig<Void> register() {
        var b = Confee.builder("confee")
            .scope(ConfigScope.CLIENT)
            .theme(COFFEE);

        var general = b.category("general");
        injectConfigButtons = general
            .bool("injectConfigButtons", true)
            .comment("Add a Config button to mods that have none (universal editor)")
            .requiresRestart()
            .build();
        backupExternalFiles = general
            .bool("backupExternalFiles", true)
            .comment("Keep a copy of the original file before Confee changes it for the first time")
            .build();

        var external = b.category("external");
        fileMappings = external
            .list("fileMappings", String.class, List.of())
            .comment("Manual mod -> file mappings, one per entry: \"modid=path\" (path relative to config/)")
            .build();
        ignoredMods = external
            .list("ignoredMods", String.class, List.of())
            .comment("Mods ignored by the universal editor")
            .requiresRestart()
            .registry("confee:editable_mod")
            .build();
        forceConfeeEditor = external
            .list("forceConfeeEditor", String.class, List.of())
            .comment("Mods whose own config screen is replaced by the Confee editor (their config files must be found)")
            .registry("confee:replaceable_mod")
            .build();

        // Pseudo-registries pour les pickers guidés des listes ci-dessus
        PseudoRegistries.register("confee:replaceable_mod", ConfeeSettings::forceableMods);
        // Both IDs repeat the strings given to registry() on ignoredMods and forceConfeeEditor.
        // The suppliers are method references, so the mod lists are worked out each time they are
        // called, not here.
        PseudoRegistries.register("confee:editable_mod", ConfeeSettings::editableMods);

        // Added to the general category after the external one was built. Entries look like
        // "confee:editable_mod=GRID".
        pickerStyles = general
            .list("pickerStyles", String.class, List.of())
            .hidden()
            .comment("Last picker style (GRID, LIST, DETAILED) chosen for each kind of ID, \"registry=STYLE\"")
            .build();

        config = b.build();

        return config;
    }

    /**
     * Dernier style de picker choisi pour ce type d'ID (clé = ID du registre), ou
     * {@code null} tant que le joueur n'a rien changé — {@code AUTO} n'est jamais remémorisé.
     */
    @Nullable
    public static PickerStyle rememberedPickerStyle(final String registry) {
        // Before register there is nothing to read, so no style is remembered.
        if (pickerStyles == null) {
            return null;
        }
        for (final String entry : pickerStyles.get()) {
            // Matching on the prefix plus "=" keeps "a:b" from matching "a:bc=GRID". Only the
            // first matching entry counts.
            if (entry.startsWith(registry + "=")) {
                try {
                    // For registry "x:y" and entry "x:y= LIST", the substring after length+1 is "
                    // LIST", which trims to LIST. An unknown name throws, and the method returns
                    // null without looking at later entries.
                    final PickerStyle style = PickerStyle.valueOf(entry.substring(registry.length() + 1).trim());
                    // A stored AUTO reads back as "nothing remembered".
                    return style == PickerStyle.AUTO ? null : style;
                } catch (final IllegalArgumentException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    public static void rememberPickerStyle(final String registry, final PickerStyle style) {
        // Skips the write when the style is unchanged. Because the read never returns AUTO,
        // passing AUTO while nothing is stored still writes an entry, and that entry later reads
        // back as null.
        if (pickerStyles == null || style == rememberedPickerStyle(registry)) {
            return;
        }
        // Rebuilds the list without any entry for this registry and then appends the new one. Each
        // registry ends up with a single entry, placed last.
        final java.util.List<String> entries = new java.util.ArrayList<>();
        for (final String entry : pickerStyles.get()) {
            if (!entry.startsWith(registry + "=")) {
                entries.add(entry);
            }
        }
        entries.add(registry + "=" + style.name());
        // Stores an unmodifiable copy rather than the working list.
        pickerStyles.set(java.util.List.copyOf(entries));
        // persistance immédiate
        if (config != null) {
            // Writes the whole config, not just this value.
            config.save();
        }
    }

    public static boolean injectConfigButtons() {
        // Before register this returns true, the same as the option's declared default.
        return injectConfigButtons == null || injectConfigButtons.get();
    }

    public static boolean backupExternalFiles() {
        return backupExternalFiles == null || backupExternalFiles.get();
    }

    /** Correspondances manuelles mod → fichiers de config, depuis {@code confee.toml}. */
    public static java.util.Map<String, java.util.List<String>> fileMappings() {
        // LinkedHashMap keeps keys in entry order. Entries "m=a.toml" and "m = b/c.json" give
        // {m=[a.toml, b/c.json]}, so one mod can map to several paths.
        final java.util.Map<String, java.util.List<String>> out = new java.util.LinkedHashMap<>();
        if (fileMappings == null) {
            return out;
        }
        for (final String entry : fileMappings.get()) {
            final int eq = entry.indexOf('=');
            // Rejects entries with no '=' (eq is -1), a leading '=' (eq is 0), or a trailing '='.
            // Each rejected entry is logged and skipped.
            if (eq <= 0 || eq == entry.length() - 1) {
                ConfeeLog.warn("confee.toml: ignoring file mapping '{}' (expected modid=path)", entry);
                continue;
            }
            out.computeIfAbsent(entry.substring(0, eq).trim(), k -> new java.util.ArrayList<>())
                .add(entry.substring(eq + 1).trim());
        }
        return out;
    }

    /** L'éditeur Confee remplace-t-il le « Config » natif de ce mod ? */
    public static boolean isConfeeEditorForced(final String modId) {
        // True only when the list names the mod, the mod is not Confee, and the mod is not also
        // ignored, so being ignored wins over being forced.
        return forceConfeeEditor != null
            && !modId.equals(ConfeeMod.MOD_ID) // jamais pour Confee lui-même
            && forceConfeeEditor.get().contains(modId)
            && !ignoredMods().contains(modId);
    }

    /**
     * Mods éditables : fichiers externes découverts, configs loader, mods ignorés
     * explicitement (même sans fichier — pour pouvoir les réinclure).
     */
    private static java.util.Collection<String> editableMods() {
        // A TreeSet keeps the offered IDs sorted and free of duplicates.
        final java.util.Set<String> out = new java.util.TreeSet<>(ExternalFiles.discoverAll().keySet());
        out.addAll(Services.PLATFORM.getLoaderConfigModIds());
        for (final String modId : ignoredMods()) {
            // An ignored mod is offered only if it is loaded, even when no file was found for it,
            // so it can be taken off the ignore list again.
            if (Services.PLATFORM.isModLoaded(modId)) {
                out.add(modId);
            }
        }
        out.remove(ConfeeMod.MOD_ID);    // Confee lui-même n'est pas proposé
        return out;
    }

    /**
     * Mods REMPLAÇABLES = ceux qui déclarent un écran de config natif ET dont on
     * sait localiser les fichiers.
     */
    private static java.util.Collection<String> forceableMods() {
        // A mod qualifies if it declares its own screen, is neither Confee nor ignored, and has
        // either discovered external files or at least one loader config.
        final java.util.Set<String> own = Services.PLATFORM.getModsWithOwnConfigScreen();
        final java.util.Set<String> out = new java.util.TreeSet<>();
        final java.util.Set<String> withFiles = ExternalFiles.discoverAll().keySet();
        final java.util.Set<String> ignored = ignoredMods();
        for (final String modId : own) {
            if (modId.equals(ConfeeMod.MOD_ID) || ignored.contains(modId)) {
                continue;
            }
            if (withFiles.contains(modId) || !Services.PLATFORM.getLoaderConfigs(modId).isEmpty()) {
                out.add(modId);
            }
        }
        return out;
    }

    /**
     * These raw handles are null until register runs.
     */
    public static ConfigValue<List<String>> fileMappingsValue() {
        return fileMappings;
    }

    public static ConfigValue<List<String>> forceConfeeEditorValue() {
        return forceConfeeEditor;
    }

    public static ConfigValue<List<String>> pickerStylesValue() {
        return pickerStyles;
    }

    public static java.util.Set<String> ignoredMods() {
        // Returns a fresh mutable copy with duplicates removed, or an empty immutable set before
        // register.
        return ignoredMods == null ? java.util.Set.of() : new java.util.LinkedHashSet<>(ignoredMods.get());
    }
}
