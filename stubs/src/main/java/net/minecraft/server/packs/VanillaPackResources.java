/* Stand-in of Minecraft's VanillaPackResources for Confee's build and tests: an empty pack (the stand-in ships no game data). */
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

public final class VanillaPackResources implements PackResources {

    public PackResources fullResources() {
        return this;
    }

    @Override
    @Nullable
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        return null;
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        return Set.of();
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {}
}
