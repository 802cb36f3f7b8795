package fr.obrozo.confee.ui.screen;

import static fr.obrozo.confee.ui.screen.PickerHarness.click;
import static fr.obrozo.confee.ui.screen.PickerHarness.find;
import static fr.obrozo.confee.ui.screen.PickerHarness.key;
import static fr.obrozo.confee.ui.screen.PickerHarness.open;
import static fr.obrozo.confee.ui.screen.PickerHarness.retype;
import static fr.obrozo.confee.ui.screen.PickerHarness.screen;
import static fr.obrozo.confee.ui.screen.PickerHarness.text;
import static fr.obrozo.confee.ui.screen.PickerHarness.type;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.TestGame;
import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.annotation.Config;
import fr.obrozo.confee.api.annotation.ItemStack;
import fr.obrozo.confee.ui.widget.ConfeeWidget;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StackEditorTest {

    @TempDir Path dir;

    private static void clickText(String shown) {
        DrawnText drawn = text(shown);
        click(drawn.x() + 1, drawn.y() + 1);
    }

    private static void save() {
        DrawnText save = text("Save");
        click(save.x() + 4, save.y() + 3);
    }

    @Config(modId = "stacktest")
    public static class Rewards {
        @ItemStack public String reward = "{id:\"minecraft:diamond\",count:2}";
    }

    @Test
    void stackEditorEditsItemCountAndComponentsThenSavesSnbt() throws Exception {
        Path config = TestGame.start(dir);
        open(Confee.register(Rewards.class));

        // The item is picked with the picker of the id field.
        clickText("minecraft:diamond");
        ConfeeWidget idField = ((ConfeeScreen) screen()).focusedWidget();
        click(idField.x + idField.width - 9, idField.y + 9);
        type("sword");
        key(40);
        text("minecraft:diamond_sword");
        // A sword stacks to one.
        text("Must be between 1 and 1");
        clickText("2");
        retype("1");
        assertTrue(find("Must be between 1 and 1").isEmpty());

        clickText("Optional SNBT, in { }");
        type("{damage:3");
        text("Invalid data: expected SNBT in { }");
        type("}");
        assertTrue(find("Invalid data: expected SNBT in { }").isEmpty());
        save();

        assertTrue(Files.readString(config.resolve("stacktest.toml"))
            .contains("reward = \"{id:\\\"minecraft:diamond_sword\\\",count:1,components:{damage:3}}\""));
    }

    @Config(modId = "stacklimits")
    public static class Limits {
        @ItemStack(components = false) public String plain = "{id:\"minecraft:stone\",count:3}";
        @ItemStack(components = false, maxCount = 16) public String capped = "{id:\"minecraft:stone\",count:4}";
        @ItemStack(components = false, maxCount = -1) public String unbounded = "{id:\"minecraft:diamond_sword\",count:5}";
    }

    @Test
    void countStaysWithinOneAndTheStackSizeOrTheDeclaredMax() throws Exception {
        Path config = TestGame.start(dir);
        open(Confee.register(Limits.class));

        clickText("3");
        retype("0");
        text("Must be between 1 and 64");
        retype("65");
        text("Must be between 1 and 64");
        save();
        assertInstanceOf(ConfigScreen.class, screen(), "Save is refused while a count is wrong");
        clickText("65");
        retype("64");

        clickText("4");
        retype("17");
        text("Must be between 1 and 16");
        retype("16");

        clickText("5");
        retype("1000");
        save();

        String saved = Files.readString(config.resolve("stacklimits.toml"));
        assertTrue(saved.contains("plain = \"{id:\\\"minecraft:stone\\\",count:64}\""), saved);
        assertTrue(saved.contains("capped = \"{id:\\\"minecraft:stone\\\",count:16}\""), saved);
        assertTrue(saved.contains("unbounded = \"{id:\\\"minecraft:diamond_sword\\\",count:1000}\""), saved);
    }
}
