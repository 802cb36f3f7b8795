/* Stand-in of Fabric Loader's ClientModInitializer for Confee's build and tests: only the members Confee calls. */
package net.fabricmc.api;

/** The "client" entrypoint of a mod. */
public interface ClientModInitializer {
    void onInitializeClient();
}
