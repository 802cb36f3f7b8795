/*
 * Eleven item-grouping constants, including a general BLOCKS entry; no fields or methods.
 */
package fr.obrozo.confee.api;

/** Filtre d'items par onglet créatif. */
public enum ItemFilter {
    BUILDING_BLOCKS,
    COLORED_BLOCKS,
    NATURAL_BLOCKS,
    FUNCTIONAL_BLOCKS,
    REDSTONE_BLOCKS,
    TOOLS_AND_UTILITIES,
    COMBAT,
    FOOD_AND_DRINKS,
    INGREDIENTS,
    SPAWN_EGGS,
    BLOCKS
}
