/* Stand-in of Minecraft's RegistryOps for Confee's build and tests: the wrapped DynamicOps (the stand-in's codecs look up no registry). */
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;

import net.minecraft.core.HolderLookup;

public final class RegistryOps<T> implements DynamicOps<T> {

    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        // The lookup is dropped, so nothing read through these ops can resolve registry entries,
        // unlike the game's RegistryOps.
        return new RegistryOps<>(delegate);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public DataResult<Map<String, T>> getMap(T input) {
        return delegate.getMap(input);
    }
}
