package fr.obrozo.confee.ui;

import fr.obrozo.confee.ConfeeLog;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Liaison des composants d'item hors d'un monde, pour pouvoir construire et dessiner des
 * {@code ItemStack} dans l'UI. A defaut des initialiseurs vanilla, chaque item non lie recoit
 * un modele, un nom et une taille de pile.
 */
final class ItemComponents {

    /** Un seul essai de liaison. */
    private static boolean bindingTried;

    private ItemComponents() {}

    /** Assure la liaison des composants de tous les items. */
    static synchronized void ensureBound() {
        // Only one attempt: once bindingTried is set, later calls return even if items are still
        // unbound. Synchronized so two first calls cannot both bind.
        if (bindingTried || bound()) return;
        bindingTried = true;

        // Les initialiseurs de composants vanilla, appliques aux seuls items.
        try {
            var pending = BuiltInRegistries.DATA_COMPONENT_INITIALIZERS
                    .build(VanillaRegistries.createWorldLookup()).stream()
                    .filter(p -> p.key().equals(Registries.ITEM));
            pending.forEach(DataComponentInitializers.PendingComponents::apply);
        } catch (RuntimeException | LinkageError ex) {
            ConfeeLog.info("Items prepared with their model and name only outside a world ({})", ex.toString());
            bindModelAndName();
        }
    }

    /**
     * Repli : lie a chaque item encore sans composants son modele, son nom localise et une
     * taille de pile de 64.
     */
    private static void bindModelAndName() {
        for (Item item : BuiltInRegistries.ITEM) {
            var holder = item.builtInRegistryHolder();
            try {
                // components() throws NullPointerException on an unbound holder; the call is only
                // a probe.
                holder.components();
                continue; // deja lie
            } catch (NullPointerException unbound) {
                // pas encore lie : on l'initialise ci-dessous
            }
            try {
                // A refused bind leaves that item unbound and the loop moves on to the next one.
                holder.bindComponents(DataComponentMap.builder()
                        .set(DataComponents.ITEM_MODEL, BuiltInRegistries.ITEM.getKey(item))
                        .set(DataComponents.ITEM_NAME, Component.translatable(item.getDescriptionId()))
                        .set(DataComponents.MAX_STACK_SIZE, 64)
                        .build());
            } catch (RuntimeException ignored) {
                // liaison refusee : l'item reste tel quel
            }
        }
    }

    /**
     * Pile d'un item, composants lies si besoin ; pile vide si elle ne peut etre construite.
     */
    static ItemStack stack(Item item) {
        ensureBound();
        try {
            // Construction can still throw for an unbound item; callers get EMPTY instead.
            return new ItemStack(item);
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    private static boolean bound() {
        try {
            // Stone serves as the probe: if it is bound, binding is taken as done for all items.
            Items.STONE.components();
            return true;
        } catch (NullPointerException expectedBeforeBinding) {
            return false;
        }
    }
}
