/*
 * Draws the floating option list of a DropdownWidget as an overlay and routes mouse, wheel and key
 * input to it. The constructor marks the dropdown open, starts the highlight on the current choice
 * and scrolls to centre it, and closed() clears the open flag again. place() runs at construction
 * and on every render, so the list follows the dropdown and opens below it or flips above. A pick
 * goes through chooseIndex and then the owner's close callback, and each input handler returns
 * true so the screen underneath never sees the event.
 */
package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.widget.DropdownWidget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Screen-level dropdown popup (floating, not scroll-clipped). */
final class DropdownPopup implements Overlay {

    /**
     * Row height in px; at most 8 rows show before the list scrolls, and the open animation lasts
     * 90 ms.
     */
    private static final int ITEM_H = 16;
    private static final int MAX_VISIBLE = 8;
    private static final long OPEN_MS = 90;

    private final Ui ui;
    private final DropdownWidget<?> dropdown;
    /**
     * Supplied by the owner and run after a pick, after a click outside, or on key 41.
     */
    private final Runnable close;
    private final int screenHeight;

    private int x;
    private int y;
    private int w;
    private int h;
    private boolean above;
    private final long openedAt;
    /**
     * Index into the values; set from the current choice, then moved by hover and by move().
     */
    private int highlighted;
    /**
     * Index of the first visible row, kept between 0 and count minus visible rows.
     */
    private int scroll;

    DropdownPopup(Ui ui, DropdownWidget<?> dropdown, int screenHeight, Runnable close) {
        this.ui = ui;
        this.dropdown = dropdown;
        this.close = close;
        this.screenHeight = screenHeight;
        int count = dropdown.values().size();
        int visible = Math.min(count, MAX_VISIBLE);
        this.highlighted = dropdown.currentIndex();
        // With 20 values and current index 15, this gives min(15 - 4, 12) = 11, showing rows 11 to
        // 18.
        this.scroll = Math.max(0, Math.min(highlighted - visible / 2, count - visible));
        this.openedAt = ui.now();
        dropdown.setOpen(true);
        place();
    }

    private void place() {
        w = dropdown.width;
        // The extra 2 px are the top and bottom outline, so 8 rows give 130.
        h = visibleCount() * ITEM_H + 2;
        x = dropdown.x;
        int below = dropdown.y + dropdown.height + 1;
        // Flip above when below-by-default cannot fit but above can.
        above = below + h > screenHeight - 4 && dropdown.y - h - 1 >= 4;
        // When neither side fits, the list is pulled up to end 4 px above the bottom: screenHeight
        // 240, h 130 and below 120 give y = min(120, 106) = 106.
        y = above ? dropdown.y - h - 1 : Math.min(below, Math.max(4, screenHeight - 4 - h));
    }

    private int visibleCount() {
        return Math.min(dropdown.values().size(), MAX_VISIBLE);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        place(); // the dropdown may have moved (refresh)
        Theme palette = ui.theme();
        // Eased ratio of elapsed time to OPEN_MS that drives both the slide and the fade.
        float progress = Draw.easeOut((ui.now() - openedAt) / (float) OPEN_MS);
        // Starts offset 4 px toward the dropdown (up when opening below, down when above) and
        // settles at 0.
        int slide = Math.round((1f - progress) * 4) * (above ? 1 : -1);
        graphics.pose().pushMatrix();
        graphics.pose().translate(0, slide);
        graphics.nextStratum();

        int bg = Draw.withAlpha(palette.panelBg(), progress);
        Draw.rect(graphics, x, y, w, h, bg);
        Draw.outline(graphics, x, y, w, h, Draw.withAlpha(palette.outline(), progress));

        int current = dropdown.currentIndex();
        int count = dropdown.values().size();
        for (int i = 0; i < visibleCount(); i++) {
            int index = scroll + i;
            int iy = y + 1 + i * ITEM_H;
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= iy && mouseY < iy + ITEM_H;
            // Hover moves the highlight, so arrow keys continue from where the mouse last pointed.
            if (hover) highlighted = index;
            int text = palette.textOnDark();
            // The current choice gets a solid accent fill; a highlighted row that is not current
            // gets a tint and a 2 px accent stripe.
            if (index == current) {
                Draw.rect(graphics, x + 1, iy, w - 2, ITEM_H,
                        Draw.withAlpha(palette.accent(), progress));
                text = palette.onAccentText();
            } else if (index == highlighted) {
                Draw.rect(graphics, x + 1, iy, w - 2, ITEM_H,
                        Draw.withAlpha(Draw.mix(palette.panelBg(), palette.textOnDark(), 0.12f),
                                progress));
            }
            if (index == highlighted && index != current) {
                Draw.rect(graphics, x + 1, iy, 2, ITEM_H, Draw.withAlpha(palette.accent(), progress));
            }
            // Leave room for the scrollbar when the list scrolls.
            Draw.textFit(graphics, ui.font(), nameAt(index), x + 7, iy + 4,
                    w - 14 - (count > MAX_VISIBLE ? 4 : 0), Draw.withAlpha(text, Math.max(progress, 0.05f)));
        }

        if (count > MAX_VISIBLE) {
            int trackH = h - 2;
            // With 20 values and trackH 128, the handle is 128 * 8 / 20 = 51 px and reaches the
            // bottom when scroll is 12.
            int handleH = Math.max(8, trackH * MAX_VISIBLE / count);
            int handleY = y + 1 + (trackH - handleH) * scroll / (count - MAX_VISIBLE);
            Draw.rect(graphics, x + w - 4, y + 1, 3, trackH, palette.panelBgDeep());
            Draw.rect(graphics, x + w - 4, handleY, 3, handleH, palette.buttonFace());
        }
        graphics.pose().popMatrix();
    }

    /**
     * The raw cast lets a value read through the wildcard be passed back to nameOf.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Component nameAt(int index) {
        Object value = dropdown.values().get(index);
        return ((DropdownWidget) dropdown).nameOf(value);
    }

    private boolean inside(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!inside(mx, my)) {
            close.run(); // a click outside closes the popup
            return true;
        }
        // The row under the cursor is found by removing the 1 px border and dividing by ITEM_H;
        // only indices inside the value list are chosen.
        int index = scroll + (int) ((my - y - 1) / ITEM_H);
        if (index >= 0 && index < dropdown.values().size()) {
            ui.click();
            dropdown.chooseIndex(index);
            close.run();
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        int max = dropdown.values().size() - visibleCount();
        // Each wheel event moves one row whatever its magnitude; a positive delta scrolls toward
        // the top.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        int count = dropdown.values().size();
        switch (key) {
            case 81 -> move(1, count);                               // down
            case 82 -> move(-1, count);                              // up
            case 40, 44, 88 -> {                                     // enter / space / numpad enter
                ui.click();
                // Picks the highlighted value, which may differ from the current one.
                dropdown.chooseIndex(highlighted);
                close.run();
            }
            case 41 -> close.run();
            default -> {}
        }
        return true; // the screen must not also handle it (e.g. close the GUI)
    }

    private void move(int direction, int count) {
        // The highlight is clamped to the list, then scroll moves just enough to show it: with 8
        // visible rows and scroll 0, moving to 8 sets scroll to 1.
        highlighted = Math.max(0, Math.min(count - 1, highlighted + direction));
        if (highlighted < scroll) {
            scroll = highlighted;
        } else if (highlighted >= scroll + visibleCount()) {
            scroll = highlighted - visibleCount() + 1;
        }
    }

    /** The dropdown this popup serves. */
    DropdownWidget<?> dropdown() {
        return dropdown;
    }

    Object highlightedValue() {
        return dropdown.values().get(highlighted);
    }

    @Override
    public Component narration() {
        // The position is 1-based for narration.
        return Component.translatable("confee.narration.choice_item", nameAt(highlighted),
                highlighted + 1, dropdown.values().size());
    }

    @Override
    public void closed() {
        dropdown.setOpen(false);
    }
}
