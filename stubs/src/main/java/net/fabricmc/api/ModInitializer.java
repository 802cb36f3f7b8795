/* Stand-in of Fabric Loader's ModInitializer for Confee's build and tests: only the members Confee calls. */
package net.fabricmc.api;

/** The "main" entrypoint of a mod. */
public interface ModInitializer {
    void onInitialize();
}
