/*
 * Immutable description of a non-option element placed between options: a header, separator, text
 * block, image or button. Static factories pick the kind and check the inputs that kind needs.
 * icon and visibleIf return modified copies instead of changing the instance. Fields that a kind
 * does not use stay null or zero.
 */
package fr.obrozo.confee.api;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/** Élément de mise en page inséré entre les options. */
public final class Decoration {

    /**
     * Each factory sets the kind, which decides which of text, image, height and action are filled
     * in.
     */
    public enum Kind {
        HEADER, SEPARATOR, TEXT, IMAGE, BUTTON
    }

    /** Ton d'un bloc. */
    public enum Style {
        INFO, WARNING, PLAIN
    }

    private final Kind kind;
    @Nullable
    private final String text;
    @Nullable
    private final String image;
    /**
     * Non-zero only for IMAGE, where the factory requires it to be positive.
     */
    private final int height;
    /**
     * Set only by button, which rejects a null action.
     */
    @Nullable
    private final Runnable action;
    /**
     * INFO and WARNING come only from info and warning; every other factory uses PLAIN.
     */
    private final Style style;
    @Nullable
    private final String icon;
    @Nullable
    private final String visibleIf;

    private Decoration(
        final Kind kind, @Nullable final String text, @Nullable final String image, final int height,
        @Nullable final Runnable action, final Style style, @Nullable final String icon, @Nullable final String visibleIf) {
        this.kind = kind;
        this.text = text;
        this.image = image;
        this.height = height;
        this.action = action;
        this.style = style;
        this.icon = icon;
        this.visibleIf = visibleIf;
    }

    public static Decoration header(final String text) {
        return new Decoration(
            Kind.HEADER, Objects.requireNonNull(text), null, 0, null, Style.PLAIN, null, null);
    }

    public static Decoration separator() {
        return new Decoration(
            Kind.SEPARATOR, null, null, 0, null, Style.PLAIN, null, null);
    }

    /** Bloc de texte au ton informatif. */
    public static Decoration info(final String text) {
        return new Decoration(
            Kind.TEXT, Objects.requireNonNull(text), null, 0, null, Style.INFO, null, null);
    }

    /**
     * Bloc de texte au ton d'avertissement.
     */
    public static Decoration warning(final String text) {
        return new Decoration(
            Kind.TEXT, Objects.requireNonNull(text), null, 0, null, Style.WARNING, null, null);
    }

    /**
     * Bloc de texte simple.
     */
    public static Decoration text(final String text) {
        return new Decoration(
            Kind.TEXT, Objects.requireNonNull(text), null, 0, null, Style.PLAIN, null, null);
    }

    /**
     * Image de hauteur donnée (strictement positive).
     */
    public static Decoration image(final String texture, final int height) {
        // Checked before the texture, so image(null, 0) throws IllegalArgumentException rather
        // than NullPointerException.
        if (height <= 0) {
            throw new IllegalArgumentException("[Confee] Decoration.image: the height must be positive");
        }
        return new Decoration(
            Kind.IMAGE, null, Objects.requireNonNull(texture), height, null, Style.PLAIN, null, null);
    }

    /**
     * Bouton exécutant {@code action} au clic.
     */
    public static Decoration button(final String text, final Runnable action) {
        return new Decoration(
            Kind.BUTTON, Objects.requireNonNull(text), null, 0, Objects.requireNonNull(action), Style.PLAIN, null, null);
    }

    /**
     * Copie avec l'icône donnée.
     */
    public Decoration icon(final String icon) {
        // Keeps every other field; the icon is not checked, so null clears it.
        return new Decoration(
            kind, text, image, height, action, style, icon, visibleIf);
    }

    /**
     * Copie avec une condition de visibilité ; vide ou {@code null} la retire.
     */
    public Decoration visibleIf(final String condition) {
        // "  a.b " is stored as "a.b". Blank or null removes any existing condition.
        return new Decoration(
            kind, text, image, height, action, style,
            icon, condition == null || condition.isBlank() ? null : condition.trim());
    }

    public Kind kind() {
        return kind;
    }

    @Nullable
    public String text() {
        return text;
    }

    @Nullable
    public String image() {
        return image;
    }

    public int height() {
        return height;
    }

    @Nullable
    public Runnable action() {
        return action;
    }

    public Style style() {
        return style;
    }

    @Nullable
    public String icon() {
        return icon;
    }

    @Nullable
    public String visibleIf() {
        return visibleIf;
    }
}
