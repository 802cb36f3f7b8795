/* Stand-in of Mod Menu's ModMenuConfig for Confee's build and tests: only the options Confee reads. */
package com.terraformersmc.modmenu.config;

import com.terraformersmc.modmenu.config.option.StringSetConfigOption;

public final class ModMenuConfig {

    /** Mods whose config button Mod Menu hides. */
    public static final StringSetConfigOption HIDDEN_CONFIGS = new StringSetConfigOption();

    private ModMenuConfig() {}
}
