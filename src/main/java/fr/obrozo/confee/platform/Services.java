package fr.obrozo.confee.platform;

import java.util.ServiceLoader;

/** Le {@link Platform} du loader courant, trouvé par {@link ServiceLoader}. */
public final class Services {

    public static final Platform PLATFORM = load();

    private Services() {}

    private static Platform load() {
        // Common code never names a loader: each loader module lists its Platform in META-INF/services.
        return ServiceLoader.load(Platform.class, Services.class.getClassLoader()).findFirst()
            .orElseThrow(() -> new IllegalStateException("No " + Platform.class.getName() + " implementation found"));
    }
}
