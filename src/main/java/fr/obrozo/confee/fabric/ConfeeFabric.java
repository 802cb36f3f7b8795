package fr.obrozo.confee.fabric;

import fr.obrozo.confee.ConfeeMod;

import net.fabricmc.api.ModInitializer;

/** Fabric entry point, a thin shim over the shared {@link ConfeeMod}. */
public final class ConfeeFabric implements ModInitializer {
    /**
     * All common setup is in the shared initializer. Fabric adds nothing here.
     */
    @Override public void onInitialize() { ConfeeMod.init(); }
}
