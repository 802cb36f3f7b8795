package fr.obrozo.confee.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The modification metadata of a config file at a point in time.
 *
 * <p>{@link #MISSING} marks a file that does not exist or cannot be read.
 */
public record FileStamp(long modified, long size) {

    /** The stamp of a file that does not exist on disk. */
    public static final FileStamp MISSING = new FileStamp(-1, -1);

    /** The stamp of the file right now. */
    public static FileStamp of(Path file) {
        try {
            if (!Files.exists(file)) {
                // -1 cannot be a real size or time, so MISSING never equals a stamp taken from an
                // existing file.
                return MISSING;
            }
            return new FileStamp(
                    Files.getLastModifiedTime(file).toMillis(),
                    Files.size(file));
        } catch (IOException e) {
            // An unreadable file gets the same stamp as an absent one, so the two cannot be told
            // apart.
            return MISSING;
        }
    }
}
