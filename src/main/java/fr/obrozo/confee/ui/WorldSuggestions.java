/*
 * Collects suggestion strings from the client's loaded level for each requested source: scoreboard
 * tags of rendered entities, team names or objective names. With no level or no sources it returns
 * an empty list.
 */
package fr.obrozo.confee.ui;

import fr.obrozo.confee.api.SuggestionSource;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/**
 * Les propositions qui dépendent d'un <b>monde chargé</b> : tags d'entités, équipes,
 * objectifs. Hors d'un monde, il n'y en a aucune.
 */
public final class WorldSuggestions {

    private WorldSuggestions() {}


    public static Collection<String> values(List<SuggestionSource> sources) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || sources.isEmpty()) return List.of();

        // TreeSet keeps the merged values sorted and drops duplicates, so a tag carried by two
        // entities appears once.
        Set<String> out = new TreeSet<>();
        for (SuggestionSource source : sources) {
            switch (source) {
                case SCOREBOARD_TAGS -> {
                    // Only entities the client currently renders are scanned for tags.
                    for (Entity entity : level.entitiesForRendering()) out.addAll(entity.entityTags());
                }
                case TEAMS -> level.getScoreboard().getPlayerTeams().forEach(team -> out.add(team.getName()));
                case OBJECTIVES -> out.addAll(level.getScoreboard().getObjectiveNames());
            }
        }
        return out;
    }
}
