package net.sysaza.utilities;

import java.util.Locale;
import java.util.logging.Level;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Server log levels, from the most specific (FATAL: fewest messages) to the least (VERBOSE).
 */
public enum NwLevel {
    /**
     * isMoreSpecificThan compares only these numbers, so their order must follow the order of the
     * levels. FATAL and ERROR share SEVERE, so the log line tells them apart by name.
     */
    FATAL(100, Level.SEVERE),
    ERROR(200, Level.SEVERE),
    WARNING(300, Level.WARNING),
    INFO(400, Level.INFO),
    DEBUG(500, Level.FINE),
    TRACE(600, Level.FINER),
    VERBOSE(700, Level.FINEST);

    private final int intLevel;
    private final Level julLevel;

    NwLevel(int intLevel, Level julLevel) {
        this.intLevel = intLevel;
        this.julLevel = julLevel;
    }

    /**
     * @return true when this level is as specific as the given level or more, that is when a
     * server set to the given level logs messages of this level.
     */
    public boolean isMoreSpecificThan(@NonNull NwLevel level) {
        // A server set to WARNING (300) logs ERROR (200 <= 300) but drops DEBUG (500).
        return this.intLevel <= level.intLevel;
    }

    @NonNull Level getJulLevel() {
        return julLevel;
    }

    /**
     * Parses a level name in any case ("Error", "TRACE"); an empty or unknown name gives ERROR.
     */
    public static @NonNull NwLevel parse(@Nullable String name) {
        for (NwLevel level : values()) {
            // Locale.ROOT keeps "info" as INFO under any default locale. A null name matches
            // nothing and falls through to ERROR.
            if (level.name().equals(name == null ? null : name.trim().toUpperCase(Locale.ROOT))) {
                return level;
            }
        }
        return ERROR;
    }
}
