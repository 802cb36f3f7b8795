package fr.obrozo.confee.api.client;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Suggestions;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.widget.TextFieldWidget;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Confee's own text input, for the client-side surfaces of an integration: search boxes, input
 * palettes, anything that needs the same field and suggestion box as the framework. It wraps
 * {@link TextFieldWidget} and ticks it itself while rendering.
 */
public final class ConfeeTextField {

    /** The fixed height of the field. */
    public static final int HEIGHT = 18;

    private final Component label;
    private Theme theme = Theme.DEFAULT;
    /**
     * Replaced on every rebuild. The fields below mirror its state so that a new widget can be
     * restored from them.
     */
    private TextFieldWidget field;

    private String text = "";
    @Nullable private Consumer<String> responder;
    @Nullable private Predicate<String> filter;
    @Nullable private Component hint;
    @Nullable private Component error;
    @Nullable private Function<String, List<String>> suggester;
    @Nullable private String iconRegistry;
    private boolean focused;
    private boolean enabled = true;
    private int x, y;
    private int width = 100;
    private long lastTick;

    /**
     * Space below the field for the error line, which render draws at y + HEIGHT + 2.
     */
    public static final int ERROR_HEIGHT = 11;

    public ConfeeTextField(Component label) {
        this.label = label;
        rebuild();
    }

    /** Recreates the underlying widget, carrying over text, bounds and state. */
    private void rebuild() {
        // The Ui captures the current theme, which is why a theme change requires a rebuild.
        Ui ui = new Ui(Minecraft.getInstance().font, theme);
        // text is updated before the responder runs, so a responder calling text() sees the new
        // value.
        field = new TextFieldWidget(ui, label, text, 32767, filter, value -> {
            text = value;
            if (responder != null) responder.accept(value);
        });
        // The hint is applied only when present. Error, suggester and icon registry are passed
        // even when null.
        if (hint != null) field.setHint(hint);
        field.setError(error);
        field.setSuggester(suggester);
        field.setIconRegistry(iconRegistry);
        field.setFocused(focused);
        field.setEnabled(enabled);
        field.setBounds(x, y, width, HEIGHT);
        // A new widget starts with no suggestions, so a focused field asks for them again.
        if (focused) field.refreshSuggestions();
    }

    // ------------------------------------------------------------------ state

    public String text() {
        return text;
    }

    /** Replaces the text without firing the responder. */
    public void setText(String value) {
        // Null is stored as the empty string, so text() never returns null.
        this.text = value == null ? "" : value;
        field.setTextSilently(text);
    }

    /** Fires on every change. */
    public void setResponder(@Nullable Consumer<String> responder) {
        // No rebuild is needed: the widget's callback reads this field on every change.
        this.responder = responder;
    }

    public void setFilter(@Nullable Predicate<String> filter) {
        this.filter = filter;
        // The filter is a constructor argument of the widget, so the widget must be recreated.
        // Text, bounds, focus and the other settings carry over.
        rebuild();
    }

    public void setHint(@Nullable Component hint) {
        this.hint = hint;
        rebuild();
    }

    /** Shows a message under the field, so a panel can reject input in place. */
    public void setError(@Nullable Component error) {
        this.error = error;
        field.setError(error);
    }

    @Nullable
    public Component error() {
        return error;
    }

    /** Fixed suggestions, filtered as the player types. */
    public void setSuggestions(Collection<String> values) {
        // A snapshot: later changes to the given collection are not seen. Matches are capped at
        // 50.
        List<String> all = List.copyOf(values);
        setSuggester(typed -> Suggestions.filter(all, typed, Suggestions.MAX));
    }

    /** Suggestions computed from the current text. */
    public void setSuggester(@Nullable Function<String, List<String>> suggester) {
        this.suggester = suggester;
        field.setSuggester(suggester);
    }

    /** Suggests the entries of a registry or source, with its icons. */
    public void setRegistry(@Nullable String registry) {
        this.iconRegistry = registry;
        field.setIconRegistry(registry);
        // A null registry also clears the suggester.
        setSuggester(registry == null ? null
                : Suggestions.forSources(registry, false, null,
                        "ConfeeTextField"));
    }

    // --------------------------------------------------------------- geometry

    public void setBounds(int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
        field.setBounds(x, y, width, HEIGHT);
    }

    public boolean contains(double mouseX, double mouseY) {
        // Half-open bounds covering the field alone, not the error line beneath it.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + HEIGHT;
    }

    // ------------------------------------------------------------------ focus

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        field.setFocused(focused);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        field.setEnabled(enabled);
    }

    // ---------------------------------------------------------------- render

    /** Draws the field and its error, ticking the field on its own clock. */
    public void render(GuiGraphicsExtractor g, Theme theme, int mouseX, int mouseY, float delta) {
        // Compared by reference: a different Theme instance triggers a rebuild even if its colors
        // are equal.
        if (theme != this.theme) {
            this.theme = theme;
            rebuild();
        }

        // Tick the field every 50 ms, independent of the surrounding screen.
        long now = System.currentTimeMillis();
        // lastTick starts at 0, so the first render ticks at once. If the wall clock moves
        // backwards, ticks pause until it passes lastTick + 50 again.
        if (now - lastTick >= 50) {
            lastTick = now;
            field.tick();
        }

        field.render(g, mouseX, mouseY, delta);
        if (error != null) {
            // The error is clipped to the field's width.
            ConfeeDraw.textFit(g, error, x, y + HEIGHT + 2, width, theme.error());
        }
    }

    /** The suggestion dropdown, drawn separately so it can be layered on top. */
    public void renderSuggestions(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        field.renderFloating(g, mouseX, mouseY, delta);
    }

    // ------------------------------------------------------------------ input

    /** The drawn bounds of the floating suggestion dropdown, for swallowing stray clicks. */
    @Nullable
    public int[] suggestionBounds() {
        return field.floatingBounds();
    }

    /** Lets the field take a click on its suggestions before the surrounding layout does. */
    public boolean suggestionsClicked(double mouseX, double mouseY, int button) {
        return field.floatingClicked(mouseX, mouseY, button);
    }

    /** Scrolls the field's own suggestion list under the cursor. */
    public boolean suggestionsScrolled(double mouseX, double mouseY, double delta) {
        return field.floatingScrolled(mouseX, mouseY, delta);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return field.mouseClicked(mouseX, mouseY, button);
    }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Keys and characters reach the widget only while focused. Clicks always pass through, so
        // a click can take focus.
        return focused && field.keyPressed(key, scanCode, modifiers);
    }

    public boolean charTyped(char c, int modifiers) {
        return focused && field.charTyped(c, modifiers);
    }
}
