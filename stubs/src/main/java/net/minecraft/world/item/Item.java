/* Stand-in of Minecraft's Item for Confee's build and tests: only the members Confee calls. */
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Item {

    /** The stack size the item is made with, bound as its MAX_STACK_SIZE component. */
    private final int maxStackSize;

    /**
     * Takes only a stack size, unlike Minecraft, where an Item is built from Item.Properties.
     */
    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    /** The holder of this item in {@link BuiltInRegistries#ITEM}. */
    public Holder.Reference<Item> builtInRegistryHolder() {
        return (Holder.Reference<Item>) BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    /** "item.namespace.path", from the item's id. */
    public String getDescriptionId() {
        return descriptionId("item", BuiltInRegistries.ITEM.getKey(this));
    }

    static String descriptionId(String kind, Identifier id) {
        return kind + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** The stack size of the item's bound components; a NullPointerException while they are unbound. */
    public int getDefaultMaxStackSize() {
        return components().get(DataComponents.MAX_STACK_SIZE);
    }

    /** The stack size the item is made with, for {@link DataComponentInitializers} to bind. */
    public int maxStackSizeProperty() {
        return maxStackSize;
    }

    public DataComponentMap components() {
        return builtInRegistryHolder().components();
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
