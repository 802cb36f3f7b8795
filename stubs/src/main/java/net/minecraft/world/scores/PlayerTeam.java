/* Stand-in of Minecraft's PlayerTeam for Confee's build and tests: a named team. */
package net.minecraft.world.scores;

public final class PlayerTeam {

    private final String name;

    /**
     * Needs no Scoreboard, unlike Minecraft's PlayerTeam(Scoreboard, String).
     */
    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
