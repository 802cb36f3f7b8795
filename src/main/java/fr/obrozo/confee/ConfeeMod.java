package fr.obrozo.confee;

import fr.obrozo.confee.platform.Services;

/** Point d'entrée commun. */
public final class ConfeeMod {

    public static final String MOD_ID = "confee";

    private ConfeeMod() {}

    /** Journalise la plateforme et le côté, puis enregistre les réglages de Confee. */
    public static void init() {
        ConfeeLog.info("Initializing on {} ({} side)",
            Services.PLATFORM.getPlatformName(),
            Services.PLATFORM.isClient() ? "client" : "server");

        // Calling init again re-runs register, which replaces every static value held by
        // ConfeeSettings.
        ConfeeSettings.register();
    }
}
