/*
 * Immutable preview made of up to three optional parts: an image resource, a text, and a renderer
 * supplier. Every constructor path turns blank strings into null, so a part is either null or
 * non-blank. The single-part factories reject null, of accepts anything and returns null when no
 * part remains, and the with methods return copies with one part replaced.
 */
package fr.obrozo.confee.api;

import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** Aperçu d'un champ : image, texte et/ou rendu libre ; {@link #of} rend {@code null} si rien n'est fourni. */
public final class Preview {

    @Nullable
    private final String image;
    @Nullable
    private final String text;
    @Nullable
    private final Supplier<? extends PreviewRenderer> renderer;

    private Preview(@Nullable final String image, @Nullable final String text,
                    @Nullable final Supplier<? extends PreviewRenderer> renderer) {
        // Blank text is dropped here, so Preview.image("  ") yields a preview whose parts are all
        // null.
        this.image = blankToNull(image);
        this.text = blankToNull(text);
        this.renderer = renderer;
    }

    /**
     * Aperçu image.
     */
    public static Preview image(final String resource) {
        return new Preview(Objects.requireNonNull(resource), null, null);
    }

    /**
     * Aperçu texte.
     */
    public static Preview text(final String text) {
        return new Preview(null, Objects.requireNonNull(text), null);
    }

    /**
     * Aperçu à rendu libre.
     */
    public static Preview renderer(final Supplier<? extends PreviewRenderer> renderer) {
        return new Preview(null, null, Objects.requireNonNull(renderer));
    }

    /**
     * Aperçu combiné, ou {@code null} si aucun élément n'est fourni.
     */
    @Nullable
    public static Preview of(@Nullable final String image, @Nullable final String text,
                             @Nullable final Supplier<? extends PreviewRenderer> renderer) {
        final Preview preview = new Preview(image, text, renderer);
        // of(" ", "", null) returns null because both strings became null in the constructor.
        return preview.image == null && preview.text == null && renderer == null ? null : preview;
    }

    /**
     * Not null-checked: null or blank removes the image from the copy.
     */
    public Preview withImage(final String resource) {
        return new Preview(resource, text, renderer);
    }

    public Preview withText(final String text) {
        return new Preview(image, text, renderer);
    }

    /**
     * Unlike renderer(), this accepts null and removes the renderer.
     */
    public Preview withRenderer(final Supplier<? extends PreviewRenderer> renderer) {
        return new Preview(image, text, renderer);
    }

    @Nullable
    public String image() {
        return image;
    }

    @Nullable
    public String text() {
        return text;
    }

    @Nullable
    public Supplier<? extends PreviewRenderer> renderer() {
        return renderer;
    }

    @Nullable
    private static String blankToNull(@Nullable final String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
