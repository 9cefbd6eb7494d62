/*
 * Record type for one row of the ContentItemCollectionTransfer table, holding one required
 * collection name, with a fluent setter and conversion to and from BSON Documents through
 * NwDataUtils.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "ContentItemCollectionTransfer")
public class ContentItemCollectionTransferSub {

    public static final String PERSISTED_TABLE_NAME = "ContentItemCollectionTransfer";
    public static final String CONTENT_ITEM_COLLECTION_TO_TRANSFER = "ContentItemCollectionToTransfer";

    /**
     * Required in the annotation but null on a new instance until the setter runs; this class
     * itself never checks it.
     */
    @NwDataField(key = CONTENT_ITEM_COLLECTION_TO_TRANSFER, type = NwDataFieldType.TEXT, required = true)
    private String contentItemCollectionToTransfer;

    public String getContentItemCollectionToTransfer() {
        return this.contentItemCollectionToTransfer;
    }

    public ContentItemCollectionTransferSub setContentItemCollectionToTransfer(String value) {
        this.contentItemCollectionToTransfer = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static ContentItemCollectionTransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(ContentItemCollectionTransferSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(ContentItemCollectionTransferSub.class);
    }
}
