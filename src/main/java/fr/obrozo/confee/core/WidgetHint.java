package fr.obrozo.confee.core;

/** Renderer-agnostic widget choice for an option. */
public enum WidgetHint {
    /** The widget is picked from the value's type. */
    AUTO,
    /**
     * The hints below name a specific widget instead of letting AUTO choose from the type.
     */
    TOGGLE,
    SLIDER,
    FIELD,
    DROPDOWN,
    /** Cycles through the declared choices. */
    CYCLE,
    /** Multi-line string editor. */
    MULTILINE,
    /** Number with +/- buttons. */
    STEPPER,
    /** Key-capture widget. */
    KEYBIND,
    /** One labeled toggle per declared choice, all visible at once. */
    CHECKBOXES
}
