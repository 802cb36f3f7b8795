/* Stand-in of Blaze3D's NativeImage for Confee's build and tests: reads a PNG's size from its header, no pixels. */
package com.mojang.blaze3d.platform;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class NativeImage implements AutoCloseable {

    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Reads a PNG: its signature and the size in its IHDR chunk. Anything else is an IOException. */
    public static NativeImage read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] signature = new byte[8];
        data.readFully(signature);
        if (!Arrays.equals(signature, PNG_SIGNATURE)) throw new IOException("Not a PNG image");
        data.readInt(); // IHDR length
        byte[] type = new byte[4];
        data.readFully(type);
        if (type[0] != 'I' || type[1] != 'H' || type[2] != 'D' || type[3] != 'R') throw new IOException("PNG without IHDR");
        int width = data.readInt();
        int height = data.readInt();
        if (width <= 0 || height <= 0) throw new IOException("Bad PNG size " + width + "x" + height);
        return new NativeImage(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Nothing is freed here, whereas the game's NativeImage releases its native pixel memory on
     * close.
     */
    @Override
    public void close() {}
}
