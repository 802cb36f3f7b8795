package fr.obrozo.confee.ui;

import fr.obrozo.confee.core.ConfigSchema;
import fr.obrozo.confee.core.ConfigSource;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Detection du registre d'une option texte, pour lui proposer le selecteur a la place du champ
 * libre sans que l'auteur l'ait declare.
 * <p>
 * Deux signaux : le nom de l'option (verifie contre les valeurs presentes), puis, a defaut,
 * les valeurs seules essayees dans une liste de registres.
 */
public final class RegistryDetector {

    /** Registre detecte, et si les valeurs contiennent des tags. */
    public record Detected(String registry, boolean tags) {}

    /**
     * A sentinel because computeIfAbsent does not store null; a miss would otherwise be recomputed
     * on every call.
     */
    static final Detected NONE = new Detected("", false);

    /** Resultat par option, calcule une seule fois. */
    private static final Map<Option<?>, Detected> CACHE = new WeakHashMap<>();

    /** Fragments du nom de l'option et registre qu'ils designent, dans l'ordre de priorite. */
    private static final String[][] KEY_HINTS = {
            {"biome", "minecraft:worldgen/biome"},
            {"dimension", "minecraft:dimension"},
            {"structure", "minecraft:worldgen/structure"},
            {"enchant", "minecraft:enchantment"},
            {"effect", "minecraft:mob_effect"},
            {"potion", "minecraft:mob_effect"},
            {"sound", "minecraft:sound_event"},
            {"fluid", "minecraft:fluid"},
            {"entit", "minecraft:entity_type"},
            {"mob", "minecraft:entity_type"},
            {"block", "minecraft:block"},
            {"item", "minecraft:item"},
    };

    /** Registres essayes pour la valeur seule, dans cet ordre. */
    private static final String[] BY_VALUE = {
            "minecraft:item", "minecraft:block", "minecraft:entity_type",
            "minecraft:enchantment", "minecraft:mob_effect",
    };

    private RegistryDetector() {}

    /**
     * Le registre d'une option, ou {@code null} : un {@link Option#registry()} declare prime
     * toujours, sans rien detecter.
     */
    @Nullable
    public static Detected of(ConfigSchema schema, Option<?> option, @Nullable Object value) {
        // A declared registry skips the cache and every check, read-only options included.
        if (option.registry() != null) return new Detected(option.registry(), option.allowTags());
        // Detection reservee aux configs qui ne sont pas declarees via Confee.
        if (schema.source() != ConfigSource.CONFEE && !option.readOnly() && textual(option)) {
            // Keyed by option only: the value is used on the first call, later values are ignored
            // until clear().
            Detected found = CACHE.computeIfAbsent(option,
                    o -> detect(o.key(), value, RegistryEntries::ids));
            // Callers see null for no detection, never the sentinel.
            return found == NONE ? null : found;
        }
        return null;
    }

    /** String, identifiant ou liste de string. */
    private static boolean textual(Option<?> option) {
        // && binds tighter than ||, so the element check applies to LIST only.
        return option.type() == OptionType.STRING
                || option.type() == OptionType.IDENTIFIER
                || option.type() == OptionType.LIST && option.elementType() == OptionType.STRING;
    }

    /**
     * The known-ids function is a parameter, so detection runs without live registries.
     */
    static Detected detect(String optionKey, @Nullable Object value, Function<String, List<String>> known) {
        List<String> values = new ArrayList<>();
        if (value instanceof List<?> list) {
            // Elements are trimmed; a null element becomes "null", which has no ':' and cancels
            // detection.
            list.forEach(element -> values.add(String.valueOf(element).trim()));
        } else if (value != null) {
            values.add(String.valueOf(value).trim());
        }

        List<String> ids = new ArrayList<>();
        boolean tags = false;
        for (String v : values) {
            boolean tag = v.startsWith("#");
            String id = tag ? v.substring(1) : v;
            // Toute valeur qui n'est pas un identifiant "ns:chemin" annule la detection.
            if (!id.contains(":") || Identifier.tryParse(id) == null) return NONE;
            if (tag) tags = true; else ids.add(id);
        }

        String key = optionKey.toLowerCase(Locale.ROOT);
        // First matching hint wins, so a key containing both "block" and "item" resolves to the
        // block registry if its values fit.
        for (String[] hint : KEY_HINTS) {
            // With tags only, the option name alone decides.
            if (key.contains(hint[0]) && (ids.isEmpty() || allKnown(known.apply(hint[1]), ids))) {
                return new Detected(hint[1], tags);
            }
        }
        if (ids.isEmpty()) return NONE; // des etiquettes seules n'ont pas de registre par elles-mêmes
        for (String registry : BY_VALUE) {
            if (allKnown(known.apply(registry), ids)) return new Detected(registry, tags);
        }
        return NONE;
    }

    /** Toutes les ids de la liste connues du registre — sur une liste {@code known} triee. */
    private static boolean allKnown(List<String> known, List<String> ids) {
        // Registre absent ou vide : rien n'est considere comme connu.
        if (known.isEmpty()) return false;
        for (String id : ids) {
            Identifier rl = Identifier.tryParse(id);
            // binarySearch is only correct if known is sorted in natural String order.
            if (rl == null || Collections.binarySearch(known, rl.toString()) < 0) return false;
        }
        return true;
    }

    /** Oublie toutes les detections. */
    static void clear() {
        CACHE.clear();
    }
}
