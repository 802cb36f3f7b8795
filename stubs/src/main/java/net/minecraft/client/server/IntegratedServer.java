/* Stand-in of Minecraft's IntegratedServer for Confee's build and tests: the registries of a single-player world. */
package net.minecraft.client.server;

import net.minecraft.core.RegistryAccess;

public class IntegratedServer {

    private final RegistryAccess registryAccess;

    public IntegratedServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
