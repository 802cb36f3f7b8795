/*
 * Thin static wrapper around one SLF4J logger named Confee that puts a fixed tag in front of every
 * message. info and warn pass their placeholder arguments straight through, and error attaches a
 * throwable.
 */
package fr.obrozo.confee;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logging centralisé préfixé. */
public final class ConfeeLog {

    private static final Logger LOGGER = LoggerFactory.getLogger("Confee");
    private static final String PREFIX = "[Confee] ";

    private ConfeeLog() {}

    public static void info(final String message, final Object... args) {
        // The tag is joined to the pattern itself, so placeholders in message still line up with
        // args.
        LOGGER.info(PREFIX + message, args);
    }

    public static void warn(final String message, final Object... args) {
        LOGGER.warn(PREFIX + message, args);
    }

    public static void error(final String message, final Throwable t) {
        LOGGER.error(PREFIX + message, t);
    }
}
