package fr.obrozo.confee.api;

/** Polarité des effets de statut. */
public enum EffectFilter {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
