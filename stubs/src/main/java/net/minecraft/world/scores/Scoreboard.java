/* Stand-in of Minecraft's Scoreboard for Confee's build and tests: team and objective names of a world. */
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

public class Scoreboard {

    /**
     * A plain list, so two teams may share a name; Minecraft keys its teams by name and refuses a
     * duplicate.
     */
    private final Collection<PlayerTeam> teams = new ArrayList<>();
    private final Collection<String> objectives = new LinkedHashSet<>();

    /** The teams; the live collection, so tests can add to it. */
    public Collection<PlayerTeam> getPlayerTeams() {
        return teams;
    }

    /** The objective names; the live collection, so tests can add to it. */
    public Collection<String> getObjectiveNames() {
        return objectives;
    }
}
