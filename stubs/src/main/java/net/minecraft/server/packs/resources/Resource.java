/* Stand-in of Minecraft's Resource for Confee's build and tests: one asset file, read on demand. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Wraps only a URL; the game's Resource also knows its pack and metadata.
 */
public final class Resource {

    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    public InputStream open() throws IOException {
        return url.openStream();
    }
}
