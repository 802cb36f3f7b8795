/*
 * Shows a centered confirmation panel over a dimmed screen, with a title, a wrapped message and a
 * row of buttons added through the chained button calls. Each render call first recomputes the
 * layout from the current screen size, so the panel follows resizes, then fades the backdrop in
 * and slides the panel up over OPEN_MS. The focus index is shared by button, layout, keyPressed
 * and narration, and every input method returns true, so nothing reaches the page behind while the
 * modal is open.
 */
package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.widget.ButtonWidget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** Centered confirmation overlay: dims the screen and consumes all input while open. */
public final class Modal implements Overlay {

	private static final long OPEN_MS = 120;
	private static final int PAD = 10;

	private final Ui ui;
	private final Component title;
	private final Component message;
	private final List<ButtonWidget> buttons = new ArrayList<>();
	private final Runnable onCancel;
	/**
	 * Index into buttons of the keyboard-focused button; it stays 0 unless a primary button is
	 * added or focus is moved.
	 */
	private int focus;

	/**
	 * A negative value means the modal has not been drawn yet; the first render stores the time so
	 * the opening animation starts when it first appears.
	 */
	private long openedAt = -1;
	private int px;
	private int py;
	private int pw;
	private int ph;
	private List<FormattedCharSequence> lines = List.of();

	public Modal(Ui ui, Component title, Component message, Runnable onCancel) {
		this.ui = ui;
		this.title = title;
		this.message = message;
		this.onCancel = onCancel;
	}

	public Modal button(Component label, boolean primary, Runnable action) {
		ButtonWidget button = new ButtonWidget(ui, label,
				primary ? ButtonWidget.Style.PRIMARY : ButtonWidget.Style.NORMAL, action);
		buttons.add(button);
		if (primary) {
			// The last primary button added takes the initial focus.
			focus = buttons.size() - 1;
		}
		return this;
	}

	private void layout(int screenW, int screenH) {
		// Starts with the 4 px gaps between buttons, e.g. two buttons with preferred widths 40 and
		// 70 give 4 + 56 + 70 = 130, since each button is at least 56 wide.
		int buttonsW = 4 * (buttons.size() - 1);
		for (ButtonWidget button : buttons) {
			buttonsW += Math.max(button.preferredWidth(), 56);
		}
		// At least 280 wide, but never within 12 px of either screen edge; with the 130 above, 130
		// + 20 = 150 is below 280, so the panel is 280 wide.
		pw = Math.min(Math.max(280, buttonsW + PAD * 2), screenW - 24);
		lines = ui.font().split(message, pw - PAD * 2);
		int buttonsH = 20;
		// Title band of 15, 10 px per message line and a 20 px button row, with padding between;
		// two message lines give 10 + 15 + 20 + 10 + 20 + 10 = 85.
		ph = PAD + 15 + lines.size() * 10 + PAD + buttonsH + PAD;
		px = (screenW - pw) / 2;
		py = Math.max(4, (screenH - ph) / 2);

		// Buttons share the available width when the natural sizes don't fit.
		int bx = px + pw - PAD;
		int available = pw - PAD * 2 - 4 * (buttons.size() - 1);
		// Dividing by at least 1 keeps an empty button list from dividing by zero.
		int maxEach = available / Math.max(1, buttons.size());
		boolean fits = buttonsW <= pw - PAD * 2;
		for (ButtonWidget button : buttons) {
			int natural = Math.max(button.preferredWidth(), 56);
			int bw = fits ? natural : Math.min(natural, maxEach);
			bx -= bw;
			button.setBounds(bx, py + ph - PAD - buttonsH, bw, buttonsH);
			bx -= 4;
		}
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).setFocused(i == focus);
		}
	}

	@Override
	public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		if (openedAt < 0) {
			openedAt = ui.now();
		}
		Theme t = ui.theme();
		int screenW = g.guiWidth();
		int screenH = g.guiHeight();
		layout(screenW, screenH);
		// Progress of the open animation, derived from the time since the first render over 120
		// ms.
		float p = Draw.easeOut((ui.now() - openedAt) / (float) OPEN_MS);

		g.pose().pushMatrix();
		g.nextStratum();
		Draw.rect(g, 0, 0, screenW, screenH, Draw.withAlpha(0xB0_000000, p));
		// The panel starts 6 px low and rises into place as progress reaches 1.
		g.pose().translate(0, Math.round((1 - p) * 6));

		Draw.rect(g, px, py, pw, ph, t.panelBg());
		Draw.outline(g, px, py, pw, ph, t.outline());
		Draw.rect(g, px + 1, py + 1, pw - 2, 1, Draw.mix(t.panelBg(), t.textOnDark(), 0.08f));

		Draw.textFit(g, ui.font(), title, px + PAD, py + PAD, pw - PAD * 2, t.textOnDark());
		int ly = py + PAD + 9 + 6;
		for (FormattedCharSequence line : lines) {
			Draw.text(g, ui.font(), line, px + PAD, ly, Draw.mix(t.textOnDark(), t.panelBg(), 0.2f));
			ly += 10;
		}
		// The buttons are interactive: map the mouse into the translated panel.
		int my = mouseY - Math.round((1 - p) * 6);
		for (ButtonWidget button : buttons) {
			button.render(g, mouseX, my, delta);
		}
		g.pose().popMatrix();
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		for (ButtonWidget b : buttons) {
			if (b.mouseClicked(mx, my, button)) {
				return true;
			}
		}
		// Consume clicks outside the panel too — otherwise they leak to the page behind the modal.
		return true;
	}

	/**
	 * Release goes to every button, not just the one under the pointer.
	 */
	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		for (ButtonWidget b : buttons) {
			b.mouseReleased(mx, my, button);
		}
		return true;
	}

	@Override
	public boolean keyPressed(int key, int scanCode, int modifiers) {
		switch (key) {
			case 41 -> {
				ui.click();
				onCancel.run();
			}
			// Key 43 moves focus forward when either of the two lowest modifier bits is set, and
			// backward otherwise.
			case 43 -> moveFocus((modifiers & 3) != 0 ? 1 : -1);
			case 79 -> moveFocus(-1);
			case 80 -> moveFocus(1);
			default -> {
				if (!buttons.isEmpty()) {
					buttons.get(focus).keyPressed(key, scanCode, modifiers);
				}
			}
		}
		return true;
	}

	private void moveFocus(int direction) {
		if (!buttons.isEmpty()) {
			// floorMod wraps both ways, e.g. moving back from index 0 among three buttons gives 2.
			focus = Math.floorMod(focus + direction, buttons.size());
		}
	}

	@Override
	public Component narration() {
		// Narrates title, message and the focused button, or an empty component when there are
		// none.
		return Component.translatable("confee.narration.modal", title, message,
				buttons.isEmpty() ? Component.empty() : buttons.get(focus).narration());
	}

	@Override
	public @Nullable Component tooltip(double mx, double my) {
		return null;
	}
}
