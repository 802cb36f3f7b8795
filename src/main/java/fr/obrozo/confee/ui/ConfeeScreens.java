/*
 * Builds the screens that edit a mod's configuration and decides which mods are offered one.
 * Entries come from three sources: active registered handles, configs managed by the loader, and
 * raw files found on disk. The last two are only included when the button-injection setting is on,
 * or when the Confee editor is forced for that mod. forMod gathers the entries and then either
 * returns null, opens the one usable entry directly, or shows a file selection list. initClient
 * installs forConfig as the ClientBridge screen factory.
 */
package fr.obrozo.confee.ui;

import fr.obrozo.confee.ConfeeSettings;
import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.core.ClientBridge;
import fr.obrozo.confee.core.ConfeeRegistry;
import fr.obrozo.confee.core.ConfigHandle;
import fr.obrozo.confee.core.EditableConfig;
import fr.obrozo.confee.external.ExternalConfig;
import fr.obrozo.confee.external.ExternalFiles;
import fr.obrozo.confee.platform.LoaderConfig;
import fr.obrozo.confee.platform.Services;
import fr.obrozo.confee.ui.screen.ConfigScreen;
import fr.obrozo.confee.ui.screen.FileSelectScreen;
import fr.obrozo.confee.ui.screen.UnreadableFileScreen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Fabrique partagee des ecrans maison. */
public final class ConfeeScreens {

    private ConfeeScreens() {}

    /** Branche les fabriques cote client. */
    public static void initClient() {
        // The parent arrives untyped through the bridge and is cast to Screen here.
        ClientBridge.setScreenFactory((handle, parent) -> forConfig((Screen) parent, handle));
    }

    /** Mods exposes au point d'entree, dans l'ordre : declares, puis geres par le loader et fichiers bruts. */
    public static Set<String> modsWithScreens() {
        // A LinkedHashSet keeps the first insertion order and drops duplicates. A mod with both
        // declared and loader configs therefore appears once, at its declared position.
        Set<String> mods = new LinkedHashSet<>();
        for (ConfigHandle<?> handle : ConfeeRegistry.all()) {
            if (handle.isActive()) mods.add(handle.schema().modId());
        }
        // Loader-managed and raw-file mods are added only when the setting is on. Otherwise only
        // mods with an active declared handle are listed.
        if (ConfeeSettings.injectConfigButtons()) {
            mods.addAll(Services.PLATFORM.getLoaderConfigModIds());
            mods.addAll(ExternalFiles.discoverAll().keySet());
        }
        return mods;
    }

    /** Ecran principal d'un mod (null si rien d'editable), suivant la cle de reglage. */
    @Nullable
    public static Screen forMod(Screen parent, String modId) {
        return forMod(parent, modId, ConfeeSettings.injectConfigButtons());
    }

    /**
     * Editeur Confee force pour un mod, {@code null} si ce mod n'est pas force.
     */
    @Nullable
    public static Screen forcedEditor(Screen parent, String modId) {
        // Forced mods always get external sources, whatever the injection setting says.
        if (!ConfeeSettings.isConfeeEditorForced(modId)) return null;
        return forMod(parent, modId, true);
    }

    /**
     * @param includeExternal ajoute les fichiers geres par le loader et les fichiers bruts du mod
     */
    @Nullable
    private static Screen forMod(Screen parent, String modId, boolean includeExternal) {
        List<fr.obrozo.confee.ui.screen.FileSelectScreen.Entry> entries = new ArrayList<>();
        Theme theme = Theme.DEFAULT;
        for (ConfigHandle<?> handle : configs(modId)) {
            // The theme comes from the first active handle. It stays DEFAULT when the mod only has
            // loader or raw-file entries.
            if (entries.isEmpty()) theme = handle.schema().theme();
            entries.add(new fr.obrozo.confee.ui.screen.FileSelectScreen.Entry(
                    Labels.configName(handle.schema()),
                    handle.schema().filePath().getFileName().toString(),
                    Component.translatable("confee.file.source.confee"),
                    p -> new ConfigScreen(p, handle)));
        }
        if (includeExternal) {
            for (LoaderConfig external : Services.PLATFORM.getLoaderConfigs(modId)) {
                // Config non chargee : entree listee mais desactivee.
                Component reason = external.loaded() ? null
                        : Component.translatable("confee.file.server_not_loaded");
                entries.add(new fr.obrozo.confee.ui.screen.FileSelectScreen.Entry(
                        Component.literal(ValueText.humanize(external.type())),
                        external.fileName(),
                        Component.translatable("confee.file.source.forge_spec"),
                        p -> {
                            // When the session cannot be opened, the opener returns the parent p,
                            // so choosing the entry leaves the user on the list.
                            EditableConfig h = external.open();
                            return h == null ? p : new ConfigScreen(p, h);
                        }, reason));
            }
            Path configDir = Services.PLATFORM.getConfigDir();
            java.util.List<Path> files = new java.util.ArrayList<>(ExternalFiles.forMod(modId));
            // Fichiers sans nom reconnu d'abord, puis les reconnus ; par chemin dans chaque groupe.
            files.sort(java.util.Comparator.comparing(
                    (Path f) -> ExternalConfig.readableName(modId, f, configDir) != null)
                    .thenComparing(Path::toString));
            for (Path file : files) {
                // The readable name is recomputed here for the label, separately from the sort
                // key.
                String readable = ExternalConfig.readableName(modId, file, configDir);
                entries.add(new fr.obrozo.confee.ui.screen.FileSelectScreen.Entry(
                        // Sans nom reconnu : fichier principal.
                        readable == null
                                ? Component.translatable("confee.file.main")
                                : Component.literal(ValueText.humanize(readable)),
                        ExternalConfig.relativePath(file, configDir),
                        Component.translatable("confee.file.source.raw_file"),
                        p -> openExternal(p, modId, file)));
            }
        }

        // Null tells callers this mod has nothing editable.
        if (entries.isEmpty()) return null;
        // A lone enabled entry skips the list and opens straight away. A lone disabled entry still
        // goes through the list so its reason can be shown.
        if (entries.size() == 1 && entries.get(0).disabledReason() == null) {
            return entries.get(0).open().apply(parent);
        }
        return new fr.obrozo.confee.ui.screen.FileSelectScreen(parent, modId, theme, entries);
    }

    /** Fichier brut : parseable -> edition ; sinon ecran de repli. */
    public static Screen openExternal(Screen parent, String modId, Path file) {
        // Any status other than OK leads to the fallback screen instead of the editor.
        ExternalConfig config = ExternalFiles.open(modId, file);
        return config.status() == ExternalConfig.Status.OK
                ? new ConfigScreen(parent, config)
                : new fr.obrozo.confee.ui.screen.UnreadableFileScreen(parent, config);
    }

    /** Ecran d'un unique fichier. */
    public static Screen forConfig(Screen parent, ConfigHandle<?> handle) {
        return new ConfigScreen(parent, handle);
    }

    /** Fichiers actifs d'un mod. */
    private static List<ConfigHandle<?>> configs(String modId) {
        // Inactive handles are filtered out, and the registry's order is kept.
        return ConfeeRegistry.forMod(modId).stream().filter(ConfigHandle::isActive).toList();
    }

}
