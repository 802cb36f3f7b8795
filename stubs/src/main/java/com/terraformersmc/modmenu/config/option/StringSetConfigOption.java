/* Stand-in of Mod Menu's StringSetConfigOption for Confee's build and tests: a mutable set of strings. */
package com.terraformersmc.modmenu.config.option;

import java.util.LinkedHashSet;
import java.util.Set;

public final class StringSetConfigOption {

    private final Set<String> value = new LinkedHashSet<>();

    /** The current set; changing it changes the option. */
    public Set<String> getValue() {
        return value;
    }
}
