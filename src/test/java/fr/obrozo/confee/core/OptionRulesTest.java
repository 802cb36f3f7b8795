/*
 * Checks, through Option.validate and Option.set, how raw values are coerced to an option's type,
 * clamped to ranges, and checked against length, pattern, list-size and mod validator rules. Each
 * option comes from Option.builder, and a contradictory builder must fail at build with an
 * IllegalStateException whose message carries a fix. validate returns a Validated holding a value,
 * a Status and a reason. set goes through the same rules but stores a value only when it passes,
 * and then tells listeners the old and new values. The last tests cover how StackText parses and
 * writes item stacks.
 */
package fr.obrozo.confee.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.api.ValueValidator;
import fr.obrozo.confee.core.Validated.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The coercion and constraint rules every value goes through, from the file or from {@code set}. */
class OptionRulesTest {

    enum Mode { FAST, FANCY }

    /**
     * Shared option with default 5 and range 0 to 10; its default lies inside the range, so build
     * accepts it, unlike the default of 50 refused in the build test.
     */
    private static Option<Integer> level() {
        return Option.<Integer>builder("level", OptionType.INT).defaultValue(5).range(0.0, 10.0).build();
    }

    /**
     * Returns the builder still open so each test can add its own list rules before build; the
     * name is always "list".
     */
    private static <E> Option.Builder<List<E>> list(OptionType element, List<E> defaultValue) {
        return Option.<List<E>>builder("list", OptionType.LIST).elementType(element).defaultValue(defaultValue);
    }

    @Test
    void fileTextIsCoercedToTheOptionTypeAndWhatDoesNotFitFallsBack() {
        Option<Mode> mode = Option.<Mode>builder("mode", OptionType.ENUM).enumClass(Mode.class)
                .defaultValue(Mode.FAST).build();
        Option<Integer> color = Option.<Integer>builder("color", OptionType.COLOR).defaultValue(0).build();
        Option<Integer> count = Option.<Integer>builder("count", OptionType.INT).defaultValue(1).build();
        Option<String> text = Option.<String>builder("text", OptionType.STRING).defaultValue("x").build();

        // Surrounding spaces are trimmed and the enum name is matched regardless of case: " fancy
        // " gives FANCY.
        assertEquals(Validated.ok(Mode.FANCY), mode.validate(" fancy "));
        // An #RRGGBB text gets a full alpha byte: #FF0000 becomes 0xFFFF0000.
        assertEquals(Validated.ok(0xFFFF0000), color.validate("#FF0000"));
        // Scientific notation is accepted when it lands on a whole number: 1e3 gives 1000.
        assertEquals(Validated.ok(1000), count.validate("1e3"));
        // 3000000000 exceeds Integer.MAX_VALUE (2147483647), so the default 1 replaces it rather
        // than a wrapped value.
        assertEquals(Validated.replaced(1, "3000000000 does not fit in an int"), count.validate(3_000_000_000L));
        // 2.5 has a fraction, so it is replaced by the default instead of being truncated to 2.
        assertEquals(Status.REPLACED_BY_DEFAULT, count.validate(2.5).status());
        // A number is not turned into text for a STRING option; the default "x" comes back.
        assertEquals(Validated.replaced("x", "'5' is not a text"), text.validate(5));
    }

    @Test
    void numbersOutsideTheRangeAreClampedToTheBoundInTheOptionType() {
        Option<Integer> level = level();
        Option<List<Integer>> each = list(OptionType.INT, List.of(1)).range(0, 100).build();

        // Out-of-range numbers are CORRECTED rather than replaced: 50 becomes the maximum, and the
        // double bound 10.0 is turned into the INT 10.
        assertEquals(new Validated<>(10, Status.CORRECTED, "50 is above the maximum, clamped to 10.0"), level.validate(50));
        // -3 is below the minimum 0 and clamps to 0.
        assertEquals(0, level.validate(-3).value());
        assertEquals(Validated.ok(7), level.validate(7));
        // For a list the range applies to each element: only 120 is clamped, and order and the
        // other values stay.
        assertEquals(new Validated<>(List.of(100, 5), Status.CORRECTED, "120 is above 100, clamped"),
                each.validate(List.of(120, 5)));
    }

    @Test
    void textTooLongOrNotMatchingIsReplacedByTheDefaultAndSetKeepsTheCurrentValue() {
        Option<String> name = Option.<String>builder("name", OptionType.STRING).defaultValue("abc")
                .maxLength(5).pattern("[a-z]+").build();
        Option<List<String>> names = list(OptionType.STRING, List.of("a")).pattern("[a-z]+").build();
        // Records every new value a listener hears, to show that a refused set notifies nobody.
        List<String> heard = new ArrayList<>();
        name.addListener((old, now) -> heard.add(now));

        // A text over maxLength is replaced by the default, not cut to five characters.
        assertEquals(Validated.replaced("abc", "text longer than 5 characters"), name.validate("abcdef"));
        assertEquals(Validated.replaced("abc", "text does not match [a-z]+"), name.validate("ABC"));
        // One element failing the pattern replaces the whole list by its default, and the reason
        // quotes that element.
        assertEquals(Validated.replaced(List.of("a"), "'BAD' does not match [a-z]+"), names.validate(List.of("ok", "BAD")));

        // The first set passes both rules and is stored; the second is too long, so the stored
        // value stays xyz rather than becoming the default abc.
        name.set("xyz");
        name.set("TOO-LONG-VALUE");
        assertEquals("xyz", name.get());
        // Only the accepted set reached the listener.
        assertEquals(List.of("xyz"), heard);
    }

    @Test
    void listsLoseDuplicatesThenSortThenLoseTheirLastValuesAndTooShortListsFallBack() {
        Option<List<Integer>> ids = list(OptionType.INT, List.of(1)).sorted(true).size(1, 2).build();
        Option<List<String>> tags = list(OptionType.STRING, List.<String>of()).ignoreCase(true).build();
        Option<List<String>> repeats = list(OptionType.STRING, List.<String>of()).allowDuplicates(true).build();

        // Trace for [3, 1, 3, 2]: removing duplicates gives [3, 1, 2], sorting gives [1, 2, 3],
        // and the maximum size 2 drops the last value, giving [1, 2]; the reasons follow that
        // order.
        assertEquals(new Validated<>(List.of(1, 2), Status.CORRECTED,
                "duplicate values removed, values sorted, more than 2 values, the last ones were removed"),
                ids.validate(List.of(3, 1, 3, 2)));
        // An empty list is below the minimum size 1 and cannot be corrected, so the default [1]
        // replaces it.
        assertEquals(Validated.replaced(List.of(1), "fewer than 1 values"), ids.validate(List.of()));
        // With ignoreCase, "A" counts as a duplicate of "a" and the first spelling seen is kept.
        assertEquals(List.of("a", "b"), tags.validate(List.of("a", "A", "b")).value());
        // allowDuplicates leaves repeats in place, and the result is OK, not CORRECTED.
        assertEquals(Validated.ok(List.of("a", "a")), repeats.validate(List.of("a", "a")));
    }

    @Test
    void contradictoryRulesAndBadDefaultsAreRefusedAtBuildWithAFix() {
        IllegalStateException both = assertThrows(IllegalStateException.class,
                () -> list(OptionType.STRING, List.of()).sorted(true).reorderable(true).build());
        // A default of 50 outside 0..10 would need clamping, so build refuses it instead of
        // changing it silently.
        IllegalStateException clamped = assertThrows(IllegalStateException.class,
                () -> Option.<Integer>builder("n", OptionType.INT).defaultValue(50).range(0, 10).build());
        // An uncompilable pattern is caught at build, before any validate.
        IllegalStateException regex = assertThrows(IllegalStateException.class,
                () -> Option.<String>builder("s", OptionType.STRING).defaultValue("a").pattern("[").build());

        assertTrue(both.getMessage().contains("@Reorderable and @Sorted cannot be used together"), both.getMessage());
        assertTrue(both.getMessage().contains("Fix:"), both.getMessage());
        assertTrue(clamped.getMessage().startsWith("Invalid default value for option 'n'"), clamped.getMessage());
        assertTrue(clamped.getMessage().contains("Fix: change the default value"), clamped.getMessage());
        assertTrue(regex.getMessage().contains("'[' is not a valid regular expression"), regex.getMessage());
    }

    @Test
    void refusedValueFallsBackToTheDefaultOrIsKeptWithKeepButSetNeverStoresIt() {
        // Answers null to accept and a message to refuse.
        ValueValidator<Integer> even = v -> v % 2 == 0 ? null : "odd";
        Option<Integer> strict = Option.<Integer>builder("n", OptionType.INT).defaultValue(2).modValidator(even).build();
        Option<Integer> keep = Option.<Integer>builder("n", OptionType.INT).defaultValue(2).modValidator(even)
                .keepRefused(true).build();
        Option<Integer> ranged = Option.<Integer>builder("n", OptionType.INT).defaultValue(2).range(0, 10)
                .modValidator(even).build();
        Option<List<Integer>> strictList = list(OptionType.INT, List.of(2)).modValidator(even).build();
        Option<List<Integer>> keepList = list(OptionType.INT, List.of(2)).modValidator(even).keepRefused(true).build();

        // The reason wraps the validator's message, which is also carried on its own as the third
        // value.
        assertEquals(Validated.refused(2, "'3' is refused by the mod: odd", "odd"), strict.validate(3));
        // keepRefused returns 3 with the kept status instead of falling back to 2.
        assertEquals(Validated.kept(3, "'3' is refused by the mod: odd", "odd"), keep.validate(3));
        // 3 lies inside the range, so the range has nothing to correct and the mod validator still
        // refuses it.
        assertEquals(Validated.refused(2, "'3' is refused by the mod: odd", "odd"), ranged.validate(3));
        // Without keepRefused, one refused element brings back the whole default list [2].
        assertEquals(List.of(2), strictList.validate(List.of(4, 3)).value());
        assertEquals(Validated.kept(List.of(4, 3), "'3' is refused by the mod: odd", "odd"), keepList.validate(List.of(4, 3)));

        // Even with keepRefused, set does not store the refused 3; the current value 2 remains.
        keep.set(3);
        assertEquals(2, keep.get());
    }

    @Test
    void validatorThatThrowsOrAnswersBlankAccepts() {
        // A validator that throws, or one that answers a blank " ", counts as accepting the value.
        ValueValidator<Integer> broken = v -> {
            throw new IllegalStateException("bug in the mod");
        };
        ValueValidator<Integer> blank = v -> " ";

        assertEquals(Validated.ok(3), Option.<Integer>builder("n", OptionType.INT).defaultValue(2)
                .modValidator(broken).build().validate(3));
        assertEquals(Validated.ok(3), Option.<Integer>builder("n", OptionType.INT).defaultValue(2)
                .modValidator(blank).build().validate(3));
    }

    @Test
    void aListenerThatThrowsDoesNotStopTheOthers() {
        Option<Integer> level = level();
        List<String> heard = new ArrayList<>();
        // The first listener throws; the second must still run, and the set still applies.
        level.addListener((old, now) -> {
            throw new IllegalStateException("boom");
        });
        level.addListener((old, now) -> heard.add(old + "->" + now));

        level.set(7);

        assertEquals(7, level.get());
        // The listener receives the previous default 5 and the new value 7.
        assertEquals(List.of("5->7"), heard);
    }

    @Test
    void itemStacksAreSnbtOrABareId() {
        // A bare id passes, while broken SNBT, a text that is not an id and a count of 0 all fail
        // with the same reason key.
        Option<String> stack = Option.<String>builder("stack", OptionType.STRING).defaultValue("minecraft:stone")
                .itemStack(new Option.StackSpec(true, true, 64)).build();

        assertTrue(stack.validate("apple").isOk());
        assertEquals("confee.error.stack", stack.validate("{id:\"minecraft:apple\"").reason());
        assertEquals("confee.error.stack", stack.validate("Not An Id").reason());
        // count:0 is refused even though the text itself parses.
        assertEquals("confee.error.stack", stack.validate("{id:\"minecraft:apple\",count:0}").reason());
    }

    @Test
    void stackTextIsWrittenBackInOneForm() {
        // A bare id is trimmed, gets the minecraft namespace and a count of 1 when written.
        assertEquals("{id:\"minecraft:stone\",count:1}", StackText.parse(" stone ").write());
        // The older Count:3b and tag keys are read, and written back as count:3 and components.
        StackText old = StackText.parse("{id:\"stone\",Count:3b,tag:{Damage:2}}");
        assertEquals(new StackText("minecraft:stone", 3, "{Damage:2}"), old);
        assertEquals("{id:\"minecraft:stone\",count:3,components:{Damage:2}}", old.write());
        // An empty components block leaves extra null.
        assertNull(StackText.parse("{id:\"stone\",components:{}}").extra());
    }
}
