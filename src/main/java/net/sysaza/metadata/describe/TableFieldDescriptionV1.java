package net.sysaza.metadata.describe;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Describes a DataItem (a field) of a Table
 */
@Schema(
    implementation = TableFieldDescriptionV1.class,
    example = "{\"DataItemName\": \"MyDataItem\",\"ShortLabel\": \"My Data Item\","
      + "\"DataItemType\": \"Text\",\"Required\": true,\"TableName\": \"DataItems\","
      + "\"TableLookupFields\": {}"
      + "\"AvailableForLookup\": true}"
)
@NwDataEnabled
public class TableFieldDescriptionV1 {

  @NwDataField(key = "DataItemName", required = true)
  private String dataItemName;

  @NwDataField(key = "Label", required = true)
  private String label;

  @NwDataField(key = "ShortLabel", required = true)
  private String shortLabel;

  @NwDataField(key = "DataItemType", required = true)
  private DataItemType dataItemType;

  @NwDataField(key = "Required", nullable = true, type = NwDataFieldType.TRUEFALSE)
  private Boolean required;

  @NwDataField(key = "TableName", required = true)
  private String tableName;

  @NwDataField(key = "ListLookupName", nullable = true)
  private String listLookupName;

  @NwDataField(key = "IsMultiSelectListLookup", type = NwDataFieldType.TRUEFALSE)
  private Boolean isMultiSelectListLookup;

  @NwDataField(key = "IsWorkField", type = NwDataFieldType.TRUEFALSE)
  private Boolean isWorkField;

  @NwDataField(key = "AvailableForLookup", nullable = true, type = NwDataFieldType.TRUEFALSE)
  private Boolean availableForLookup;

  @NwDataField(key = "CompositeFields")
  private Document compositeFieldsDoc;

  private Map<String, CompositeField> compositeFields;

  @NwDataField(key = "TableLookupFields")
  private Document tlFieldsDoc;

  private Map<String, TableFieldDescriptionV1> tableLookupFields;

  // No-arg constructor is required for deserialization
  public TableFieldDescriptionV1() {
  }

  @NwDataPostDeserialization
  public void postDes() {

    // When the document is absent the map keeps whatever it held before, possibly null; callers of
    // getTableLookupFields must allow for null.
    if (tlFieldsDoc != null) {
      tableLookupFields = new HashMap<>();
      // Entries that fail to convert are dropped silently, so the map may hold fewer keys than the
      // stored document.
      for (Map.Entry<String, Object> entry : tlFieldsDoc.entrySet()) {
        Object val = entry.getValue();
        try {
          // Each entry value is cast to Document; a non-Document value throws ClassCastException,
          // which the NwException catch does not swallow.
          tableLookupFields.put(entry.getKey(), NwDataUtils.documentToObject(TableFieldDescriptionV1.class, (Document) val));
        } catch (NwException e) {
            // Eat the exception. Just not putting into map is acceptable.
        }
      }
    }

    if (compositeFieldsDoc != null) {
      compositeFields = new HashMap<>();
      for (Map.Entry<String, Object> entry : compositeFieldsDoc.entrySet()) {
        Object val = entry.getValue();
        try {
          // Converts as CompositeFieldDescription while the map is typed by CompositeField, so the
          // put compiles only if that class is a CompositeField.
          compositeFields.put(entry.getKey(), NwDataUtils.documentToObject(CompositeFieldDescription.class, (Document) val));
        } catch (NwException e) {
            // Eat the exception. Just not putting into map is acceptable.
        }
      }
    }
  }


  @NwDataPreSerialization
  public void pres() {

    // Rebuilds the stored document from the map on every serialization, so entries added through
    // addTableLookupField reach the output. When the map is null the old document, if any, is left
    // as is.
    if (tableLookupFields != null) {
      tlFieldsDoc = new Document();
      for (Map.Entry<String, TableFieldDescriptionV1> entry : tableLookupFields.entrySet()) {
        // Nested descriptions are serialized recursively; a failure there escapes as
        // NwMetadataRuntimeException and aborts the whole serialization.
        tlFieldsDoc.put(entry.getKey(), entry.getValue().toDocument());
      }
    }
    if (compositeFields != null) {
      compositeFieldsDoc = new Document();
      for (Map.Entry<String, CompositeField> entry : compositeFields.entrySet()) {
        compositeFieldsDoc.put(entry.getKey(), entry.getValue().toDocument());
      }
    }
  }

  /**
   * Returns a document representing an instance of this class.
   *
   * @return a document representing an instance of this class.
   */
  private Document toDocument() {
    try {
      // Wraps the checked serialization failure in a runtime exception so pres, which declares no
      // exceptions, can propagate it, naming the table and DataItem.
      return NwDataUtils.objectToDocument(this);
    }
    catch (NwSysDataUtilsException ex) {
      NwServerLogger.info(() -> "About to throw" + NwMetadataRuntimeException.ErrorCode.TABLE_FIELD_DESC_SERIALIZATION_FAILED.name() + " for table: " + tableName + " and DataItem [" + dataItemName + "]", ex);
      throw new NwMetadataRuntimeException(ex, NwMetadataRuntimeException.ErrorCode.TABLE_FIELD_DESC_SERIALIZATION_FAILED, tableName, dataItemName);
    }
  }

  /**
   * Full-arg constructor
   *
   * @param dataItemName
   * @param shortLabel
   * @param label
   * @param dataItemType
   * @param required
   * @param tableName
   * @param listLookupName
   */
  TableFieldDescriptionV1(String dataItemName, String shortLabel, String label,
      DataItemType dataItemType, Boolean required, String tableName,
                          @Nullable String listLookupName) {
    this.dataItemName = dataItemName;
    this.shortLabel = shortLabel;
    this.label = label;
    this.dataItemType = dataItemType;
    this.required = required;
    this.tableName = tableName;
    this.listLookupName = listLookupName;
  }


  public Boolean getMultiSelectListLookup() {
    return isMultiSelectListLookup;
  }

  /**
   * Return the DataItem Name (the field name)
   *
   * @return the DataItem Name
   */
  public String getDataItemName() {
    return dataItemName;
  }

  public String getLabel() {
    return label;
  }
  /**
   * Return the Short Label
   *
   * @return the Short Label
   */
  public String getShortLabel() {
    return shortLabel;
  }

  /**
   * Return the DataItem Type
   *
   * @return the DataItem Type
   */
  public DataItemType getDataItemType() {
    return dataItemType;
  }

  /**
   * Is this field required
   *
   * @return true - required, false - not required
   */
  public Boolean isRequired() {
    return required;
  }

  /**
   * Return the name of the table
   *
   * @return the name of the table
   */
  public String getTableName() {
    return tableName;
  }

  /**
   * Get the List Lookup name
   *
   * @return the List Lookup name
   */
  public String getListLookupName() {
    return listLookupName;
  }
  /**
   * Returns the flag that tells if this field is available for being used as a lookup value.
   * If null or false is returned the value is not available for lookup,
   * otherwise the value is available for lookup.
   *
   * @return the flag that tells if this field is available for being used as a lookup value.
   */
  public Boolean isAvailableForLookup() {
    return availableForLookup;
  }

  /**
   * Tells the caller if this field is marked as a work field.
   *
   * @return true or null
   */
  public Boolean isWorkField() {
    return isWorkField;
  }

  public void setMultiSelectListLookup(boolean multiSelectListLookup) {
    // False is stored as null rather than Boolean.FALSE, so the getter returns TRUE or null, never
    // FALSE.
    isMultiSelectListLookup = multiSelectListLookup ? Boolean.TRUE : null;
  }

  public void setWorkField(boolean workField) {
    isWorkField = workField ? Boolean.TRUE : null;
  }
  /**
   * Sets the flag that tells if this field is available for being used as a lookup value.
   *
   * @param availableForLookup The flag that tells if this field is available for being used as a lookup value.
   * @return this instance
   */
  public TableFieldDescriptionV1 setAvailableForLookup(boolean availableForLookup) {
    // Passing false never clears a value that was set earlier; the flag can only be turned on
    // here.
    if (availableForLookup) {
      this.availableForLookup = true;
    }
    return this;
  }

  /**
   *
   * @return composite field descriptions mapped by their names
   */
  public @Nullable Map<String, CompositeField> getCompositeFields() {
    return compositeFields;
  }

  /**
   * @return table lookup field descriptions mapped by their names
   */
  public @Nullable Map<String, TableFieldDescriptionV1> getTableLookupFields() {
    return tableLookupFields;
  }

  /**
   * Add the field description to the map using the field name as the key.
   * @param compositeFieldDesc the field description to add. Must not be null.
   */
  void addCompositeField(@NonNull CompositeField compositeFieldDesc) {
    if (compositeFields == null) {
      compositeFields = new HashMap<>();
    }
    // Keyed by field name; a second field with the same name replaces the first.
    compositeFields.put(compositeFieldDesc.getFieldName(), compositeFieldDesc);
  }


  void addTableLookupField(TableFieldDescriptionV1 tlFieldDesc) {
    if (tableLookupFields == null) {
      tableLookupFields = new HashMap<>();
    }
    // Keyed by DataItem name; a duplicate name replaces the earlier entry.
    tableLookupFields.put(tlFieldDesc.getDataItemName(), tlFieldDesc);
  }

  @Override
  public boolean equals(final Object other) {

    if (this == other) {
      return true;
    }

    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    final TableFieldDescriptionV1 otherDesc = (TableFieldDescriptionV1) other;

    // Identity is only table name plus DataItem name; labels, type and nested maps are ignored,
    // matching hashCode.
    return isEqual(this, otherDesc.getTableName(), otherDesc.getDataItemName());
  }

  @Override
  public int hashCode() {
    return Objects.hash(tableName, dataItemName);
  }

  static boolean isEqual(final TableFieldDescriptionV1 fieldDesc,
      final String otherTableName,
      final String otherDataItemName) {
    // StringUtils.equals treats two nulls as equal, so descriptions with null names compare equal.
    return StringUtils.equals(fieldDesc.tableName, otherTableName) &&
        StringUtils.equals(fieldDesc.dataItemName, otherDataItemName);
  }
}
