package fr.obrozo.confee.ui;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.api.SuggestionProvider;
import fr.obrozo.confee.api.SuggestionSource;
import fr.obrozo.confee.core.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class Suggestions {
    /** Nombre maximal de propositions renvoyées par un filtrage. */
    public static final int MAX = 50;

    private static final Map<String, List<String>> CACHE = new HashMap<>();

    /**
     * Les noms d'affichage en minuscules, par <b>registre et langue</b>, calculés une seule
     * fois puis relus à chaque filtrage.
     */
    private static final Map<String, Map<String, String>> NAMES = new java.util.concurrent.ConcurrentHashMap<>();

    private Suggestions() {
    }

    /**
     * L'indice à afficher sous un champ dont le provider attend les données d'un monde,
     * quand aucun monde n'est chargé.
     *
     * @return {@code null} s'il n'y a pas de provider, si un monde est chargé, ou si le
     * provider n'a pas besoin d'un monde.
     */
    @Nullable
    public static Component worldHint(Option<?> option) {
        SuggestionProvider provider = providerOf(option);
        // The world check comes before any call into the provider.
        if (provider == null || Minecraft.getInstance().level != null) return null;
        // The provider's code may throw; any failure just hides the hint.
        try {
            return provider.needsWorld() ? Component.translatable("confee.suggestions.needs_world") : null;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Le filtre de propositions d'une option. */
    @Nullable
    public static Function<String, List<String>> forOption(Option<?> option) {
        return forSources(option.registry(), option.allowTags(), providerOf(option), option.path());
    }

    /**
     * Le provider de l'option, complété des sources de monde qu'elle déclare : les deux sont
     * <b>additifs</b>.
     */
    @Nullable
    public static SuggestionProvider providerOf(Option<?> option) {
        SuggestionProvider own = option.suggestions();
        List<SuggestionSource> sources = option.suggestionSources();
        // With no world sources the option's own provider is returned as it is, possibly null.
        if (sources.isEmpty()) return own;
        return new SuggestionProvider() {
            @Override
            public Collection<String> suggestions() {
                // Own values come first; world values that repeat them are dropped.
                Set<String> all = new LinkedHashSet<>();
                if (own != null) all.addAll(own.suggestions());
                all.addAll(WorldSuggestions.values(sources));
                return all;
            }

            @Override
            public boolean needsWorld() {
                // Always true, since world sources only yield values while a world is loaded.
                return true;
            }
        };
    }

    /**
     * La fonction de filtrage qu'attend le picker. Elle refait le filtrage à <b>chaque frappe</b> ;
     * tout ce qui ne dépend pas du texte est donc calculé ici une fois.
     *
     * @param provider Valeurs proposées en plus de celles du registre.
     */
    @Nullable
    public static Function<String, List<String>> forSources(@Nullable String registry, boolean tags,
                                                            @Nullable SuggestionProvider provider, String where) {
        return forSources(registry, tags, provider, where, null);
    }

    /**
     * @param accept Garde des valeurs du registre ; {@code null} les garde toutes.
     */
    public static Function<String, List<String>> forSources(@Nullable String registry, boolean tags,
                                                            @Nullable SuggestionProvider provider, String where,
                                                            @Nullable Predicate<String> accept) {
        // Null means the field gets no picker at all.
        if (registry == null && provider == null) return null;

        // Insertion order is provider values, then registry ids, then tags. A duplicate keeps its
        // first place, and this order is what an empty query returns.
        Set<String> all = new LinkedHashSet<>();
        if (provider != null) {
            try {
                Collection<String> values = provider.suggestions();
                if (values != null) values.stream()
                        .filter(v -> v != null && !v.isBlank())
                        .forEach(all::add);
            } catch (RuntimeException | LinkageError e) {
                ConfeeLog.warn("Suggestions of '{}' failed: {}", where, e.toString());
            }
        }
        if (registry != null) {
            for (String id : RegistryEntries.ids(registry)) {
                // accept filters only registry ids, never provider values or tags.
                if (accept == null || accept.test(id)) all.add(id);
            }
            if (tags) all.addAll(RegistryEntries.tags(registry));
        }

        // The snapshot is fixed here: values added later are not seen by this filter.
        List<String> candidates = List.copyOf(all);
        // Une carte vide sans registre : le filtre lit les noms à chaque frappe.
        Map<String, String> names = registry == null ? Map.of() : names(registry);
        return text -> filter(candidates, text, MAX, names::get);
    }

    /**
     * Les noms d'affichage de chaque valeur du registre, en minuscules, pour la recherche par
     * nom. Indexés <b>par langue</b>.
     */
    public static Map<String, String> names(String registry) {
        Minecraft mc = Minecraft.getInstance();
        // No client gives an empty map, and that result is not cached.
        if (mc == null) return Map.of();
        String language = mc.getLanguageManager().getSelected();
        return NAMES.computeIfAbsent(registry + "|" + language, k -> {
            Map<String, String> out = new HashMap<>();
            // A failing id is skipped so the rest of the registry keeps its names.
            for (String id : RegistryEntries.ids(registry)) {
                try {
                    Component name = RegistryIcons.name(registry, id);
                    if (name != null) out.put(id, name.getString().toLowerCase(java.util.Locale.ROOT));
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
            return out;
        });
    }

    /**
     * Une recherche approximative (et non préfixe), classée par pertinence : exact, puis
     * préfixe, puis sous-chaîne, puis sous-suite peu espacée (les lettres dans l'ordre) ;
     * à pertinence égale, la valeur la plus courte d'abord. Requête vide : les {@code max}
     * premiers candidats.
     */
    public static List<String> filter(List<String> candidates, String text, int max) {
        return filter(candidates, text, max, id -> null);
    }

    public static List<String> filter(List<String> candidates, String text, int max, Function<String, String> nameOf) {
        String q = text.trim().toLowerCase(java.util.Locale.ROOT);
        // Below max, the candidate list itself is returned, in insertion order, so the caller must
        // not modify it.
        if (q.isEmpty()) return candidates.size() > max ? List.copyOf(candidates.subList(0, max)) : candidates;

        record Match(String value, int score) {
        }
        List<Match> matches = new ArrayList<>();
        for (String candidate : candidates) {
            int score = score(candidate.toLowerCase(java.util.Locale.ROOT), q);
            // Le nom d'affichage compte aussi : le meilleur des deux scores l'emporte.
            String name = nameOf.apply(candidate);
            if (name != null) {
                int byName = score(name, q);
                // Lower is better and -1 means no match. The name only replaces the id score when
                // it matches and scores lower.
                if (byName >= 0 && (score < 0 || byName < score)) score = byName;
            }
            if (score >= 0) matches.add(new Match(candidate, score));
        }
        // Ties fall back to the shorter value, then alphabetical order, so the ranking is stable.
        matches.sort(java.util.Comparator.comparingInt(Match::score)
                .thenComparingInt(m -> m.value().length())
                .thenComparing(Match::value));

        List<String> out = new ArrayList<>(Math.min(max, matches.size()));
        for (int i = 0; i < matches.size() && i < max; i++) out.add(matches.get(i).value());
        return out;
    }

    /**
     * {@code 0} exact, {@code 1} préfixe, {@code 2} sous-chaîne en début de mot, {@code 3}
     * sous-chaîne en milieu de mot, {@code 4} et plus sous-suite (plus les écarts), {@code -1} rien.
     */
    public static int score(String candidate, String q) {
        // Les valeurs portent leur namespace : la requête est aussi comparée au chemin seul.
        String path = candidate.substring(candidate.indexOf(':') + 1);
        // With no ':' indexOf gives -1, so path is the whole string.
        if (candidate.equals(q) || path.equals(q)) return 0;
        if (candidate.startsWith(q) || path.startsWith(q)) return 1;
        int index = candidate.indexOf(q);
        // An index of 0 is already a prefix handled above, so this is either -1 or a match in the
        // middle of the string.
        if (index > 0) {
            // Après un séparateur, la sous-chaîne commence un mot et passe devant.
            char before = candidate.charAt(index - 1);
            return before == '_' || before == ':' || before == '/' || before == '.' || before == ' ' ? 2 : 3;
        }
        // Sous-suite : les lettres de la requête dans l'ordre, dans le chemin.
        // Pénalisé selon l'écartement, pour qu'il n'écrase pas les sous-chaînes.
        int gaps = 0;
        int last = -1;
        for (int i = 0; i < q.length(); i++) {
            int found = path.indexOf(q.charAt(i), last + 1);
            if (found < 0) return -1;
            // E.g. "gs" in "glass": g at 0, s at 3, 2 gaps, so the score is 6.
            if (last >= 0) gaps += found - last - 1;
            last = found;
        }
        // At most q.length()+1 gaps are allowed; "gs" accepts up to 3.
        return gaps <= q.length() + 1 ? 4 + gaps : -1;
    }

    public static List<String> ids(String registry) {
        return RegistryEntries.ids(registry);
    }
}
