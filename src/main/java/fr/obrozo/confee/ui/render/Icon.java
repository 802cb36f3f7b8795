package fr.obrozo.confee.ui.render;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Confee's monochrome pixel glyphs. Each is a few rows of pixels ({@code #} set, {@code .} clear)
 * drawn with {@link Draw#rect} in the colour the caller passes, so no texture is needed.
 */
public enum Icon {

    BACK(
            "...#...",
            "..#....",
            ".#.....",
            "#######",
            ".#.....",
            "..#....",
            "...#..."),
    CHEVRON_RIGHT(
            "##...",
            ".##..",
            "..##.",
            "...##",
            "..##.",
            ".##..",
            "##..."),
    CHEVRON_DOWN(
            "##...##",
            ".##.##.",
            "..###..",
            "...#..."),
    EXCLAMATION(
            "#",
            "#",
            "#",
            "#",
            "#",
            ".",
            "#"),
    INFO(
            "#",
            ".",
            "#",
            "#",
            "#",
            "#",
            "#"),
    ARROW_UP(
            "...#...",
            "..###..",
            ".#####.",
            "#######",
            "..###..",
            "..###..",
            "..###.."),
    ARROW_DOWN(
            "..###..",
            "..###..",
            "..###..",
            "#######",
            ".#####.",
            "..###..",
            "...#..."),
    CROSS(
            "#.....#",
            ".#...#.",
            "..#.#..",
            "...#...",
            "..#.#..",
            ".#...#.",
            "#.....#"),
    RESET(
            "..###.#",
            ".#...##",
            "#...###",
            "#......",
            "#.....#",
            ".#...#.",
            "..###.."),
    SEARCH(
            ".###...",
            "#...#..",
            "#...#..",
            "#...#..",
            ".####..",
            "....##.",
            ".....##"),
    GRID(
            "###.###",
            "###.###",
            "###.###",
            ".......",
            "###.###",
            "###.###",
            "###.###"),
    LIST(
            "#.#####",
            ".......",
            "#.#####",
            ".......",
            "#.#####",
            ".......",
            "#.#####"),
    DETAILED(
            "##.#####",
            "##.###..",
            "........",
            "##.#####",
            "##.###..",
            "........",
            "##.#####",
            "##.###.."),
    MINUS(
            "#######"),
    PLUS(
            "...#...",
            "...#...",
            "...#...",
            "#######",
            "...#...",
            "...#...",
            "...#..."),
    CHECK(
            "......#",
            ".....##",
            "#...##.",
            "##.##..",
            ".###...",
            "..#...."),
    TOGGLE_ON(
            "#",
            "#",
            "#",
            "#",
            "#",
            "#"),
    TOGGLE_OFF(
            ".###.",
            "#...#",
            "#...#",
            "#...#",
            "#...#",
            ".###.");

    private final String[] rows;
    private final int width;

    Icon(String... rows) {
        this.rows = rows;
        int w = 0;
        for (String row : rows) {
            w = Math.max(w, row.length());
        }
        this.width = w;
    }

    public int width() {
        return width;
    }

    public int height() {
        return rows.length;
    }

    /** Draws the glyph with its top-left corner at (x, y). */
    public void draw(GuiGraphicsExtractor g, int x, int y, int argb) {
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            int c = 0;
            while (c < row.length()) {
                if (row.charAt(c) != '#') {
                    c++;
                    continue;
                }
                // Each horizontal run of set pixels is one rect.
                int start = c;
                while (c < row.length() && row.charAt(c) == '#') c++;
                Draw.rect(g, x + start, y + r, c - start, 1, argb);
            }
        }
    }

    /** Draws the glyph centred in the given box. */
    public void drawCentered(GuiGraphicsExtractor g, int x, int y, int width, int height, int argb) {
        draw(g, x + (width - this.width) / 2, y + (height - rows.length) / 2, argb);
    }
}
