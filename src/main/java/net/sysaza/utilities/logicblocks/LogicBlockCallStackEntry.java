package net.sysaza.utilities.logicblocks;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An entry of a logic block call stack: the running logic block and the number of the action it
 * is executing (null between actions).
 */
public class LogicBlockCallStackEntry {

    /**
     * The logic block's name; fixed for the entry's life, unlike the action number below.
     */
    public final String name;

    public @Nullable Integer actionNumber;

    public LogicBlockCallStackEntry(String name) {
        this.name = name;
    }
}
