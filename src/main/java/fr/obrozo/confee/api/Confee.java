package fr.obrozo.confee.api;

import fr.obrozo.confee.api.builder.ConfigBuilder;
import fr.obrozo.confee.core.AnnotationConfigs;
import fr.obrozo.confee.core.ConfeeEnvironment;
import fr.obrozo.confee.core.ConfeeRegistry;
import fr.obrozo.confee.core.ConfigHandle;
import fr.obrozo.confee.core.DevReport;
import fr.obrozo.confee.external.ExternalFiles;

import java.nio.file.Path;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/** Façade statique de l'API. */
public final class Confee {

    private Confee() {}

    /** Enregistre et charge une config annotée ; rapport détaillé en développement. */
    public static <T> ConfeeConfig<T> register(final Class<T> configClass) {
        // The handle is registered before it loads, and the development report reads the schema of
        // the loaded handle.
        final ConfigHandle<T> handle = AnnotationConfigs.create(configClass);
        ConfeeRegistry.register(handle);
        handle.load();
        // The detailed report only runs in a development environment and has no effect on the
        // returned handle.
        if (ConfeeEnvironment.current().development()) {
            DevReport.log(handle.schema(), configClass.getClassLoader());
        }
        return handle;
    }

    public static ConfigBuilder builder(final String modId) {
        return ConfigBuilder.create(modId);
    }

    /** Associe un fichier de config externe à un mod. */
    public static void registerExternalFile(final String modId, final Path path) {
        ExternalFiles.register(modId, path);
    }

    /** Handle d’une config déjà enregistrée (classe annotée ou builder), ou vide. {@code null} = config par défaut. */
    public static Optional<ConfeeConfig<?>> get(final String modId, @Nullable final String name) {
        // The cast only widens the handle type. A null name selects the default config.
        return ConfeeRegistry.get(modId, name).map(h -> (ConfeeConfig<?>) h);
    }
}
