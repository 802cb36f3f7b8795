/*
 * TestGame.start prepares a game in the temporary folder and returns its config folder. The tests
 * check four parts of registry handling: RegistryDetector guessing a registry from an option's key
 * and values, RegistryFilters narrowing a registry's ids by annotation filters, RegistryEntries
 * listing and resolving tags across mods added with DataMod, and Suggestions reading names from
 * the client level. After each test the registry caches are emptied so lists from one game never
 * reach the next.
 */
package fr.obrozo.confee.ui;

import static fr.obrozo.confee.ui.RegistryDetector.NONE;
import static fr.obrozo.confee.ui.RegistryDetector.detect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.obrozo.confee.TestGame;
import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.EffectFilter;
import fr.obrozo.confee.api.EnchantmentFilter;
import fr.obrozo.confee.api.EntityFilter;
import fr.obrozo.confee.api.ItemFilter;
import fr.obrozo.confee.api.SuggestionSource;
import fr.obrozo.confee.api.annotation.Block;
import fr.obrozo.confee.api.annotation.Config;
import fr.obrozo.confee.api.annotation.Effect;
import fr.obrozo.confee.api.annotation.Enchantment;
import fr.obrozo.confee.api.annotation.Entity;
import fr.obrozo.confee.api.annotation.Item;
import fr.obrozo.confee.core.ConfigHandle;
import fr.obrozo.confee.core.ConfigSchema;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.external.ExternalConfig;
import fr.obrozo.confee.ui.RegistryDetector.Detected;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.scores.PlayerTeam;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistryRulesTest {

    @TempDir Path dir;

    @AfterEach
    void forgetTestData() {
        DataMod.forgetRegistryLists();
    }

    /**
     * Looks the option up by path and asks the detector about its current value; the result is
     * null where nothing applies, as for an own-mod option with no registry annotation.
     */
    private static Detected of(ConfigSchema schema, String path) {
        Option<?> option = schema.root().findOption(path).orElseThrow();
        return RegistryDetector.of(schema, option, option.get());
    }

    @Test
    void detectorTakesTheRegistryTheKeyNamesThenTheFirstTheValuesFit() {
        TestGame.start(dir);
        // Maps a registry id to the entry ids it knows, the lookup detect uses to test values.
        Function<String, List<String>> known = RegistryEntries::ids;

        // The second field of Detected is true in these cases only where a value starts with # or
        // the key mentions tags.
        assertEquals(new Detected("minecraft:block", false), detect("spawnBlock", "minecraft:stone", known));
        // "block" is named first, but an apple is no block: the next name of the key decides.
        assertEquals(new Detected("minecraft:item", false), detect("blockItem", "minecraft:apple", known));
        // A key naming nothing: the first registry knowing every value, items before blocks.
        assertEquals(new Detected("minecraft:item", false), detect("target", "minecraft:stone", known));
        // The tag value is not checked against the known ids; the plain id minecraft:zombie picks
        // entity_type, and the tag makes the flag true.
        assertEquals(new Detected("minecraft:entity_type", true), detect("targets", List.of("minecraft:zombie", "#minecraft:undead"), known));
        // Tags alone: only the key can tell.
        assertEquals(new Detected("minecraft:item", true), detect("itemTags", List.of("#c:gems"), known));
        // With only tags, and a key that names no registry, nothing is detected.
        assertSame(NONE, detect("targets", List.of("#c:gems"), known));
        // One value that is no namespaced id, or values no registry knows: nothing.
        assertSame(NONE, detect("items", List.of("minecraft:stone", "stone"), known));
        assertSame(NONE, detect("mob", "minecraft:nothing", known));
    }

    @Config(modId = "detecttest")
    public static class Declared {
        @Item(tags = true) public String declared = "minecraft:stone";
        public String spawnBlock = "minecraft:stone";
    }

    @Test
    void onlyOtherModsFilesAreDetectedWhileADeclaredRegistryAlwaysHolds() throws Exception {
        Path config = TestGame.start(dir);
        ConfigSchema own = ((ConfigHandle<?>) Confee.register(Declared.class)).schema();
        // A registry declared by annotation is used as it stands, with tags allowed from tags =
        // true.
        assertEquals(new Detected("minecraft:item", true), of(own, "declared"));
        // spawnBlock would be detected in another mod's file, but own options get no guess.
        assertNull(of(own, "spawnBlock"));

        Files.writeString(config.resolve("other.toml"), """
            spawnBlock = "minecraft:stone"
            mobs = ["minecraft:zombie", "minecraft:pig"]
            title = "minecraft"
            """);
        // The file is written into the config folder and opened as mod "other", so detection
        // applies to it.
        ConfigSchema file = ExternalConfig.open("other", config.resolve("other.toml"), config, false).schema();
        assertEquals(new Detected("minecraft:block", false), of(file, "spawnBlock"));
        assertEquals(new Detected("minecraft:entity_type", false), of(file, "mobs"));
        // "minecraft" has no namespace, so the title gets no registry.
        assertNull(of(file, "title"));
    }

    @Config(modId = "filtertest")
    public static class Filtered {
        @Item(only = ItemFilter.BLOCKS) public String blockItem = "minecraft:stone";
        @Block(only = ItemFilter.BLOCKS) public String block = "minecraft:stone";
        @Item(only = {ItemFilter.FOOD_AND_DRINKS, ItemFilter.COMBAT}) public String tabs = "minecraft:apple";
        @Item public String any = "minecraft:stone";
        @Entity(only = EntityFilter.MONSTER) public String monster = "minecraft:zombie";
        @Entity(only = EntityFilter.LIVING) public String living = "minecraft:pig";
        @Effect(only = EffectFilter.HARMFUL) public String harmful = "minecraft:poison";
        @Enchantment(only = {EnchantmentFilter.ARMOR, EnchantmentFilter.CURSE}) public String armour = "tagmod:guard";
        @Enchantment(only = EnchantmentFilter.WEAPON) public String weapon = "tagmod:keen";
    }

    /** The ids of the option's registry its filters let through. */
    private static List<String> accepted(ConfigSchema schema, String path) {
        Option<?> option = schema.root().findOption(path).orElseThrow();
        return RegistryEntries.ids(option.registry()).stream().filter(RegistryFilters.of(option)).toList();
    }

    private static ConfigSchema filtered() {
        return ((ConfigHandle<?>) Confee.register(Filtered.class)).schema();
    }

    @Test
    void itemFiltersKeepBlockItemsOrTheItemsOfTheirCreativeTabs() {
        TestGame.start(dir);
        ConfigSchema schema = filtered();
        // The block items the game provides; filtering blocks by BLOCKS gives the same list.
        List<String> blocks = List.of("minecraft:crafting_table", "minecraft:grass_block", "minecraft:redstone_block",
            "minecraft:stone", "minecraft:white_wool");
        assertEquals(blocks, accepted(schema, "blockItem"));
        // Blocks without an item (water, lava) are no block items.
        assertEquals(blocks, accepted(schema, "block"));
        assertEquals(List.of("minecraft:apple", "minecraft:diamond_sword"), accepted(schema, "tabs"));
        // An option without filters gets a null predicate, which is why "any" is not passed
        // through accepted.
        assertNull(RegistryFilters.of(schema.root().findOption("any").orElseThrow()));
    }

    @Test
    void entityAndEffectFiltersFollowTheirCategories() {
        TestGame.start(dir);
        ConfigSchema schema = filtered();
        assertEquals(List.of("minecraft:skeleton", "minecraft:zombie"), accepted(schema, "monster"));
        // Living: every type with attributes, whatever its category; items and arrows are not.
        assertEquals(List.of("minecraft:axolotl", "minecraft:bat", "minecraft:cod", "minecraft:glow_squid", "minecraft:pig",
            "minecraft:player", "minecraft:skeleton", "minecraft:squid", "minecraft:zombie"), accepted(schema, "living"));
        assertEquals(List.of("minecraft:poison", "minecraft:slowness"), accepted(schema, "harmful"));
    }

    @Test
    void enchantmentFiltersReadSupportedItemsAndCurseTagFromModData() throws Exception {
        TestGame.start(dir);
        // The enchantment files point supported_items at item tags or at one item. The curse tag
        // file sits under data/minecraft, so it adds tagmod:hex to the game's curse tag.
        DataMod.add(dir.resolve("mods/tagmod"), "tagmod", Map.of(
            "data/tagmod/enchantment/guard.json", "{\"supported_items\": \"#minecraft:enchantable/armor\"}",
            "data/tagmod/enchantment/boots.json", "{\"supported_items\": \"#minecraft:enchantable/foot_armor\"}",
            "data/tagmod/enchantment/keen.json", "{\"supported_items\": \"#minecraft:enchantable/sharp_weapon\"}",
            "data/tagmod/enchantment/hex.json", "{\"supported_items\": \"minecraft:diamond_sword\"}",
            "data/minecraft/tags/enchantment/curse.json", "{\"values\": [\"tagmod:hex\"]}"));
        ConfigSchema schema = filtered();
        // Ids come sorted, game entries and the mod's four together.
        assertEquals(List.of("minecraft:binding_curse", "minecraft:feather_falling", "minecraft:mending", "minecraft:protection",
            "minecraft:sharpness", "tagmod:boots", "tagmod:guard", "tagmod:hex", "tagmod:keen"), RegistryEntries.ids("minecraft:enchantment"));
        // Armour takes the armour tag itself (not the feet one); the curses come from the game's tag and the mod's.
        assertEquals(List.of("minecraft:binding_curse", "minecraft:protection", "tagmod:guard", "tagmod:hex"), accepted(schema, "armour"));
        // Only enchantments whose supported items are the sharp weapon tag pass; hex names a
        // single sword and is left out.
        assertEquals(List.of("minecraft:sharpness", "tagmod:keen"), accepted(schema, "weapon"));
    }

    @Test
    void tagsOfEveryModAreListedAndResolvedThroughNestedTags() throws Exception {
        TestGame.start(dir);
        // gems and shiny point at each other, and the redstone entry uses the object form with
        // required false.
        DataMod.add(dir.resolve("mods/tagmod"), "tagmod", Map.of(
            "data/tagmod/tags/item/gems.json", "{\"values\": [\"minecraft:diamond\", \"#tagmod:shiny\"]}",
            "data/tagmod/tags/item/shiny.json", "{\"values\": [{\"id\": \"minecraft:redstone\", \"required\": false}, \"#tagmod:gems\"]}"));
        // A second mod supplies another copy of tagmod:gems; its apple is merged into the same
        // tag.
        DataMod.add(dir.resolve("mods/moregems"), "moregems", Map.of(
            "data/tagmod/tags/item/gems.json", "{\"values\": [\"minecraft:apple\"]}"));

        // moregems adds no tag name of its own, so only the two tagmod tags are listed.
        assertEquals(List.of("#tagmod:gems", "#tagmod:shiny"), RegistryEntries.tags("minecraft:item"));
        // Both mods' copies of the tag, and the nested tag that points back (the cycle is cut).
        assertEquals(Set.of("minecraft:apple", "minecraft:diamond", "minecraft:redstone"),
            RegistryEntries.tagMembers("minecraft:item", "tagmod:gems"));
    }

    @Config(modId = "worldtest")
    public static class Targets {
        @fr.obrozo.confee.api.annotation.Suggestions(sources = {SuggestionSource.SCOREBOARD_TAGS, SuggestionSource.TEAMS, SuggestionSource.OBJECTIVES})
        public String target = "";
    }

    @Test
    void worldSourcesSuggestTheLevelsEntityTagsTeamsAndObjectivesAndNothingWithoutALevel() {
        TestGame.start(dir);
        Option<?> target = ((ConfigHandle<?>) Confee.register(Targets.class)).schema().root().findOption("target").orElseThrow();
        // With no client level there is nothing to suggest, so the list is empty.
        assertEquals(List.of(), Suggestions.forOption(target).apply(""));

        // A level built from the built-in registries, given one entity tag, one team and one
        // objective.
        ClientLevel level = new ClientLevel(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        var boss = new net.minecraft.world.entity.Entity();
        boss.entityTags().add("boss");
        level.entitiesForRendering().add(boss);
        level.getScoreboard().getPlayerTeams().add(new PlayerTeam("red"));
        level.getScoreboard().getObjectiveNames().add("kills");
        Minecraft.getInstance().level = level;
        try {
            // The three sources are merged into one sorted list.
            assertEquals(List.of("boss", "kills", "red"), Suggestions.forOption(target).apply(""));
        } finally {
            // The level is reset even on failure, so later tests run without one.
            Minecraft.getInstance().level = null;
        }
    }
}
