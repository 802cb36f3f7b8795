/* Stand-in of Mod Menu's ModMenuApi for Confee's build and tests: only the members Confee calls. */
package com.terraformersmc.modmenu.api;

import java.util.Map;

/** The "modmenu" entrypoint of a mod. */
public interface ModMenuApi {

    /** The factory of this mod's own config screen; by default one that makes none. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }

    /** Factories this mod provides for other mods' config screens, by mod id. */
    default Map<String, ConfigScreenFactory<?>> getProvidedConfigScreenFactories() {
        return Map.of();
    }
}
