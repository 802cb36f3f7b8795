/*
 * Immutable screen layout holding panel and preview widths, a sidebar mode, an optional banner
 * with its height, and an optional background texture. Builder starts from the defaults below and
 * checks ranges in each setter, throwing at once rather than at build. build copies the builder's
 * current fields, so one builder can produce several independent Layouts. DEFAULT is just an
 * untouched builder's result.
 */
package fr.obrozo.confee.api;

import org.jetbrains.annotations.Nullable;

/** Mise en page immuable d'un écran de config, construite par {@link Builder}. */
public final class Layout {

    /**
     * Compile-time constants, so the Builder defaults already hold these values while DEFAULT is
     * built during class initialization.
     */
    public static final int DEFAULT_PANEL_WIDTH = 400;

    public static final int DEFAULT_PREVIEW_WIDTH = 150;

    /**
     * Mise en page par défaut.
     */
    public static final Layout DEFAULT = builder().build();

    public enum Sidebar {
        AUTO,
        HIDDEN
    }

    private final int panelWidth;
    private final int previewWidth;
    private final Sidebar sidebar;
    @Nullable
    private final String banner;
    /**
     * Defaults to 48 and is kept even when there is no banner.
     */
    private final int bannerHeight;
    @Nullable
    private final String background;

    private Layout(final Builder b) {
        this.panelWidth = b.panelWidth;
        this.previewWidth = b.previewWidth;
        this.sidebar = b.sidebar;
        this.banner = b.banner;
        this.bannerHeight = b.bannerHeight;
        this.background = b.background;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int panelWidth() {
        return panelWidth;
    }

    public int previewWidth() {
        return previewWidth;
    }

    public Sidebar sidebar() {
        return sidebar;
    }

    @Nullable
    public String banner() {
        return banner;
    }

    public int bannerHeight() {
        return bannerHeight;
    }

    @Nullable
    public String background() {
        return background;
    }

    public static final class Builder {
        private int panelWidth = DEFAULT_PANEL_WIDTH;
        private int previewWidth = DEFAULT_PREVIEW_WIDTH;
        private Sidebar sidebar = Sidebar.AUTO;
        /**
         * Null means no banner; blank textures are turned into null too.
         */
        private String banner;
        private int bannerHeight = 48;
        private String background;

        private Builder() {
        }

        /**
         * Largeur du panneau (200..1000).
         */
        public Builder panelWidth(final int width) {
            // For example, 150 or 1200 throw, while 200 and 1000 are accepted.
            if (width < 200 || width > 1000) {
                throw new IllegalArgumentException(
                    "[Confee] Layout.panelWidth must be between 200 and 1000, got " + width);
            }
            this.panelWidth = width;
            return this;
        }

        public Builder previewWidth(final int width) {
            // The range is inclusive on both ends: 100 to 400.
            if (width < 100 || width > 400) {
                throw new IllegalArgumentException(
                    "[Confee] Layout.previewWidth must be between 100 and 400, got " + width);
            }
            this.previewWidth = width;
            return this;
        }

        public Builder sidebar(final Sidebar sidebar) {
            // Null falls back to AUTO, so the field is never null.
            this.sidebar = sidebar == null ? Sidebar.AUTO : sidebar;
            return this;
        }

        /**
         * Image d'en-tête de hauteur donnée ; texture vide ou {@code null} = aucune.
         */
        public Builder banner(final String texture, final int height) {
            // The height is checked before the texture, so banner("", 0) still throws. banner("",
            // 32) clears the banner but sets the height to 32.
            if (height <= 0) {
                throw new IllegalArgumentException("[Confee] Layout.banner: the height must be positive");
            }
            this.banner = texture == null || texture.isBlank() ? null : texture;
            this.bannerHeight = height;
            return this;
        }

        public Builder background(final String texture) {
            this.background = texture == null || texture.isBlank() ? null : texture;
            return this;
        }

        /**
         * Copies the builder's fields; later setter calls do not change Layouts already built.
         */
        public Layout build() {
            return new Layout(this);
        }
    }
}
