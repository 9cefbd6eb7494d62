package net.sysaza.metadata.describe;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import static net.sysaza.utilities.data.NwDataFieldType.TEXT;
import static net.sysaza.utilities.data.NwDataFieldType.TRUEFALSE;

@Schema(implementation = TableFieldDescription.class,
        example = "{" +
                "\"DataItemName\": \"MyDataItem\"," +
                "\"ShortLabel\": \"My Data Item\"," +
                "\"DataItemType\": \"Text\"," +
                "\"Required\": true," +
                "\"TableName\": \"DataItems\"," +
                "\"isDuration\": \"false\"," +
                "\"RelatedTable\": \"MyRelatedTable\"," +
                "\"TableLookupFields\": {}" +
                "\"AvailableForLookup\": true" +
                "}")

@NwDataEnabled
public class TableFieldDescription {

    @NwDataField(key = "DataItemName", required = true, type = TEXT)
    private String dataItemName;

    @NwDataField(key = "Label", required = true, type = TEXT)
    private String label;

    @NwDataField(key = "ShortLabel", required = true, type = TEXT)
    private String shortLabel;

    @NwDataField(key = "DataItemType", required = true, type = TEXT)
    private DataItemType dataItemType;

    @NwDataField(key = "Required", nullable = true, type = TRUEFALSE)
    private Boolean required;

    @NwDataField(key = "TableName", required = true, type = TEXT)
    private String tableName;

    @NwDataField(key = "RelatedTable", nullable = true, type = TEXT)
    private String relatedTable;

    @NwDataField(key = "isDuration", nullable = true, type = TRUEFALSE)
    private Boolean isDuration;

    @NwDataField(key = "ListLookupName", nullable = true, type = TEXT)
    private String listLookupName;

    @NwDataField(key = "ListLookupType", type = TEXT)
    private ListLookupTpe listLookupType;

    @NwDataField(key = "DynamicListLookup", type = TEXT)
    private String dynamicListLookup;

    @NwDataField(key = "MultiSegmentName", type = TEXT)
    private String multiSegmentName;

    @NwDataField(key ="IsWorkField", type = TEXT)
    private Boolean isWorkField;

    @NwDataField(key = "AvailableForLookup", nullable = true, type = TRUEFALSE)
    private Boolean availableForLookup;

    /**
     * Wire form of tableLookupFields: one sub-document per lookup field, keyed by its data item
     * name.
     */
    @NwDataField(key = "TableLookupFields")
    private Document tlFieldsDoc;

    @NwDataField(key = "ApplicationDetails", nullable = true)
    private Document applicationDetailsDoc;
    /**
     * Not annotated, so it reaches serialized output only through applicationDetailsDoc as set by
     * pres; formattingDetails and auditDetails are paired with their documents the same way.
     */
    private DescribeFieldApplicationDetails applicationDetails;

    @NwDataField(key = "FormattingDetails", nullable = true)
    private Document formattingDetailsDoc;
    private DescribeFieldFormattingDetails formattingDetails;

    @NwDataField(key = "AuditDetails", nullable = true)
    private Document auditDetailsDoc;
    private DescribeFieldAuditDetails auditDetails;

    /**
     * Typed form of tlFieldsDoc; the getter exposes it read-only, and addTableLookupField is the
     * only method here that adds entries.
     */
    private Map<String, TableFieldDescription> tableLookupFields = new HashMap<>();

    public enum ListLookupTpe { SINGLE, MULTIPLE }

    public TableFieldDescription() {
        //Needed by NwData
    }

    @NwDataPostDeserialization
    public void postDes() {
        if (tlFieldsDoc != null) {
            // Starts a fresh map so the result holds only entries from tlFieldsDoc; each value is
            // cast to a Document and converted back into a TableFieldDescription.
            tableLookupFields = new HashMap<>();
            for (final Map.Entry<String, Object> entry : tlFieldsDoc.entrySet()) {
                final Object val = entry.getValue();
                try {
                    tableLookupFields.put(entry.getKey(),
                            NwDataUtils.documentToObject(TableFieldDescription.class, (Document) val));
                } catch (NwException e) {
                    //Documents that cannot be parsed are skipped
                }
            }
        }
        // On a conversion failure the typed object keeps its prior value, which is null unless it
        // was set earlier; the same holds for the two blocks below.
        if (applicationDetailsDoc != null) {
            try {
                applicationDetails =
                        NwDataUtils.documentToObject(DescribeFieldApplicationDetails.class, applicationDetailsDoc);
            } catch (NwException e) {
                //Documents that cannot be parsed are skipped
            }
        }
        if (formattingDetailsDoc != null) {
            try {
                formattingDetails =
                        NwDataUtils.documentToObject(DescribeFieldFormattingDetails.class, formattingDetailsDoc);
            } catch (NwException e) {
                //Documents that cannot be parsed are skipped
            }
        }
        if (auditDetailsDoc != null) {
            try {
                auditDetails = NwDataUtils.documentToObject(DescribeFieldAuditDetails.class, auditDetailsDoc);
            } catch (NwException e) {
                //Documents that cannot be parsed are skipped
            }
        }
    }

    @NwDataPreSerialization
    public void pres() {
        // When the map is empty, tlFieldsDoc is not rebuilt and keeps whatever value it already
        // had.
        if (!tableLookupFields.isEmpty()) {
            tlFieldsDoc = new Document();
            for (final Map.Entry<String, TableFieldDescription> entry : tableLookupFields.entrySet()) {
                tlFieldsDoc.put(entry.getKey(), entry.getValue().toDocument());
            }
        }
        if (applicationDetails != null) {
            applicationDetailsDoc = applicationDetails.toDocument();
            // An empty nested document is stored as null, so a details object with nothing set
            // ends up the same as having no details; formatting and audit details follow the same
            // rule.
            if (applicationDetailsDoc.isEmpty()) applicationDetailsDoc = null;
        }
        if (formattingDetails != null) {
            formattingDetailsDoc = formattingDetails.toDocument();
            if (formattingDetailsDoc.isEmpty()) formattingDetailsDoc = null;
        }
        if (auditDetails != null) {
            auditDetailsDoc = auditDetails.toDocument();
            if (auditDetailsDoc.isEmpty()) auditDetailsDoc = null;
        }
    }

    /**
     * Serialization failures are logged with the table and data item names and rethrown as
     * TABLE_FIELD_DESC_SERIALIZATION_FAILED with the cause attached.
     */
    Document toDocument() {
        try {
            return NwDataUtils.objectToDocument(this);
        } catch (NwSysDataUtilsException ex) {
            NwServerLogger.info(() -> "About to throw" +
                    NwMetadataRuntimeException.ErrorCode.TABLE_FIELD_DESC_SERIALIZATION_FAILED.name() +
                    " for table: " + tableName +
                    " and DataItem [" + dataItemName + "]", ex);
            throw new NwMetadataRuntimeException(ex,
                    NwMetadataRuntimeException.ErrorCode.TABLE_FIELD_DESC_SERIALIZATION_FAILED, tableName, dataItemName);
        }
    }

    /**
     * Only dataItemName must be non-null; the other values are stored as given, and optional parts
     * are added later through the setters.
     */
    TableFieldDescription(@NonNull String dataItemName, String shortLabel, String label, DataItemType dataItemType, Boolean required, String tableName) {
        Objects.requireNonNull(dataItemName, "DataItemName cannot be empty");
        this.dataItemName = dataItemName;
        this.shortLabel = shortLabel;
        this.label = label;
        this.dataItemType = dataItemType;
        this.required = required;
        this.tableName = tableName;
    }
    
    public void setRequired(Boolean required) {
        this.required = required;
    }

    public void setRelatedTable(String relatedTable) {
        this.relatedTable = relatedTable;
    }

    public void setIsDuration(Boolean isDuration) {
        // The argument is unboxed, so it must not be null. False is stored as null, so the field
        // is set only when true; for example, setIsDuration(false) leaves it null.
        this.isDuration = isDuration ? true : null;
    }

    /**
     * A name with text sets the type from the flag; for example, a name with isMultipleLookup true
     * gives MULTIPLE. A null or empty name clears both the name and the type together.
     */
    public void setListLookupProperties(@Nullable String listLookupName, boolean isMultipleLookup) {
        if (StringUtils.isNotEmpty(listLookupName)) {
            this.listLookupName = listLookupName;
            listLookupType = isMultipleLookup ? ListLookupTpe.MULTIPLE : ListLookupTpe.SINGLE;
        } else {
            this.listLookupName = null;
            this.listLookupType = null;
        }
    }

    public void setDynamicListLookup(String dynamicListLookup) {
        this.dynamicListLookup = dynamicListLookup;
    }

    public void setWorkField(Boolean workField) {
        isWorkField = workField;
    }

    public void setApplicationDetails(DescribeFieldApplicationDetails applicationDetails) {
        this.applicationDetails = applicationDetails;
    }

    public void setFormattingDetails(DescribeFieldFormattingDetails formattingDetails) {
        this.formattingDetails = formattingDetails;
    }

    public void setAuditDetails(DescribeFieldAuditDetails auditDetails) {
        this.auditDetails = auditDetails;
    }

    public void setAvailableForLookup(Boolean availableForLookup) {
        // Same rule as setIsDuration: the argument must not be null because it is unboxed, and
        // false is stored as null.
        this.availableForLookup = availableForLookup ? true : null;
    }

    public void setMultiSegmentName(String multiSegmentName) {
        this.multiSegmentName = multiSegmentName;
    }

    public DataItemType getDataItemType() {
        return dataItemType;
    }

    public String getDataItemName() {
        return dataItemName;
    }

    public String getTableName() {
        return tableName;
    }

    public ListLookupTpe getListLookupType() {
        return listLookupType;
    }

    public String getListLookupName() {
        return listLookupName;
    }

    public String getDynamicListLookup() {
        return dynamicListLookup;
    }

    public String getMultiSegmentName() {
        return multiSegmentName;
    }

    public DescribeFieldApplicationDetails getApplicationDetails() {
        return applicationDetails;
    }

    public DescribeFieldFormattingDetails getFormattingDetails() {
        return formattingDetails;
    }

    public String getLabel() {
        return label;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    public Document getApplicationDetailsDoc() {
        // Returns a fresh copy made through a JSON round trip, so changes to the result do not
        // touch the stored document. applicationDetailsDoc must already be filled by
        // deserialization or pres, because it is dereferenced here.
        return Document.parse(applicationDetailsDoc.toJson());
    }

    public Map<String, TableFieldDescription> getTableLookupFields() {
        // Read-only view over the live map, so later additions are visible to anyone holding the
        // view.
        return Collections.unmodifiableMap(tableLookupFields);
    }

    void addTableLookupField(TableFieldDescription tlFieldDesc) {
        // Keyed by the field's data item name, so adding a second field with the same name
        // replaces the first.
        tableLookupFields.put(tlFieldDesc.getDataItemName(), tlFieldDesc);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TableFieldDescription otherDesc = (TableFieldDescription) o;

        // Only the table name and data item name are compared, matching hashCode, so descriptions
        // with different labels but the same table and item are equal.
        return isEqual(this, otherDesc.getTableName(), otherDesc.getDataItemName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, dataItemName);
    }

    static boolean isEqual(final TableFieldDescription fieldDesc, final String otherTableName, final String otherDataItemName) {
        // StringUtils.equals handles null: two null table names count as equal, while a null
        // against a value does not. Callers can compare a description to a name pair without
        // building a second description.
        return StringUtils.equals(fieldDesc.tableName, otherTableName) &&
                StringUtils.equals(fieldDesc.dataItemName, otherDataItemName);
    }
}
