/*
 * Filters a lookup by a system value rather than a record field. Only the user directory id source
 * is handled, and every other source passes unconditionally. For that source, pass takes the
 * directory id from the context and compares the destination field either with the id itself or,
 * when a related field is named, with that field's value on the directory record. That value is
 * resolved through the Directory data items, and the lookup record is tested through a
 * TypedConstantCondition built for the destination field.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.directoryconfig.DirectoryUtils;
import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SystemFieldCondition implements Condition {
   private final ValueAndValueRelated sourceValue;
   private final ValueAndValueRelated destinationValue;
   private final String filterPrefix;

   public SystemFieldCondition(final ValueAndValueRelated sourceValue,
                               final ValueAndValueRelated destinationValues,
                               final String filterPrefix) {
      this.sourceValue = sourceValue;
      this.destinationValue = destinationValues;
      this.filterPrefix = filterPrefix;
   }

   @Override
   public @NonNull ConditionResult pass(
           @NonNull final NwContext nwCtx,
           @NonNull final String table,
           @NonNull final String bdmReference,
           @NonNull final Document dependentRecord,
           @NonNull final Document actualRecord) throws NwException {

      switch(sourceValue.getValue()){
         case "nwsvuserdirectoryid":
            TypedConstantCondition typedCondition = processUserDirIdSystemField(nwCtx, table);
            // A null result means the directory field was null-like, which puts no restriction on
            // the lookup.
            if (typedCondition == null) {
               return new ConditionResult(true, "null", "null");
            }
            return typedCondition.pass(actualRecord);
         default:
            // Any other system field imposes no filter and reports null on both sides.
            return new ConditionResult(true, null, null);
      }
   }

   private @Nullable
   TypedConstantCondition processUserDirIdSystemField(@NonNull final NwContext nwCtx, String table) throws NwException {
      String dirId = getDirectoryId(nwCtx);
      // A context without a directory id cannot be filtered and fails with
      // MISSING_DIRECTORY_RECORD.
      if (StringUtils.isEmpty(dirId)) {
         throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.MISSING_DIRECTORY_RECORD);
      }
      // With no related field named, the directory id string itself is the constant.
      if (StringUtils.isEmpty(this.sourceValue.getValueRelated())){
         return TypedConstantCondition.buildTypedConstantCondition(this.destinationValue, dirId);
      }
      try {
         Document directoryRecord = DirectoryUtils.getDirectoryRecordFromNwId(nwCtx, dirId);
         if (directoryRecord == null) {
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.MISSING_DIRECTORY_RECORD, dirId);
         }
         BdmProcessor directoryBdm = BdmProcessor.createBdmProcessor(nwCtx, "Directory");
         DataDictBuilder ddItem = directoryBdm.getDataItem(this.sourceValue.getValueRelated());
         if (ddItem == null) {
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.FIELD_DOES_NOT_EXIST_ON_TABLE, "Directory", this.sourceValue.getValueRelated());
         }
         // The Directory data item is stored on the shared sourceValue before the primary lookup
         // field and type are derived from it.
         this.sourceValue.setDdFieldRelated(ddItem);
         FilteredTableLookupCondition.setPrimaryFieldAndFieldType(nwCtx, this.sourceValue);
         Object value = Condition.getValue(sourceValue.determineFieldNameToUseInFilterComparison(), this.sourceValue.getPrimaryLookupField(), directoryRecord);
         if(TypedConstantCondition.isNullValue(value)) return null;
         return TypedConstantCondition.buildTypedConstantCondition(this.destinationValue, value);
      } catch (NwException ex) {
         throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.MISSING_DIRECTORY_RECORD, dirId);
      }
   }

   @Override
   public boolean shouldProcess(Document dependentRecord) {
      // No dependent record field is involved, so every record is processed.
      return true;
   }

   @Override
   public ValueAndValueRelated getDestinationField() {
      return destinationValue;
   }

   @Override
   public String filterPrefix() {
      return filterPrefix;
   }

   /**
    * Returns the directory id held by the context, which processUserDirIdSystemField requires to
    * be non-empty.
    */
   String getDirectoryId(NwContext nwCtx) {
      return nwCtx.getDirNwId();
   }

   @Override
   public String toString() {
      return "User director id = " + destinationValue;
   }
}
