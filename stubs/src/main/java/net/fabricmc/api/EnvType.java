/* Stand-in of Fabric Loader's EnvType for Confee's build and tests. */
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
