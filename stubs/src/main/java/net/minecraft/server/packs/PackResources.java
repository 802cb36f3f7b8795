/* Stand-in of Minecraft's PackResources for Confee's build and tests: only the members Confee calls. */
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * Has only three of the game's PackResources methods; the game's also has getRootResource, packId,
 * close and others.
 */
public interface PackResources {

    /** The file {@code id} of the pack, or null when the pack has none. */
    @Nullable
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    Set<String> getNamespaces(PackType type);

    /** Hands every file of {@code namespace} under the folder {@code path} to {@code output}. */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    @FunctionalInterface
    interface ResourceOutput {
        void accept(Identifier id, IoSupplier<InputStream> resource);
    }
}
