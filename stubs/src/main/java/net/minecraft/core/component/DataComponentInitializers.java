/*
 * Stand-in of Minecraft's DataComponentInitializers for Confee's build and tests: the items start unbound, and build
 * hands back, for each item, its pending components (model and name from its id, its stack size) that apply() binds.
 */
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class DataComponentInitializers {

    /** The components of every item, each waiting to be bound to its item. */
    public List<PendingComponents<?>> build(HolderLookup.Provider lookup) {
        List<PendingComponents<?>> pending = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            Holder.Reference<Item> holder = item.builtInRegistryHolder();
            DataComponentMap components = DataComponentMap.builder()
                    .set(DataComponents.ITEM_MODEL, holder.key().identifier())
                    .set(DataComponents.ITEM_NAME, Component.translatable(item.getDescriptionId()))
                    .set(DataComponents.MAX_STACK_SIZE, item.maxStackSizeProperty())
                    .build();
            pending.add(new Pending<>(Registries.ITEM, () -> holder.bindComponents(components)));
        }
        return pending;
    }

    /** Components waiting to be bound to the entries of one registry. */
    public interface PendingComponents<T> {

        ResourceKey<? extends Registry<T>> key();

        void apply();
    }

    private record Pending<T>(ResourceKey<? extends Registry<T>> key, Runnable bind) implements PendingComponents<T> {
        @Override
        public void apply() {
            bind.run();
        }
    }
}
