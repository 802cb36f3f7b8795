/*
 * Sixteen enchantment-target and flag constants; the enum carries no fields or methods.
 */
package fr.obrozo.confee.api;

/** Types d'enchantements applicables. */
public enum EnchantmentFilter {
    ARMOR,
    ARMOR_FEET,
    ARMOR_LEGS,
    ARMOR_CHEST,
    ARMOR_HEAD,
    WEAPON,
    DIGGER,
    FISHING_ROD,
    TRIDENT,
    BREAKABLE,
    BOW,
    WEARABLE,
    CROSSBOW,
    VANISHABLE,
    TREASURE,
    CURSE
}
