package net.sysaza.generationrules.main;

import net.sysaza.utilities.data.NwDataEnumValueOf;

import org.apache.commons.lang3.EnumUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Kinds of logic blocks, stored by name in the BlockType field of a logic block.
 */
public enum LogicBlockType {
    /** Runs inside the caller's transaction. */
    TRANS,
    /** Runs asynchronously. */
    ASYNC,
    /** Runs as a background task. */
    BACK,
    /** Validates a record. */
    VALID,
    /** A test harness block. */
    TEST,
    /** A data transform (conversion). */
    CONV,
    /** Runs after the others have finished. */
    FINAL;

    /**
     * Reads a stored block type, ignoring case; null when the text names no type.
     */
    @NwDataEnumValueOf
    public static @Nullable LogicBlockType getEnum(@Nullable String blockType) {
        // Unlike valueOf, a null or unknown name gives null instead of an exception, and any case
        // matches, so a stored "async" reads as ASYNC.
        return EnumUtils.getEnumIgnoreCase(LogicBlockType.class, blockType);
    }
}
