package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.PreviewRenderer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A preview for a field or class: an image, a text, or a custom renderer.
 */
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Preview {
    // Every member has a default, so a bare @Preview compiles; image and text default to empty
    // strings.
    String image() default "";

    String text() default "";

    /**
     * Custom renderer for the preview area. See {@link PreviewRenderer}.
     */
    Class<? extends PreviewRenderer> renderer() default PreviewRenderer.class;
}
