/*
 * Edits a list option whose entries are maps, showing one card per entry with a labelled field
 * editor per object field, plus move, remove and add controls. Each card keeps its own working
 * copy of an entry's map; a field edit writes into that map and calls edited, which turns all
 * cards into an immutable list and stores it in the session. shownList remembers the last list the
 * row wrote or loaded, so syncValue can tell changes made elsewhere apart and rebuild the cards
 * from the session. layout stores each card's top and bottom and the widget bounds, and render
 * draws from those stored positions.
 */
package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.core.ObjectField;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.ui.EditSession;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.ValueText;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;
import fr.obrozo.confee.ui.widget.ButtonWidget;
import fr.obrozo.confee.ui.widget.ConfeeWidget;
import fr.obrozo.confee.ui.widget.DropdownWidget;
import fr.obrozo.confee.ui.widget.IconButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A list of object cards: one card per entry, each card holding one editor per field. */
final class ObjectListRow extends OptionRow {

	private static final int PAD = 4;
	private static final int GAP = 3;
	private static final int HEADER_H = 14;
	private static final int FIELD_H = 18;

	/** One object entry: its live value map and its field editors. */
	private final class Card {
		final Map<String, Object> values = new LinkedHashMap<>();
		final List<ScalarEditor> editors = new ArrayList<>();
		final List<Component> labels = new ArrayList<>();
		final IconButton up;
		final IconButton down;
		final IconButton remove;
		int top;
		int bottom;

		/**
		 * Missing keys and null values both fall back to the field's default, and the label is the
		 * field's display name or else its humanized key.
		 */
		Card(Map<?, ?> source) {
			for (ObjectField field : option.objectFields()) {
				Object value = source.get(field.key());
				values.put(field.key(), value == null ? field.defaultValue() : value);
				Component label = Component.literal(field.displayName() != null ? field.displayName()
						: ValueText.humanize(field.key()));
				labels.add(label);
				editors.add(new ScalarEditor(ui, label, field.type(), field.enumClass(),
						() -> values.get(field.key()),
						v -> {
							values.put(field.key(), v);
							edited();
						},
						problemText, opener));
			}
			Theme t = ui.theme();
			// The move and remove buttons hold this card rather than an index, so they still act
			// on the right card after reordering.
			up = new IconButton(ui, Icon.ARROW_UP, Component.translatable("confee.tooltip.move_up"),
					12, t::textOnDark, () -> move(this, -1));
			down = new IconButton(ui, Icon.ARROW_DOWN, Component.translatable("confee.tooltip.move_down"),
					12, t::textOnDark, () -> move(this, 1));
			remove = new IconButton(ui, Icon.CROSS, Component.translatable("confee.tooltip.remove"),
					12, t::textOnDark, () -> ObjectListRow.this.remove(this));
		}

		boolean hasError() {
			return editors.stream().anyMatch(e -> e.error() != null);
		}
	}

	private final Function<ValueText.Problem, Component> problemText;
	private final Consumer<ConfeeWidget> focusRequest;
	private final DropdownWidget.Opener opener;
	private final List<Card> cards = new ArrayList<>();
	private final ButtonWidget add;
	/**
	 * Last list written to or read from the session; it starts null until rebuild sets it.
	 */
	private @Nullable List<?> shownList;

	ObjectListRow(Ui ui, EditSession session, Option<?> option, Component name,
				  @Nullable Component description,
				  Function<ValueText.Problem, Component> problemText,
				  Consumer<ConfeeWidget> focusRequest,
				  DropdownWidget.Opener opener) {
		super(ui, session, option, name, description, null);
		this.problemText = problemText;
		this.focusRequest = focusRequest;
		this.opener = opener;
		this.add = new ButtonWidget(ui, Component.translatable("confee.button.add"),
				ButtonWidget.Style.NORMAL, this::addCard);
		rebuild();
	}

	@SuppressWarnings("unchecked")
	private List<?> current() {
		return (List<Object>) session.get(option);
	}

	private void rebuild() {
		cards.clear();
		// Each element of the option's list is expected to be a map, one card per element.
		for (Object element : current()) {
			cards.add(new Card((Map<?, ?>) element));
		}
		shownList = current();
	}

	/** Writes all cards into the session (skipped while any field is invalid). */
	private void edited() {
		if (cards.stream().anyMatch(Card::hasError)) {
			return;
		}
		List<Object> list = new ArrayList<>();
		for (Card card : cards) {
			list.add(Collections.unmodifiableMap(new LinkedHashMap<>(card.values)));
		}
		List<Object> value = List.copyOf(list);
		@SuppressWarnings({"rawtypes", "unchecked"})
		Option raw = option;
		session.set(raw, value);
		// Recording the written list stops syncValue from treating this row's own write as an
		// outside change and rebuilding.
		shownList = value;
	}

	private void addCard() {
		Map<String, Object> defaults = new LinkedHashMap<>();
		for (ObjectField field : option.objectFields()) {
			defaults.put(field.key(), field.defaultValue());
		}
		Card card = new Card(defaults);
		cards.add(card);
		edited();
		// Keyboard focus moves to the new card's first field editor.
		focusRequest.accept(card.editors.get(0).widget);
	}

	/** Deletes a card; focus moves to the add button (the removed card's widgets are gone). */
	private void remove(Card card) {
		cards.remove(card);
		edited();
		focusRequest.accept(add);
	}

	private void move(Card card, int direction) {
		int index = cards.indexOf(card);
		int target = index + direction;
		// Moving the first card up or the last card down leaves the list unchanged, e.g. index 0
		// with direction -1 gives target -1.
		if (target < 0 || target >= cards.size()) {
			return;
		}
		cards.remove(index);
		cards.add(target, card);
		edited();
		// Keep keyboard focus on the card's own (moved) button, not on a neighbour.
		focusRequest.accept(direction < 0 ? card.up : card.down);
	}

	@Override
	void syncValue() {
		boolean editing = cards.stream().flatMap(c -> c.editors.stream()).anyMatch(e -> e.widget.isFocused());
		// Rebuilding is skipped while a field editor has focus or any card holds an invalid value,
		// so input being typed or still invalid is not discarded.
		if (!editing && !Objects.equals(shownList, current()) && cards.stream().noneMatch(Card::hasError)) {
			rebuild();
		}
		for (int i = 0; i < cards.size(); i++) {
			// Up is enabled on every card but the first and down on every card but the last, and
			// neither when the row is not editable.
			cards.get(i).up.setEnabled(editable && i > 0);
			cards.get(i).down.setEnabled(editable && i < cards.size() - 1);
		}
	}

	@Override
	int layout(int x, int y, int width) {
		this.x = x;
		this.y = y;
		this.width = width;
		reset.setBounds(x + width - 11, y - 1, 11, 11);
		int cx = x + 6;
		int cw = width - 6;
		// Labels take two fifths of the inner card width, at least 50; a width of 206 gives cw 200
		// and (200 - 8) * 2 / 5 = 76.
		int labelW = Math.max(50, (cw - PAD * 2) * 2 / 5);
		layoutSubtitle(width);
		int cy = y + headerHeight() + 2;
		for (Card card : cards) {
			card.top = cy;
			// Card controls on the header line.
			int buttons = option.reorderable() ? 3 : 1;
			int bx = cx + cw - PAD - buttons * 12 - (buttons - 1) * 2;
			card.up.setBounds(bx, cy + 1, 12, 12);
			card.down.setBounds(bx + 14, cy + 1, 12, 12);
			// With three buttons remove sits at bx + 28, after up and down; with one it sits at
			// bx.
			card.remove.setBounds(bx + (buttons - 1) * 14, cy + 1, 12, 12);
			int fy = cy + HEADER_H;
			for (ScalarEditor editor : card.editors) {
				int h = editor.height();
				editor.widget.setBounds(cx + PAD + labelW, fy + (FIELD_H - h) / 2, cw - PAD * 2 - labelW, h);
				// A field showing an error gets 11 extra pixels so its message fits below the
				// editor.
				fy += FIELD_H + (editor.error() != null ? 11 : 0) + GAP;
			}
			// Drops the trailing gap after the last field and adds the bottom padding.
			card.bottom = fy - GAP + PAD;
			cy = card.bottom + GAP + 1;
		}
		add.setBounds(cx, cy, Math.min(cw, add.preferredWidth()), FIELD_H);
		// Height is measured from the row's own y down to the bottom of the add button.
		return height = cy + FIELD_H - y;
	}

	@Override
	void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		Theme t = ui.theme();
		if (!session.isDefault(option)) {
			// The accent mark flags an option whose value differs from its default.
			Draw.rect(g, x, y + 3, 3, 3, t.accent());
		}
		Draw.textFit(g, ui.font(), name, x + 6, y + 1, width - 6 - 22 - 6, labelColor());
		renderSubtitle(g);
		renderRestartIcon(g);
		reset.render(g, mouseX, mouseY, delta);

		int cx = x + 6;
		int cw = width - 6;
		for (int i = 0; i < cards.size(); i++) {
			Card card = cards.get(i);
			Draw.rect(g, cx, card.top, cw, card.bottom - card.top, Draw.mix(t.panelBg(), t.panelBgDeep(), 0.55f));
			Draw.outline(g, cx, card.top, cw, card.bottom - card.top, Draw.mix(t.panelBg(), t.outline(), 0.5f));
			Draw.text(g, ui.font(), "#" + (i + 1), cx + PAD, card.top + 3, ui.secondaryText());
			if (option.reorderable()) {
				card.up.render(g, mouseX, mouseY, delta);
				card.down.render(g, mouseX, mouseY, delta);
			}
			card.remove.render(g, mouseX, mouseY, delta);
			for (int f = 0; f < card.editors.size(); f++) {
				ScalarEditor editor = card.editors.get(f);
				int rowY = editor.widget.y + editor.widget.height / 2 - 4;
				// Recovers the label width used by layout from the editor's x position.
				int labelW = editor.widget.x - cx - PAD * 2;
				Draw.textFit(g, ui.font(), card.labels.get(f), cx + PAD, rowY, labelW, labelColor());
				editor.widget.render(g, mouseX, mouseY, delta);
				if (editor.error() != null) {
					// The error is drawn 2 px under the editor, inside the space layout reserved
					// for it.
					Draw.textFit(g, ui.font(), editor.error(), editor.widget.x, editor.widget.y + editor.widget.height + 2,
							editor.widget.width, t.error());
				}
			}
		}
		add.render(g, mouseX, mouseY, delta);
	}

	@Override
	List<ConfeeWidget> widgets() {
		List<ConfeeWidget> list = new ArrayList<>();
		list.add(reset);
		for (Card card : cards) {
			card.editors.forEach(e -> list.add(e.widget));
			// Up and down are listed only when reordering is on, matching what render draws.
			if (option.reorderable()) {
				list.add(card.up);
				list.add(card.down);
			}
			list.add(card.remove);
		}
		list.add(add);
		return list;
	}

	@Override
	boolean hasError() {
		// A row hidden by its condition reports no error, even if its cards hold invalid fields.
		return !hiddenByCondition && cards.stream().anyMatch(Card::hasError);
	}
}
