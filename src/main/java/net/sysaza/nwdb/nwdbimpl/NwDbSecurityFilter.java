package net.sysaza.nwdb.nwdbimpl;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A security restriction added to a statement's filter, next to the user filter.
 */
public class NwDbSecurityFilter {

    private final NwDbOperation filter;

    public NwDbSecurityFilter(@NonNull NwDbOperation filter) {
        // Rejects null, so getFilterAsNwDbOperation never returns null.
        this.filter = Objects.requireNonNull(filter, "Error : filter is null in NwDbSecurityFilter!");
    }

    public @NonNull NwDbOperation getFilterAsNwDbOperation() {
        return filter;
    }
}
