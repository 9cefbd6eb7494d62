package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Maps this class to the DataItemTransfer table via the reflective data utilities.
 */
@NwDataEnabled(table = DataItemTransferSub.PERSISTED_TABLE_NAME)
public class DataItemTransferSub
{

    /**
     * MongoDB Persisted table name.
     */
    public static final String PERSISTED_TABLE_NAME = "DataItemTransfer";

    /**
     * This is the stored document key for the data item. Changing it orphans saved values.
     */
    public static final String DATA_ITEM = "DataItem";

    // DataItem field.
    @NwDataField(key = DATA_ITEM, type = NwDataFieldType.TEXT)
    private String dataItem;

    /**
     * DataItem getter.
     * 
     * @return dataItem.
     */
    public String getDataItem()
    {
        return this.dataItem;
    }

    /**
     * {@code DataItem} setter.
     * 
     * @param dataItem
     * @return DataItemTransferSub
     */
    public DataItemTransferSub setDataItem(final String dataItem)
    {
        // Stores the argument unchanged, so null is accepted, and returns this for chaining.
        this.dataItem = dataItem;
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
     * Converts from bson document to DataItemTransferSub.
     * 
     * @param document
     * @return
     */
    public static DataItemTransferSub fromDoc(Document document) throws NwException
    {
        // A missing key leaves dataItem null.
        return NwDataUtils.documentToObject(DataItemTransferSub.class, document);
    }

    /**
     * Returns the persistence table name.
     */
    public String getTable() throws NwException
    {
        return NwDataUtils.getPersistenceTable(DataItemTransferSub.class);
    }
}
