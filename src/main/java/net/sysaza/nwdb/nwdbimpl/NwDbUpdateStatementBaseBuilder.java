package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NateQuerySupport;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * A builder of an NwDbUpdateStatement.
 */
public abstract class NwDbUpdateStatementBaseBuilder {

   protected final NwContext nwCtx;

   private final CloudDatabases cloudDb;
   private final Document updateDoc;
   private final Map.Entry<String, BdmType> tableEntry;
   private String auditNwDiff;
   private Document filterCriteria;
   private List<String> removeFields;
   private Document copyFields;
   /**
    * Patch mode is the default; NW_DATA is replaced only if a caller turns it off.
    */
   private boolean patchMode = true;
   private boolean preserveLastModifiedUser = false;
   private boolean preserveLastModifiedDate = false;
   private boolean skipTenancy = false;
   private boolean skipNateProcessing = false;
   private NwDbFieldBuilder fieldBuilder;
   /**
    * Left null means build() fetches a Nate id, unless Nate processing is skipped.
    */
   private String nateId;
   private NateRecordType.NateRecordTypeId recordTypeId;


   /**
    * Builder constructor.
    *
    * @param nwCtx -- request context.
    * @param cloudDb -- the zone to run this statement on.
    * @param tableEntry -- the table to update.
    * @param updateDoc -- the document to update.
    */
   protected NwDbUpdateStatementBaseBuilder(final NwContext nwCtx, final CloudDatabases cloudDb,
         final Map.Entry<String, BdmType> tableEntry, final Document updateDoc) {
      Objects.requireNonNull(nwCtx, "Error : nwCtx is null in NwDbUpdateStatementBaseBuilder!");
      Objects.requireNonNull(tableEntry, "Error : tableEntry is null in NwDbUpdateStatementBaseBuilder");
      Objects.requireNonNull(updateDoc, "Error : updateDoc is null in NwDbUpdateStatementBaseBuilder!");
      Objects.requireNonNull(cloudDb, "Error : cloudDb is null in NwDbUpdateStatementBaseBuilder!");
      this.nwCtx = nwCtx;
      this.tableEntry = tableEntry;
      this.updateDoc = updateDoc;
      this.cloudDb = cloudDb;
   }


   /**
    * @param filterCriteria a filter criteria.
    * @return the builder in its current state.
    */
   protected NwDbUpdateStatementBaseBuilder setFilterCriteria(final Document filterCriteria) {
      // A null filter is rejected here, but build() still runs with a null filter when this setter
      // is never called.
      Objects.requireNonNull(filterCriteria, "Error : filterCriteria is null in setFilterCriteria!");
      this.filterCriteria = filterCriteria;
      return this;
   }


   /**
    * @param removeFields a list of fields to remove on the update.
    * @return the builder in its current state.
    */
   protected NwDbUpdateStatementBaseBuilder setRemoveFields(final List<String> removeFields) {
      this.removeFields = removeFields;
      return this;
   }


   /**
    * Sets the fields which are to be copied from one field to another.
    * Both keys and values must be alphanumeric strings.
    *
    * @param copyFields the fields to copy on the update.
    * @return the builder in its current state.
    * @throws NwException on failure to correctly build these copy fields
    */
   protected NwDbUpdateStatementBaseBuilder setCopyFields(final Document copyFields) throws NwException {
      Objects.requireNonNull(copyFields, "Error : copyFields is null in setCopyFields in NwDbUpdateStatementBaseBuilder!");
      // Each key is checked along with its value; the first failure throws and leaves the previous
      // copyFields in place.
      final Set<String> fields = copyFields.getDocumentAsMap().keySet();
      for (final String field : fields) {
         // A non-string value, including null, is reported with its key since it has no text to
         // show.
         if (!(copyFields.get(field) instanceof String)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.INCORRECTLY_FORMATTED_COPY_FIELD, field);
         }
         // Values and keys must both be alphanumeric; an empty string fails this check.
         if (!StringUtils.isAlphanumeric((String) copyFields.get(field))) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.NON_ALPHANUMERIC_COPY_FIELD, (String) copyFields.get(field));
         }
         if (!StringUtils.isAlphanumeric(field)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.NON_ALPHANUMERIC_COPY_FIELD, field);
         }
      }

      this.copyFields = copyFields;
      return this;
   }


   /**
    * @param patchMode true = NW_DATA is patched, or replaced otherwise.
    * @return the builder in its current state.
    */
   protected NwDbUpdateStatementBaseBuilder setPatchMode(final boolean patchMode) {
      this.patchMode = patchMode;
      return this;
   }


   /**
    * @param preserve true = preserve the nwLastModifiedByUser, nwLastModifiedDate.
    * @return the builder in its current state.
    */
   protected NwDbUpdateStatementBaseBuilder setPreserveLastModifiedInfo(final boolean preserve) {
      // Sets both flags at once; a later call to either single setter overrides just that flag.
      preserveLastModifiedUser = preserve;
      preserveLastModifiedDate = preserve;
      return this;
   }


   /**
    * @param preserve true = preserve the nwLastModifiedByUser.
    * @return the builder in its current state.
    */
   protected NwDbUpdateStatementBaseBuilder setPreserveLastModifiedUser(final boolean preserve) {
      preserveLastModifiedUser = preserve;
      return this;
   }


   /**
    * @param preserve true = preserve the nwLastModifiedDate.
    * @return the builder in its current state.
    */
   protected NwDbUpdateStatementBaseBuilder setPreserveLastModifiedDate(final boolean preserve) {
      preserveLastModifiedDate = preserve;
      return this;
   }


   /**
    * @param skipTenancy true = skip tenancy handling for this statement.
    * @return the builder in its current state.
    */
   protected NwDbUpdateStatementBaseBuilder setSkipTenancy(final boolean skipTenancy) {
      this.skipTenancy = skipTenancy;
      return this;
   }


   /**
    * @param skipNateProcessing true = do not fetch a Nate id.
    * @return the builder in its current state.
    */
   protected NwDbUpdateStatementBaseBuilder setSkipNateProcessing(final boolean skipNateProcessing) {
      this.skipNateProcessing = skipNateProcessing;
      return this;
   }


   /**
    * @param fieldBuilder a NwDbFieldBuilder used to build the filter fields.
    * @return the builder in its current state.
    */
   protected NwDbUpdateStatementBaseBuilder setFieldBuilder(final NwDbFieldBuilder fieldBuilder) {
      Objects.requireNonNull(fieldBuilder, "Error : fieldBuilder is null in setFieldBuilder!");
      // The field builder is required for filter parsing in build(); subclasses must set it before
      // calling build().
      this.fieldBuilder = fieldBuilder;
      return this;
   }

   /**
    * @param nateId the nate id to be used
    * @return the builder in its current state
    */
   protected NwDbUpdateStatementBaseBuilder setNateId(final String nateId) {
      this.nateId = nateId;
      return this;
   }

   /**
    * Sets the diff of the audit record from the nwData diff.
    * @param auditNwDiff the passed diff string
    * @return the builder in its current state.
    */
   public NwDbUpdateStatementBaseBuilder setAuditNwDiff(String auditNwDiff) {
      this.auditNwDiff = auditNwDiff;
      return this;
   }

   /**
    * Sets the NateRecordTypeId passed on to the statement.
    * @param recordTypeId the passed recordTypeId
    * @return the builder in its current state.
    */
   public NwDbUpdateStatementBaseBuilder setNateRecordTypeId(NateRecordType.NateRecordTypeId recordTypeId) {
      this.recordTypeId = recordTypeId;
      return this;
   }

    /**
     * Construct the statement.
     *
     * @return a new object or throws if invalid.
     * @throws NwException on failure to get make the UpdateStatement
     */
    protected NwDbUpdateStatement build() throws NwException {
      // get schema using the BdmType of the table
      String schema = SchemaFinder.getSchema(cloudDb.getCloudAuthSchema(), cloudDb.getCloudSchema(), cloudDb.getDbSchema(),
            cloudDb.getCoreSchema(), cloudDb.getCloudCentral(), tableEntry.getValue());

      // get nate id if we are not skipping nate processing and none was set
      if (!skipNateProcessing && nateId == null) {
         final NateQuerySupport nateQuerySupport = NateService.getService().getNateQuerySupport(nwCtx);
         nateId = nateQuerySupport.getUpdateNateId(nwCtx);
      }

      // Tenant and last-modified user always come from the context, not the update document.
      final NwDbUpdateStatementImpl result = new NwDbUpdateStatementImpl.Builder().setTableName(tableEntry.getKey()).setSchema(schema)
            .setTenant(nwCtx.getTenant()).setNwLastModifiedByUser(nwCtx.getUser()).setNateId(nateId).setNwData(updateDoc).
                  setAuditNwDiff(auditNwDiff).setPatchMode(patchMode)
            .setPreserveLastModifiedUser(preserveLastModifiedUser).setPreserveLastModifiedDate(preserveLastModifiedDate)
            .setSkipTenancy(skipTenancy).setSkipNateProcessing(skipNateProcessing).setRemoveFields(removeFields).setCopyFields(copyFields)
            .setCloudDb(cloudDb).setRecordTypeId(recordTypeId).build();

      // apply the filter criteria to the statement
      StatementParserUtils.setUserFilter(filterCriteria, fieldBuilder, result);

      return result;
   }
}
