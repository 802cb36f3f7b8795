package fr.obrozo.confee.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import fr.obrozo.confee.ui.ConfeeScreens;

/** Mod Menu integration: Confee's own screen and the ones it provides for other mods. */
public final class ConfeeModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Confee's own entry in Mod Menu opens its editor for the "confee" id.
        return parent -> ConfeeScreens.forMod(parent, "confee");
    }

    /** Provides Confee's editor for every mod it has a screen for, except Confee itself. */
    @Override
    public java.util.Map<String, ConfigScreenFactory<?>> getProvidedConfigScreenFactories() {
        java.util.Map<String, ConfigScreenFactory<?>> factories = new java.util.LinkedHashMap<>();
        for (String modId : ConfeeScreens.modsWithScreens()) {
            // Confee's own screen already comes from getModConfigScreenFactory.
            if (modId.equals("confee")) continue;
            // Each factory captures its own modId and opens that mod's editor.
            factories.put(modId, parent -> ConfeeScreens.forMod(parent, modId));
        }
        return factories;
    }
}
