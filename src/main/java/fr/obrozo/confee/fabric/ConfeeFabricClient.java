/*
 * Fabric runs this at client startup, and it hands client setup to ConfeeScreens.initClient.
 */
package fr.obrozo.confee.fabric;

import fr.obrozo.confee.ui.ConfeeScreens;

import net.fabricmc.api.ClientModInitializer;

/** Fabric client entry point. */
public final class ConfeeFabricClient implements ClientModInitializer {
    @Override public void onInitializeClient() { ConfeeScreens.initClient(); }
}
