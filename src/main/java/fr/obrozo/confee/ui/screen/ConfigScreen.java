/*
 * Builds a configuration editing screen from a schema: the constructor turns the root's options
 * and top-level sections into categories, and build creates the persistent widgets, computes the
 * panel geometry and fills the rows. rebuildRows produces rows for whichever applies: the search
 * results, the deepest navigated sub-section, or the selected category. Each option gets a widget
 * picked from its type, its widget hint and any mod-registered factory, and every widget reads and
 * writes the shared EditSession draft. Each frame, layoutRows positions the rows, clamps the
 * scroll and applies any pending reveal request before the body, title bar and bottom bar are
 * drawn. A list mutation replaces this screen with a fresh one and carries over its category,
 * navigation paths and scroll. Closing, saving and resetting go through modal overlays that check
 * unsaved changes, field errors, on-disk changes and restart requirements.
 */
package fr.obrozo.confee.ui.screen;

import com.mojang.blaze3d.Blaze3D;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.api.ConfigScope;
import fr.obrozo.confee.api.Decoration;
import fr.obrozo.confee.api.Layout;
import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.api.client.ConfeeWidgets;
import fr.obrozo.confee.api.client.OptionWidget;
import fr.obrozo.confee.core.ConfigSchema;
import fr.obrozo.confee.core.ConfigSource;
import fr.obrozo.confee.core.EditableConfig;
import fr.obrozo.confee.core.ListActions;
import fr.obrozo.confee.core.Node;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.core.Section;
import fr.obrozo.confee.core.WidgetHint;
import fr.obrozo.confee.external.ExternalConfig;
import fr.obrozo.confee.format.ParsedList;
import fr.obrozo.confee.ui.EditSession;
import fr.obrozo.confee.ui.Labels;
import fr.obrozo.confee.ui.RegistryDetector;
import fr.obrozo.confee.ui.RegistryFilters;
import fr.obrozo.confee.ui.RegistryIcons;
import fr.obrozo.confee.ui.Suggestions;
import fr.obrozo.confee.ui.ValueText;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;
import fr.obrozo.confee.ui.widget.ButtonWidget;
import fr.obrozo.confee.ui.widget.CheckboxesWidget;
import fr.obrozo.confee.ui.widget.ConfeeWidget;
import fr.obrozo.confee.ui.widget.DropdownWidget;
import fr.obrozo.confee.ui.widget.IconButton;
import fr.obrozo.confee.ui.widget.KeybindWidget;
import fr.obrozo.confee.ui.widget.MultilineFieldWidget;
import fr.obrozo.confee.ui.widget.SegmentedWidget;
import fr.obrozo.confee.ui.widget.SliderWidget;
import fr.obrozo.confee.ui.widget.StepperWidget;
import fr.obrozo.confee.ui.widget.TextFieldWidget;
import fr.obrozo.confee.ui.widget.ToggleWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The built-in configuration screen.
 *
 * <p>Title bar with the back button and the search field, a category sidebar (or a dropdown
 * when narrow), the scrolled options viewport, an optional preview panel and the bottom bar
 * with <i>Reset all / Cancel / Save</i>. Everything operates on an {@link EditSession} draft:
 * Save commits it, Cancel discards it.
 */
public final class ConfigScreen extends ConfeeScreen {

    /**
     * Height of the title bar. The bar is filled TITLE_H - 2 pixels tall and closed by two 1-pixel
     * lines, and the options viewport starts right below it.
     */
    private static final int TITLE_H = 22;
    /**
     * Height of the bottom bar. The viewport, the sidebar and the preview panel all end at height
     * - BOTTOM_H.
     */
    private static final int BOTTOM_H = 28;
    /**
     * Sidebar width. Together with GAP, PANEL_MIN and a 16-pixel margin it sets the threshold for
     * showing the sidebar: 116 + 6 + 200 + 16 = 338 pixels of screen width.
     */
    private static final int SIDEBAR_W = 116;
    /** Minimum width of the options panel. */
    private static final int PANEL_MIN = 200;
    /**
     * Horizontal spacing between the sidebar, the options panel and the preview panel.
     */
    private static final int GAP = 6;
    /**
     * Inner padding of the panels. Rows start PAD pixels from the panel's left edge and PAD pixels
     * below the viewport top.
     */
    private static final int PAD = 8;
    /**
     * Vertical space added after each visible row; layoutRows removes the trailing one from the
     * content height.
     */
    private static final int ROW_GAP = 8;
    /**
     * Pixels scrolled per wheel unit, in both the options viewport and the sidebar.
     */
    private static final int SCROLL_STEP = 24;

    /**
     * The config being edited. It is kept so that changeList and the restore action can build a
     * fresh ConfigScreen around the same handle.
     */
    private final EditableConfig handle;
    private final ConfigSchema schema;
    /**
     * Draft of all edits. Every widget reads and writes through it, and only commit in
     * commitAndClose applies them.
     */
    private final EditSession session;
    /**
     * Filled once in the constructor and never changed afterwards. An index into this list is
     * shared by selected, categoryButtons and the dropdown's values.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * True when at least one option is neither read-only nor hidden. It decides whether Reset all
     * is enabled.
     */
    private final boolean hasEditableOptions;
    /**
     * Index of the shown category. Reads go through Math.min(selected, size - 1), so an index past
     * the end falls back to the last category.
     */
    private int selected;

    /** Sub-sections currently navigated into, below the selected category. */
    private final List<Section> nav = new ArrayList<>();
    /**
     * Current search text. A non-blank value replaces the category rows with search results.
     */
    private String query = "";
    /**
     * Scroll position in the options viewport, in screen pixels: rows are laid out relative to
     * it and the scrollbar reads it directly.
     */
    private double scroll;
    /** Scroll position of the category list, when the sidebar is present but too short. */
    private double sidebarScroll;

    // Persistent widgets (created in build).
    private IconButton back;
    /**
     * Search field in the title bar. Its responder updates query, resets the scroll and rebuilds
     * the rows.
     */
    private TextFieldWidget search;
    /**
     * One button per category, in the same order as categories. They are only laid out and drawn
     * when the sidebar shows.
     */
    private final List<ButtonWidget> categoryButtons = new ArrayList<>();
    /**
     * Null when there are fewer than two categories. It is only drawn when the categories are
     * collapsed.
     */
    @Nullable private DropdownWidget<Integer> categoryDropdown;
    private ButtonWidget resetAll;
    private ButtonWidget cancel;
    private ButtonWidget save;

    // Rebuilt rows.
    private final List<Row> rows = new ArrayList<>();

    // ── layout (set in computeLayout) ──────────────────────────────────────────
    private boolean showSidebar;
    /** Categories collapse into a dropdown: either forced by the mod, or the screen is too narrow. */
    private boolean collapsed;
    /**
     * X of the centered content column, which holds the sidebar, the panel and the preview panel.
     * The bottom bar buttons also align to it.
     */
    private int left;
    /**
     * Width of the content column. It is capped at the screen width minus 16, or takes the full
     * width on very narrow screens.
     */
    private int contentW;
    /**
     * X of the options panel: left, or just right of the sidebar and its gap.
     */
    private int panelX;
    /** Width of the options panel (between the sidebar and the preview panel). */
    private int panelW;
    /**
     * X of the preview panel, one GAP right of the options panel.
     */
    private int previewX;
    /** The options viewport: where rows are scrolled (excludes the category dropdown area). */
    private int[] viewport = new int[4];
    /** Full laid-out height of the rows. */
    private int contentH;
    /**
     * Set when the scrollbar track is pressed and cleared on release. While set, drags move the
     * scroll and the handle uses the hover color.
     */
    private boolean draggingScrollbar;

    /** A widget to scroll into view at the next layout. */
    @Nullable private ConfeeWidget reveal;

    /**
     * Computed once from the schema. Even when true, the preview panel appears only when the
     * screen is wide enough.
     */
    private final boolean hasPreviews;
    /**
     * Created in build before computeLayout, which reads its width.
     */
    private PreviewPanel previewPanel;
    /**
     * Recomputed by computeLayout from hasPreviews and the available width.
     */
    private boolean showPreview;
    /** The option the current preview shows (updated by hover and focus). */
    @Nullable private Option<?> previewOption;

    /** The mod-provided layout (sidebar, widths, banner, background). */
    private final Layout layout;

    /**
     * The general flag marks the root category. Its sub-sections are categories of their own, so
     * it shows no navigation buttons for them and search does not descend into them.
     */
    private record Category(Component label, Section section, boolean general) {}

    /**
     * Categories and the editable/preview flags are all derived before any widget exists, because
     * build and computeLayout read them.
     */
    public ConfigScreen(Screen parent, EditableConfig handle) {
        super(title(handle), parent);
        this.handle = handle;
        this.schema = handle.schema();
        this.session = new EditSession(handle);
        collectCategories();
        // A one-element array lets the forEachOption lambda accumulate a result, since a captured
        // local cannot be reassigned.
        final boolean[] editable = {false};
        this.schema.root().forEachOption(o -> editable[0] |= !o.readOnly() && !o.hidden());
        this.hasEditableOptions = editable[0];
        this.hasPreviews = PreviewPanel.anyPreview(schema);
        this.layout = schema.layout();
    }

    /** The screen title: the mod name, with the config name or the external file path. */
    private static Component title(EditableConfig handle) {
        // An external file always shows its relative path next to the mod name. A schema without a
        // name shows the mod name alone.
        final ConfigSchema schema = handle.schema();
        final Component mod = Labels.modName(schema.modId());
        if (handle instanceof ExternalConfig external) {
            return Component.translatable("confee.screen.title", mod, external.relativePath());
        }
        return schema.name() == null
                ? mod
                : Component.translatable("confee.screen.title", mod, Labels.configName(schema));
    }

    /**
     * The root becomes a category when it holds visible options directly; every top-level
     * section with visible options becomes one too.
     */
    private void collectCategories() {
        // Only direct option children count for the root, because top-level sections become
        // categories of their own below. For example, a root with two visible options and one
        // section with visible options gives "General" plus that section, so two categories and a
        // sidebar.
        final Section root = schema.root();
        final boolean rootOptions = root.children().stream()
                .anyMatch(n -> n instanceof Option<?> o && !o.hidden());
        if (rootOptions) {
            categories.add(new Category(Component.translatable("confee.screen.general"), root, true));
        }
        for (final Node child : root.children()) {
            if (child instanceof Section section && hasVisibleOptions(section)) {
                categories.add(new Category(Labels.section(schema, section), section, false));
            }
        }
    }

    /** A section is listed only if it has a non-hidden option at any depth - or list actions. */
    private static boolean hasVisibleOptions(Section section) {
        // A list section counts even with no elements, so its Add button stays reachable.
        if (section.listActions() != null) {
            return true;
        }
        final boolean[] any = {false};
        section.forEachOption(o -> any[0] |= !o.hidden());
        return any[0];
    }

    @Override
    protected Theme theme() {
        return schema.theme();
    }

    @Override
    protected void build() {
        // Widgets are recreated on each build, so category buttons are cleared before refilling.
        // The search field is seeded with the current query so the text survives a rebuild.
        final Theme t = ui.theme();
        back = new IconButton(ui, Icon.BACK, Component.translatable("confee.nav.back"), 16,
                t::titleBarText, this::requestClose);
        search = new TextFieldWidget(ui, Component.translatable("confee.screen.search"), query,
                64, null, text -> {
                    // Typing resets the scroll and rebuilds immediately, so the results follow
                    // each keystroke.
                    query = text;
                    scroll = 0;
                    rebuildRows();
                });
        search.setHint(Component.translatable("confee.screen.search"));
        search.setLeadingIcon(Icon.SEARCH);
        // The preview panel must exist before computeLayout, which reads previewPanel.width().
        previewPanel = new PreviewPanel(ui, schema, session, layout.previewWidth());

        categoryButtons.clear();
        for (int i = 0; i < categories.size(); i++) {
            // The loop index is copied into a final local so each button's lambda selects its own
            // category.
            final int index = i;
            final ButtonWidget button = new ButtonWidget(ui, categories.get(i).label(),
                    ButtonWidget.Style.NORMAL, () -> selectCategory(index));
            // The general category has no section description or icon, so only section categories
            // get a tooltip and an icon.
            if (!categories.get(i).general()) {
                final Section section = categories.get(i).section();
                button.setTooltip(Labels.description(schema, section, section.path()));
                button.setIcon(section.icon());
            }
            categoryButtons.add(button);
        }
        // The dropdown's values are the category indexes 0..n-1. It reads selected as its current
        // value and labels each index through categories.
        final List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            indexes.add(i);
        }
        // The dropdown uses the same two-category threshold as the sidebar in computeLayout.
        categoryDropdown = categories.size() < 2 ? null : new DropdownWidget<>(ui,
                Component.translatable("confee.screen.categories"), indexes,
                i -> categories.get(i).label(), () -> selected, this::selectCategory,
                this::openDropdown);

        resetAll = new ButtonWidget(ui, Component.translatable("confee.button.reset_all"),
                ButtonWidget.Style.NORMAL, this::confirmResetAll);
        cancel = new ButtonWidget(ui, Component.translatable("confee.button.cancel"),
                ButtonWidget.Style.NORMAL, this::onClose);
        save = new ButtonWidget(ui, Component.translatable("confee.button.save"),
                ButtonWidget.Style.PRIMARY, this::saveAndClose);
        // This reason is shown while Save is disabled, which renderBottomBar does whenever a row
        // reports an error.
        save.setDisabledReason(Component.translatable("confee.tooltip.save_blocked"));
        // Geometry comes first so the rows are built for a laid-out screen. The rows are
        // positioned later, in layoutRows on each frame.
        computeLayout();
        rebuildRows();
    }

    /**
     * Computes the panel geometry. The sidebar shows whenever the screen is wide enough for it
     * and the minimum panel; otherwise (or when the mod hides it) it turns into a dropdown.
     */
    private void computeLayout() {
        // Worked example: at width 300 with three categories, 300 < 338, so there is no sidebar
        // and collapsed is true. width - 16 = 284 ≥ 200, so contentW = min(max, 284), and the
        // viewport top is 22 + 30 = 52.
        final boolean wantsSidebar = categories.size() >= 2;
        showSidebar = wantsSidebar && layout.sidebar() != Layout.Sidebar.HIDDEN
                && width >= SIDEBAR_W + GAP + PANEL_MIN + 16;
        collapsed = wantsSidebar && !showSidebar;
        final int sideW = showSidebar ? SIDEBAR_W + GAP : 0;
        // The preview panel needs room for the sidebar (if shown), the minimum panel, a gap, the
        // preview panel and the 16-pixel margin.
        showPreview = hasPreviews && width >= sideW + PANEL_MIN + GAP + previewPanel.width() + 16;
        final int previewW = showPreview ? GAP + previewPanel.width() : 0;
        final int max = sideW + layout.panelWidth() + previewW;
        // The 16 pixels leave an 8-pixel margin on each side of the centered column.
        contentW = Math.min(max, width - 16);
        // When even the minimum panel does not fit beside the margin, the column takes the whole
        // width. For example, at width 180, 164 < 200, so contentW = 180 and left = 0.
        if (width - 16 < PANEL_MIN) {
            contentW = width;
        }
        left = (width - contentW) / 2;
        panelX = showSidebar ? left + SIDEBAR_W + GAP : left;
        // The options panel takes whatever the sidebar and the preview panel leave of the column.
        panelW = contentW - sideW - previewW;
        previewX = panelX + panelW + GAP;
        // Collapsed categories reserve a 30-pixel band above the viewport. renderBody draws the
        // dropdown 6 pixels into it, 18 pixels tall, with an outline just above the viewport.
        final int top = TITLE_H + (collapsed ? 30 : 0);
        // The viewport is {x0, y0, x1, y1}, with exclusive right and bottom edges. This array is
        // passed directly to the scissor call and to every row widget's clip.
        viewport = new int[] {panelX, top, panelX + panelW, height - BOTTOM_H};
    }

    private void selectCategory(int index) {
        // Re-selecting the shown category is a no-op only when no sub-section is open and no
        // search is active. Otherwise the same click returns to the category's top level or leaves
        // the search.
        if (index == selected && nav.isEmpty() && query.isEmpty()) {
            return;
        }
        selected = index;
        nav.clear();
        scroll = 0;
        if (!query.isEmpty()) {
            // The field text and query are both cleared here, and the rows are rebuilt once below
            // for the selected category.
            search.setTextSilently("");
            query = "";
        }
        rebuildRows();
    }

    /** Opens a dropdown list as an overlay popup. */
    private void openDropdown(DropdownWidget<?> dropdown) {
        // The popup receives the screen height and closeOverlay, which it calls to dismiss itself.
        openOverlay(new DropdownPopup(ui, dropdown, height, this::closeOverlay));
    }

    /** Whether the config is edited as a raw file. */
    private boolean isRawFile() {
        return schema.source() == ConfigSource.RAW_FILE;
    }

    /** Rebuilds the rows of the current category/navigation/search. */
    private void rebuildRows() {
        // Rows are discarded and recreated from scratch, so row state not held in the session is
        // lost on each rebuild. Banners come first and also head the search results and the empty
        // message.
        rows.clear();
        if (handle instanceof ExternalConfig external) {
            rows.add(new Row.Banner(ui, Component.translatable("confee.banner.raw_file"),
                    new ButtonWidget(ui, Component.translatable("confee.button.open_file"),
                            ButtonWidget.Style.NORMAL,
                            () -> Blaze3D.openPath(external.file()))));
        }
        // A server-scoped Forge spec config gets a read-only banner with no action button.
        if (schema.source() == ConfigSource.FORGE_SPEC
                && schema.scope() == ConfigScope.SERVER) {
            rows.add(new Row.Banner(ui, Component.translatable("confee.banner.server_read_only"),
                    null));
        }
        // With no categories there is nothing to select, so only the message follows the banners.
        if (categories.isEmpty()) {
            rows.add(new Row.Message(ui, Component.translatable("confee.empty")));
            return;
        }
        // A blank query (for example only spaces) does not count as a search. The selected
        // category is shown instead.
        if (!query.isBlank()) {
            buildSearchRows();
            return;
        }
        final Category category = categories.get(Math.min(selected, categories.size() - 1));
        // Inside a sub-section, the last navigated section replaces the category as the row
        // source.
        final Section section = nav.isEmpty() ? category.section() : nav.get(nav.size() - 1);
        // The layout banner appears only at the top level of a category, never inside navigated
        // sub-sections.
        if (layout.banner() != null && nav.isEmpty()) {
            rows.add(new DecorationRow(ui,
                    Decoration.image(layout.banner(), layout.bannerHeight()), null));
        }
        if (!nav.isEmpty()) {
            // The header's back action pops one navigation level and returns the scroll to the
            // top.
            rows.add(new Row.Header(ui, Labels.section(schema, section), () -> {
                nav.remove(nav.size() - 1);
                scroll = 0;
                rebuildRows();
            }));
        }
        final List<Node> children = section.children();
        // The loop runs one step past the last child so decorations placed at index
        // children.size() come after the last child. For example, with 3 children, a decoration at
        // index 3 is added on the fourth pass, which then breaks before reading a child.
        for (int i = 0; i <= children.size(); i++) {
            for (final Section.Placed placed : section.decorations()) {
                if (placed.index() == i) {
                    rows.add(new DecorationRow(ui, placed.decoration(), session));
                }
            }
            if (i == children.size()) {
                break;
            }
            final Node child = children.get(i);
            // In a list section, the child sections named with an index are the list elements:
            // each gets a navigation row with its reorder and remove actions.
            if (section.listActions() != null
                    && child instanceof Section element
                    && ParsedList.indexOf(element.key()) >= 0) {
                // The first and last flags reflect the element's position among all children of
                // the section, not among list elements only.
                rows.add(listElementRow(section, element, i == 0, i == children.size() - 1));
            } else if (child instanceof Option<?> option && !option.hidden()) {
                rows.add(createRow(option));
            } else if (child instanceof Section sub && !category.general() && hasVisibleOptions(sub)) {
                final ButtonWidget navButton = new ButtonWidget(ui, Labels.section(schema, sub),
                        ButtonWidget.Style.NAVIGATION, () -> {
                            nav.add(sub);
                            scroll = 0;
                            rebuildRows();
                        });
                navButton.setTooltip(Labels.description(schema, sub, sub.path()));
                navButton.setIcon(sub.icon());
                rows.add(new Row.Single(ui, navButton));
            }
        }
        // The Add button always comes last. Like the element actions, it passes the draft's
        // pending values to the list action through changeList.
        if (section.listActions() != null) {
            final ListActions actions = section.listActions();
            rows.add(new Row.Single(ui, new ButtonWidget(ui, Component.translatable("confee.button.add"),
                    ButtonWidget.Style.NORMAL, () -> changeList(
                    () -> actions.add(session.pendingValues())))));
        }
    }

    /** One element of a list section: a navigation button plus move up/down and remove. */
    private Row listElementRow(Section list, Section element, boolean first, boolean last) {
        // The element index is parsed from the section key once and captured, so the move and
        // remove buttons act on that index.
        final ListActions actions = list.listActions();
        final int index = ParsedList.indexOf(element.key());
        final ButtonWidget open = new ButtonWidget(ui, Labels.section(schema, element),
                ButtonWidget.Style.NAVIGATION, () -> {
                    nav.add(element);
                    scroll = 0;
                    rebuildRows();
                });
        open.setTooltip(Labels.description(schema, element, element.path()));
        return new Row.ListElement(ui, open, first, last,
                () -> changeList(() -> actions.move(index, -1, session.pendingValues())),
                () -> changeList(() -> actions.move(index, 1, session.pendingValues())),
                () -> changeList(() -> actions.remove(index, session.pendingValues())));
    }

    /** Applies a list mutation and rebuilds against the resulting list - or warns. */
    private void changeList(BooleanSupplier change) {
        // A false result leaves the screen as it is and only shows a dismissible failure modal.
        if (!change.getAsBoolean()) {
            final Modal modal = new Modal(ui,
                    Component.translatable("confee.modal.list_failed.title"),
                    Component.translatable("confee.modal.list_failed.message"), this::closeOverlay);
            modal.button(Component.translatable("confee.button.ok"), true, this::closeOverlay);
            openOverlay(modal);
            return;
        }
        // A fresh screen is opened around the new list, restoring the category, the
        // navigation (by paths) and the scroll position.
        final ConfigScreen next = new ConfigScreen(parent, handle);
        // The category is remembered by section path rather than index, since the new screen
        // recomputes its categories from the changed schema.
        final String categoryPath = categories.isEmpty()
                ? ""
                : categories.get(Math.min(selected, categories.size() - 1)).section().path();
        // restore runs before setScreen, so selected, nav and scroll are already in place when the
        // new screen builds its rows.
        next.restore(categoryPath, nav.stream().map(Section::path).toList(), scroll);
        this.minecraft.gui.setScreen(next);
    }

    /** Restores a navigation (by paths) onto a fresh screen after a list mutation. */
    private void restore(String categoryPath, List<String> navPaths, double savedScroll) {
        // If no category has the saved path, selected keeps its initial value of 0.
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).section().path().equals(categoryPath)) {
                selected = i;
                break;
            }
        }
        // Navigation is restored as the longest prefix of paths that still resolve. The first path
        // that no longer exists, for example a removed element, stops the restore there.
        for (final String path : navPaths) {
            final Section found = findSection(schema.root(), path);
            if (found == null) {
                break;
            }
            nav.add(found);
        }
        // The saved scroll may exceed the new content height. layoutRows clamps it on the first
        // frame.
        scroll = savedScroll;
    }

    /** Finds the section with the given path, searching from {@code from}. */
    @Nullable
    private static Section findSection(Section from, String path) {
        // The search descends only into sections whose path equals the target or is a
        // dot-separated prefix of it. A target "a.b" enters "a" through "a." but not "ab". It
        // returns null when no branch reaches the target.
        if (from.path().equals(path)) {
            return from;
        }
        for (final Node child : from.children()) {
            if (child instanceof Section sub
                    && (path.equals(sub.path()) || path.startsWith(sub.path() + "."))) {
                final Section found = findSection(sub, path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Search results: the matching options of each category, under the category header. */
    private void buildSearchRows() {
        // Matching is case-insensitive and ignores surrounding spaces. Locale.ROOT keeps
        // lower-casing independent of the player's locale.
        final String q = query.trim().toLowerCase(Locale.ROOT);
        for (final Category category : categories) {
            final List<Option<?>> matches = new ArrayList<>();
            collectMatches(category.section(), category.general(), q, matches);
            if (!matches.isEmpty()) {
                // A category header appears only when the category has matches. It has no back
                // action, unlike navigation headers.
                rows.add(new Row.Header(ui, category.label(), null));
                for (final Option<?> option : matches) {
                    rows.add(createRow(option));
                }
            }
        }
        // The no-results check counts only option rows, so the banners added by rebuildRows do not
        // hide the message.
        if (rows.stream().noneMatch(r -> r instanceof OptionRow)) {
            rows.add(new Row.Message(ui, Component.translatable("confee.search.no_results",
                    query.trim())));
        }
    }

    /**
     * Each visible option is matched on its display name, or on its description and subtitle
     * joined with a newline, with missing texts taken as empty. Sub-sections are searched
     * recursively, except under the general category, whose sections are searched as categories of
     * their own.
     */
    private void collectMatches(Section section, boolean general, String q, List<Option<?>> out) {
        for (final Node child : section.children()) {
            if (child instanceof Option<?> option && !option.hidden()) {
                final String name = Labels.name(schema, option, option.path()).getString()
                        .toLowerCase(Locale.ROOT);
                final Component description = Labels.description(schema, option, option.path());
                final Component subtitle = Labels.subtitle(schema, option);
                final String desc = (description == null ? "" : description.getString()
                        .toLowerCase(Locale.ROOT)) + "\n"
                        + (subtitle == null ? "" : subtitle.getString()
                        .toLowerCase(Locale.ROOT));
                if (name.contains(q) || desc.contains(q)) {
                    out.add(option);
                }
            } else if (child instanceof Section sub && !general) {
                collectMatches(sub, false, q, out);
            }
        }
    }

    /** Builds the row of an option, choosing the widget from the type and the hint. */
    private Row createRow(Option<?> option) {
        // The name and description are resolved once and shared by whichever row type is built.
        final Component name = Labels.name(schema, option, option.path());
        final Component description = Labels.description(schema, option, option.path());
        // A raw Option lets session.get and session.set be called with values whose type is only
        // known from option.type().
        @SuppressWarnings({"rawtypes", "unchecked"})
        final Option raw = option;

        // A mod-provided widget takes precedence over every built-in choice below. It is disabled
        // rather than replaced when the option is read-only.
        final ConfeeWidget custom = customWidget(option, name);
        if (custom != null) {
            if (option.readOnly()) {
                custom.setEnabled(false);
            }
            return new OptionRow(ui, session, option, name, description, custom);
        }

        // A null control means the option needs a dedicated multi-part row, built in the second
        // switch below.
        ConfeeWidget control = switch (option.type()) {
            case BOOLEAN -> new ToggleWidget(ui, name,
                    () -> (Boolean) session.get(raw), v -> session.set(raw, v));
            case ENUM -> choice(option, name);
            // Enum lists hinted as checkboxes stay inline; other lists get their own row below.
            case LIST -> option.widgetHint() == WidgetHint.CHECKBOXES
                    ? new CheckboxesWidget<>(ui, name,
                    Arrays.<Object>asList(option.enumClass().getEnumConstants()),
                    Labels::enumValue, () -> (List) session.get(raw),
                    v -> session.set(raw, List.copyOf(v)))
                    : null;
            case MAP -> null;
            case OBJECT_LIST -> null;
            // String options with a stack spec get an item row with a picker below.
            case STRING -> option.stackSpec() != null
                    ? null
                    : option.widgetHint() == WidgetHint.MULTILINE
                    ? multiline(option, name)
                    : option.widgetHint() == WidgetHint.KEYBIND
                    ? new KeybindWidget(ui, name, () -> (String) session.get(raw),
                    v -> session.set(raw, v))
                    : field(option, name);
            // A slider needs the SLIDER hint, both bounds and a numeric type. A stepper needs the
            // STEPPER hint and a numeric type. Anything else, including a slider hint without
            // bounds, falls back to a text field.
            default -> option.widgetHint() == WidgetHint.SLIDER
                    && option.min() != null && option.max() != null && option.type().isNumeric()
                    ? slider(option, name)
                    : option.widgetHint() == WidgetHint.STEPPER && option.type().isNumeric()
                    ? stepper(option, name)
                    : field(option, name);
        };
        if (control == null) {
            // Only types that produced a null control reach this point. A STRING lands here only
            // with a stack spec, and the default case catches LIST options without the checkboxes
            // hint.
            return switch (option.type()) {
                case MAP -> new MapRow(ui, session, option, name, description,
                        this::problemText, this::focusLater, this::openDropdown);
                case OBJECT_LIST -> new ObjectListRow(ui, session, option, name, description,
                        this::problemText, this::focusLater, this::openDropdown);
                // The stack row's picker is always bound to the "minecraft:item" registry, and it
                // passes the current value and an apply callback to the popup.
                case STRING -> new StackRow(ui, session, option, name, description,
                        (current, apply) -> openOverlay(new ItemPickerPopup(ui, name,
                                "minecraft:item", current, Set.of(),
                                ItemPickerPopup.Styles.of(option, "minecraft:item"), apply,
                                this::closeOverlay)));
                default -> new ListRow(ui, session, option, name, description,
                        this::problemText, this::focusLater, this::openDropdown,
                        this::openOverlay, this::closeOverlay);
            };
        }
        // Read-only options keep their widget but disabled, so the value stays visible.
        if (option.readOnly()) {
            control.setEnabled(false);
        }
        return new OptionRow(ui, session, option, name, description, control);
    }

    /**
     * A mod-provided widget for the option: its own factory, else one registered for the
     * config. Null when there is none or it cannot be created.
     */
    @Nullable
    private ConfeeWidget customWidget(Option<?> option, Component name) {
        // Read-only raw-file entries keep the built-in widgets.
        if (option.readOnly() && schema.source() == ConfigSource.RAW_FILE) {
            return null;
        }
        // External files are looked up with a per-file id.
        final String configId = handle instanceof ExternalConfig external
                ? ConfeeWidgets.fileId(schema.modId(), external.relativePath())
                : schema.id();
        // The option's own factory is tried first. The registry lookup matches on config id, mod
        // id, option path and the boxed value class.
        Supplier<?> factory = option.widgetFactory();
        if (factory == null) {
            factory = ConfeeWidgets.lookup(configId, schema.modId(),
                    option.path(), valueClass(option));
        }
        if (factory == null) {
            return null;
        }
        try {
            // The factory runs on each row rebuild, so a new widget instance is made every time
            // the rows are rebuilt.
            final Object widget = factory.get();
            if (widget instanceof OptionWidget<?> optionWidget) {
                return new CustomWidgetAdapter(ui, session, option, name, optionWidget,
                        w -> reveal = w);
            }
            ConfeeLog.warn("Widget of option '{}' is not an OptionWidget: {}",
                    option.path(), widget);
        } catch (final RuntimeException | LinkageError exception) {
            ConfeeLog.error("Cannot create the widget of option '" + option.path() + "'",
                    exception instanceof RuntimeException re ? re : new RuntimeException(exception));
        }
        return null;
    }

    /** The boxed Java class of an option's values, for generic widgets registered per type. */
    @Nullable
    private static Class<?> valueClass(Option<?> option) {
        // As a switch expression over an enum with no default, it must cover every OptionType
        // constant, so a new type cannot compile without an entry here. COLOR values are boxed as
        // Integer, like INT.
        return switch (option.type()) {
            case BOOLEAN -> Boolean.class;
            case STRING, IDENTIFIER -> String.class;
            case INT, COLOR -> Integer.class;
            case LONG -> Long.class;
            case FLOAT -> Float.class;
            case DOUBLE -> Double.class;
            case ENUM -> option.enumClass();
            case LIST, OBJECT_LIST -> List.class;
            case MAP -> Map.class;
        };
    }

    /**
     * Number field plus step buttons: the buttons apply {@code value ± step} clamped to the
     * bounds, writing the same session draft a typed edit would.
     */
    private ConfeeWidget stepper(Option<?> option, Component name) {
        // The cast holds because field always returns a TextFieldWidget.
        final TextFieldWidget field = (TextFieldWidget) field(option, name);
        @SuppressWarnings({"rawtypes", "unchecked"})
        final Option raw = option;
        // One step is 1.0 unless the option declares a step.
        final double step = option.step() != null ? option.step().doubleValue() : 1.0;
        return new StepperWidget(ui, field, steps -> {
            // Worked example: an INT option at 5 with step 2, min 0 and max 6. One step up gives
            // 7.0, which is clamped to 6.0 and rounded to the int 6 before being stored.
            double next = ((Number) session.get(raw)).doubleValue() + steps * step;
            if (option.min() != null) {
                next = Math.max(option.min().doubleValue(), next);
            }
            if (option.max() != null) {
                next = Math.min(option.max().doubleValue(), next);
            }
            // The value is converted back to the option's own boxed type so the draft keeps the
            // right class. DOUBLE and any other type keep the double.
            final Object value = switch (option.type()) {
                case INT -> (int) Math.round(next);
                case LONG -> Math.round(next);
                case FLOAT -> (float) next;
                default -> next;
            };
            session.set(raw, value);
            // The new value is written into the field without triggering its responder, so the
            // value is not parsed and set a second time.
            field.setTextSilently(ValueText.toFieldText(option, value));
            // This responder replaces the one installed by field: valid parses go to the draft and
            // problems show on the field. Any stepper press therefore also changes how later
            // typing is handled.
            field.setResponder(text -> {
                final ValueText.Parsed parsed = ValueText.parse(option, text);
                if (parsed.ok()) {
                    field.setError(null);
                    session.set(raw, parsed.value());
                } else {
                    field.setError(problemText(option, parsed));
                }
            });
            // A value produced by a step is valid, so any error left from earlier typing is
            // cleared.
            field.setError(null);
        });
    }

    /** Segmented buttons for few choices, else a dropdown (honoring the hints). */
    private ConfeeWidget choice(Option<?> option, Component name) {
        // Declared allowed values take priority over the enum's constants, which may also narrow
        // the choices.
        final List<Object> values = option.allowedValues() != null
                ? new ArrayList<>(option.allowedValues())
                : new ArrayList<>(Arrays.asList(option.enumClass().getEnumConstants()));
        @SuppressWarnings({"rawtypes", "unchecked"})
        final Option raw = option;
        // With 2 to 4 values and no DROPDOWN hint, the choice is shown as segmented buttons. For
        // example, 3 values give segments, while 5 values, or a single value, give a dropdown.
        if (values.size() >= 2 && values.size() <= 4
                && option.widgetHint() != WidgetHint.DROPDOWN) {
            return new SegmentedWidget<>(ui, name, values, Labels::enumValue,
                    () -> session.get(raw), v -> session.set(raw, v));
        }
        return new DropdownWidget<>(ui, name, values, Labels::enumValue,
                () -> session.get(raw), v -> session.set(raw, v), this::openDropdown);
    }

    private ConfeeWidget slider(Option<?> option, Component name) {
        @SuppressWarnings({"rawtypes", "unchecked"})
        final Option raw = option;
        // An unset step gives 0.0 here, unlike the stepper's 1.0.
        final double step = option.step() != null ? option.step().doubleValue() : 0.0;
        return new SliderWidget(ui, option.min().doubleValue(), option.max().doubleValue(), step,
                () -> ((Number) session.get(raw)).doubleValue(),
                v -> session.set(raw, switch (option.type()) {
                    case INT -> (int) Math.round(v);
                    case LONG -> Math.round(v);
                    case FLOAT -> (float) v;
                    default -> v;
                }),
                () -> Component.translatable("confee.slider.label", name,
                        Component.literal(ValueText.number(session.get(raw)))));
    }

    private ConfeeWidget multiline(Option<?> option, Component name) {
        @SuppressWarnings({"rawtypes", "unchecked"})
        final Option raw = option;
        // A maxLength of 0 or less means no limit.
        final int maxLength = option.maxLength() > 0 ? option.maxLength() : Integer.MAX_VALUE;
        // The one-element holder lets the responder reach the widget, which is only assigned after
        // the constructor returns.
        final MultilineFieldWidget[] holder = new MultilineFieldWidget[1];
        holder[0] = new MultilineFieldWidget(ui, name, String.valueOf((Object) session.get(raw)),
                maxLength, text -> {
                    final ValueText.Parsed parsed = ValueText.parse(option, text);
                    // The error is updated on every edit, while the draft receives only values
                    // that parse.
                    holder[0].setError(parsed.ok() ? null : problemText(option, parsed));
                    if (parsed.ok()) {
                        session.set(raw, parsed.value());
                    }
                });
        return holder[0];
    }

    private ConfeeWidget field(Option<?> option, Component name) {
        @SuppressWarnings({"rawtypes", "unchecked"})
        final Option raw = option;
        // Numeric fields reject keystrokes that cannot form a number; range and pattern errors
        // show on the field instead, and only valid values reach the draft.
        final Predicate<String> filter = switch (option.type()) {
            case INT, LONG -> s -> ValueText.isNumberText(s, false);
            case FLOAT, DOUBLE -> s -> ValueText.isNumberText(s, true);
            default -> null;
        };
        final int maxLength = option.maxLength() > 0 ? option.maxLength() : Integer.MAX_VALUE;
        // The one-element holder lets the responder reach the widget before field is assigned.
        final TextFieldWidget[] holder = new TextFieldWidget[1];
        // Values rejected by the registry filter show an error and are not committed.
        final Predicate<String> accepted = RegistryFilters.of(option);
        final TextFieldWidget field = new TextFieldWidget(ui, name,
                ValueText.toFieldText(option, session.get(raw)), maxLength, filter, text -> {
            final ValueText.Parsed parsed = ValueText.parse(option, text);
            // The registry check applies only to text that parses, is not blank and does not start
            // with '#'. Such text is rejected with a message quoting it, and the draft keeps its
            // previous value.
            if (parsed.ok() && accepted != null
                    && !text.isBlank() && !text.trim().startsWith("#")
                    && !accepted.test(text)) {
                holder[0].setError(Component.translatable("confee.error.filtered", text.trim()));
            } else if (parsed.ok()) {
                holder[0].setError(null);
                session.set(raw, parsed.value());
                // For COLOR options, the swatch follows each valid value.
                if (option.type() == OptionType.COLOR) {
                    holder[0].setSwatch((Integer) parsed.value());
                }
            } else {
                holder[0].setError(problemText(option, parsed));
            }
        });
        holder[0] = field;
        // A COLOR option gets a swatch and a picker. A picked color is stored, written into the
        // field without triggering the responder, shown on the swatch, and any error is cleared.
        if (option.type() == OptionType.COLOR) {
            field.setSwatch((Integer) session.get(raw));
            field.setSwatchAction(() -> openOverlay(new ColorPickerPopup(ui, name,
                    (Integer) session.get(raw), option.colorAlpha(), argb -> {
                session.set(raw, argb);
                field.setTextSilently(ValueText.toFieldText(option, argb));
                field.setSwatch(argb);
                field.setError(null);
            }, this::closeOverlay)));
        }
        // String options holding a #rrggbb / 0xAARRGGBB value get a swatch with a picker too
        // (not for Confee configs).
        if (option.type() == OptionType.STRING
                && schema.source() != ConfigSource.CONFEE
                && !option.readOnly()
                && colorOf((String) session.get(raw)) != null) {
            field.setSwatch(colorOf((String) session.get(raw)));
            // This responder replaces the one given to the constructor. Valid parses reach the
            // draft, others show their problem, and the swatch follows the text even when it is
            // not a color (colorOf then returns null).
            field.setResponder(text -> {
                final ValueText.Parsed parsed = ValueText.parse(option, text);
                if (parsed.ok()) {
                    field.setError(null);
                    session.set(raw, parsed.value());
                } else {
                    field.setError(problemText(option, parsed));
                }
                // The swatch is updated on every keystroke, and colorOf's null result clears it
                // when the text is no longer a color.
                field.setSwatch(colorOf(text));
            });
            field.setSwatchAction(() -> {
                final String original = (String) session.get(raw);
                final Integer argb = colorOf(original);
                // The picker edits alpha only when the current text has 8 hex digits. For example,
                // "#ff8800" has 6 digits, so the picked color is written back with 6 digits.
                final boolean alphaStr = hexDigits(original) == 8;
                openOverlay(new ColorPickerPopup(ui, name,
                        argb == null ? 0xFFFFFFFF : argb, alphaStr, picked -> {
                    final String text = formatColorLike(original, picked, alphaStr);
                    session.set(raw, text);
                    field.setTextSilently(text);
                    field.setSwatch(picked);
                }, this::closeOverlay));
            });
        }
        // Integer options whose key names a color get the same swatch and picker: the picked
        // color is written back in the value's signed or unsigned form.
        if ((option.type() == OptionType.INT || option.type() == OptionType.LONG)
                && schema.source() != ConfigSource.CONFEE
                && !option.readOnly()
                && IntColors.isColorKey(option.key())
                && IntColors.argb(session.get(raw)) != null) {
            // Alpha and signedness are captured once, when the rows are built. A negative value at
            // that time makes the picker write back the signed form.
            final boolean alpha = IntColors.hasAlpha(session.get(raw));
            final boolean signed = ((Number) session.get(raw)).longValue() < 0;
            field.setSwatch(IntColors.argb(session.get(raw)));
            field.setResponder(text -> {
                final ValueText.Parsed parsed = ValueText.parse(option, text);
                if (parsed.ok()) {
                    field.setError(null);
                    session.set(raw, parsed.value());
                    field.setSwatch(IntColors.argb(parsed.value()));
                } else {
                    field.setError(problemText(option, parsed));
                }
            });
            field.setSwatchAction(() -> {
                final Integer argb = IntColors.argb(session.get(raw));
                openOverlay(new ColorPickerPopup(ui, name,
                        argb == null ? 0xFFFFFFFF : argb, alpha, picked -> {
                    // IntColors.toValue converts the picked color back to the option's number form
                    // using the captured flags, producing a long for LONG options.
                    final Object value = IntColors.toValue(picked, alpha, signed,
                            option.type() == OptionType.LONG);
                    session.set(raw, value);
                    field.setTextSilently(String.valueOf(value));
                    field.setSwatch(picked);
                    field.setError(null);
                }, this::closeOverlay));
            });
        }
        // The unit, when present, is shown as a suffix inside the field.
        final Component unit = Labels.unit(option);
        if (unit != null) {
            field.setSuffix(unit);
        }
        // Identifier and string options get suggestions from the detected registry, if any.
        final RegistryDetector.Detected detected =
                option.type() != OptionType.IDENTIFIER && option.type() != OptionType.STRING
                        ? null
                        : RegistryDetector.of(schema, option, session.get(raw));
        if (option.type() == OptionType.IDENTIFIER || option.type() == OptionType.STRING) {
            // Suggestions combine the detected registry, its tags, an option-specific provider and
            // the registry filter.
            field.setSuggester(Suggestions.forSources(detected == null ? null : detected.registry(),
                    detected != null && detected.tags(), Suggestions.providerOf(option),
                    option.path(), accepted));
            // The same world hint is shown as a placeholder and also kept as a persistent hint.
            final Component worldHint = Suggestions.worldHint(option);
            if (worldHint != null) {
                field.setHint(worldHint);
                field.setPersistentHint(worldHint);
            }
        }
        // Registries with icons get an item picker button.
        if (detected != null && RegistryIcons.hasIcons(detected.registry())) {
            final String registry = detected.registry();
            field.setIconRegistry(registry);
            field.setPickerAction(() -> openOverlay(new ItemPickerPopup(ui, name,
                    registry, field.text(), Set.of(),
                    ItemPickerPopup.Styles.of(option, registry), field::setTextAndNotify, this::closeOverlay)),
                    Component.translatable("confee.tooltip.pick"));
        }
        // Read-only fields are disabled last, after all the extras above have been attached, and
        // show a read-only reason.
        if (option.readOnly()) {
            field.setEnabled(false);
            field.setDisabledReason(Component.translatable("confee.tooltip.read_only"));
        }
        return field;
    }

    /** The hex digit count of a color string (0 when not a # or 0x color). */
    private static int hexDigits(String text) {
        // Examples: "#ff8800" gives 6, "0xFF112233" gives 8 (the prefix is matched
        // case-insensitively), and "red" gives 0.
        final String t = text.trim();
        return t.startsWith("#") ? t.length() - 1
                : t.regionMatches(true, 0, "0x", 0, 2) ? t.length() - 2 : 0;
    }

    /** Renders an ARGB value in the notation of the original text (case, #/0x prefix). */
    private static String formatColorLike(String original, int argb, boolean alpha) {
        final String t = original.trim();
        // The original prefix is kept with its case, for example "0X". Text with neither prefix is
        // written back with "#".
        final String prefix = t.regionMatches(true, 0, "0x", 0, 2) ? t.substring(0, 2) : "#";
        // When the prefix was substituted with "#", there are no original digits, and the output
        // falls back to uppercase.
        final String digits = t.startsWith(prefix) ? t.substring(prefix.length()) : "";
        final String hex = alpha
                ? String.format(Locale.ROOT, "%08X", argb)
                : String.format(Locale.ROOT, "%06X", argb & 0xFFFFFF);
        // Lowercase is used only when the original digits contain a letter a-f and no uppercase.
        // Digit-only originals such as "#112233" produce uppercase. Example: original "#ff8800"
        // with picked 0xFF00AA11 and no alpha gives "#00aa11".
        final boolean lower = digits.equals(digits.toLowerCase(Locale.ROOT))
                && digits.matches(".*[a-f].*");
        return prefix + (lower ? hex.toLowerCase(Locale.ROOT) : hex);
    }

    /** The ARGB value of a #rrggbb / 0xAARRGGBB string, when it is one. */
    @Nullable
    private static Integer colorOf(String text) {
        final String t = text.trim();
        final String hex = t.startsWith("#") ? t.substring(1)
                : t.regionMatches(true, 0, "0x", 0, 2) ? t.substring(2) : null;
        // Only 6 or 8 hex digits after the prefix count as a color. For example, "#fff" and
        // "#12345g" both give null.
        if (hex == null || (hex.length() != 6 && hex.length() != 8) || !hex.matches("[0-9a-fA-F]+")) {
            return null;
        }
        // Parsing as a long and then narrowing keeps 8-digit values above Integer.MAX_VALUE, which
        // become negative ints. Six digits get full alpha, so "#336699" gives 0xFF336699.
        final long v = Long.parseLong(hex, 16);
        return hex.length() == 6 ? (int) (0xFF000000L | v) : (int) v;
    }

    /**
     * With no option available, range problems use the generic message and MAX_LENGTH reports 0.
     * Rows receive this overload as their problem text callback.
     */
    private Component problemText(ValueText.Problem problem) {
        return problemText(null, problem);
    }

    private Component problemText(@Nullable Option<?> option, ValueText.Problem problem) {
        // As a switch expression with no default, it must cover every ValueText.Problem constant.
        return switch (problem) {
            case NOT_A_NUMBER -> Component.translatable("confee.error.not_a_number");
            case NOT_AN_INTEGER -> Component.translatable("confee.error.not_an_integer");
            // The range message depends on which bounds the option has. Min 0 and max 10 give the
            // two-bound message, a min alone gives the minimum message, and no option or no bounds
            // gives the generic one.
            case OUT_OF_RANGE -> option != null && (option.min() != null || option.max() != null)
                    ? option.min() != null && option.max() != null
                        ? Component.translatable("confee.error.range",
                                ValueText.number(option.min()), ValueText.number(option.max()))
                    : option.min() != null
                        ? Component.translatable("confee.error.min", ValueText.number(option.min()))
                        : Component.translatable("confee.error.max", ValueText.number(option.max()))
                    : Component.translatable("confee.error.out_of_range");
            case PATTERN -> Component.translatable("confee.error.pattern");
            case MAX_LENGTH -> Component.translatable("confee.error.max_length",
                    option == null ? 0 : option.maxLength());
            case IDENTIFIER -> Component.translatable("confee.error.identifier");
            // The color message differs for options that carry an alpha channel.
            case COLOR -> Component.translatable(option != null && option.colorAlpha()
                    ? "confee.error.color_alpha" : "confee.error.color");
            case INVALID, REFUSED -> Component.translatable("confee.error.invalid");
        };
    }

    /** The message of a failed parse: its reason when present, else the generic problem text. */
    private Component problemText(@Nullable Option<?> option, ValueText.Parsed parsed) {
        // A specific reason from the parser takes precedence over the generic text for its
        // problem.
        return parsed.reason() != null
                ? ValueText.reason(parsed.reason())
                : problemText(option, parsed.problem());
    }

    /** Focuses a widget on behalf of a row. */
    private void focusLater(ConfeeWidget widget) {
        // The focus is set immediately through setFocus. onFocused then queues a reveal for the
        // next layout.
        setFocus(widget);
    }

    // ── command API: jump / focus / list action ───────────────────────────────

    /** Jumps to a category or a sub-section (by path), resetting navigation and search. */
    public boolean openSection(String path) {
        // The general category is never matched, so only paths under a top-level section can be
        // opened.
        for (int i = 0; i < categories.size(); i++) {
            final Category category = categories.get(i);
            final String base = category.section().path();
            if (!category.general() && (path.equals(base) || path.startsWith(base + "."))) {
                // Walk down from the category to the target section, pushing the navigation.
                final List<Section> chain = new ArrayList<>();
                Section current = category.section();
                while (!current.path().equals(path)) {
                    Section next = null;
                    for (final Node child : current.children()) {
                        if (child instanceof Section sub
                                && (path.equals(sub.path()) || path.startsWith(sub.path() + "."))) {
                            next = sub;
                            break;
                        }
                    }
                    // A missing step in the path fails the whole jump, and the current selection
                    // and navigation stay unchanged.
                    if (next == null) {
                        return false;
                    }
                    chain.add(next);
                    current = next;
                }
                // The screen state changes only after the whole chain has resolved.
                selected = i;
                nav.clear();
                nav.addAll(chain);
                scroll = 0;
                rebuildRows();
                return true;
            }
        }
        return false;
    }

    /** Puts the focus on the control of a displayed option, found by its dot-separated path. */
    public boolean focusOption(String path) {
        // Only rows that are currently built are searched, so the option must be on the shown
        // category level or in the search results, and its path must match exactly.
        for (final Row row : rows) {
            if (row instanceof OptionRow optionRow
                    && optionRow.option.path().equals(path) && !row.widgets().isEmpty()) {
                // Rows may lead with an icon button: give the focus to the first real control.
                setFocus(row.widgets().get(0) instanceof IconButton && row.widgets().size() > 1
                        ? row.widgets().get(1) : row.widgets().get(0));
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a list action through the same reload the buttons use: {@code add},
     * {@code up}, {@code down} or {@code remove}.
     */
    public boolean runListAction(String listPath, String action, int index) {
        // The list section is looked up from the root, so it does not need to be the one on
        // screen.
        final Section list = findSection(schema.root(), listPath);
        if (list == null || list.listActions() == null) {
            return false;
        }
        final ListActions actions = list.listActions();
        // The index is ignored for "add". A true result means the action was dispatched, not that
        // it succeeded: a failed mutation still shows the failure modal from changeList.
        switch (action) {
            case "add" -> changeList(() -> actions.add(session.pendingValues()));
            case "up" -> changeList(() -> actions.move(index, -1, session.pendingValues()));
            case "down" -> changeList(() -> actions.move(index, 1, session.pendingValues()));
            case "remove" -> changeList(() -> actions.remove(index, session.pendingValues()));
            default -> {
                // An unknown action returns false without changing anything.
                return false;
            }
        }
        return true;
    }

    @Override
    protected List<ConfeeWidget> widgets() {
        // The list is rebuilt on each call from the current rows. It runs from the title bar,
        // through the category controls and the rows, to the bottom bar.
        final List<ConfeeWidget> list = new ArrayList<>();
        list.add(back);
        list.add(search);
        // Category buttons take part only while the sidebar shows, and the dropdown only while the
        // categories are collapsed, so hidden controls receive no input.
        if (showSidebar) {
            list.addAll(categoryButtons);
        } else if (collapsed && categoryDropdown != null) {
            list.add(categoryDropdown);
        }
        for (final Row row : rows) {
            list.addAll(row.widgets());
        }
        list.add(resetAll);
        list.add(cancel);
        list.add(save);
        return list;
    }

    @Override
    protected void onFocused(ConfeeWidget widget) {
        // Any newly focused widget is scrolled into view at the next layout, whether it was
        // focused by keyboard, mouse or focusOption.
        reveal = widget;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        final Theme t = ui.theme();
        Draw.rect(g, 0, 0, width, height, t.panelBgDeep());
        if (layout.background() != null) {
            // The background is drawn only when its texture size is known (non-zero width) and its
            // id parses. The texture is stretched over the screen using its own size as the
            // texture dimensions.
            final int[] size = Textures.size(layout.background());
            final Identifier bg = Identifier.tryParse(layout.background());
            if (size[0] > 0 && bg != null) {
                // Draws the background texture across the whole screen.
                g.blit(RenderPipelines.GUI_TEXTURED, bg, 0, 0, 0.0F, 0.0F, width, height,
                        size[0], size[1]);
            }
        }
        // Layout runs every frame before drawing, so row positions, the scroll clamp and the
        // clipping are current when the body is rendered.
        layoutRows(); // positions the rows and resolves a pending reveal request
        renderBody(g, mouseX, mouseY, delta);
        // The title and bottom bars are drawn after the body, so they sit above it.
        renderTitleBar(g, mouseX, mouseY, delta);
        renderBottomBar(g, mouseX, mouseY, delta);
    }

    /** Lays out and scrolls the rows, applying a pending reveal request. */
    private void layoutRows() {
        // Each row is synced before its height is measured, so its hidden state and height match
        // the current draft.
        for (final Row row : rows) {
            row.sync();
        }
        final int viewH = viewport[3] - viewport[1];
        // Rows leave PAD on both sides plus 5 pixels on the right, where the scrollbar track sits.
        final int rowW = panelW - PAD * 2 - 5;
        int y = viewport[1] + PAD;
        int total = 0;
        for (final Row row : rows) {
            if (row.hidden()) {
                // Hidden rows take no space and are moved off-screen.
                row.layout(panelX + PAD, -10000, rowW);
                continue;
            }
            // Rows are placed at their unscrolled y minus scroll, so scroll is the number of
            // screen pixels the content has moved up.
            final int h = row.layout(panelX + PAD, (int) (y - scroll), rowW);
            y += h + ROW_GAP;
            total += h + ROW_GAP;
        }
        // The trailing ROW_GAP is removed and padding is added at both ends. Example: rows 20 and
        // 30 tall give total 28 + 38 = 66 and contentH = 66 - 8 + 16 = 74. With a 60-pixel
        // viewport, maxScroll is 14.
        contentH = total - ROW_GAP + PAD * 2;
        double maxScroll = Math.max(0, contentH - viewH);
        if (reveal != null) {
            // A reveal applies only if the widget belongs to a current row. A reveal for the title
            // or bottom bar, or for a widget from rows that were just rebuilt, is dropped.
            if (rows.stream().anyMatch(r -> r.widgets().contains(reveal))) {
                final int[] area = reveal.revealBounds();
                final int top = area[1];
                final int bottom = area[1] + area[3];
                if (top < viewport[1] + 4) {
                    scroll -= viewport[1] + 4 - top;
                } else if (bottom > viewport[3] - 4) {
                    // Scrolling down never goes further than the top's distance below the upper
                    // margin, so a widget taller than the viewport keeps its top visible.
                    scroll += Math.min(bottom - (viewport[3] - 4), top - (viewport[1] + 4));
                }
            }
            // The reveal is cleared and the scroll clamped before re-laying out. The second pass
            // therefore neither reveals nor clamps again and ends at the clipping step.
            reveal = null;
            scroll = Math.max(0, Math.min(maxScroll, scroll));
            layoutRows(); // re-run with the final scroll offset
            return;
        }
        // Wheel, page-key and restored scroll values are clamped here, one frame after they are
        // set, followed by a relayout with the clamped value.
        if (scroll > maxScroll || scroll < 0) {
            scroll = Math.max(0, Math.min(maxScroll, scroll));
            layoutRows();
            return;
        }
        // Every row control is clipped to the options viewport.
        for (final Row row : rows) {
            for (final ConfeeWidget w : row.widgets()) {
                w.setClip(viewport);
            }
        }
    }

    private void renderBody(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        final Theme t = ui.theme();
        final int top = TITLE_H;
        final int bottom = height - BOTTOM_H;
        // The panel background spans the whole height between the bars, including the dropdown
        // band above the viewport.
        Draw.rect(g, panelX, top, panelW, bottom - top, t.panelBg());
        if (collapsed && categoryDropdown != null) {
            categoryDropdown.setBounds(panelX + PAD, top + 6, panelW - PAD * 2, 18);
            categoryDropdown.render(g, mouseX, mouseY, delta);
            Draw.rect(g, panelX, viewport[1] - 1, panelW, 1, t.outline());
        }
        // Rows are clipped to the viewport, and only see the mouse while it is inside it.
        g.enableScissor(viewport[0], viewport[1], viewport[2], viewport[3]);
        final boolean inside = mouseX >= viewport[0] && mouseX < viewport[2]
                && mouseY >= viewport[1] && mouseY < viewport[3];
        // A pointer outside the viewport is replaced by far-off coordinates, so scrolled-out rows
        // show no hover state.
        final int mx = inside ? mouseX : -10000;
        final int my = inside ? mouseY : -10000;
        for (final Row row : rows) {
            // Rows entirely above or below the viewport are skipped, as are hidden ones.
            if (row.hidden() || row.y + row.height < viewport[1] || row.y > viewport[3]) {
                continue;
            }
            row.render(g, mx, my, delta);
        }
        g.disableScissor();
        renderScrollbar(g);
        if (showPreview) {
            // The preview is updated with the clipped pointer, so hovering outside the viewport
            // falls back to the focused option.
            updatePreviewOption(mx, my);
            final Object shown = dropdownPreview();
            previewPanel.render(g, previewX, top, bottom, previewOption, shown, delta);
        }
        if (showSidebar) {
            renderSidebar(g, mouseX, mouseY, delta);
        }
    }

    /** The value the open dropdown highlights: shown instead of the current one in the preview. */
    @Nullable
    private Object dropdownPreview() {
        // Only an open dropdown popup belonging to a displayed option row is considered; the
        // category dropdown is in no row, so it gives null. The popup's current value must also
        // equal the option's draft value before its highlighted entry is shown.
        if (overlay instanceof DropdownPopup popup) {
            for (final Row row : rows) {
                if (row instanceof OptionRow optionRow && !row.hidden()
                        && row.widgets().contains(popup.dropdown())
                        && Objects.equals(popup.dropdown().current(),
                        session.get(optionRow.option()))) {
                    // This also switches the previewed option to the dropdown's option, overriding
                    // hover and focus for this frame.
                    previewOption = optionRow.option();
                    return popup.highlightedValue();
                }
            }
            return null;
        }
        return null;
    }

    /** Updates the previewed option from the hovered row, else the focused one. */
    private void updatePreviewOption(int mx, int my) {
        // Priority: the hovered row first, then the row holding the focused widget, else the
        // previous option if it is still shown.
        for (final Row row : rows) {
            if (row instanceof OptionRow optionRow && !row.hidden()
                    && mx >= row.x && mx < row.x + row.width
                    && my >= row.y && my < row.y + row.height) {
                previewOption = optionRow.option();
                return;
            }
        }
        if (focus != null) {
            for (final Row row : rows) {
                if (row instanceof OptionRow optionRow && row.widgets().contains(focus)) {
                    previewOption = optionRow.option();
                    return;
                }
            }
        }
        // The preview keeps its option while that option is still displayed.
        if (previewOption != null && rows.stream()
                .noneMatch(r -> r instanceof OptionRow o && o.option() == previewOption)) {
            previewOption = null;
        }
    }

    /** The scrollbar geometry, or null when there is nothing to scroll. */
    private int[] scrollbarRect() {
        // The result is {trackX, trackY, trackWidth, trackHeight, handleY, handleHeight}. It is
        // null when the content fits, which also disables dragging.
        final int viewH = viewport[3] - viewport[1];
        if (contentH <= viewH) {
            return null;
        }
        final int trackX = panelX + panelW - 5;
        // The handle is proportional to the visible fraction, with a minimum of 16 pixels.
        // Example: viewH 200 and contentH 400 give a handle of 100. A scroll of 100 out of 200
        // puts it at top + 50.
        final int handleH = Math.max(16, viewH * viewH / contentH);
        final int handleY = viewport[1] + (int) Math.round((viewH - handleH) * scroll
                / (contentH - viewH));
        return new int[] {trackX, viewport[1], 3, viewH, handleY, handleH};
    }

    private void renderScrollbar(GuiGraphicsExtractor g) {
        final int[] r = scrollbarRect();
        if (r == null) {
            return;
        }
        final Theme t = ui.theme();
        Draw.rect(g, r[0], r[1], r[2], r[3], t.panelBgDeep());
        Draw.rect(g, r[0], r[4], r[2], r[5], draggingScrollbar ? t.buttonFaceHover() : t.buttonFace());
    }

    private void renderSidebar(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        final Theme t = ui.theme();
        final int top = TITLE_H;
        final int bottom = height - BOTTOM_H;
        Draw.rect(g, left, top, SIDEBAR_W, bottom - top, t.panelBg());
        // The header label and all buttons are shifted up by sidebarScroll, and the scissor below
        // hides whatever moves out of the sidebar.
        int y = top + PAD - (int) sidebarScroll;
        g.enableScissor(left, top, left + SIDEBAR_W, bottom);
        Draw.textFit(g, ui.font(), Component.translatable("confee.screen.categories"),
                left + PAD, y, SIDEBAR_W - PAD * 2, ui.secondaryText());
        // The header takes 12 pixels, then each button takes 22 (20 tall plus a 2-pixel gap).
        // scrolled uses the same figures for the list height.
        y += 12;
        final boolean inside = mouseY >= top && mouseY < bottom;
        for (int i = 0; i < categoryButtons.size(); i++) {
            final ButtonWidget button = categoryButtons.get(i);
            button.setBounds(left + PAD, y, SIDEBAR_W - PAD * 2, 20);
            button.setClip(new int[] {left, top, left + SIDEBAR_W, bottom});
            // No category is highlighted while a search is active.
            button.setSelected(i == selected && query.isBlank());
            // The pointer is hidden from the buttons when it is above or below the bars, so
            // buttons scrolled under the title or bottom bar show no hover state.
            button.render(g, inside ? mouseX : -10000, mouseY, delta);
            y += 22;
        }
        g.disableScissor();
    }

    private void renderTitleBar(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        final Theme t = ui.theme();
        Draw.rect(g, 0, 0, width, TITLE_H - 2, t.titleBarBg());
        Draw.rect(g, 0, TITLE_H - 2, width, 1, t.toggleOffTrack());
        Draw.rect(g, 0, TITLE_H - 1, width, 1, t.outline());
        back.setBounds(3, 2, 16, 16);
        back.render(g, mouseX, mouseY, delta);
        // The search field is a quarter of the width, kept between 70 and 150 pixels. For example,
        // a width of 400 gives 100.
        final int searchW = Math.max(70, Math.min(150, width / 4));
        search.setBounds(width - searchW - 4, 1, searchW, 18);
        search.render(g, mouseX, mouseY, delta);
        final int titleX = 23;
        // The title is fitted into the space between the back button and the search field.
        Draw.textFit(g, font, title, titleX, 6, search.x - PAD - titleX, t.titleBarText());
    }

    private void renderBottomBar(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        final Theme t = ui.theme();
        final int top = height - BOTTOM_H;
        Draw.rect(g, 0, top, width, BOTTOM_H, t.panelBg());
        Draw.rect(g, 0, top, width, 1, t.outline());
        final int by = top + 4;
        // The buttons span the content column.
        final int x0 = left;
        final int x1 = left + contentW;
        int saveW = Math.max(60, save.preferredWidth());
        int cancelW = Math.max(56, cancel.preferredWidth());
        int resetW = resetAll.preferredWidth();
        // The room needed counts two 8-pixel gaps, although Cancel sits only 4 pixels left of
        // Save. Reset all stays at the left edge of the column.
        final int needed = resetW + cancelW + saveW + 8 + 8;
        if (needed > x1 - x0) {
            // Too narrow: the three buttons share the width evenly.
            final int each = (x1 - x0 - 8) / 3;
            saveW = each;
            cancelW = each;
            resetW = each;
        }
        resetAll.setBounds(x0, by, resetW, 20);
        save.setBounds(x1 - saveW, by, saveW, 20);
        cancel.setBounds(save.x - 4 - cancelW, by, cancelW, 20);
        // Enabled states are refreshed every frame, so Save turns back on as soon as the last
        // error is fixed.
        save.setEnabled(!hasErrors());
        resetAll.setEnabled(hasEditableOptions);
        resetAll.render(g, mouseX, mouseY, delta);
        cancel.render(g, mouseX, mouseY, delta);
        save.render(g, mouseX, mouseY, delta);
    }

    private boolean hasErrors() {
        // Only the rows currently built are consulted, that is the shown category level or the
        // search results.
        for (final Row row : rows) {
            if (row.hasError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tooltips anchored inside the options viewport are kept within the options panel, so they
     * do not cover the sidebar or the preview panel.
     */
    @Override
    protected int[] tooltipRegion(@Nullable int[] anchor) {
        // The anchor counts only when it is inside the options panel horizontally and inside the
        // viewport vertically. The region then covers the full panel height between the bars.
        if (anchor != null && anchor[0] >= panelX && anchor[0] < panelX + panelW
                && anchor[1] >= viewport[1] && anchor[1] < viewport[3]) {
            return new int[] {panelX, TITLE_H, panelX + panelW, height - BOTTOM_H};
        }
        return super.tooltipRegion(anchor);
    }

    @Nullable
    @Override
    protected TooltipTarget tooltipTarget(double mx, double my) {
        // Tooltips come only from rows, and only while the pointer is inside the viewport. The
        // first row that reports a target wins.
        if (mx < viewport[0] || mx >= viewport[2] || my < viewport[1] || my >= viewport[3]) {
            return null;
        }
        for (final Row row : rows) {
            final TooltipTarget target = row.tooltip(mx, my);
            if (target != null) {
                return target;
            }
        }
        return null;
    }

    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        // Over the sidebar, the wheel scrolls the category list instead, clamped immediately.
        // Example: 10 categories give 8 + 12 + 220 + 8 = 248 pixels. With 250 pixels between the
        // bars, nothing scrolls.
        if (showSidebar && mx >= left && mx < left + SIDEBAR_W) {
            final int top = TITLE_H;
            final int listH = PAD + 12 + categoryButtons.size() * 22 + PAD;
            final double max = Math.max(0, listH - (height - BOTTOM_H - top));
            sidebarScroll = Math.max(0, Math.min(max, sidebarScroll - delta * SCROLL_STEP));
            return true;
        }
        scroll -= delta * SCROLL_STEP;
        return true; // the viewport swallows the wheel (clamping happens at the next layout)
    }

    @Override
    protected boolean mouseClickedOutside(double mx, double my, int button) {
        final int[] r = scrollbarRect();
        // The hit area extends 2 pixels on each side of the 3-pixel track, and pressing anywhere
        // on it jumps the scroll there right away.
        if (r != null && mx >= r[0] - 2 && mx < r[0] + r[2] + 2 && my >= r[1] && my < r[1] + r[3]) {
            draggingScrollbar = true;
            scrollTo(my, r);
            return true;
        }
        return false;
    }

    @Override
    protected boolean mouseDraggedOutside(double mx, double my, int button, double dx, double dy) {
        final int[] r = scrollbarRect();
        if (draggingScrollbar && r != null) {
            scrollTo(my, r);
            return true;
        }
        return false;
    }

    @Override
    protected boolean mouseReleasedOutside(double mx, double my, int button) {
        // The release is consumed only when it ends a scrollbar drag.
        final boolean was = draggingScrollbar;
        draggingScrollbar = false;
        return was;
    }

    private void scrollTo(double my, int[] r) {
        final int viewH = viewport[3] - viewport[1];
        // The handle is centered on the pointer, and the fraction is clamped to 0..1. Example: a
        // 200-pixel track with a 100-pixel handle, pressed 100 pixels down, gives (100 - 50) / 100
        // = 0.5, so half of the maximum scroll.
        final double f = (my - r[1] - r[5] / 2.0) / (r[3] - r[5]);
        scroll = Math.max(0, Math.min(1, f)) * (contentH - viewH);
    }

    @Override
    protected boolean shortcut(int key, int modifiers, boolean typing) {
        final boolean ctrl = (modifiers & 0xC0) != 0;
        final boolean shift = (modifiers & 3) != 0;
        // Category switching: one key with Ctrl (Shift goes backwards), or two bare keys
        // outside a text field.
        if (categories.size() >= 2
                && (ctrl && key == 43
                || !typing && (key == 47 || key == 48))) {
            // Key 47, or key 43 with Shift, goes back one category, and anything else goes
            // forward. floorMod wraps around, so going back from the first category selects the
            // last.
            final int direction = key != 47 && (key != 43 || !shift) ? 1 : -1;
            ui.click();
            selectCategory(Math.floorMod(selected + direction, categories.size()));
            return true;
        }
        // A Ctrl shortcut jumps into the search field.
        if (ctrl && key == 9) {
            setFocus(search);
            return true;
        }
        // Page-wise scrolling outside a text field.
        if (!typing && (key == 78 || key == 75)) {
            // A page moves the viewport height minus 20 pixels, leaving some overlap. The result
            // is clamped at the next layout.
            scroll += (key == 78 ? 1 : -1) * (viewport[3] - viewport[1] - 20);
            return true;
        }
        return false;
    }

    @Override
    protected void requestClose() {
        // Without pending changes, closing needs no confirmation.
        if (!session.isDirty()) {
            onClose();
            return;
        }
        final Modal modal = new Modal(ui, Component.translatable("confee.modal.unsaved.title"),
                Component.translatable("confee.modal.unsaved.message"), this::closeOverlay);
        // Save closes the modal first. With errors it stops there, leaving the editor open with
        // the draft intact.
        modal.button(Component.translatable("confee.button.save"), true, () -> {
            closeOverlay();
            if (hasErrors()) {
                return; // Save is refused while errors remain: the modal just closes
            }
            saveAndClose();
        });
        modal.button(Component.translatable("confee.button.dont_save"), false, () -> {
            closeOverlay();
            // The draft is discarded before closing, and onClose discards it again on every close
            // path.
            session.discard();
            onClose();
        });
        modal.button(Component.translatable("confee.button.cancel"), false, this::closeOverlay);
        openOverlay(modal);
    }

    private void confirmResetAll() {
        // External files with a backup restore the original copy instead of resetting to the
        // schema defaults.
        if (handle instanceof ExternalConfig external && external.hasBackup()) {
            final Modal restore = new Modal(ui,
                    Component.translatable("confee.modal.restore_all.title"),
                    Component.translatable("confee.modal.restore_all.message",
                            external.relativePath()), this::closeOverlay);
            restore.button(Component.translatable("confee.button.restore"), true, () -> {
                closeOverlay();
                // The screen is reopened on the restored file only when restoreOriginal returns
                // true. Otherwise the modal just closes.
                if (external.restoreOriginal()) {
                    this.minecraft.gui.setScreen(new ConfigScreen(parent, external));
                }
            });
            restore.button(Component.translatable("confee.button.cancel"), false, this::closeOverlay);
            openOverlay(restore);
            return;
        }
        final Modal modal = new Modal(ui, Component.translatable("confee.modal.reset_all.title"),
                Component.translatable("confee.modal.reset_all.message", title),
                this::closeOverlay);
        modal.button(Component.translatable("confee.button.reset"), true, () -> {
            closeOverlay();
            // Resetting changes only the draft, so the screen stays open and nothing is written
            // until Save.
            session.resetAllToDefault();
        });
        modal.button(Component.translatable("confee.button.cancel"), false, this::closeOverlay);
        openOverlay(modal);
    }

    private void saveAndClose() {
        // Save does nothing while any shown row has an error. The button is also disabled then,
        // but this guards the modal and other callers.
        if (hasErrors()) {
            return; // errors refuse the save
        }
        // The disk check happens only when there are changes to write. Saving without changes
        // commits and closes directly.
        if (session.isDirty() && handle.changedOnDisk()) {
            // The file changed on disk since it was loaded: confirm before overwriting it.
            final Modal modal = new Modal(ui,
                    Component.translatable("confee.modal.changed_on_disk.title"),
                    Component.translatable("confee.modal.changed_on_disk.message"),
                    this::closeOverlay);
            modal.button(Component.translatable("confee.button.overwrite"), true, () -> {
                closeOverlay();
                commitAndClose();
            });
            modal.button(Component.translatable("confee.button.cancel"), false, this::closeOverlay);
            openOverlay(modal);
            return;
        }
        commitAndClose();
    }

    private void commitAndClose() {
        // commit applies the draft. When it reports a needed restart, a modal explains this, and
        // both dismissing it and its OK button close the screen.
        final EditSession.Result result = session.commit();
        if (result.restartRequired()) {
            final Modal modal = new Modal(ui, Component.translatable("confee.modal.restart.title"),
                    Component.translatable("confee.modal.restart.message"), this::onClose);
            modal.button(Component.translatable("confee.button.ok"), true, this::onClose);
            openOverlay(modal);
            return;
        }
        onClose();
    }

    @Override
    public void onClose() {
        // Every way out of the screen passes through here, so the draft is discarded after a
        // commit as well as on Cancel.
        session.discard();
        super.onClose();
    }

    @Override
    public void resize(int width, int height) {
        // The focus is read before the overlay closes and the screen resizes, since the resize
        // recreates the widgets. Only the search field gets its focus back.
        final ConfeeWidget focused = focus;
        closeOverlay(); // overlays are positioned for the old size
        super.resize(width, height);
        if (focused == search) {
            setFocus(search);
        }
    }

}
