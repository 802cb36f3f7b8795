/* Stand-in of Brigadier's CommandSyntaxException for Confee's build and tests: the checked error of TagParser. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    /**
     * The library's constructor takes an exception type and a message object instead of a plain
     * string.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
