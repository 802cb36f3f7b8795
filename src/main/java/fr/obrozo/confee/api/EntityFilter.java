/*
 * Nine entity-category constants, with no fields or methods.
 */
package fr.obrozo.confee.api;

/** Catégories d'entités. */
public enum EntityFilter {
    MONSTER,
    CREATURE,
    AMBIENT,
    AXOLOTLS,
    UNDERGROUND_WATER_CREATURE,
    WATER_CREATURE,
    WATER_AMBIENT,
    MISC,
    LIVING
}
