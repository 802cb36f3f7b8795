/* Stand-in of Minecraft's Enchantment for Confee's build and tests: only the members Confee calls (world only). */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.HolderSet;
import net.minecraft.world.item.Item;

/**
 * Holds only the definition, and that only the supported items; Minecraft's records also hold
 * description, exclusive set, effects and more.
 */
public record Enchantment(EnchantmentDefinition definition) {

    /** The items the enchantment applies to. */
    public record EnchantmentDefinition(HolderSet<Item> supportedItems) {}
}
