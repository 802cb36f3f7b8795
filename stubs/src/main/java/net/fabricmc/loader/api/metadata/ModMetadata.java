/* Stand-in of Fabric Loader's ModMetadata for Confee's build and tests: only the members Confee calls. */
package net.fabricmc.loader.api.metadata;

import java.util.Optional;

public interface ModMetadata {

    String getId();

    String getName();

    String getDescription();

    Optional<String> getIconPath(int size);

    boolean containsCustomValue(String key);

    CustomValue getCustomValue(String key);
}
