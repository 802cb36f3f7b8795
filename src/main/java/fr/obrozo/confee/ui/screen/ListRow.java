/*
 * Presents a list-valued option as a column of per-element inputs and writes the list back to the
 * edit session only when every element is acceptable. The constructor detects a registry and
 * filter, then rebuilds one Entry per element from the session value. Each edit runs a check over
 * all entries in order, which sets per-field errors and commits an immutable copy when everything
 * passes. The entries list, the cached duplicate counts and shownList are shared by layout,
 * rendering, focus handling and syncValue. syncValue pulls in outside changes to the session value
 * only while the user is not typing and no entry shows an error.
 */
package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.core.Validated;
import fr.obrozo.confee.ui.EditSession;
import fr.obrozo.confee.ui.Labels;
import fr.obrozo.confee.ui.RegistryDetector;
import fr.obrozo.confee.ui.RegistryFilters;
import fr.obrozo.confee.ui.RegistryIcons;
import fr.obrozo.confee.ui.Suggestions;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.ValueText;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;
import fr.obrozo.confee.ui.widget.ButtonWidget;
import fr.obrozo.confee.ui.widget.ConfeeWidget;
import fr.obrozo.confee.ui.widget.DropdownWidget;
import fr.obrozo.confee.ui.widget.IconButton;
import fr.obrozo.confee.ui.widget.TextFieldWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A list option: one input per element (text field, enum dropdown or stack
 * editor) with add/remove buttons and, when the option is reorderable and not
 * {@code sorted}, move-up/move-down arrows.
 * <p>Elements are re-checked on every edit; the list is only committed when
 * every element parses, validates and passes the {@linkplain RegistryFilters
 * filter}. Unless duplicates are allowed, suggestions and the item picker
 * leave out values already used by other entries.
 */
final class ListRow extends OptionRow {
   /**
    * Pixel spacing between an input and its buttons, and below each single-line entry.
    */
   private static final int GAP = 2;

   private final Function<ValueText.Problem, Component> problemText;
   private final Consumer<ConfeeWidget> focusRequest;
   private final DropdownWidget.Opener opener;
   /**
    * Kept in the same order as the committed list, so moving or removing an Entry reorders or
    * shrinks the value.
    */
   private final List<Entry> entries = new ArrayList();
   private final ButtonWidget add;
   @Nullable
   private List<?> shownList;
   @Nullable
   private final Function<String, List<String>> suggester;
   private final Consumer<Overlay> overlays;
   @Nullable
   private final String registry;
   private final Runnable closeOverlay;
   @Nullable
   private final Predicate<String> accepted;
   @Nullable
   private Map<Object, Integer> usedCache;

   ListRow(Ui ui, EditSession session, Option<?> option, Component name, @Nullable Component description, Function<ValueText.Problem, Component> problemText, Consumer<ConfeeWidget> focusRequest, DropdownWidget.Opener opener, Consumer<Overlay> overlays, Runnable closeOverlay) {
      super(ui, session, option, name, description, null);
      this.problemText = problemText;
      this.focusRequest = focusRequest;
      this.opener = opener;
      this.overlays = overlays;
      this.closeOverlay = closeOverlay;
      // The registry is detected from the schema, the option and its current value; a null result
      // leaves the row with no registry and no tag suggestions.
      RegistryDetector.Detected detected = RegistryDetector.of(session.handle().schema(), option, session.get(option));
      this.registry = detected == null ? null : detected.registry();
      this.accepted = RegistryFilters.of(option);
      this.suggester = Suggestions.forSources(this.registry, detected != null && detected.tags(), Suggestions.providerOf(option), option.path(), this.accepted);
      this.add = new ButtonWidget(ui, Component.translatable("confee.button.add"), ButtonWidget.Style.NORMAL, this::addEntry);
      // Runs last because Entry construction reads the suggester, registry and filter, and
      // updateButtons needs the add button.
      this.rebuild();
   }

   private boolean showArrows() {
      return this.option.reorderable() && !this.option.sorted();
   }

   private boolean isEnumList() {
      return this.option.elementType() == OptionType.ENUM;
   }

   /**
    * Restricts typing in text fields: integer element types get false as the second argument,
    * floating types get true, and every other type gets no filter.
    */
   @Nullable
   private Predicate<String> numericFilter() {
      OptionType type = this.option.elementType();
      if (type == OptionType.INT || type == OptionType.LONG) {
         return s -> ValueText.isNumberText(s, false);
      } else if (type != OptionType.FLOAT && type != OptionType.DOUBLE) {
         return null;
      } else {
         return s -> ValueText.isNumberText(s, true);
      }
   }

   private List<?> current() {
      return (List)this.session.get(this.option);
   }

   /**
    * All entries are recreated from the session value, so in-progress text is lost; check(false)
    * then shows errors without committing anything.
    */
   private void rebuild() {
      this.entries.clear();
      for(Object value : this.current()) {
         this.entries.add(new Entry(value));
      }

      this.shownList = this.current();
      this.usedCache = null;
      this.updateButtons();
      this.check(false);
   }

   private void edited() {
      this.check(true);
   }

   /**
    * Stack entries contribute the string from their editor, where null means invalid; enum entries
    * contribute their constant unchecked; text entries are parsed, validated and filtered. A
    * single failure stops the commit but not the checking, so every field still gets its error
    * set.
    */
   private void check(boolean apply) {
      List<Object> values = new ArrayList(this.entries.size());
      boolean ok = true;

      for(Entry entry : this.entries) {
         if (entry.stack != null) {
            String snbt = entry.stack.check();
            if (snbt == null) {
               ok = false;
            } else {
               values.add(snbt);
            }
         } else if (entry.field == null) {
            values.add(entry.enumValue);
         } else {
            ValueText.Parsed parsed = ValueText.parseElement(this.option, entry.field.text());
            Validated<Object> check = parsed.ok() ? this.option.validateElement(parsed.value()) : null;
            String text = entry.field.text().trim();
            if (!parsed.ok() || check == null || !check.isOk()) {
               // The validator's own reason wins; without one, a parse that succeeded but failed
               // validation shows INVALID, and a failed parse shows its own problem.
               entry.field.setError(check != null && check.reason() != null ? ValueText.reason(check.reason()) : this.problemText.apply(parsed.ok() ? ValueText.Problem.INVALID : parsed.problem()));
               ok = false;
            } else if (this.accepted != null && !text.isEmpty() && !text.startsWith("#") && !this.accepted.test(text)) {
               entry.field.setError(Component.translatable("confee.error.filtered", text));
               ok = false;
            } else {
               entry.field.setError(null);
               values.add(check.value());
            }
         }
      }

      this.usedCache = null;
      this.updateButtons();
      if (ok && apply) {
         // Committing also updates shownList, so the next syncValue sees no difference and does
         // not rebuild over the fields.
         List<Object> list = List.copyOf(values);
         @SuppressWarnings({"rawtypes", "unchecked"})
         Option raw = this.option;
         this.session.set(raw, list);
         this.shownList = list;
      }
   }

   /**
    * Add stays enabled below maxSize; for an enum list without duplicates it also needs an unused
    * constant. With three constants and three distinct ones already listed, usedCounts has three
    * keys and add is disabled. Remove buttons are enabled only above minSize.
    */
   private void updateButtons() {
      boolean room = this.entries.size() < this.option.maxSize();
      if (room && this.isEnumList() && !this.option.allowDuplicates()) {
         room = this.usedCounts().size() < this.option.enumClass().getEnumConstants().length;
      }

      this.add.setEnabled(room);
      boolean removable = this.entries.size() > this.option.minSize();
      for(Entry entry : this.entries) {
         entry.remove.setEnabled(removable);
      }

   }

   /**
    * A stack entry keys on itself, so it never matches another entry; text entries use the
    * option's duplicate key of the trimmed text, and enum entries use the constant.
    */
   private Object keyOf(Entry entry) {
      return entry.stack != null ? entry : (entry.field != null ? this.textKey(entry.field.text()) : entry.enumValue);
   }

   private Object textKey(String text) {
      return this.option.duplicateKey(text.trim());
   }

   private Map<Object, Integer> usedCounts() {
      if (this.usedCache == null) {
         this.usedCache = new HashMap();
         for(Entry entry : this.entries) {
            this.usedCache.merge(this.keyOf(entry), 1, Integer::sum);
         }
      }

      return this.usedCache;
   }

   /**
    * Leaves out the entry's own use of the key. Example: two entries hold "a" and self is one of
    * them, so 2 - 1 = 1 and the key counts as used; with self null, all uses count.
    */
   private boolean usedByOther(Object key, @Nullable Entry self) {
      int count = this.usedCounts().getOrDefault(key, 0);
      int own = self != null && key.equals(this.keyOf(self)) ? 1 : 0;
      return count - own > 0;
   }

   private List<String> withoutUsed(List<String> suggestions, Entry entry) {
      return suggestions.stream().filter((s) -> {
         return !this.usedByOther(this.textKey(s), entry);
      }).toList();
   }

   /**
    * Trimmed texts of every other text entry, passed to the item picker; stack and enum entries
    * are not included, and the set is empty when duplicates are allowed.
    */
   private Set<String> usedIds(Entry self) {
      if (this.option.allowDuplicates()) {
         return Set.of();
      } else {
         Set<String> ids = new HashSet();
         Iterator iterator = this.entries.iterator();

         while(true) {
            Entry entry;
            do {
               if (!iterator.hasNext()) {
                  return ids;
               }

               entry = (Entry)iterator.next();
            } while(entry == self);

            if (entry.field != null) {
               ids.add(entry.field.text().trim());
            }
         }
      }
   }

   /**
    * Picks a starting value that no existing entry already uses, unless duplicates are allowed,
    * where every candidate counts as free.
    */
   private Object initialValue() {
      OptionType type = this.option.elementType();
      Predicate<Object> used = (key) -> {
         return !this.option.allowDuplicates() && this.usedByOther(key, null);
      };
      if (this.isEnumList()) {
         Object[] constants = this.option.enumClass().getEnumConstants();

         for(Object constant : constants) {
            if (!used.test(constant)) {
               return constant;
            }
         }

         // Reached only when every constant is taken; with duplicates disallowed, updateButtons
         // has already disabled add in that case.
         return constants[0];
      } else if (type == OptionType.BOOLEAN) {
         // Gives "true" only when "false" is taken and "true" is free; otherwise "false".
         return used.test("false") && !used.test("true") ? "true" : "false";
      } else if (this.option.stackSpec() != null) {
         return "minecraft:stone";
      } else if (type != null && type.isNumeric()) {
         // Starts at the element minimum rounded up, or 0, and steps past numbers already written
         // as "n" or "n.0". Example: minimum 1.5 gives 2; if "2" is used, the result is "3".
         long n = this.option.elementMin() != null ? (long)Math.ceil(this.option.elementMin().doubleValue()) : 0L;

         while(used.test(Long.toString(n)) || used.test(n + ".0")) {
            ++n;
         }

         return Long.toString(n);
      } else {
         return "";
      }
   }

   private void addEntry() {
      Object initial = this.initialValue();
      Entry entry = new Entry(initial);
      this.entries.add(entry);
      // The new entry is committed with the others if all are valid, and focus moves into its
      // input.
      this.edited();
      this.focusRequest.accept(entry.input());
   }

   private void remove(Entry entry) {
      int index = this.entries.indexOf(entry);
      this.entries.remove(entry);
      this.edited();
      if (this.entries.isEmpty()) {
         this.focusRequest.accept(this.add);
      } else {
         // Focus goes to the remove button now at the same position, or the last one. Example:
         // removing index 2 of 3 leaves 2 entries, so min(2, 1) = 1.
         this.focusRequest.accept(this.entries.get(Math.min(index, this.entries.size() - 1)).remove);
      }

   }

   private void move(Entry entry, int direction) {
      int index = this.entries.indexOf(entry);
      int target = index + direction;
      // Moves past either end are ignored.
      if (target >= 0 && target < this.entries.size()) {
         this.entries.remove(index);
         this.entries.add(target, entry);
         this.edited();
         // Focus follows the moved entry's arrow in the same direction, so repeated presses keep
         // moving it.
         this.focusRequest.accept(direction < 0 ? entry.up : entry.down);
      }
   }

   @Override
   void syncValue() {
      // Rebuilding while a field is focused or shows an error would throw away what the user is
      // typing, so outside changes wait until neither holds.
      boolean editing = entries.stream().anyMatch(e -> e.inputs().stream().anyMatch(ConfeeWidget::isFocused));
      if (!editing && !Objects.equals(shownList, current()) && entries.stream().noneMatch(e -> e.error() != null)) {
          rebuild();
      }
      // Arrows enable with bounds; disable when not editable.
      for (int i = 0; i < entries.size(); i++) {
         entries.get(i).up.setEnabled(editable && i > 0);
         entries.get(i).down.setEnabled(editable && i < entries.size() - 1);
      }
   }

   @Override
   int layout(int x, int y, int width) {
       this.x = x;
       this.y = y;
       this.width = width;
       this.reset.setBounds(x + width - 11, y - 1, 11, 11);
       // Entries are indented 6 pixels from the row edge.
       int cx = x + 6;
       int cw = width - 6;
       layoutSubtitle(width);
       int cy = y + this.headerHeight();
       int arrows = this.showArrows() ? 2 : 0;
       // Button strip width: with arrows 3 * 14 + 2 * 2 = 46, without arrows 14; up sits at bx,
       // down at bx + 16, remove at bx + 32 or at bx.
       int buttons = (arrows + 1) * 14 + arrows * GAP;

       for(Entry entry : this.entries) {
           int bx = cx + cw - buttons;
           int by = cy + 2;
           // Arrow bounds are set even when hidden; render and widgets leave them out in that
           // case.
           entry.up.setBounds(bx, by, 14, 14);
           entry.down.setBounds(bx + 14 + GAP, by, 14, 14);
           entry.remove.setBounds(bx + arrows * 16, by, 14, 14);
           if (entry.stack != null) {
               // Stack editors report their own height; 4 pixels are added below them.
               cy += entry.stack.layout(cx, cy, cw - buttons - GAP) + 2 + 2;
           } else {
               entry.input().setBounds(cx, cy, cw - buttons - GAP, 18);
               cy += 18;
               if (entry.error() != null) {
                   // Leaves room for the error line that render draws under the input.
                   cy += 11;
               }

               cy += GAP;
           }
       }

       this.add.setBounds(cx, cy, Math.min(cw, this.add.preferredWidth()), 18);
       cy += 18;
       // The height covers the header, all entries and the add button; the return value is the
       // same number.
       this.height = cy - y;
       return this.height;
   }

   @Override
   void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
      Theme t = this.ui.theme();
      if (!this.session.isDefault(this.option)) {
         Draw.rect(g, this.x, this.y + 3, 3, 3, t.accent());
      }

      Draw.textFit(g, this.ui.font(), this.name, this.x + 6, this.y + 1, this.width - 6 - 22 - 6, this.labelColor());
      this.renderSubtitle(g);
      this.renderRestartIcon(g);
      this.reset.render(g, mouseX, mouseY, delta);
      boolean arrows = this.showArrows();

      for(Entry entry : this.entries) {
         for(ConfeeWidget input : entry.inputs()) {
            input.render(g, mouseX, mouseY, delta);
         }

         if (arrows) {
            entry.up.render(g, mouseX, mouseY, delta);
            entry.down.render(g, mouseX, mouseY, delta);
         }

         entry.remove.render(g, mouseX, mouseY, delta);
         // The error line sits 2 pixels under the lowest input, starting at the first input and as
         // wide as the inputs together.
         if (entry.error() != null) {
            List<ConfeeWidget> inputs = entry.inputs();
            ConfeeWidget last = inputs.get(inputs.size() - 1);
            ConfeeWidget first = inputs.get(0);
            Draw.textFit(g, this.ui.font(), entry.error(), first.x, last.y + last.height + 2, this.cwOf(entry), t.error());
         }
      }

      this.add.render(g, mouseX, mouseY, delta);
   }

   @Override
   List<ConfeeWidget> widgets() {
       List<ConfeeWidget> list = new ArrayList<>();
       list.add(reset);
       for (Entry entry : entries) {
           list.addAll(entry.inputs());
           // Arrows are listed only when shown, matching render.
           if (showArrows()) { list.add(entry.up); list.add(entry.down); }
           list.add(entry.remove);
       }
       list.add(add);
       return list;
   }

   /**
    * Horizontal span from the first input's left edge to the rightmost right edge among the
    * entry's inputs.
    */
   private int cwOf(Entry entry) {
      List<ConfeeWidget> inputs = entry.inputs();
       int left = inputs.get(0).x;
       int right = left;
       for (ConfeeWidget input : inputs) right = Math.max(right, input.x + input.width);
      return right - left;
   }

   @Override
   boolean hasError() {
      // A row hidden by its condition never reports an error.
      return !this.hiddenByCondition && this.entries.stream().anyMatch((e) -> {
         return e.error() != null;
      });
   }

   /**
    * Exactly one of stack, field and dropdown is set: stack editors when the option has a stack
    * spec, otherwise a dropdown for enum lists, otherwise a text field. enumValue is used only by
    * enum entries.
    */
   private final class Entry {
        @Nullable final StackEditor stack;
        @Nullable final TextFieldWidget field;
        @Nullable final DropdownWidget<Object> dropdown;
        Object enumValue;
        final IconButton up, down, remove;

        Entry(Object value) {
            Theme t = ListRow.this.ui.theme();
            if (option.stackSpec() != null) {
                // The stack editor's picker always browses "minecraft:item" with nothing excluded.
                stack = new StackEditor(ListRow.this.ui, ListRow.this.option, name, String.valueOf(value),
                        (current, apply) -> overlays.accept(new ItemPickerPopup(ListRow.this.ui, name, "minecraft:item", current, Set.of(),
                                ItemPickerPopup.Styles.of(option, "minecraft:item"), apply, closeOverlay)),
                        ListRow.this::edited);
                field = null;
                dropdown = null;
            } else if (isEnumList()) {
                stack = null;
                enumValue = value;
                List<Object> constants = Arrays.asList(ListRow.this.option.enumClass().getEnumConstants());
                dropdown = new DropdownWidget<>(ListRow.this.ui, name, constants, Labels::enumValue, () -> enumValue, v -> {
                    enumValue = v;
                    edited();
                }, opener);
                field = null;
            } else {
                stack = null;
                field = new TextFieldWidget(ListRow.this.ui, name,
                        value instanceof Double || value instanceof Float ? ValueText.number(value) : String.valueOf(value),
                        Short.MAX_VALUE, numericFilter(), s -> edited());
                dropdown = null;
                // Unless duplicates are allowed, suggestions already used by other entries are
                // dropped each time suggestions are asked for.
                if (suggester != null) field.setSuggester(ListRow.this.option.allowDuplicates() ? suggester : text -> withoutUsed(suggester.apply(text), this));
                Component worldHint = Suggestions.worldHint(ListRow.this.option);
                if (worldHint != null) { field.setHint(worldHint); field.setPersistentHint(worldHint); }
                if (RegistryIcons.hasIcons(registry)) {
                    // The field is copied to a local so the picker lambda can read the text at the
                    // moment the picker opens.
                    TextFieldWidget f = field; field.setIconRegistry(registry);
                    // Used ids are gathered when the picker opens, and a pick goes through
                    // setTextAndNotify, so it is checked like typed text.
                    field.setPickerAction(() -> overlays.accept(new ItemPickerPopup(ListRow.this.ui, name, registry, f.text(),
                        usedIds(this), ItemPickerPopup.Styles.of(option, registry), f::setTextAndNotify, closeOverlay)),
                        Component.translatable("confee.tooltip.pick"));
                }
            }
            // Arrow buttons are created for every entry, whether or not arrows are shown.
            up = new IconButton(ListRow.this.ui, Icon.ARROW_UP, Component.translatable("confee.tooltip.move_up"), 14, t::textOnDark, () -> move(this, -1));
            down = new IconButton(ListRow.this.ui, Icon.ARROW_DOWN, Component.translatable("confee.tooltip.move_down"), 14, t::textOnDark, () -> move(this, 1));
            remove = new IconButton(ListRow.this.ui, Icon.CROSS, Component.translatable("confee.tooltip.remove"), 14, t::textOnDark, () -> ListRow.this.remove(this));
        }

      ConfeeWidget input() {
          // The widget that receives focus: the stack editor's item widget, the text field or the
          // dropdown.
          return stack != null ? stack.item : (field != null ? field : dropdown);
      }

      List<ConfeeWidget> inputs() {
         return stack != null ? stack.widgets() : List.of(this.input());
      }

      @Nullable
      Component error() {
         // Dropdown entries never report an error.
         return this.stack != null ? this.stack.error() : (this.field == null ? null : this.field.error());
      }
   }
}
