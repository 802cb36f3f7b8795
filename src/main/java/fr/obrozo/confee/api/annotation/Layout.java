package fr.obrozo.confee.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <b>Class-level.</b> Layout and visual settings for one config class's screen.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Layout {
    /**
     * Width of the panel. {@code 0} by default.
     */
    int panelWidth() default 0;

    /**
     * Width of the preview column. {@code 0} by default.
     */
    int previewWidth() default 0;

    /**
     * Where the sidebar is placed.
     */
    fr.obrozo.confee.api.Layout.Sidebar sidebar() default fr.obrozo.confee.api.Layout.Sidebar.AUTO;

    /**
     * Banner image, or {@code ""} for none.
     */
    String banner() default "";

    /**
     * Height of the banner strip.
     */
    int bannerHeight() default 48;

    /**
     * Background image, or {@code ""} for none.
     */
    String background() default "";
}
