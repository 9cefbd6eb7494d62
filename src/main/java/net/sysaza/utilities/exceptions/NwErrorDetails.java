package net.sysaza.utilities.exceptions;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.logicblocks.LogicBlockCallStackEntry;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Developer details of a message: the logic block call stack at the time it was raised, newest
 * entry first, each entry a document with the logic block name and action number.
 */
@NwDataEnabled
public class NwErrorDetails {

    /**
     * FormattedErrorMessage reads these keys back for the logic block name and action number, so
     * renaming one breaks those lookups.
     */
    static final String LOGIC_BLOCK = "LogicBlock";
    static final String ACTION_NUMBER = "ActionNumber";

    /**
     * Nullable because a builder given no stack leaves it null.
     */
    @NwDataField(key = "LbStackTrace", type = NwDataFieldType.SUBTABLE, nullable = true)
    private List<Document> lbStackTrace;

    /** Required constructor by NwDataUtils. */
    private NwErrorDetails() {
    }

    public @Nullable List<Document> getLbStackTrace() {
        return lbStackTrace;
    }

    public static class Builder {
        /**
         * build returns this same instance every time, so calling setLbStackTrace after build
         * changes details already handed out.
         */
        private final NwErrorDetails details = new NwErrorDetails();

        public @NonNull Builder setLbStackTrace(@Nullable List<? extends LogicBlockCallStackEntry> stack) {
            if (stack == null) {
                details.lbStackTrace = null;
            } else {
                // An empty stack gives an empty, non-null list. Entries keep the given order, and
                // readers treat entry 0 as the newest.
                details.lbStackTrace = new ArrayList<>();
                for (LogicBlockCallStackEntry entry : stack) {
                    details.lbStackTrace.add(new Document(LOGIC_BLOCK, entry.name).append(ACTION_NUMBER, entry.actionNumber));
                }
            }
            return this;
        }

        public @NonNull NwErrorDetails build() {
            return details;
        }
    }
}
