package fr.obrozo.confee.format;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * The text of a config file as read, with what writing it back must keep: whether the file
 * began with a UTF-8 byte order mark, and the line separator it uses.
 *
 * @param text          the decoded text, without the byte order mark.
 * @param bom           whether the bytes began with a UTF-8 byte order mark.
 * @param lineSeparator the separator new lines are written with, {@code "\n"} or {@code "\r\n"}.
 */
public record SourceText(String text, boolean bom, String lineSeparator) {

    /**
     * Decodes file bytes as strict UTF-8.
     *
     * @param bytes the file's bytes.
     * @return the text, its byte order mark removed and its line separator detected.
     * @throws CharacterCodingException when the bytes are not valid UTF-8.
     */
    public static SourceText decode(byte[] bytes) throws CharacterCodingException {
        boolean bom = bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB
                && (bytes[2] & 0xFF) == 0xBF;
        int skip = bom ? 3 : 0;
        // Malformed bytes fail the decoding instead of turning into U+FFFD.
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, skip, bytes.length - skip))
                .toString();
        return new SourceText(text, bom, detectLineSeparator(text));
    }

    /**
     * The line separator of a text: {@code "\r\n"} when its first line break is one, otherwise
     * {@code "\n"}, which is also the answer for a text with no line break.
     */
    public static String detectLineSeparator(String text) {
        int lf = text.indexOf('\n');
        return lf > 0 && text.charAt(lf - 1) == '\r' ? "\r\n" : "\n";
    }

    /**
     * Encodes a new text of this file as UTF-8, with the byte order mark when the file had one.
     * Line breaks are written as they are in {@code text}.
     */
    public byte[] encode(String text) {
        return (bom ? "\uFEFF" + text : text).getBytes(StandardCharsets.UTF_8);
    }
}
