package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.client.OptionWidget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Rendering hint: sets explicitly the control to use for this option.
 *
 * <pre>{@code
 * @Widget(ColorWidget.class)
 * public int backgroundColor = 0xFF1E1E1E;
 * }</pre>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Widget {

    /**
     * OptionWidget subclass that draws this option, as in the example above.
     */
    Class<? extends OptionWidget> value();
}
