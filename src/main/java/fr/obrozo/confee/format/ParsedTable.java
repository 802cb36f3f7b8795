package fr.obrozo.confee.format;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A {@code [table]} section of a parsed document.
 */
public record ParsedTable(List<String> path, @Nullable String comment, boolean repeated, boolean inline) {
    /**
     * null when no comment was attached to the section.
     */
    @Nullable
    public String comment() {
        return comment;
    }
}
