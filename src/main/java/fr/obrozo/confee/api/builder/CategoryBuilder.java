/*
 * Fluent builder for a sub-category section: each setter first asks the owning ConfigBuilder to
 * confirm it is not yet built, then writes the icon or comment straight onto the shared Section.
 */
package fr.obrozo.confee.api.builder;

import fr.obrozo.confee.core.Section;

/**
 * Sub-category of a config.
 */
public final class CategoryBuilder extends SectionBuilder {


    CategoryBuilder(ConfigBuilder owner, Section section) {
        super(owner, section);
    }

    public CategoryBuilder icon(String icon) {
        owner.checkNotBuilt();
        section.setIcon(icon);
        return this;
    }

    /** Comment of the category. */
    public CategoryBuilder comment(String comment) {
        owner.checkNotBuilt();
        section.setComment(comment);
        return this;
    }

}
