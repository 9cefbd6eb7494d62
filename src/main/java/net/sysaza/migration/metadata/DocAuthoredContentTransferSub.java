package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Maps this class to the DocAuthoredContentTransfer table via the reflective data utilities.
 */
@NwDataEnabled(table = DocAuthoredContentTransferSub.PERSISTED_TABLE_NAME)
public class DocAuthoredContentTransferSub
{

    /**
     * MongoDB Persisted table name.
     */
    public static final String PERSISTED_TABLE_NAME = "DocAuthoredContentTransfer";

    /**
     * This is the stored document key for the authored content name. Existing records depend on
     * this exact text.
     */
    public static final String DOC_AUTHORED_CONTENT_NAME = "DocAuthoredContentName";

    // DocAuthoredContentName field.
    @NwDataField(key = DOC_AUTHORED_CONTENT_NAME, type = NwDataFieldType.TEXT)
    private String docAuthoredContentName;

    /**
     * DocAuthoredContentName getter.
     * 
     * @return docAuthoredContentName.
     */
    public String getDocAuthoredContentName()
    {
        return this.docAuthoredContentName;
    }

    /**
     * {@code DocAuthoredContentName} setter.
     * 
     * @param value
     * @return DocAuthoredContentTransferSub
     */

    public DocAuthoredContentTransferSub setDocAuthoredContentName(String value)
    {
        // Stores the value unchecked, so null is accepted. The method returns this for chaining.
        this.docAuthoredContentName = value;

        return this;
    }

    /**
     * Converts to document.
     */
    public Document toDoc() throws NwException
    {
        return NwDataUtils.objectToDocument(this);
    }

    /**
     * Converts from bson document to DocAuthoredContentTransferSub.
     * 
     * @param document
     * @return
     */
    public static DocAuthoredContentTransferSub fromDoc(Document document) throws NwException
    {
        // An absent key leaves the name null.
        return NwDataUtils.documentToObject(DocAuthoredContentTransferSub.class,
                document);
    }

    /**
     * Returns the persistence table name.
     */
    public String getTable() throws NwException
    {
        // Reads the table from the class annotation. It must match the constant above.
        return NwDataUtils.getPersistenceTable(DocAuthoredContentTransferSub.class);
    }
}
