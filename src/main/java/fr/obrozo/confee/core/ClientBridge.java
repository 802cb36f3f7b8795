package fr.obrozo.confee.core;

import java.util.function.BiFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Lets common code reach config screens, which only exist on the client. The client side
 * installs a factory with {@link #setScreenFactory}.
 */
public final class ClientBridge {

    @Nullable
    private static volatile BiFunction<ConfigHandle<?>, Object, Object> screenFactory;

    private ClientBridge() {
    }

    public static void setScreenFactory(BiFunction<ConfigHandle<?>, Object, Object> factory) {
        screenFactory = factory;
    }

    /** Creates the screen of a handle. Client only. */
    public static Object createScreen(ConfigHandle<?> handle, Object parent) {
        // Read the volatile field once, so the null check and the call use the same factory even
        // if another thread replaces it in between.
        BiFunction<ConfigHandle<?>, Object, Object> factory = screenFactory;
        if (factory == null) {
            throw new IllegalStateException("[Confee] Config screens only exist on the client");
        }
        return factory.apply(handle, parent);
    }
}
