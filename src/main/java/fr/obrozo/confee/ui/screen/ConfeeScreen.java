package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.widget.ConfeeWidget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Base for every Confee screen. Owns focus, drag tracking, the overlay slot, tooltips and
 * narration; subclasses supply {@link #theme()}, the ordered {@link #widgets()} list, the page's
 * content and an optional {@link TooltipTarget} (for content that isn't a widget).
 *
 * <p>Overlay model — at most one modal {@link Overlay} above everything. While it is open the
 * {@link #widgets()} list receives no input and the content is drawn without hover.
 */
public abstract class ConfeeScreen extends Screen {
    protected final Screen parent;
    protected Ui ui;

    /** The topmost modal overlay, above everything, or {@code null}. */
    @Nullable protected Overlay overlay;
    @Nullable protected ConfeeWidget focus;
    private @Nullable ConfeeWidget dragTarget;

    // Anti-flicker tooltip state: hover pacing, 500 ms delay, fade-in.
    private @Nullable Object hoverKey;
    private long hoverSince;
    /**
     * Half of Long.MIN_VALUE keeps now - tooltipShownAt and now - tooltipLastDrawn from
     * overflowing while still being far more than 1000, so the first hover is always a cold one.
     */
    private long tooltipShownAt = Long.MIN_VALUE / 2;
    private long tooltipLastDrawn = Long.MIN_VALUE / 2;

    private static final int TIP_PAD_X = 6;
    private static final int TIP_PAD_Y = 5;
    private static final int TIP_GAP = 3;

    protected ConfeeScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    /** The screen's role theme. */
    protected abstract Theme theme();

    /**
     * The ordered widget list — widget ORDER is TAB ORDER. Queried again on every use, never
     * cached by {@link ConfeeScreen}.
     */
    protected abstract List<ConfeeWidget> widgets();

    /**
     * Renders the page content. {@code mouseX}/{@code mouseY} are moved far outside the viewport
     * when an overlay is open or the pointer is over the focus's floating content, so no hover
     * is drawn there.
     */
    protected abstract void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);

    /** The tooltip of a host-managed region (e.g. search pills), drawn above the content. */
    @Nullable protected TooltipTarget tooltipTarget(double mx, double my) {
        return null;
    }

    /**
     * A tooltip owner: {@code key} identifies the hovered target, {@code text} is shown. With an
     * {@code anchor} ({x, y, w, h}) the tooltip is placed below, else above it; a {@code null}
     * anchor makes the tooltip follow the pointer.
     */
    public record TooltipTarget(Object key, Component text, @Nullable int[] anchor) {
        public TooltipTarget(Object key, Component text) {
            this(key, text, null);
        }
    }

    /** Region anchored tooltips try to stay inside ({left, top, right, bottom}); full screen by default. */
    protected int[] tooltipRegion(@Nullable int[] anchor) {
        return new int[] { 0, 0, this.width, this.height };
    }

    @Override
    protected void init() {
        this.ui = new Ui(this.font, this.theme());
        // Registered as a listener so the narrator reaches the overlay or focus through this
        // adapter; it never takes focus itself.
        this.addWidget(new NarrationAdapter());
        this.build();
    }

    /** (Re)builds the widget layout; called from {@link #init()}. */
    protected abstract void build();

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // A widget rebuilt away (filters, page switches…) must not keep the focus.
        if (this.focus != null && !this.widgets().contains(this.focus)) {
            this.focus = null;
        }

        // With the pointer over an overlay or over the focus's own floating content, the content
        // draws with a sentinel position far outside the viewport, so no widget sees a hover.
        boolean covered = this.overlay != null
                || (this.focus != null && this.focus.floatingContains(mouseX, mouseY));
        // -10000 lies outside any on-screen bounds, so no widget's hover test can match it.
        int mx = covered ? -10000 : mouseX;
        int my = covered ? -10000 : mouseY;
        this.renderContent(g, mx, my, delta);

        // The focused widget's floating content is drawn one stratum above the page content,
        // but not while an overlay is open.
        if (this.focus != null && this.overlay == null) {
            // Push/pop brackets the stratum change so the tooltip and later draws start from an
            // unchanged pose.
            g.pose().pushMatrix();
            g.nextStratum();
            this.focus.renderFloating(g, mouseX, mouseY, delta);
            g.pose().popMatrix();
        }

        // The overlay above everything.
        if (this.overlay != null) {
            this.overlay.render(g, mouseX, mouseY, delta);
        }

        this.renderTooltip(g, mouseX, mouseY);
    }

    /** Hover pacing, 500 ms delay and 80 ms fade-in. */
    private void renderTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        TooltipTarget target = null;
        if (this.overlay != null) {
            Component text = this.overlay.tooltip(mouseX, mouseY);
            target = text == null ? null : new TooltipTarget(this.overlay, text);
        } else if (this.focus == null || !this.focus.floatingContains(mouseX, mouseY)) {
            // The focused floating content owns the pointer like an overlay does: no tooltip
            // from the widgets below it.
            for (ConfeeWidget w : this.widgets()) {
                if (w.contains(mouseX, mouseY)) {
                    Component text = w.tooltip(mouseX, mouseY);
                    // The widget's own bounds become the anchor, so its tooltip sits below or
                    // above it rather than following the pointer.
                    target = text == null ? null : new TooltipTarget(w, text, new int[] { w.x, w.y, w.width, w.height });
                    break;
                }
            }
            if (target == null) {
                target = this.tooltipTarget(mouseX, mouseY);
            }
        }
        Object key = target == null ? null : target.key();

        long now = this.ui.now();
        // Keys are compared with equals: staying on the same widget or overlay keeps the timer,
        // any other key restarts it, and a null key resets it every frame.
        if (key == null || !key.equals(this.hoverKey)) {
            // a tooltip drawn within the last second makes the next one appear at once
            this.hoverKey = key;
            // Warm example: hoverSince = now - 500 passes the 500 ms check at once, and
            // tooltipShownAt = now - 80 gives easeOut(1), so full opacity. Cold: the tooltip shows
            // after 500 ms, and the fade runs from 0 at 500 ms to full at 580 ms.
            boolean warm = now - this.tooltipLastDrawn <= 1000;
            this.hoverSince = warm ? now - 500 : now;
            this.tooltipShownAt = warm ? now - 80 : now + 500;
        }
        // When the tooltip is drawn, now - tooltipShownAt is never negative, so the alpha input
        // starts at 0.
        if (target == null || now - this.hoverSince < 500) {
            return;
        }
        this.tooltipLastDrawn = now;
        float alpha = Draw.easeOut((now - this.tooltipShownAt) / 80f);
        this.drawTooltip(g, target.text(), mouseX, mouseY, target.anchor(), alpha);
    }

    /**
     * Draws the tooltip panel at the position chosen by {@link #place}; nothing is drawn when
     * no position fits without covering the focused widget's floating content.
     */
    protected void drawTooltip(GuiGraphicsExtractor g, Component text, int mouseX, int mouseY,
                               @Nullable int[] anchor, float alpha) {
        Theme t = this.ui.theme();
        int[] region = this.tooltipRegion(anchor);
        // Text width is clamped to 60..200. Example: a 300-wide region gives 300 - 12 - 8 = 280,
        // which caps at 200; a 70-wide region gives 50, raised to 60 even if that overflows the
        // region.
        int maxText = Math.max(60, Math.min(200, region[2] - region[0] - 2 * TIP_PAD_X - 8));
        List<FormattedCharSequence> lines = this.font.split(text, maxText);
        int textW = 0;
        for (FormattedCharSequence line : lines) {
            textW = Math.max(textW, this.font.width(line));
        }
        int w = textW + 2 * TIP_PAD_X;
        // Lines use a 10 px pitch, and the last line drops its 2 px trailing gap. Example: 2 lines
        // give 20 - 2 + 10 = 28.
        int h = lines.size() * 10 - 2 + 2 * TIP_PAD_Y;
        int[] avoid = this.focus != null ? this.focus.floatingBounds() : null;
        int[] pos = this.place(anchor, region, avoid, mouseX, mouseY, w, h);
        if (pos == null) {
            return; // no legible place without covering the focused popup
        }
        int x = pos[0];
        int y = pos[1];

        g.pose().pushMatrix();
        g.nextStratum();
        // drop shadow (offset black bar) then panel + outline
        Draw.rect(g, x + 2, y + 2, w, h, Draw.withAlpha(0x80000000, alpha));
        Draw.rect(g, x, y, w, h, Draw.withAlpha(Draw.mix(t.panelBgDeep(), 0xFF000000, 0.35f), alpha));
        Draw.outline(g, x, y, w, h, Draw.withAlpha(Draw.mix(t.textOnDark(), t.panelBgDeep(), 0.45f), alpha));
        int ly = y + TIP_PAD_Y;
        for (FormattedCharSequence line : lines) {
            // Text alpha never falls below 0.05, even on the first faded-in frame where alpha is
            // 0.
            Draw.text(g, this.font, line, x + TIP_PAD_X, ly, Draw.withAlpha(t.textOnDark(), Math.max(alpha, 0.05f)));
            ly += 10;
        }
        g.pose().popMatrix();
    }

    /**
     * Picks the tooltip position (top-left corner) for a box of {@code w}x{@code h}, or
     * {@code null} when none fits without covering {@code avoid}. Pointer tooltips go below the
     * pointer, else above it. Anchored tooltips try below then above their anchor, horizontally
     * aligned on the pointer, first inside {@code region}, then inside the raw viewport.
     */
    @Nullable
    private int[] place(@Nullable int[] anchor, int[] region, @Nullable int[] avoid,
                        int mouseX, int mouseY, int w, int h) {
        // The outer max wins, so a tooltip wider than the region is pinned to region[0] + 2 rather
        // than the right edge.
        int x = Math.max(region[0] + 2, Math.min(region[2] - 2 - w, mouseX - TIP_PAD_X - 2));
        if (anchor == null) {
            // Goes 12 px below the pointer; if that crosses the bottom margin, it goes 4 px above,
            // clamped to y = 2.
            int y = mouseY + 12;
            if (y + h > this.height - 2) {
                y = Math.max(2, mouseY - 4 - h);
            }
            // Pointer tooltips use their own x (pointer + 10, clamped to the viewport) and skip
            // the avoid check, so this branch never returns null.
            return new int[] { Math.max(2, Math.min(this.width - 2 - w, mouseX + 10)), y };
        }
        int below = anchor[1] + anchor[3] + TIP_GAP;
        int above = anchor[1] - TIP_GAP - h;
        // Vertical limits are the region shrunk by 2 px, further limited to the viewport's 2 px
        // margins.
        int top = Math.max(2, region[1] + 2);
        int bottom = Math.min(this.height - 2, region[3] - 2);
        for (int y : new int[] { below, above }) {
            if (y >= top && y + h <= bottom && !intersects(x, y, w, h, avoid)) {
                return new int[] { x, y };
            }
        }
        for (int y : new int[] { below, above }) { // relaxed: raw viewport, popup-safe
            if (y >= 2 && y + h <= this.height - 2 && !intersects(x, y, w, h, avoid)) {
                return new int[] { x, y };
            }
        }
        return null;
    }

    private static boolean intersects(int x, int y, int w, int h, @Nullable int[] r) {
        // r is {x, y, w, h}; the edges are half-open, so boxes that only touch do not intersect,
        // and a null r never intersects.
        return r != null && x < r[0] + r[2] && x + w > r[0] && y < r[1] + r[3] && y + h > r[1];
    }

    // ----- overlay management --------------------------------------------------------

    /** Opens a modal overlay above everything; closes the previous one first. */
    public void openOverlay(Overlay newOverlay) {
        // The previous overlay is closed first so its closed() runs.
        this.closeOverlay();
        this.overlay = newOverlay;
        // A press captured before the overlay opened must not get drags or the release once the
        // overlay closes.
        this.dragTarget = null;
        // the overlay now owns the narration: announce it at once
        this.triggerImmediateNarration(false);
    }

    /** Closes the current overlay ({@link Overlay#closed()} is called). */
    public void closeOverlay() {
        if (this.overlay != null) {
            Overlay old = this.overlay;
            // Cleared before closed() so that a nested closeOverlay() from inside it does nothing.
            this.overlay = null;
            old.closed();
        }
    }

    // ----- focus ---------------------------------------------------------------------

    /** Moves the page focus; {@code null} clears it. */
    protected void setFocus(@Nullable ConfeeWidget widget) {
        // Returning early keeps onFocused and setFocused from firing again for the widget that
        // already has focus.
        if (this.focus == widget) {
            return;
        }
        if (this.focus != null) {
            this.focus.setFocused(false);
        }
        this.focus = widget;
        if (widget != null) {
            widget.setFocused(true);
            this.onFocused(widget);
        }
    }

    /** The widget owning the page focus, or {@code null}. */
    public @Nullable ConfeeWidget focusedWidget() {
        return this.focus;
    }

    /** Hook called when a widget gains the focus. */
    protected void onFocused(ConfeeWidget widget) {
    }

    /** TAB / shift+TAB among focusable widgets, in {@link #widgets()} order, with wrap-around. */
    private void moveFocus(boolean backwards) {
        List<ConfeeWidget> list = this.widgets().stream().filter(ConfeeWidget::isFocusable).toList();
        if (list.isEmpty()) {
            return;
        }
        // A focus that is missing from the focusable list counts as none, so TAB goes to the first
        // widget and shift+TAB to the last.
        int index = this.focus == null ? -1 : list.indexOf(this.focus);
        // Example with 3 focusables: backwards from index 0 gives floorMod(-1, 3) = 2, and
        // forwards from 2 gives 0.
        int next = index < 0
                ? (backwards ? list.size() - 1 : 0)
                : Math.floorMod(index + (backwards ? -1 : 1), list.size());
        this.setFocus(list.get(next));
    }

    // ----- input ---------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return this.mouseClicked(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return this.mouseReleased(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return this.mouseDragged(event.x(), event.y(), event.button(), dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return this.keyPressed(event.key(), event.keycode(), event.modifiers());
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Code points above the BMP don't fit in a char; they are dropped and reported as
        // unhandled.
        return Character.isBmpCodePoint(event.codepoint()) && this.charTyped((char) event.codepoint(), 0);
    }

    /** Overlay first (above everything), then the page focus's floating content, then the list. */
    public boolean mouseClicked(double mx, double my, int button) {
        if (this.overlay != null) {
            return this.overlay.mouseClicked(mx, my, button);
        }
        // The focused widget's floating content sits above the list: its clicks never reach
        // the widgets below.
        if (this.focus != null && this.focus.floatingClicked(mx, my, button)) {
            return true;
        }
        for (ConfeeWidget w : this.widgets()) {
            if (w.contains(mx, my) && w.mouseClicked(mx, my, button)) {
                // The press is captured even by non-focusable widgets, so they still receive drags
                // and the release.
                this.dragTarget = w;
                this.setFocus(w.isFocusable() ? w : null);
                return true;
            }
        }
        // A click that no widget handles clears the focus before the background hook runs.
        this.setFocus(null);
        return this.mouseClickedOutside(mx, my, button);
    }

    /** Hook for clicks on screen background not handled by any widget. Default: nothing. */
    protected boolean mouseClickedOutside(double mx, double my, int button) {
        return false;
    }

    /** The release goes likewise to whatever captured the press (overlay, then the dragged widget). */
    public boolean mouseReleased(double mx, double my, int button) {
        if (this.overlay != null) {
            return this.overlay.mouseReleased(mx, my, button);
        }
        ConfeeWidget target = this.dragTarget;
        // Capture ends on every release and is cleared before dispatch, so a handler that throws
        // can't leave a stale target.
        this.dragTarget = null;
        if (target != null) {
            return target.mouseReleased(mx, my, button);
        }
        return this.mouseReleasedOutside(mx, my, button);
    }

    /** Hook for releases outside the captured widget. Default: nothing. */
    protected boolean mouseReleasedOutside(double mx, double my, int button) {
        return false;
    }

    /** Drags continue to the widget that captured the press, even off its bounds. */
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (this.overlay != null) {
            return this.overlay.mouseDragged(mx, my, button, dx, dy);
        }
        if (this.dragTarget != null) {
            return this.dragTarget.mouseDragged(mx, my, button, dx, dy);
        }
        return this.mouseDraggedOutside(mx, my, button, dx, dy);
    }

    /** Hook for drags not captured by a widget. Default: nothing. */
    protected boolean mouseDraggedOutside(double mx, double my, int button, double dx, double dy) {
        return false;
    }

    /** Overlay, then the page focus's floating content, then the list. */
    public boolean mouseScrolled(double mx, double my, double scrollX, double delta) {
        if (this.overlay != null) {
            // Horizontal scroll is not forwarded anywhere below.
            return this.overlay.mouseScrolled(mx, my, delta);
        }
        if (this.focus != null && this.focus.floatingScrolled(mx, my, delta)) {
            return true;
        }
        for (ConfeeWidget w : this.widgets()) {
            if (w.contains(mx, my) && w.mouseScrolled(mx, my, delta)) {
                return true;
            }
        }
        return this.scrolled(mx, my, delta);
    }

    /** Hook for scrolls not handled by any widget. Default: nothing. */
    protected boolean scrolled(double mx, double my, double delta) {
        return false;
    }

    /** TAB moves the focus before the focused widget sees the key. */
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (this.overlay != null) {
            return this.overlay.keyPressed(key, scanCode, modifiers);
        }
        // key 43 is TAB, key 41 is ESCAPE; 0xc0 masks the ctrl modifiers, 3 the shift ones.
        // Ctrl+TAB goes to the focused widget; TAB and shift+TAB move the focus.
        boolean ctrl = (modifiers & 0xc0) != 0;
        // TAB is consumed here, so the focused widget never sees a plain or shifted TAB.
        if (key == 43 && !ctrl) {
            this.moveFocus((modifiers & 3) != 0);
            return true;
        }
        // The focused widget sees escape (41) first; if it handles it, the screen does not close.
        if (this.focus != null && this.focus.keyPressed(key, scanCode, modifiers)) {
            return true;
        }
        if (key == 41) {
            this.requestClose();
            return true;
        }
        // typing is only true when a focused widget reports capturesText().
        return this.shortcut(key, modifiers, this.focus != null && this.focus.capturesText());
    }

    /**
     * Page-level shortcuts, consulted after widget handling. {@code typing} is true while a
     * text-capturing widget (search field, inline editor…) owns the focus: single-character
     * accelerators must not hijack the text being typed. Default: nothing.
     */
    protected boolean shortcut(int key, int modifiers, boolean typing) {
        return false;
    }

    /** Routed to the overlay, else to the focused widget. */
    public boolean charTyped(char c, int modifiers) {
        if (this.overlay != null) {
            return this.overlay.charTyped(c, modifiers);
        }
        return this.focus != null && this.focus.charTyped(c, modifiers);
    }

    @Override
    public void tick() {
        for (ConfeeWidget w : this.widgets()) {
            w.tick();
        }
    }

    /** Escape is handled in {@link #keyPressed(int, int, int)}. */
    @Override
    public boolean shouldCloseOnEsc() {
        // Returning false stops the base screen from closing on escape by itself, so escape always
        // goes through requestClose().
        return false;
    }

    /** Called on escape; closes the screen. Subclasses override it to intercept escape. */
    protected void requestClose() {
        this.onClose();
    }

    @Override
    public void onClose() {
        // The overlay is closed first so its closed() runs before the parent screen replaces this
        // one.
        this.closeOverlay();
        this.minecraft.gui.setScreen(this.parent);
    }

    /** Narrates the topmost target — the overlay first, then the page focus. */
    private final class NarrationAdapter implements GuiEventListener, NarratableEntry {
        @Override
        public NarrationPriority narrationPriority() {
            // FOCUSED only when there is something to announce; otherwise this entry stays silent.
            return ConfeeScreen.this.overlay != null || ConfeeScreen.this.focus != null
                    ? NarrationPriority.FOCUSED
                    : NarrationPriority.NONE;
        }

        @Override
        public void updateNarration(NarrationElementOutput output) {
            if (ConfeeScreen.this.overlay != null) {
                output.add(NarratedElementType.TITLE, ConfeeScreen.this.overlay.narration());
            } else if (ConfeeScreen.this.focus != null) {
                output.add(NarratedElementType.TITLE, ConfeeScreen.this.focus.narration());
            }
        }

        @Override
        public void setFocused(boolean focused) {
        }

        @Override
        public boolean isFocused() {
            return false;
        }
    }
}
