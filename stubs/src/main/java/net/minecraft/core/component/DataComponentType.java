/* Stand-in of Minecraft's DataComponentType for Confee's build and tests: a named component kind. */
package net.minecraft.core.component;

public final class DataComponentType<T> {

    private final String name;

    DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
