package net.sysaza.utilities;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A file name split into its base name and its extension (report.pdf: report and pdf).
 */
public final class NwFile {

    private final String name;

    private NwFile(String name) {
        this.name = name;
    }

    /**
     * @return the name without its extension
     */
    public @NonNull String getParent() {
        // Only the last dot splits. "archive.tar.gz" gives "archive.tar" and "gz", ".env" gives ""
        // and "env", and "name." gives "name" and "".
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * @return the extension, without the dot; empty when there is none
     */
    public @NonNull String getExtension() {
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * A builder whose name was never set builds a file whose base name and extension are both
     * empty.
     */
    public static final class NwFileBuilder {
        private String name = "";

        public @NonNull NwFileBuilder setName(@NonNull String name) {
            this.name = name;
            return this;
        }

        public @NonNull NwFile build() {
            return new NwFile(name);
        }
    }
}
