package fr.obrozo.confee.core;

import fr.obrozo.confee.api.PickerStyle;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Where the picker applies to an option and, when several ways work there, which
 * one opens first.
 */
public final class Pickers {

    /** Every way the picker can be shown. */
    public static final List<PickerStyle> ALL =
            List.of(PickerStyle.GRID, PickerStyle.LIST, PickerStyle.DETAILED);

    /** Registries whose entries have an icon of their own. */
    private static final Set<String> ICON_REGISTRIES = Set.of(
            "minecraft:item", "minecraft:block", "minecraft:entity_type",
            "minecraft:enchantment", "minecraft:mob_effect", "minecraft:fluid");

    private Pickers() {}

    /** Whether picking from this registry makes sense at all. */
    public static boolean hasPicker(@Nullable String registry) {
        // Only icon registries and mod lists get a picker. A null registry never gets one.
        return registry != null
                && (ICON_REGISTRIES.contains(registry) || PseudoRegistries.isModList(registry));
    }

    /** The ways the picker offers here, the option's own list or all of them. */
    public static List<PickerStyle> allowed(@Nullable Option<?> option) {
        // An empty declared list means every style is allowed.
        return option != null && !option.pickerStyles().isEmpty()
                ? option.pickerStyles() : ALL;
    }

    /**
     * The way to open with when nothing was chosen before: the option's declared
     * default, or the built-in one (the list for mods, the grid for everything
     * else) when it did not declare one, always within what the option allows.
     */
    public static PickerStyle defaultStyle(@Nullable Option<?> option, String registry) {
        List<PickerStyle> allowed = allowed(option);
        PickerStyle wanted = option == null ? PickerStyle.AUTO : option.pickerDefault();
        if (wanted == PickerStyle.AUTO) {
            // AUTO resolves to LIST for mod lists and to GRID for everything else.
            wanted = PseudoRegistries.isModList(registry) ? PickerStyle.LIST : PickerStyle.GRID;
        }
        // A style that is not allowed falls back to the first allowed one. For example, allowed
        // [DETAILED] with wanted GRID gives DETAILED. allowed is never empty because an empty list
        // falls back to ALL.
        return allowed.contains(wanted) ? wanted : allowed.get(0);
    }

    /**
     * The way to open with: the remembered one when the option still allows it,
     * otherwise {@link #defaultStyle default}.
     */
    public static PickerStyle initial(@Nullable Option<?> option, String registry,
                                      @Nullable PickerStyle remembered) {
        // A remembered style that the option no longer allows is ignored.
        return remembered != null && allowed(option).contains(remembered)
                ? remembered : defaultStyle(option, registry);
    }
}
