package fr.obrozo.confee.ui;

import fr.obrozo.confee.core.Pickers;
import fr.obrozo.confee.core.PseudoRegistries;
import fr.obrozo.confee.platform.Services;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

/**
 * Icônes et noms d'affichage des valeurs de registre. Les stacks construits sont mémoïsés
 * par registre et par id.
 */
public final class RegistryIcons {
    private static final String ITEM = "minecraft:item";
    private static final String BLOCK = "minecraft:block";
    private static final String ENTITY = "minecraft:entity_type";
    private static final String ENCHANTMENT = "minecraft:enchantment";
    private static final String EFFECT = "minecraft:mob_effect";
    private static final String FLUID = "minecraft:fluid";

    /**
     * Keyed "registry|id", e.g. "minecraft:item|minecraft:stone". Empty results are stored too, so
     * an id that failed or had no visual is never rebuilt.
     */
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    private RegistryIcons() {
    }

    /**
     * S'il y a lieu de prévoir une colonne d'icône pour ce registre, sans rien résoudre.
     */
    public static boolean hasIcons(@Nullable String registry) {
        return Pickers.hasPicker(registry);
    }

    /**
     * Peint l'icône de la valeur au carré {@code size} en {@code (x, y)}. Réponse booléenne
     * (et non le stack à peindre) : le cas mod affiche son logo et un effet son sprite,
     * qu'un {@link ItemStack} ne peut pas exprimer.
     */
    public static boolean draw(GuiGraphicsExtractor g, @Nullable String registry, String id, int x, int y, int size) {
        // The mod list is checked first because a mod draws its own logo and never has a stack.
        if (registry != null && PseudoRegistries.isModList(registry))
            return ModIcons.draw(g, id, x, y, size);
        if (EFFECT.equals(registry)) {
            MobEffect effect = lookup(BuiltInRegistries.MOB_EFFECT, id);
            if (effect == null) return false;
            // An effect has no item form, so it is drawn from its HUD sprite instead of going
            // through the stack cache.
            Identifier sprite = Hud.getMobEffectSprite(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect));
            g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, size, size);
            return true;
        }
        ItemStack stack = stack(registry, id);
        if (stack.isEmpty()) return false;
        ItemIcons.drawItem(g, stack, x, y, size);
        return true;
    }

    /** Le stack représentatif — vide si la valeur n'a pas de visuel propre (un tag). */
    public static ItemStack stack(@Nullable String registry, String id) {
        // Tags ("#...") and a null registry get no icon and are not stored in the cache.
        if (registry == null || id.startsWith("#")) return ItemStack.EMPTY;
        return STACKS.computeIfAbsent(registry + "|" + id, k -> {
            try {
                return buildStack(registry, id);
            } catch (RuntimeException e) {
                return ItemStack.EMPTY;
            }
        });
    }

    private static ItemStack buildStack(String registry, String id) {
        ItemComponents.ensureBound();
        if (ITEM.equals(registry) || BLOCK.equals(registry)) {
            return ItemIcons.stack(registry, id);
        }
        if (ENTITY.equals(registry)) {
            EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, id);
            // An entity is shown by its spawn egg; a type with no egg gets no icon.
            return type == null ? ItemStack.EMPTY
                    : SpawnEggItem.byId(type).map(egg -> ItemComponents.stack(egg.value()))
                    .orElse(ItemStack.EMPTY);
        }
        if (ENCHANTMENT.equals(registry)) {
            // Inutile de résoudre l'enchantement : son visuel n'en dépend pas.
            return ItemComponents.stack(Items.ENCHANTED_BOOK);
        }
        if (FLUID.equals(registry)) {
            Fluid fluid = lookup(BuiltInRegistries.FLUID, id);
            // A fluid whose bucket is AIR has no item to show, so it gets no icon.
            return fluid == null || fluid.getBucket() == Items.AIR ? ItemStack.EMPTY
                    : ItemComponents.stack(fluid.getBucket());
        }
        return ItemStack.EMPTY;
    }

    /**
     * Le nom d'affichage d'une valeur. Pour un mod, son nom déclaré ; pour un item ou un bloc
     * qui a un stack, {@link ItemStack#getHoverName()} ; pour les autres registres, la clé de
     * lang de leur type, si la langue du client la connaît.
     */
    @Nullable
    public static Component name(@Nullable String registry, String id) {
        if (registry != null && PseudoRegistries.isModList(registry))
            return Services.PLATFORM.getModDisplayName(id).<Component>map(Component::literal).orElse(null);
        // Only non-mod values must parse as an identifier; mod ids are read as they are.
        Identifier rl = Identifier.tryParse(id);
        if (registry == null || rl == null) return null;

        ItemStack stack = stack(registry, id);
        // An item or block with an empty stack falls through to the lang-key lookup below.
        if ((ITEM.equals(registry) || BLOCK.equals(registry)) && !stack.isEmpty())
            return stack.getHoverName();

        String kind = switch (registry) {
            // A fluid reuses the "block." prefix.
            case BLOCK, FLUID -> "block";
            case "minecraft:entity_type" -> "entity";
            case "minecraft:enchantment" -> "enchantment";
            case "minecraft:mob_effect" -> "effect";
            case "minecraft:worldgen/biome" -> "biome";
            default -> null;
        };
        if (kind == null) return null;
        // E.g. entity_type "minecraft:zombie" gives "entity.minecraft.zombie"; a path "a/b"
        // becomes "a.b". The name is null when the language has no such key.
        String key = kind + "." + rl.getNamespace() + "." + rl.getPath().replace('/', '.');
        return Language.getInstance().has(key) ? Component.translatable(key) : null;
    }

    @Nullable
    private static <T> T lookup(Registry<T> registry, String id) {
        Identifier rl = Identifier.tryParse(id);
        // An unparsable or unknown id yields null.
        return rl != null && registry.containsKey(rl) ? registry.getValue(rl) : null;
    }
}
