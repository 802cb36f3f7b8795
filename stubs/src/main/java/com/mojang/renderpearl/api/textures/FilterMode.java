/* Stand-in of the host's FilterMode for Confee's build and tests: only the constants Confee uses. */
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    LINEAR
}
