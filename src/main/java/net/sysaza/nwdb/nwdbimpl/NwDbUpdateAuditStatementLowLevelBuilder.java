package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This version of low level update is used for audit tables.
 */
public class NwDbUpdateAuditStatementLowLevelBuilder extends NwDbUpdateStatementLowLevelBuilder {

   /**
    * Constructor.
    * @param nwCtx -- request context.
    * @param tableEntry -- the table to update.
    * @param updateDoc -- the document to update.
    * @throws NwSysQueryException on failure to pass valid table
    */
   public NwDbUpdateAuditStatementLowLevelBuilder(final @NonNull NwContext nwCtx, final Map.@NonNull Entry<String, BdmType> tableEntry,
         final @NonNull Document updateDoc) throws NwSysQueryException {
      // Validation runs inside the super call because no statement may precede it; an invalid
      // entry fails before any field is assigned.
      super(nwCtx, validateTableName(tableEntry), updateDoc);
   }

   /**
    * Sets the nwDiff to be stored against its own field in the audit table.
    * @param nwDiff the diff string.
    * @return the build in progress, to allow for additional build customization.
    */
   public NwDbUpdateAuditStatementLowLevelBuilder setNwDiff(final String nwDiff) {
      // Returns this subtype so chained calls keep access to audit-specific setters.
      super.setAuditNwDiff(nwDiff);
      return this;
   }


   /**
    * Ensures that a table name has been specified, and that this table name ends in _audit.
    * @param tableEntry -- the entry which stores our table.
    * @return the passed version of tableName, if valid.
    * @throws NwSysQueryException if the table name does not end in _audit.
    */
   private static Map.Entry<String, BdmType> validateTableName(final Map.Entry<String, BdmType> tableEntry) throws NwSysQueryException {
      Objects.requireNonNull(tableEntry, "tableEntry is null in NwDbUpdateAuditStatementLowLevelBuilder!");
      // A null key would otherwise pass endsWith as false and surface as the audit error code
      // instead of a null-pointer error.
      Objects.requireNonNull(tableEntry.getKey(), "table is null in NwDbUpdateAuditStatementLowLevelBuilder!");
      Objects.requireNonNull(tableEntry.getValue(), "bdmType is null in NwDbUpdateAuditStatementLowLevelBuilder!");

      // ensure that this update statement is for an audit table
      if (!StringUtils.endsWith(tableEntry.getKey(), "_audit")) {
         throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_TABLE_FOR_AUDIT_UPDATE_BUILDER);
      }

      // The same entry instance is passed on unchanged.
      return tableEntry;
   }
}
