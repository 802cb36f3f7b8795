package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.api.client.OptionWidget;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.Validated;
import fr.obrozo.confee.ui.EditSession;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.widget.ConfeeWidget;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Adapts an {@link OptionWidget} (public API) to Confee's internal widget model.
 *
 * <p>The adapter binds a context to the widget, places it before each render and forwards
 * render, mouse, key, char, scroll and narration calls to it.
 *
 * <p>The first plugin call to throw — height, render, focusability, declared bounds, input or
 * narration — latches {@link #broken}; from then on the entry shows an error line and never
 * reaches the plugin again.
 */
final class CustomWidgetAdapter extends ConfeeWidget {

    /** Sanity cap for returned heights — a plugin can't blow up the page layout. */
    private static final int MAX_HEIGHT = 4000;

    /** Runs a plugin call unless the widget is broken or disabled; a throw latches {@link #broken}. */
    private boolean safely(Call call) {
        // Once broken, or while disabled, no call reaches the plugin; false means "not handled".
        // Only RuntimeException and LinkageError are caught here.
        if (this.broken || !this.enabled) {
            return false;
        }
        try {
            return call.run();
        } catch (RuntimeException | LinkageError e) {
            this.fail(e);
            return false;
        }
    }

    /** A plugin call guarded by {@link #safely}. */
    private interface Call {
        boolean run();
    }

    private final OptionWidget<Object> widget;
    private final Option<Object> option;

    /** Set on the first plugin failure: the incident is reported once, then the entry stays inert. */
    private boolean broken;

    CustomWidgetAdapter(Ui ui, EditSession session, Option<?> option, Component label,
                        OptionWidget<?> widget, Consumer<ConfeeWidget> reveal) {
        super(ui, 100, 20);
        // Unchecked casts: values pass through as Object, so a type mismatch between option and
        // widget shows up as a ClassCastException inside plugin calls, which the guards catch.
        this.widget = (OptionWidget<Object>) widget;
        this.option = (Option<Object>) option;
        // Inside the anonymous context, this is the context, so the adapter is reached through
        // self.
        CustomWidgetAdapter self = this;

        this.widget.bind(new OptionWidget.Context<>() {
            @Override public Object get() { return session.get(self.option); }

            /** Validated by the option before it reaches the session. */
            @Override public boolean set(Object value) {
                // A rejected value returns false and leaves the session unchanged; the validated
                // value, not the raw argument, is stored.
                Validated<Object> check = self.option.validate(value);
                if (!check.isOk()) {
                    return false;
                }
                session.set(self.option, check.value());
                return true;
            }

            @Override public Object defaultValue() { return self.option.getDefault(); }

            @Override public Number minimum() { return self.option.min(); }

            @Override public Number maximum() { return self.option.max(); }

            @Override public Theme theme() { return ui.theme(); }

            @Override public Font font() { return ui.font(); }

            @Override public Component label() { return label; }

            @Override public boolean focused() { return self.focused; }

            @Override public boolean enabled() { return self.enabled; }

            @Override public void click() { ui.click(); }

            @Override public int viewportHeight() { return self.visibleHeight(); }

            @Override public void reveal() { reveal.accept(self); }
        });
    }

    /** Latches the first plugin throw (height, render, focus bounds, input, narration…). */
    private void fail(Throwable e) {
        // Only the first failure is logged; later throws are ignored.
        if (this.broken) {
            return;
        }
        this.broken = true;
        // A LinkageError is wrapped so the log always gets a RuntimeException, with the error kept
        // as its cause.
        ConfeeLog.error("Custom widget of option '" + this.option.path()
                + "' failed; it is disabled", e instanceof RuntimeException re ? re : new RuntimeException(e));
    }

    @Override
    public int heightFor(int width) {
        if (this.broken) {
            // 12 is the height reserved for the error line.
            return 12;
        }
        try {
            // Plugin heights are clamped to 8..MAX_HEIGHT. Example: -5 becomes 8, and 10000
            // becomes 4000.
            return Math.max(8, Math.min(MAX_HEIGHT, this.widget.height(width)));
        } catch (RuntimeException | LinkageError e) {
            // Never trust a foreign plugin with layout: latch, then take the error line's height.
            this.fail(e);
            return 12;
        }
    }

    @Override
    public boolean isFocusable() {
        // The base class's focusability is checked before the plugin is asked.
        if (this.broken || !super.isFocusable()) {
            return false;
        }
        try {
            return this.widget.focusable();
        } catch (RuntimeException | LinkageError e) {
            this.fail(e);
            return false;
        }
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (!this.visible) {
            return;
        }
        if (this.broken) {
            // the widget failed: show an error line instead
            Draw.textFit(g, this.ui.font(), Component.translatable("confee.widget.error"),
                    this.x, this.y + 2, this.width, this.ui.theme().error());
            return;
        }
        try {
            // The bounds are passed again every frame, before rendering, because layout may move
            // the entry between frames.
            this.widget.place(this.x, this.y, this.width, this.height);
            this.widget.render(g, mouseX, mouseY, this.x, this.y, this.width, this.height, delta);
        } catch (RuntimeException | LinkageError e) {
            this.fail(e);
        }
        // The focus ring is drawn even on the frame where render fails.
        if (this.focused) {
            Draw.focusRing(g, this.x, this.y, this.width, this.height, this.ui.theme().accent());
        }
    }

    @Override
    public boolean capturesText() {
        return !this.broken && this.enabled && safely(this.widget::capturesText);
    }

    @Override
    public @Nullable Component widgetError() {
        if (this.broken || !this.visible) {
            return null;
        }
        try {
            return this.widget.error();
        } catch (RuntimeException | LinkageError e) {
            this.fail(e);
            return null;
        }
    }

    /** Falls back to the default bounds when the widget declares none or is broken. */
    @Override
    public int[] revealBounds() {
        if (!this.broken) {
            try {
                int[] r = this.widget.focusBounds();
                // A null result or an array that isn't exactly 4 long falls back to the default
                // bounds.
                if (r != null && r.length == 4) {
                    return r;
                }
            } catch (RuntimeException | LinkageError e) {
                this.fail(e);
            }
        }
        return super.revealBounds();
    }

    @Override
    public void renderFloating(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (this.broken || !this.visible) {
            return;
        }
        try {
            this.widget.renderOverlay(g, mouseX, mouseY, delta);
        } catch (RuntimeException | LinkageError e) {
            this.fail(e);
        }
    }

    @Override
    public int @Nullable [] floatingBounds() {
        // Floating bounds exist only while focused, so an unfocused widget's overlay never blocks
        // input or tooltips.
        if (this.broken || !this.visible || !this.focused) {
            return null;
        }
        try {
            int[] r = this.widget.overlayBounds();
            return r != null && r.length == 4 ? r : null;
        } catch (RuntimeException | LinkageError e) {
            this.fail(e);
            return null;
        }
    }

    @Override
    public boolean floatingClicked(double mx, double my, int button) {
        // Clicks outside the floating bounds are not sent to the plugin; the screen then passes
        // them on to the list.
        return this.floatingContains(mx, my) && safely(() -> this.widget.overlayClicked(mx, my, button));
    }

    @Override
    public boolean floatingScrolled(double mx, double my, double delta) {
        return this.floatingContains(mx, my) && safely(() -> this.widget.overlayScrolled(mx, my, delta));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The bounds are checked here for presses only; drags, releases and scrolls are forwarded
        // without it.
        return this.contains(mx, my) && safely(() -> this.widget.mouseClicked(mx, my, button));
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // releases always go through: a drag may end outside the widget's bounds
        return safely(() -> this.widget.mouseReleased(mx, my, button));
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return safely(() -> this.widget.mouseDragged(mx, my, button, dx, dy));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        return safely(() -> this.widget.mouseScrolled(mx, my, delta));
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        return safely(() -> this.widget.keyPressed(key, scanCode, modifiers));
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        return safely(() -> this.widget.charTyped(c, modifiers));
    }

    @Override
    public Component narration() {
        // A broken widget is narrated with the same error text it shows on screen.
        if (this.broken) {
            return Component.translatable("confee.widget.error");
        }
        try {
            return this.widget.narration();
        } catch (RuntimeException | LinkageError e) {
            this.fail(e);
            return Component.translatable("confee.widget.error");
        }
    }
}
