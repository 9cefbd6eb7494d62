/*
 * Holds a field name and an optional related field name, resolves their data dictionary entries,
 * and picks which field a filter compares against. setDdFields looks the first name up on the
 * given table. When a related name is present, it looks that name up on the table that the first
 * field's entry references, and it throws rather than leaving a missing entry null. A type-ahead
 * field and its entry are set separately through setters and take precedence over both names.
 * Equality and hashing use only the two names, so instances that differ in resolved entries or
 * type-ahead settings still compare equal.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;
import net.sysaza.dataaccess.exceptions.NwSysBdmException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a field value and optional related field value. 
 *
 */
public class ValueAndValueRelated {
   /**
    * Field name read from the record; fixed at construction.
    */
   private final String value;
   /**
    * May be null or empty, and then every lookup and name choice falls back to value.
    */
   private final String valueRelated;
   
   /**
    * When non-empty, it overrides both value and valueRelated in the filter name and the primary
    * entry.
    */
   private String primaryTypeAheadField;
   /**
    * Stays null until setDdFields succeeds.
    */
   private DataDictBuilder ddField;
   /**
    * Resolved from the referenced table, not from the table passed to setDdFields; stays null when
    * valueRelated is null.
    */
   private DataDictBuilder ddFieldRelated;
   /**
    * Only set by its setter; getPrimaryDdField returns it even if it was never set, as long as
    * primaryTypeAheadField is non-empty.
    */
   private DataDictBuilder ddPrimaryTypeAheadField;
   private String primaryLookupField;
   private NwDataFieldType fieldType;

   /**
    * @param value - field name to be retrieved from record
    * @param valueRelated - related field name to be retrieved from record
    */
   public ValueAndValueRelated(@NonNull String value, @Nullable String valueRelated) {
      super();
      this.value = value;
      this.valueRelated = valueRelated;
   }
   
   /**
    * Must run before getDdField, getDdFieldRelated or getPrimaryDdField return entries. For value
    * "a" and valueRelated "b", "a" is resolved on table, then "b" on the table named by a's BDM
    * reference. A missing table raises BDM_BUILD_FAILED and a missing field raises
    * FIELD_DOES_NOT_EXIST_ON_TABLE.
    */
   public void setDdFields(NwContext nwCtx, String table) throws NwException {
      BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
      if (bdm != null) {
         ddField = bdm.getDataItem(value);
         if (ddField != null) {
            if (valueRelated != null) {
               // The related field lives on the table that the primary field references, so its
               // entry must be found there.
               BdmProcessor tluBdm = BdmProcessor.createBdmProcessor(nwCtx, ddField.getBdmReference());
               if (tluBdm == null) {
                  throw new NwSysBdmException(NwSysBdmException.ErrorCode.BDM_BUILD_FAILED, ddField.getBdmReference());
               }
               ddFieldRelated = tluBdm.getDataItem(valueRelated);
               if (ddFieldRelated == null) {
                  throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.FIELD_DOES_NOT_EXIST_ON_TABLE, 
                        ddField.getBdmReference(),
                        valueRelated);
               }
            }
         } else {
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.FIELD_DOES_NOT_EXIST_ON_TABLE, 
                  table,
                  value);   
         }  
      } else {
         throw new NwSysBdmException(NwSysBdmException.ErrorCode.BDM_BUILD_FAILED, table);
      }
   }
   
   /**
    * Uses the same precedence as determineFieldNameToUseInFilterComparison, so the returned entry
    * matches the field name chosen for the filter. Empty strings fall through just as null does.
    */
   public DataDictBuilder getPrimaryDdField() {
      if (!StringUtils.isEmpty(primaryTypeAheadField)) {
         return ddPrimaryTypeAheadField;
      } else if (!StringUtils.isEmpty(valueRelated)){
         return ddFieldRelated;
      } else return ddField;
   }

   /**
    * @return The field name to use in filter comparison condition: primaryTypeAheadField <> valueRelated <> value
    */
   public String determineFieldNameToUseInFilterComparison() {
      // Example: a type-ahead of "" with valueRelated "b" and value "a" returns "b"; with
      // valueRelated also empty it returns "a".
      if (StringUtils.isNotEmpty(primaryTypeAheadField)) {
         return primaryTypeAheadField;
      } else if (StringUtils.isNotEmpty(valueRelated)) {
         return valueRelated;
      } else return value;
   }

   public String getPrimaryTypeAheadField() {
      return primaryTypeAheadField;
   }

   public void setPrimaryTypeAheadField(String primaryTypeAheadField) {
      this.primaryTypeAheadField = primaryTypeAheadField;
   }

   public void setDdPrimaryTypeAheadField(DataDictBuilder ddPrimaryTypeAheadField) {
      this.ddPrimaryTypeAheadField = ddPrimaryTypeAheadField;
   }

   /**
    * Compares only value and valueRelated; resolved entries, the type-ahead field, the lookup
    * field and the field type are ignored.
    */
   @Override
   public boolean equals(Object other) {
      if (this == other) return true;
      if (other == null || getClass() != other.getClass()) return false;
      ValueAndValueRelated compareObject = (ValueAndValueRelated)other;
      return StringUtils.equals(value, compareObject.getValue())
            && StringUtils.equals(valueRelated, compareObject.getValueRelated());
   }

   @Override
   public int hashCode() {
      // Built from the same two names as equals, so equal objects hash alike.
      return Objects.hash(value, valueRelated);
   }

   public String getValue() {
      return value;
   }
   
   public String getValueRelated() {
      return valueRelated;
   }

   public DataDictBuilder getDdField() {
      return ddField;
   }

   public DataDictBuilder getDdFieldRelated() {
      return ddFieldRelated;
   }

   public String getPrimaryLookupField() {
      return primaryLookupField;
   }

   public NwDataFieldType getFieldType() {
      return fieldType;
   }   
   
   public void setPrimaryLookupField(String primaryLookupField) {
      this.primaryLookupField = primaryLookupField;
   }

   public void setFieldType(NwDataFieldType type) {
      this.fieldType = type;
   }
   
   /**
    * Replaces whatever setDdFields resolved for the related field.
    */
   public void setDdFieldRelated(DataDictBuilder ddItem) {
      this.ddFieldRelated = ddItem;
   }

   @Override
   public String toString() {
      // Example: value "a" and valueRelated "b" give "a_b"; a null or empty related name gives
      // "a".
      return StringUtils.isEmpty(valueRelated) ? value: value + '_' + valueRelated;
   }

}
