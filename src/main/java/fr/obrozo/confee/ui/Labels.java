package fr.obrozo.confee.ui;

import fr.obrozo.confee.core.ConfigSchema;
import fr.obrozo.confee.core.ConfigSource;
import fr.obrozo.confee.core.Node;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.Section;
import fr.obrozo.confee.platform.Services;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Resout les libelles et tooltips de l'UI d'apres les cles de traduction
 * de la convention. Chaque option est traduite depuis son propre chemin :
 *
 * <pre>config.&lt;modId&gt;.&lt;chemin.pointé&gt;</pre>
 *
 * Une cle absente retombe sur le texte en dur, via {@code Language.has(..)}.
 * Les fichiers bruts (RAW_FILE) n'utilisent pas ces cles.
 */
public final class Labels {

    private Labels() {}

    /**
     * Cle de traduction de la convention {@code config.<modId>.[<nomConfig>.]<chemin pointe>}.
     * Le nom de la config (schema) s'insere avant le chemin pour distinguer les
     * configs multiples.
     */
    public static String translationKey(ConfigSchema schema, String path) {
        // Example: mod "foo", name "client", path "a.b" gives "config.foo.client.a.b"; with no
        // name, "config.foo.a.b".
        return "config." + schema.modId() + "." + (schema.name() == null ? "" : schema.name() + ".") + path;
    }

    /**
     * Libelle d'un noeud (section ou option) : cle de la convention traduite si elle existe,
     * valeur de {@code displayName()} ensuite, nom humanise de la cle en dernier recours.
     */
    public static Component name(ConfigSchema schema, Node node, String path) {
        String key = translationKey(schema, path);
        // Raw files never use the convention key, even when a matching translation exists.
        if (schema.source() != ConfigSource.RAW_FILE && Language.getInstance().has(key)) {
            return Component.translatable(key);
        }
        if (node.displayName() != null) return Component.literal(node.displayName());
        return Component.literal(ValueText.humanize(node.key()));
    }

    /**
     * Description d'un noeud : cle {@code .tooltip} traduite si elle existe,
     * commentaire en repli, {@code null} s'il n'y a rien.
     */
    @Nullable
    public static Component description(ConfigSchema schema, Node node, String path) {
        // Example: path "a.b" in mod "foo" without a name looks up "config.foo.a.b.tooltip".
        String key = translationKey(schema, path) + ".tooltip";
        if (schema.source() != ConfigSource.RAW_FILE && Language.getInstance().has(key)) {
            return Component.translatable(key);
        }
        return node.comment() == null ? null : Component.literal(node.comment());
    }

    /**
     * Sous-titre d'une option. Cle de la convention avec le suffixe {@code .description},
     * {@code description()} de l'option en repli, {@code null} pour un fichier brut ou s'il n'y a rien.
     */
    @Nullable
    public static Component subtitle(ConfigSchema schema, Option<?> option) {
        // Raw files get no subtitle even when the option has a description.
        if (schema.source() == ConfigSource.RAW_FILE) return null;
        String key = translationKey(schema, option.path()) + ".description";
        if (Language.getInstance().has(key)) return Component.translatable(key);
        return text(option.description());
    }

    /**
     * Cle de traduction ou texte brut : une cle traduite prime, sinon le texte vaut tel quel ;
     * {@code null} se propage.
     */
    @Nullable
    public static Component text(@Nullable String text) {
        if (text == null) return null;
        // The text is tried as a key first, so a literal that matches an existing key shows its
        // translation.
        return Language.getInstance().has(text) ? Component.translatable(text)
                : Component.literal(text);
    }

    /** Libelle d'une section / sous-section, via son chemin (cle + repli en dur). */
    public static Component section(ConfigSchema schema, Section section) {
        return name(schema, section, section.path());
    }

    /** Libelle d'unite d'une option, {@code null} si absent. */
    @Nullable
    public static Component unit(Option<?> option) {
        String unit = option.unit();
        if (unit == null) return null;
        // Unité traduite lorsqu'une clé existe, sinon texte brut.
        return Language.getInstance().has(unit) ? Component.translatable(unit) : Component.literal(unit);
    }

    /** Libelle lisible d'une valeur d'enum, identique dans l'affichage et dans la liste. */
    public static Component enumValue(Object value) {
        // Enums use name(), not toString(); anything else goes through String.valueOf, so null
        // shows as humanized "null".
        return Component.literal(ValueText.humanize(value instanceof Enum<?> e ? e.name() : String.valueOf(value)));
    }

    /** Libelle d'un mod : son nom d'affichage, son identifiant technique en derniere ressource. */
    public static Component modName(String modId) {
        return Component.literal(
                Services.PLATFORM.getModDisplayName(modId).orElse(modId));
    }

    /**
     * Libelle d'un fichier : son nom humanise, ou "Principal" si la config n'a pas de nom.
     */
    public static Component configName(ConfigSchema schema) {
        return schema.name() == null
                ? Component.translatable("confee.file.main")
                : Component.literal(ValueText.humanize(schema.name()));
    }
}
