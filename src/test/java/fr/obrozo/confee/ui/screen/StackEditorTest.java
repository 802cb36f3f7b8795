/*
 * Tests the item stack editor behind @ItemStack string fields and the builder's itemStack(). The
 * editor has an id field with its picker, a count field and an optional components field, all
 * stored together as one SNBT string. Counts are checked against the chosen item's stack size or a
 * declared maxCount. Every test ends with Save and reads the SNBT back, either from the TOML file,
 * where it is escaped inside quotes, or from the option value.
 */
package fr.obrozo.confee.ui.screen;

import static fr.obrozo.confee.ui.screen.UiDriver.ENTER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.annotation.Config;
import fr.obrozo.confee.api.annotation.ItemStack;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StackEditorTest {

    @TempDir Path dir;
    final UiDriver ui = new UiDriver();

    @Config(modId = "stacktest")
    public static class Rewards {
        /**
         * The editor splits this SNBT into the id minecraft:diamond and the count 2, each in its
         * own field.
         */
        @ItemStack public String reward = "{id:\"minecraft:diamond\",count:2}";
    }

    @Test
    void stackEditorEditsItemCountAndComponentsThenSavesSnbt() throws Exception {
        Path config = UiDriver.start(dir);
        ui.open(Confee.register(Rewards.class));

        // The item is picked with the picker of the id field.
        ui.click("minecraft:diamond");
        ui.clickPicker();
        // The picker's search takes "sword", and Enter picks minecraft:diamond_sword.
        ui.type("sword");
        ui.key(ENTER);
        ui.find("minecraft:diamond_sword");
        // A sword stacks to one.
        ui.find("Must be between 1 and 1");
        ui.click("2");
        ui.retype("1");
        assertTrue(ui.findAll("Must be between 1 and 1").isEmpty());

        // Clicks the placeholder of the empty components field.
        ui.click("Optional SNBT, in { }");
        ui.type("{damage:3");
        ui.find("Invalid data: expected SNBT in { }");
        // The closing brace completes the SNBT and clears the error.
        ui.type("}");
        assertTrue(ui.findAll("Invalid data: expected SNBT in { }").isEmpty());
        ui.click("Save");

        // The saved SNBT keeps the order id, count, components; the quotes inside it are
        // backslash-escaped in the TOML string.
        assertTrue(Files.readString(config.resolve("stacktest.toml"))
            .contains("reward = \"{id:\\\"minecraft:diamond_sword\\\",count:1,components:{damage:3}}\""));
    }

    @Config(modId = "stacklimits")
    public static class Limits {
        /**
         * With no maxCount the bound is the stone's stack size, shown as 1 to 64.
         */
        @ItemStack(components = false) public String plain = "{id:\"minecraft:stone\",count:3}";
        /**
         * maxCount 16 lowers the bound below stone's 64.
         */
        @ItemStack(components = false, maxCount = 16) public String capped = "{id:\"minecraft:stone\",count:4}";
        /**
         * maxCount -1 drops the upper bound, so 1000 swords are accepted.
         */
        @ItemStack(components = false, maxCount = -1) public String unbounded = "{id:\"minecraft:diamond_sword\",count:5}";
    }

    @Test
    void countStaysWithinOneAndTheStackSizeOrTheDeclaredMax() throws Exception {
        Path config = UiDriver.start(dir);
        ui.open(Confee.register(Limits.class));

        // Clicking "3" focuses plain's count; 0 and 65 both fall outside 1 to 64.
        ui.click("3");
        ui.retype("0");
        ui.find("Must be between 1 and 64");
        ui.retype("65");
        ui.find("Must be between 1 and 64");
        ui.click("Save");
        assertInstanceOf(ConfigScreen.class, ui.screen(), "Save is refused while a count is wrong");
        // The field now shows 65, which is clicked to focus it again.
        ui.click("65");
        ui.retype("64");

        ui.click("4");
        ui.retype("17");
        ui.find("Must be between 1 and 16");
        ui.retype("16");

        // The unbounded field accepts 1000 with no error, so the Save below succeeds.
        ui.click("5");
        ui.retype("1000");
        ui.click("Save");

        String saved = Files.readString(config.resolve("stacklimits.toml"));
        assertTrue(saved.contains("plain = \"{id:\\\"minecraft:stone\\\",count:64}\""), saved);
        assertTrue(saved.contains("capped = \"{id:\\\"minecraft:stone\\\",count:16}\""), saved);
        assertTrue(saved.contains("unbounded = \"{id:\\\"minecraft:diamond_sword\\\",count:1000}\""), saved);
    }

    @Test
    void builderItemStackHasNoMaxCount() {
        UiDriver.start(dir);
        var builder = Confee.builder("stackbuilt");
        // itemStack() on a builder string sets no maxCount; the test expects a count of 20 to be
        // saved for the bucket.
        var bucket = builder.string("bucket", "{id:\"minecraft:bucket\",count:1}").itemStack().build();
        ui.open(builder.build());
        ui.click("1");
        ui.retype("20");
        ui.click("Save");
        // Read from the option, the SNBT has no TOML escaping.
        assertEquals("{id:\"minecraft:bucket\",count:20}", bucket.get());
    }
}
