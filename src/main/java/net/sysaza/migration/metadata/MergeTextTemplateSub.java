/*
 * Carries one merge text template name, marked required, for the MergeTextTemplates table and
 * turns it into a BSON Document and back through NwDataUtils. It has a chaining setter and a
 * getTable lookup by class.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The table name here is plural and matches PERSISTED_TABLE_NAME, though the class name is
 * singular; the two literals are separate, so an edit to one does not carry to the other.
 */
@NwDataEnabled(table = "MergeTextTemplates")
public class MergeTextTemplateSub {
    public static final String PERSISTED_TABLE_NAME = "MergeTextTemplates";
    public static final String MERGE_TEXT_TEMPLATE_NAME = "MergeTextTemplateName";

    /**
     * Marked required = true, but the setter does not check for null, so any enforcement rests
     * with NwDataUtils.
     */
    @NwDataField(key = MergeTextTemplateSub.MERGE_TEXT_TEMPLATE_NAME, type = NwDataFieldType.TEXT, required = true)
    private String mergeTextTemplateName;

    public String getMergeTextTemplateName() {
        return this.mergeTextTemplateName;
    }

    public MergeTextTemplateSub setMergeTextTemplateName(String mergeTextTemplateName) {
        this.mergeTextTemplateName = mergeTextTemplateName;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);

    }

    public static MergeTextTemplateSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(MergeTextTemplateSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(MergeTextTemplateSub.class);
    }
}
