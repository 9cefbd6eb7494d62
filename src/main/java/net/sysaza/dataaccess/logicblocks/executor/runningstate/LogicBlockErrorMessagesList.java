package net.sysaza.dataaccess.logicblocks.executor.runningstate;

import java.util.ArrayList;
import java.util.Collection;

import net.sysaza.utilities.exceptions.FormattedErrorMessage;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A named list of the messages a running logic block has collected (see
 * LogicBlockMessageListProvider), in the order they arose.
 */
public class LogicBlockErrorMessagesList extends ArrayList<FormattedErrorMessage> {

    private static final long serialVersionUID = 1L;

    /**
     * Declared because the copy constructor below would otherwise leave no no-argument
     * constructor.
     */
    public LogicBlockErrorMessagesList() {
    }

    public LogicBlockErrorMessagesList(@NonNull Collection<? extends FormattedErrorMessage> messages) {
        // Keeps the messages in the collection's iteration order.
        super(messages);
    }
}
