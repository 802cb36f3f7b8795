package fr.obrozo.confee.core;

import fr.obrozo.confee.api.Decoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * A section of the config tree, holding options and nested sections.
 *
 * <p>Insertion order is preserved, and {@link #add} rejects duplicate keys instead of silently
 * replacing.
 */
public final class Section implements Node {
    /** A decoration anchored between two entries of the section. */
    public record Placed(int index, Decoration decoration) {}

    /**
     * An empty key marks the root; isRoot depends on this, and child paths are built without a
     * leading dot.
     */
    private final String key;
    @Nullable
    private String displayName;
    @Nullable
    private String comment;
    private final List<Node> children = new ArrayList<>();
    /**
     * Each index is the children count when the decoration was added, so it sits before whatever
     * child is added next. Later additions never shift it.
     */
    private final List<Placed> decorations = new ArrayList<>();
    @Nullable
    private String icon;
    @Nullable
    private fr.obrozo.confee.api.Preview preview;
    /**
     * Empty until a parent's add assigns it. A section that was never added keeps the empty path.
     */
    private String path = "";
    @Nullable
    private ListActions listActions;

    public Section(String key, @Nullable String displayName, @Nullable String comment) {
        this.key = key;
        this.displayName = displayName;
        this.comment = comment;
    }

    /** Creates the root section, whose key is empty. */
    public static Section root(@Nullable String comment) {
        return new Section("", null, comment);
    }

    @Override
    public String key() {
        return this.key;
    }

    @Override
    @Nullable
    public String displayName() {
        return this.displayName;
    }

    @Override
    @Nullable
    public String comment() {
        return this.comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public void setDisplayName(@Nullable String displayName) {
        this.displayName = displayName;
    }

    /** The list actions of this section, or {@code null}. */
    @Nullable
    public ListActions listActions() {
        return this.listActions;
    }

    public void setListActions(@Nullable ListActions listActions) {
        this.listActions = listActions;
    }

    /** Dotted path from the root; empty for the root section. */
    public String path() {
        return this.path;
    }

    /** This section's own preview declaration, or {@code null}. */
    @Nullable
    public fr.obrozo.confee.api.Preview preview() {
        return this.preview;
    }

    public void setPreview(@Nullable fr.obrozo.confee.api.Preview preview) {
        this.preview = preview;
    }

    /** The preview governing {@code option}: its own, else the nearest declaring ancestor's. */
    @Nullable
    public fr.obrozo.confee.api.Preview previewOf(Option<?> option) {
        if (option.preview() != null) {
            return option.preview();
        }
        // Start from this section's own preview. option.path() is a full path from the root, so
        // the walk is only meaningful when called on the root.
        fr.obrozo.confee.api.Preview found = this.preview;
        Section current = this;
        String[] parts = option.path().split("\\.");
        // The last segment is the option's own key and is skipped. For "a.b.opt", "a" then "a.b"
        // are checked, and the deeper declaration wins. The walk stops at the first segment that
        // is not a section.
        for (int i = 0; i < parts.length - 1 && current != null; i++) {
            Node child = current.find(parts[i]).orElse(null);
            current = child instanceof Section s ? s : null;
            if (current != null && current.preview != null) {
                found = current.preview;
            }
        }
        return found;
    }

    /** The icon of this section, or {@code null} for none. */
    @Nullable
    public String icon() {
        return this.icon;
    }

    public void setIcon(@Nullable String icon) {
        // Blank icons are stored as null, so icon() never returns a blank string.
        this.icon = icon == null || icon.isBlank() ? null : icon;
    }

    /** Records a presentational element at the current end of this section's children. */
    public void addDecoration(Decoration decoration) {
        this.decorations.add(new Placed(this.children.size(), decoration));
    }

    /** The decorations anchored in this section, each with the child index it was added at. */
    public List<Placed> decorations() {
        return Collections.unmodifiableList(this.decorations);
    }

    public boolean isRoot() {
        return this.key.isEmpty();
    }

    public List<Node> children() {
        return Collections.unmodifiableList(this.children);
    }

    /**
     * Adds {@code child}, setting its dotted path from this section's, and returns it. Rejects
     * duplicate keys.
     */
    public <N extends Node> N add(N child) {
        // The duplicate check scans the existing children, so adding is linear in the section's
        // size.
        if (this.find(child.key()).isPresent()) {
            throw new IllegalArgumentException("Duplicate key '" + child.key() + "' in section '" + this.path + "'");
        }
        // Under the root a child gets its bare key, such as "video". Under "video" it gets
        // "video.gamma".
        String childPath = this.path.isEmpty() ? child.key() : this.path + "." + child.key();
        // Only sections and options carry a path; any other node is added unchanged.
        if (child instanceof Section section) {
            section.setPath(childPath);
        } else if (child instanceof Option<?> option) {
            option.setPath(childPath);
        }
        this.children.add(child);
        return child;
    }

    public Optional<Node> find(String childKey) {
        for (Node child : this.children) {
            if (child.key().equals(childKey)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    /** Resolves a dotted path against this section, returning the option it points at, if any. */
    public Optional<Option<?>> findOption(String dottedPath) {
        // Only the first segment is matched here; the rest is resolved recursively by the nested
        // section.
        int dot = dottedPath.indexOf('.');
        String head = dot < 0 ? dottedPath : dottedPath.substring(0, dot);
        Optional<Node> node = this.find(head);
        if (node.isEmpty()) {
            return Optional.empty();
        }
        if (dot < 0) {
            return node.get() instanceof Option<?> option ? Optional.of(option) : Optional.empty();
        }
        return node.get() instanceof Section section
                ? section.findOption(dottedPath.substring(dot + 1))
                : Optional.empty();
    }

    /** Visits every option under this section, recursing into nested sections in order. */
    public void forEachOption(Consumer<Option<?>> action) {
        // Depth-first, in insertion order, so a nested section's options come before later
        // siblings.
        for (Node child : this.children) {
            if (child instanceof Option<?> option) {
                action.accept(option);
            } else if (child instanceof Section section) {
                section.forEachOption(action);
            }
        }
    }

    /** Re-points this section and its whole subtree at {@code newPath}, refreshing every option's full path. */
    private void setPath(String newPath) {
        this.path = newPath;
        for (Node child : this.children) {
            // Rewrites the whole subtree, so children added before this section was attached still
            // get full paths.
            String childPath = newPath + "." + child.key();
            if (child instanceof Section section) {
                section.setPath(childPath);
            } else if (child instanceof Option<?> option) {
                option.setPath(childPath);
            }
        }
    }
}
