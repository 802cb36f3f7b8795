/* Stand-in of Minecraft's ItemTags for Confee's build and tests: the vanilla enchantable tags, "minecraft:enchantable/<name>". */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Holds only the enchantable tags; the game's ItemTags also holds many others, such as the logs
 * and planks tags.
 */
public final class ItemTags {

    public static final TagKey<Item> ARMOR_ENCHANTABLE = enchantable("armor");
    public static final TagKey<Item> FOOT_ARMOR_ENCHANTABLE = enchantable("foot_armor");
    public static final TagKey<Item> LEG_ARMOR_ENCHANTABLE = enchantable("leg_armor");
    public static final TagKey<Item> CHEST_ARMOR_ENCHANTABLE = enchantable("chest_armor");
    public static final TagKey<Item> HEAD_ARMOR_ENCHANTABLE = enchantable("head_armor");
    public static final TagKey<Item> WEAPON_ENCHANTABLE = enchantable("weapon");
    public static final TagKey<Item> MELEE_WEAPON_ENCHANTABLE = enchantable("melee_weapon");
    public static final TagKey<Item> SWEEPING_ENCHANTABLE = enchantable("sweeping");
    public static final TagKey<Item> SHARP_WEAPON_ENCHANTABLE = enchantable("sharp_weapon");
    public static final TagKey<Item> FIRE_ASPECT_ENCHANTABLE = enchantable("fire_aspect");
    public static final TagKey<Item> MINING_ENCHANTABLE = enchantable("mining");
    public static final TagKey<Item> MINING_LOOT_ENCHANTABLE = enchantable("mining_loot");
    public static final TagKey<Item> FISHING_ENCHANTABLE = enchantable("fishing");
    public static final TagKey<Item> TRIDENT_ENCHANTABLE = enchantable("trident");
    public static final TagKey<Item> DURABILITY_ENCHANTABLE = enchantable("durability");
    public static final TagKey<Item> BOW_ENCHANTABLE = enchantable("bow");
    public static final TagKey<Item> EQUIPPABLE_ENCHANTABLE = enchantable("equippable");
    public static final TagKey<Item> CROSSBOW_ENCHANTABLE = enchantable("crossbow");
    public static final TagKey<Item> VANISHING_ENCHANTABLE = enchantable("vanishing");

    private ItemTags() {}

    private static TagKey<Item> enchantable(String name) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "enchantable/" + name));
    }
}
