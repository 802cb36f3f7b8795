/* Stand-in of Minecraft's DataComponentType for Confee's build and tests: a component kind. */
package net.minecraft.core.component;

public final class DataComponentType<T> {

    DataComponentType() {
    }
}
