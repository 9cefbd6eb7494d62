package net.sysaza.utilities.exceptions;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.sysaza.utilities.NwServerLogger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The level at which an error code is written to the server log.
 */
public enum ErrorLogSeverity {
    /**
     * Each constant binds the NwServerLogger method of the same level, listed from most to least
     * severe.
     */
    FATAL(NwServerLogger::fatal),
    ERROR(NwServerLogger::error),
    WARNING(NwServerLogger::warning),
    INFO(NwServerLogger::info),
    TRACE(NwServerLogger::trace);

    private final BiConsumer<Supplier<String>, Throwable> logger;

    ErrorLogSeverity(BiConsumer<Supplier<String>, Throwable> logger) {
        this.logger = logger;
    }

    /**
     * Writes the message, with the stack trace of the exception when there is one, at this level.
     */
    public void log(@NonNull Supplier<String> message, @Nullable Throwable ex) {
        // The exception may be null and is passed on unchanged, leaving a missing stack trace to
        // the logger method.
        logger.accept(message, ex);
    }
}
