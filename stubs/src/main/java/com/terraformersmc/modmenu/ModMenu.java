/*
 * Stand-in of Mod Menu's ModMenu for Confee's build, tests and example host: the config screen lookup over
 * the loaded mods' "modmenu" entrypoints (the target of Confee's mixin).
 */
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import com.terraformersmc.modmenu.config.ModMenuConfig;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

public final class ModMenu {

    private ModMenu() {}

    /**
     * The config screen of mod {@code modid} over {@code menuScreen}: the one the mod's own entrypoint makes,
     * else one another mod's entrypoint provides for it; null when there is none or the mod is hidden.
     */
    public static @Nullable Screen getConfigScreen(String modid, Screen menuScreen) {
        // Entrypoints are scanned again on every call here, whereas Mod Menu gathers the config
        // screen factories once when it starts.
        if (ModMenuConfig.HIDDEN_CONFIGS.getValue().contains(modid)) return null;
        List<EntrypointContainer<ModMenuApi>> entrypoints =
                FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class);
        for (EntrypointContainer<ModMenuApi> entrypoint : entrypoints) {
            if (!entrypoint.getProvider().getMetadata().getId().equals(modid)) continue;
            ConfigScreenFactory<?> factory = entrypoint.getEntrypoint().getModConfigScreenFactory();
            Screen screen = factory == null ? null : factory.create(menuScreen);
            if (screen != null) return screen;
        }
        for (EntrypointContainer<ModMenuApi> entrypoint : entrypoints) {
            if (entrypoint.getProvider().getMetadata().getId().equals(modid)) continue;
            ConfigScreenFactory<?> factory = entrypoint.getEntrypoint().getProvidedConfigScreenFactories().get(modid);
            Screen screen = factory == null ? null : factory.create(menuScreen);
            if (screen != null) return screen;
        }
        return null;
    }
}
