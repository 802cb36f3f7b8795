package example.mod;

import fr.obrozo.confee.api.ConfeeConfig;
import fr.obrozo.confee.api.ConfigFormat;
import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.ConfigValue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/** An example mod using Confee as a mod would: an annotated config, a built one and an extra raw file. */
public final class ExampleMod implements ModInitializer {

    public static ConfeeConfig<ExampleConfig> config;
    public static ConfigValue<Double> zoom;

    @Override
    public void onInitialize() {
        config = Confee.register(ExampleConfig.class);

        var client = Confee.builder("examplemod").name("client").format(ConfigFormat.JSON5);
        zoom = client.category("view").doubleRange("zoom", 1.0, 0.5, 4.0).comment("Camera zoom").build();
        client.build();

        // A file the mod keeps itself; Confee offers it for raw editing under this mod.
        Path extra = FabricLoader.getInstance().getConfigDir().resolve("example-data/spawns.ini");
        try {
            if (!Files.exists(extra)) {
                Files.createDirectories(extra.getParent());
                Files.writeString(extra, "; Spawn settings\n[spawns]\nrate = 5\nenabled = true\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Confee.registerExternalFile("examplemod", Path.of("example-data/spawns.ini"));
    }
}
