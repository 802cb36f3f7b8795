/* Stand-in of Minecraft's Entity for Confee's build and tests: only the members Confee calls. */
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

public class Entity {

    private final Set<String> tags = new HashSet<>();
    private Vec3 position = new Vec3(0, 0, 0);

    public Entity() {}

    /** The scoreboard tags; the live set, so tests can add to it. */
    public Set<String> entityTags() {
        return tags;
    }

    /** The stand-in keeps no network id. */
    public void setId(int id) {}

    /**
     * Always 1.8 tall and 0.6 wide here, whatever the entity; Minecraft takes both from the
     * entity's type and pose.
     */
    public float getBbHeight() {
        return 1.8F;
    }

    public float getBbWidth() {
        return 0.6F;
    }

    /** The stand-in keeps no rotation. */
    public void setYRot(float yRot) {}

    public void setXRot(float xRot) {}

    public void setPos(Vec3 position) {
        this.position = position;
    }

    public Vec3 position() {
        return position;
    }
}
