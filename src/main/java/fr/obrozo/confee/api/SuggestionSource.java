package fr.obrozo.confee.api;

/** Source de suggestions issue du scoreboard. */
public enum SuggestionSource {
    /** Tags d'entités. */
    SCOREBOARD_TAGS,
    /** Équipes du scoreboard. */
    TEAMS,
    /** Objectifs du scoreboard. */
    OBJECTIVES
}
