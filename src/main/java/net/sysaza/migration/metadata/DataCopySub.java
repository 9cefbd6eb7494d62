package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Class for DataCopy transfer.
 * 
 */
@NwDataEnabled(table = DataCopySub.PERSISTED_TABLE_NAME)
public class DataCopySub
{

    /**
     * MongoDB Persisted table name.
     */
    public static final String PERSISTED_TABLE_NAME = "DataCopy";

    /**
     * These constants are the stored document keys. Changing any of them breaks reads of records
     * already saved under the old key.
     */
    public static final String FROM_TABLE = "FromTable";
    public static final String TO_TABLE = "ToTable";
    public static final String COPY_DATA = "CopyData";
    public static final String CLEAR_TARGET = "ClearTarget";
    public static final String REPLACE_STRIPE = "ReplaceStripe";
    public static final String PUBLISH_SEARCH = "PublishSearch";
    public static final String PROCESS_ATTACHMENTS = "ProcessAttachments";
    public static final String CHANGE_ID = "ChangeId";
    public static final String APPLY_FAMILY_FILTER = "ApplyFamilyFilter";
    public static final String FROM_SCHEMA = "FromSchema";
    public static final String TO_SCHEMA = "ToSchema";
    public static final String PARENT_TABLE = "ParentTable";
    /**
     * This flag is backed by a primitive boolean while the other flags are boxed. Its accessors
     * use the is-prefix, so it never reads null.
     */
    public static final String ENFORCE_AUDIT_HISTORY = "EnforceAuditHistory";

    /**
     * FromTable.
     */
    @NwDataField(key = FROM_TABLE, type = NwDataFieldType.TEXT)
    private String fromTable;

    /**
     * ToTable.
     */
    @NwDataField(key = TO_TABLE, type = NwDataFieldType.TEXT)
    private String toTable;

    /**
     * CopyData Flag.
     */
    @NwDataField(key = COPY_DATA, type = NwDataFieldType.TRUEFALSE)
    private Boolean copyData = false;

    /**
     * ClearTarget Flag.
     */
    @NwDataField(key = CLEAR_TARGET, type = NwDataFieldType.TRUEFALSE)
    private Boolean clearTarget = false;

    /**
     * ReplaceStripe Flag.
     */
    @NwDataField(key = REPLACE_STRIPE, type = NwDataFieldType.TRUEFALSE)
    private Boolean replaceStripe = false;

    /**
     * PublishSearch Flag.
     */
    @NwDataField(key = PUBLISH_SEARCH, type = NwDataFieldType.TRUEFALSE)
    private Boolean publishSearch = false;

    /**
     * ProcessAttachments Flag
     */
    @NwDataField(key = PROCESS_ATTACHMENTS, type = NwDataFieldType.TRUEFALSE)
    private Boolean processAttachments = false;

    /**
     * ChangeId Flag
     */
    @NwDataField(key = CHANGE_ID, type = NwDataFieldType.TRUEFALSE)
    private Boolean changeId = false;

    /**
     * ApplyFamilyFilter Flag
     */
    @NwDataField(key = APPLY_FAMILY_FILTER, type = NwDataFieldType.TRUEFALSE)
    private Boolean applyFamilyFilter = false;

    /**
     * EnforceAuditHistory Flag
     */
    @NwDataField(key = ENFORCE_AUDIT_HISTORY, type = NwDataFieldType.TRUEFALSE)
    private boolean isEnforceAuditHistory = false;

    /**
     * From schema
     */
    @NwDataField(key = FROM_SCHEMA, type = NwDataFieldType.TEXT)
    private String fromSchema;

    /**
     * To schema
     */
    @NwDataField(key = TO_SCHEMA, type = NwDataFieldType.TEXT)
    private String toSchema;

    /**
     * Parent table
     */
    @NwDataField(key = PARENT_TABLE, type = NwDataFieldType.TEXT)
    private String parentTable;

    /**
     * FromTable getter.
     * 
     * @return fromTable
     */
    public String getFromTable()
    {
        return this.fromTable;
    }

    /**
     * FromTable setter.
     * 
     * @param fromTable
     * @return DataCopySub
     */
    public DataCopySub setFromTable(String fromTable)
    {
        this.fromTable = fromTable;

        return this;
    }

    /**
     * ToTable getter.
     * 
     * @return toTable
     */
    public String getToTable()
    {
        return this.toTable;
    }

    /**
     * ToTable setter.
     * 
     * @param toTable
     * @return DataCopySub
     */
    public DataCopySub setToTable(String toTable)
    {
        this.toTable = toTable;

        return this;
    }

    /**
     * CopyData getter.
     * 
     * @return copyData
     */
    public Boolean getCopyData()
    {
        return this.copyData;
    }

    /**
     * CopyData setter.
     * 
     * @param copyData
     * @return DataCopySub
     */
    public DataCopySub setCopyData(Boolean copyData)
    {
        this.copyData = copyData;

        return this;
    }

    /**
     * ClearTarget getter.
     * 
     * @return clearTarget
     */
    public Boolean getClearTarget()
    {
        return this.clearTarget;
    }

    /**
     * ClearTarget setter.
     * 
     * @param clearTarget
     * @return DataCopySub
     */
    public DataCopySub setClearTarget(Boolean clearTarget)
    {
        this.clearTarget = clearTarget;

        return this;
    }

    /**
     * ReplaceStripe getter.
     * 
     * @return replaceStripe
     */
    public Boolean getReplaceStripe()
    {
        return this.replaceStripe;
    }

    /**
     * ReplaceStripe setter.
     * 
     * @param replaceStripe
     * @return DataCopySub
     */
    public DataCopySub setReplaceStripe(Boolean replaceStripe)
    {
        this.replaceStripe = replaceStripe;

        return this;
    }

    /**
     * PublishSearch getter.
     * 
     * @return publishSearch
     */
    public Boolean getPublishSearch()
    {
        return this.publishSearch;
    }

    /**
     * PublishSearch setter.
     * 
     * @param publishSearch
     * @return DataCopySub
     */
    public DataCopySub setPublishSearch(Boolean publishSearch)
    {
        this.publishSearch = publishSearch;

        return this;
    }

    /**
     * ProcessAttachments getter.
     * 
     * @return processAttachments
     */
    public Boolean getProcessAttachments()
    {
        return this.processAttachments;
    }

    /**
     * ProcessAttachments setter.
     * 
     * @param processAttachments
     * @return DataCopySub
     */
    public DataCopySub setProcessAttachments(Boolean processAttachments)
    {
        this.processAttachments = processAttachments;

        return this;
    }

    /**
     * ChangeId getter.
     * 
     * @return changeId
     */
    public Boolean getChangeId()
    {
        return this.changeId;
    }

    /**
     * ChangeId setter.
     * 
     * @param changeId
     * @return DataCopySub
     */
    public DataCopySub setChangeId(Boolean changeId)
    {
        this.changeId = changeId;

        return this;
    }

    /**
     * ApplyFamilyFilter getter.
     * 
     * @return applyFamilyFilter
     */
    public Boolean getApplyFamilyFilter()
    {
        return this.applyFamilyFilter;
    }

    /**
     * ApplyFamilyFilter setter.
     * 
     * @param applyFamilyFilter
     * @return DataCopySub
     */
    public DataCopySub setApplyFamilyFilter(Boolean applyFamilyFilter)
    {
        this.applyFamilyFilter = applyFamilyFilter;

        return this;
    }

    /**
     * FromSchema getter.
     * 
     * @return fromSchema
     */
    public String getFromSchema()
    {
        return this.fromSchema;
    }

    /**
     * FromSchema setter.
     * 
     * @param fromSchema
     * @return DataCopySub
     */
    public DataCopySub setFromSchema(String fromSchema)
    {
        this.fromSchema = fromSchema;

        return this;
    }

    /**
     * ToSchema getter.
     * 
     * @return toSchema
     */
    public String getToSchema()
    {
        return this.toSchema;
    }

    /**
     * ToSchema setter.
     * 
     * @param toSchema
     * @return DataCopySub
     */
    public DataCopySub setToSchema(String toSchema)
    {
        this.toSchema = toSchema;

        return this;
    }

    /**
     * ParentTable getter.
     * 
     * @return parentTable
     */
    public String getParentTable()
    {
        return this.parentTable;
    }

    /**
     * ParentTable setter.
     * 
     * @param parentTable
     * @return DataCopySub
     */
    public DataCopySub setParentTable(String parentTable)
    {
        this.parentTable = parentTable;

        return this;
    }

    /**
     * Converts to document.
     * 
     * @return
     * @throws NwException
     */
    public Document toDoc() throws NwException
    {
        return NwDataUtils.objectToDocument(this);
    }

    /**
     * Converts from bson document to DataCopySub.
     * 
     * @param document
     * @return
     */
    public static DataCopySub fromDoc(Document document) throws NwException
    {
        return NwDataUtils.documentToObject(DataCopySub.class, document);
    }

    /**
     * Returns the persistence table name.
     */
    public String getTable() throws NwException
    {
        return NwDataUtils.getPersistenceTable(DataCopySub.class);
    }

    /**
     * @return isEnforceAuditHistory
     */
    public boolean isEnforceAuditHistory()
    {
        return isEnforceAuditHistory;
    }

    /**
     * Sets the isEnforceAuditHistory flag.
     * 
     * @param isEnforceAuditHistory
     * @return DataCopySub
     */
    public DataCopySub setEnforceAuditHistory(boolean isEnforceAuditHistory)
    {
        this.isEnforceAuditHistory = isEnforceAuditHistory;

        return this;
    }
}
