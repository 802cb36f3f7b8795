/* Stand-in of Minecraft's ItemStack for Confee's build and tests: an item and a count. */
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /** Reads {@code {id, count, components}}: a known item other than air, a count of 1 to 99, components keyed by id. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Map<String, T> map = ops.getMap(input).result().orElse(null);
            if (map == null) return DataResult.error(() -> "Not a stack: " + input);
            Identifier id = map.get("id") == null ? null : ops.getStringValue(map.get("id")).result().map(Identifier::tryParse).orElse(null);
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || BuiltInRegistries.ITEM.getValue(id) == Items.AIR) {
                return DataResult.error(() -> "Unknown or empty item: " + map.get("id"));
            }
            int count = 1;
            if (map.get("count") != null) {
                Number n = ops.getNumberValue(map.get("count")).result().orElse(null);
                if (n == null || n.intValue() < 1 || n.intValue() > 99) {
                    return DataResult.error(() -> "Count must be a number from 1 to 99: " + map.get("count"));
                }
                count = n.intValue();
            }
            // Component keys are only checked to be ids and the values are dropped, unlike
            // Minecraft's codec, which decodes them into the stack's components.
            if (map.get("components") != null) {
                Map<String, T> components = ops.getMap(map.get("components")).result().orElse(null);
                if (components == null) return DataResult.error(() -> "Components must be a map: " + map.get("components"));
                for (String key : components.keySet()) {
                    if (Identifier.tryParse(key) == null) return DataResult.error(() -> "Not a component id: " + key);
                }
            }
            return DataResult.success(new ItemStack(BuiltInRegistries.ITEM.getValue(id), count));
        }
    };

    private final Item item;
    /**
     * Final here, unlike Minecraft, where a stack's count changes through setCount, grow and
     * shrink.
     */
    private final int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** Empty for {@link #EMPTY}, air or a count of 0 or less. */
    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    /** The item; air when the stack is empty. */
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    /** The name of the item's bound components (ITEM_NAME); a NullPointerException while they are unbound. */
    public Component getHoverName() {
        // Reads only the item's ITEM_NAME; Minecraft prefers a stack's CUSTOM_NAME when it has
        // one.
        return getItem().components().get(DataComponents.ITEM_NAME);
    }
}
