/*
 * Five sparse modes, each holding a label that toString returns instead of the constant name; a
 * null label is rejected at construction.
 */
package net.sysaza.customization.utils;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum SparseMode {
    BASE("Base"),
    OWNED("Owned"),
    CUSTOMIZE("Customize"),
    PARTNER("Partner"),
    INVALID("Invalid");

    private final String mode;

    SparseMode(@NonNull String mode) {
        Objects.requireNonNull(mode, "Sparse Mode can't be null.");
        this.mode = mode;
    }

    @Override
    public String toString() {
        return mode;
    }
}
