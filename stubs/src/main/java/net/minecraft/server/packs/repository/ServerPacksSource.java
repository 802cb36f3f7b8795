/* Stand-in of Minecraft's ServerPacksSource for Confee's build and tests: only the members Confee calls. */
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.world.level.validation.DirectoryValidator;

public final class ServerPacksSource {

    public ServerPacksSource(DirectoryValidator validator) {}

    public VanillaPackResources getVanillaPack() {
        // Makes a new pack on each call and ignores the validator, where the game returns the one
        // vanilla pack it built up front.
        return new VanillaPackResources();
    }
}
