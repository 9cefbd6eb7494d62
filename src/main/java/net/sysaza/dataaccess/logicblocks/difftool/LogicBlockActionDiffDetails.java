/*
 * Carries the specifics of one action's difference: the index the action moved to and a list of
 * change documents. Instances come from the Builder, or are created empty and given changes
 * through setChanges.
 */
package net.sysaza.dataaccess.logicblocks.difftool;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The actual difference found on a logic action being compared.
 */
@NwDataEnabled
public class LogicBlockActionDiffDetails {
    /**
     * This is a primitive int, so it reads 0 when never set, both after the no-argument
     * constructor and when the Builder's indexMovedTo() was not called.
     */
    @NwDataField(key = "indexMovedTo")
    private int indexMovedTo;

    @NwDataField(key = "changes")
    private List<Document> changes;

    public int getIndexMovedTo() {
        return indexMovedTo;
    }

    public List<Document> getChanges() {
        return changes;
    }

    /**
     * The list reference is stored as given, so later edits to the caller's list show through
     * here; the Builder does the same.
     */
    public void setChanges(List<Document> changes) {
        this.changes = changes;
    }

    public LogicBlockActionDiffDetails() {
    }

    private LogicBlockActionDiffDetails(Builder builder) {
        indexMovedTo = builder.indexMovedTo;
        changes = builder.changes;
    }

    public static class Builder {
        private int indexMovedTo;
        private List<Document> changes;

        public @NonNull Builder indexMovedTo(final int indexMovedTo) {
            this.indexMovedTo = indexMovedTo;
            return this;
        }

        public @NonNull Builder changes(final List<Document> changes) {
            this.changes = changes;
            return this;
        }

        public @NonNull LogicBlockActionDiffDetails build() {
            return new LogicBlockActionDiffDetails(this);
        }
    }

}
