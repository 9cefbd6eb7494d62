package net.sysaza.dataaccess.logicblocks.difftool;

import java.util.Map;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class LogicBlockDiffResponse {

    @NwDataField(key = "lb1Diff", required = true)
    private Map<String, LogicBlockActionDiff> lb1Diff;

    @NwDataField(key = "lb2Diff", required = true)
    private Map<String, LogicBlockActionDiff> lb2Diff;

    public @NonNull Map<String, LogicBlockActionDiff> getLb1Diff() {
        return lb1Diff;
    }

    public @NonNull Map<String, LogicBlockActionDiff> getLb2Diff() {
        return lb2Diff;
    }

    public LogicBlockDiffResponse() {
    }

    private LogicBlockDiffResponse(final @NonNull Builder builder) {
        this.lb1Diff = builder.lb1Diff;
        this.lb2Diff = builder.lb2Diff;
    }

    /**
     * Converts an instance of this class to a BSON document.
     *
     * @return A new document containing this instance's data.
     * @throws NwSysDataUtilsException if any field cannot successfully be converted/set
     */
    public @NonNull Document toDocument() throws NwSysDataUtilsException {
        // Each call builds a new document. For example, maps {"a": diffA} and {} give {lb1Diff:
        // {a: diffA as a document}, lb2Diff: {}}. A null map throws a NullPointerException at its
        // loop.
        final Document responseDoc = new Document();
        final Document doc1 = new Document();
        for(Map.Entry<String, LogicBlockActionDiff> entry : lb1Diff.entrySet()) {
            // Every value goes through NwDataUtils.objectToDocument, so one failing conversion
            // throws NwSysDataUtilsException and no partial document is returned.
            doc1.put(entry.getKey(), NwDataUtils.objectToDocument(entry.getValue()));
        }
        responseDoc.put("lb1Diff", doc1);

        final Document doc2 = new Document();
        for(Map.Entry<String, LogicBlockActionDiff> entry : lb2Diff.entrySet()) {
            doc2.put(entry.getKey(), NwDataUtils.objectToDocument(entry.getValue()));
        }
        responseDoc.put("lb2Diff", doc2);
        return responseDoc;
    }

    public static class Builder {
        private Map<String, LogicBlockActionDiff> lb1Diff;
        private Map<String, LogicBlockActionDiff> lb2Diff;

        /**
         * Both maps are kept by reference and handed unchanged to the built response.
         */
        public Builder(final Map<String, LogicBlockActionDiff> lb1Diff,
                       final Map<String, LogicBlockActionDiff> lb2Diff) {
            this.lb1Diff = lb1Diff;
            this.lb2Diff = lb2Diff;
        }

        public @NonNull LogicBlockDiffResponse build() {
            return new LogicBlockDiffResponse(this);
        }
    }
}
