/*
 * Record type for one row of the ApprovalList table, holding one approval name, with a fluent
 * setter and NwDataUtils-based conversion to and from BSON Documents.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "ApprovalList")
public class ApprovalListSub {

    public static final String PERSISTED_TABLE_NAME = "ApprovalList";
    public static final String APPROVAL_NAME = "ApprovalName";

    @NwDataField(key = APPROVAL_NAME, type = NwDataFieldType.TEXT)
    private String approvalName;
    public String getApprovalName() {
        return this.approvalName;
    }
    public ApprovalListSub setApprovalName(String value) {
        this.approvalName = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static ApprovalListSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(ApprovalListSub.class, doc);
    }

    /**
     * Read from the class annotation, so it is the same for every instance.
     */
    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(ApprovalListSub.class);
    }
}
