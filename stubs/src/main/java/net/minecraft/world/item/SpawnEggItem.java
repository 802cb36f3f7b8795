/* Stand-in of Minecraft's SpawnEggItem for Confee's build and tests: the egg of one entity type. */
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {

    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type) {
        super(64);
        this.type = type;
    }

    /** The egg of {@code type}, or empty when it has none. */
    public static Optional<Holder<Item>> byId(EntityType<?> type) {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof SpawnEggItem egg && egg.type == type) {
                return Optional.of(item.builtInRegistryHolder());
            }
        }
        return Optional.empty();
    }
}
