/* Stand-in of Minecraft's DirectoryValidator for Confee's build: the stand-in packs follow no symbolic link, so it checks nothing. */
package net.minecraft.world.level.validation;

import java.nio.file.PathMatcher;

public final class DirectoryValidator {

    public DirectoryValidator(PathMatcher allowedSymlinks) {}
}
