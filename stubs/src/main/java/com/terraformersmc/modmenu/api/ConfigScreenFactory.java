/* Stand-in of Mod Menu's ConfigScreenFactory for Confee's build and tests. */
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

/** Makes a mod's config screen, opened over {@code parent}. */
@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {

    S create(Screen parent);
}
