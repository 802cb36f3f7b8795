package example.mod;

import fr.obrozo.confee.api.annotation.Category;
import fr.obrozo.confee.api.annotation.Comment;
import fr.obrozo.confee.api.annotation.Config;
import fr.obrozo.confee.api.annotation.Item;
import fr.obrozo.confee.api.annotation.ItemStack;
import fr.obrozo.confee.api.annotation.Range;
import fr.obrozo.confee.api.annotation.Slider;

import java.util.ArrayList;
import java.util.List;

/** The example mod's main settings, written to config/examplemod.toml. */
@Config(modId = "examplemod")
public class ExampleConfig {

    @Comment("Whether the example feature runs")
    public boolean enabled = true;

    @Comment("How many times it runs")
    @Range(min = 1, max = 64)
    @Slider(step = 1)
    public int count = 16;

    @Comment("What it says")
    public String greeting = "Hello";

    public Mode mode = Mode.FAST;

    @Category("items")
    @Comment("Items it hands out")
    @Item
    public List<String> items = new ArrayList<>(List.of("minecraft:stone"));

    @Category("items")
    @Comment("Items or item tags (#namespace:path) it accepts")
    @Item(tags = true)
    public List<String> accepted = new ArrayList<>(List.of("#examplemod:shiny"));

    @Category("items")
    @Comment("The reward stack, as SNBT")
    @ItemStack
    public String reward = "minecraft:diamond";

    public enum Mode { FAST, FANCY, OFF }
}
