/*
 * Checks how enabledIf and visibleIf conditions resolve the option they name, on a hand-built
 * schema and through ConfigBuilder. root builds a fresh tree on every call, with a dash section
 * and options of several types, so a condition such as count=5 compares against the defaults held
 * there. The second test builds a config whose conditions name options that do not exist,
 * expecting one exception listing both in development mode, and a registered config in normal
 * mode.
 */
package fr.obrozo.confee.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.TestGame;
import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.Decoration;
import fr.obrozo.confee.api.builder.ConfigBuilder;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** {@code enabledIf} / {@code visibleIf} conditions between options of one config. */
class ConditionsTest {

    @TempDir Path dir;

    enum Mode { FAST, FANCY }

    private static Section root() {
        Section root = Section.root(null);
        Section dash = root.add(new Section("dash", null, null));
        dash.add(Option.<Boolean>builder("enabled", OptionType.BOOLEAN).defaultValue(true).build());
        root.add(Option.<Mode>builder("mode", OptionType.ENUM).enumClass(Mode.class).defaultValue(Mode.FANCY).build());
        root.add(Option.<Integer>builder("count", OptionType.INT).defaultValue(5).build());
        root.add(Option.<Float>builder("scale", OptionType.FLOAT).defaultValue(5f).build());
        return root;
    }

    /**
     * Each row pairs a condition with its result: name=value compares the current value, with enum
     * names in lower case and floats written as 5.0, and dash.missing, a path to no option, counts
     * as true.
     */
    @ParameterizedTest
    @CsvSource({
        "mode=fancy, true",
        "count=5, true",
        "scale=5.0, true",
        "dash.missing, true",
    })
    void conditionTestsTheCurrentValueOfTheOptionItNames(String condition, boolean expected) {
        assertEquals(expected, Conditions.test(condition, root(), Option::get));
    }

    private static ConfigBuilder withUnknownTargets() {
        ConfigBuilder builder = Confee.builder("cond");
        builder.category("dash", dash -> dash.bool("enabled", true).build());
        // enabled exists only as dash.enabled, which the expected error suggests.
        builder.intValue("size", 1).enabledIf("enabled").build();
        builder.decoration(Decoration.info("Fancy only").visibleIf("!fancy"));
        return builder;
    }

    @Test
    void unknownTargetFailsInDevelopmentWithAGuessAndIsOnlyLoggedOtherwise() {
        TestGame.load(dir, true);
        IllegalStateException e = assertThrows(IllegalStateException.class, withUnknownTargets()::build);
        assertTrue(e.getMessage().contains("'size' depends on unknown option 'enabled' (did you mean 'dash.enabled'?)"),
                e.getMessage());
        assertTrue(e.getMessage().contains("a decoration of '(root)' depends on unknown option 'fancy'"), e.getMessage());

        TestGame.load(dir, false);
        // In normal mode the same definition builds despite both unknown targets.
        withUnknownTargets().build();
        assertTrue(Confee.get("cond", null).isPresent());
    }
}
