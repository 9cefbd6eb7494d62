package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Collection;

import net.sysaza.utilities.NwServerLogger;

/**
 * List of the messages and hints a context collects for the caller; each element added is also
 * written to the server log at TRACE, so the log shows when it arose.
 */
public class NwDebugTrace<T> extends ArrayList<T> {

    /**
     * Logged before the add, so each element shows in the log as it arrives.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(T element) {
        trace(element);
        return super.add(element);
    }

    @Override
    public boolean addAll(Collection<? extends T> elements) {
        // Each element is logged one by one before the whole batch is appended.
        elements.forEach(NwDebugTrace::trace);
        return super.addAll(elements);
    }

    private static void trace(Object element) {
        // The message sits in a supplier, so the text is only built if the logger asks for it.
        NwServerLogger.trace(() -> "Context trace: " + element);
    }
}
