package net.sysaza.dataaccess.nate;

import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwCollectionUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Domain class for NextWorld NATE aware record.
 */
public class NateRecord {
    /**
     * Logical record id.
     */
    private final String nwId;

    /**
     * Logical table name for this record.
     */
    private final String table;

    /**
     * Data document this record represents.
     */
    private Document dataDocument;

    /**
     * Disposition of this NATE NwDoc.
     */
    private NateDisposition disposition;

    /**
     * This is the basis version for the object. An empty value is treated as valid.
     */
    private final String baseVersion;

    /**
     * Children of this record as a map keyed by child table name.
     */
    private Map<String, List<NateRecord>> children;

    /**
     * User interface hints for this record.
     */
    private List<InterfaceHints> uiHints;

    /**
     * Validation errors for the record.
     */
    private List<FormattedErrorMessage> errorMessages;

    /**
     * Indicate that this record represents a delete of a pending insert.
     */
    private boolean isDeleteOfPendingInsert;

    /**
     * Create and initialize a new nate record.
     *
     * @param builder NateRecord builder.
     */
    protected NateRecord(Builder builder) {
        // The data document and hint/error lists are kept by reference, not copied, unlike in
        // setDataDocument. Children always start empty.
        nwId = builder.nwId;
        table = builder.table;
        dataDocument = builder.dataDoc;
        disposition = builder.disposition;
        baseVersion = builder.baseVersion;
        uiHints = builder.uiHints;
        errorMessages = builder.errorMessages;
        isDeleteOfPendingInsert = builder.isDeleteOfPendingInsert;
    }

    public String getTable() {
        return table;
    }

    /**
     * Returns a shallow copy, so changing top-level keys on the result does not affect this
     * record.
     */
    public Document getDataDocument() {
        if (dataDocument == null) {
            return null;
        }
        return new Document(dataDocument);
    }

    /**
     * Return the data document without making a copy. Should only used internally
     * in NATE database container implementation.
     *
     * @return Data document contained in the base record (reference).
     */
    Document getDataDocumentNoCopy() {
        return dataDocument;
    }

    public void setDataDocument(Document data) {
        if (data == null) {
            dataDocument = null;
        } else {
            // Stores a shallow copy, so the caller's document can be changed later without
            // affecting this record.
            dataDocument = new Document(data);
        }
    }

    public void dataDocumentPut(String key, Object value) {
        // Creates the document the first time a key is put.
        if (dataDocument == null) {
            dataDocument = new Document();
        }
        dataDocument.put(key, value);
    }

    public Object dataDocumentRemove(String key) {
        if (dataDocument != null) {
            return dataDocument.remove(key);
        }
        return null;
    }

    public boolean dataDocumentContainsKey(String key) {
        return dataDocument != null && dataDocument.containsKey(key);
    }

    public NateDisposition getDisposition() {
        return disposition;
    }

    public void setDisposition(NateDisposition disposition) {
        this.disposition = disposition;
    }

    public String getNwId() {
        return nwId;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public void addChild(String childTable, NateRecord child) {
        if (children == null) {
            children = new HashMap<>();
        }
        children.computeIfAbsent(childTable, k -> new ArrayList<>()).add(child);
    }

    public void removeChild(String childTable, NateRecord child) {
        if (children == null) {
            return;
        }
        List<NateRecord> childList = children.get(childTable);
        if (childList == null || childList.isEmpty()) {
            return;
        }
        // Only the first child with a matching nwId is removed. The child's nwId must not be null.
        String childNwId = child.getNwId();
        Iterator<NateRecord> iterator = childList.iterator();
        while (iterator.hasNext()) {
            NateRecord current = iterator.next();
            if (childNwId.equals(current.getNwId())) {
                iterator.remove();
                return;
            }
        }
    }

    public void removeChildren(String childTable) {
        if (children == null) {
            return; // NOP
        }
        children.remove(childTable);
    }

    public void addChildren(String childTable, Collection<? extends NateRecord> children) {
        if (this.children == null) {
            this.children = new HashMap<>();
        }
        // Adds to any existing children for that table; duplicates are kept.
        this.children.computeIfAbsent(childTable, k -> new ArrayList<>()).addAll(children);
    }

    /**
     * Replace the children for the given child table name with the given children.
     *
     * @param childTable Child table name.
     * @param children Children of the child table.
     */
    public void replaceChildren(String childTable, Collection<? extends NateRecord> children) {
        if (this.children == null) {
            this.children = new HashMap<>();
        }
        // Copies the collection, so later changes to the argument do not affect this record.
        this.children.put(childTable, new ArrayList<>(children));
    }

    /**
     * Return children of this nate record keyed by the table name of the child records.
     *
     * @return Unmodifiable map with children of this record keyed by the table name
     */
    public @NonNull Map<String, List<NateRecord>> getChildren() {
        return NwCollectionUtils.safeUnmodifiableMap(children);
    }

    /**
     * Return the number of direct child records of this record.
     *
     * @return Number of child records
     */
    int getChildCount() {
        int result = 0;
        if (children != null) {
            for (Map.Entry<String, List<NateRecord>> entry : children.entrySet()) {
                // Counts across every child table, not recursively.
                result += entry.getValue().size();
            }
        }
        return result;
    }

    /**
     * Return user interface hints for this nate record.
     *
     * @return Unmodifiable list containing ui hints of this nate record.
     */
    public List<InterfaceHints> getUIHints() {
        return NwCollectionUtils.safeUnmodifiableList(uiHints);
    }

    /**
     * Add user interface hint into this nate record.
     *
     * @param singleHint User interface hint to be added into this nate record.
     */
    public void addHint(InterfaceHints singleHint) {
        if (uiHints == null) {
            uiHints = new ArrayList<>();
        }
        uiHints.add(singleHint);
    }

    /**
     * Add user interface hints into this nate record.
     *
     * @param uIHints User interface hints to be added into this nate record.
     */
    public void addAllHints(List<InterfaceHints> uIHints) {
        if (uiHints == null) {
            uiHints = new ArrayList<>();
        }
        // Passing a null list here throws.
        uiHints.addAll(uIHints);
    }

    /**
     * Return error messages for this nate record.
     *
     * @return Unmodifiable list containing error messages of this nate record.
     */
    public List<FormattedErrorMessage> getErrorMessages() {
        return NwCollectionUtils.safeUnmodifiableList(errorMessages);
    }

    /**
     * Add all the errors into this nate record.
     *
     * @param errorMessages Error messages to be added into this nate record.
     */
    public void addAllErrors(List<FormattedErrorMessage> errorMessages) {
        if (this.errorMessages == null) {
            this.errorMessages = new ArrayList<>();
        }
        this.errorMessages.addAll(errorMessages);
    }

    public boolean isDeleteOfPendingInsert() {
        return isDeleteOfPendingInsert;
    }

    public void setDeleteOfPendingInsert(boolean flag) {
        isDeleteOfPendingInsert = flag;
    }

    /**
     * Builder pattern implementation for NateRecord.
     */
    public static class Builder {
        private String nwId;
        private String table;
        private Document dataDoc;
        private NateDisposition disposition;
        private String baseVersion;
        private List<InterfaceHints> uiHints;
        private List<FormattedErrorMessage> errorMessages;
        private boolean isDeleteOfPendingInsert = false;

        public Builder nwId(String id) {
            this.nwId = id;
            return this;
        }

        public Builder table(String name) {
            this.table = name;
            return this;
        }

        public Builder dataDocument(Document doc) {
            this.dataDoc = doc;
            return this;
        }

        public Builder disposition(NateDisposition disposition) {
            this.disposition = disposition;
            return this;
        }

        public Builder baseVersion(String version) {
            this.baseVersion = version;
            return this;
        }

        public Builder uiHints(List<InterfaceHints> uiHints) {
            this.uiHints = uiHints;
            return this;
        }

        public Builder errorMessages(List<FormattedErrorMessage> errorMessages) {
            this.errorMessages = errorMessages;
            return this;
        }

        public Builder isDeleteOfPendingInsert(boolean flag) {
            this.isDeleteOfPendingInsert = flag;
            return this;
        }

        /**
         * Initiate and build NateRecord domain object.
         *
         * @return A domain object.
         */
        public NateRecord build() {
            // A bad base version is only logged with a stack trace for context; the record is
            // still built. Empty versions are not checked.
            if (!StringUtils.isEmpty(baseVersion) && !NateUtils.isValidBaseVersion(baseVersion)) {
                NwServerLogger.debug(() -> "Bad base version found: " + baseVersion,
                    new DateTimeException("Bad base version"));
            }
            return new NateRecord(this);
        }

        /**
         * Build a PendingHDRecord from values of this builder.
         *
         * @param ctx Current NextWorld context
         * @return A domain object.
         */
        PendingHdNateRecord buildPendingHd(NwContext ctx) {
            return new PendingHdNateRecord(this, ctx);
        }
    }

}
