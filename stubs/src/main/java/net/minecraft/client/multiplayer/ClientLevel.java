/* Stand-in of Minecraft's ClientLevel for Confee's build and tests: a loaded world's registries, entities and scoreboard. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {

    private final RegistryAccess registryAccess;
    private final List<Entity> entities = new ArrayList<>();
    private final Scoreboard scoreboard = new Scoreboard();

    public ClientLevel(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** The entities the client holds; the live list, so tests can add to it. */
    public List<Entity> entitiesForRendering() {
        return entities;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public FeatureFlagSet enabledFeatures() {
        // Always FeatureFlags.DEFAULT_FLAGS here, whatever the world; Minecraft returns the
        // world's own enabled feature flags.
        return FeatureFlags.DEFAULT_FLAGS;
    }
}
