package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Interface that defines the operations for dealing with Globalization mutation
 * operations for various types of operations
 * - Regular Insert
 * - Copy
 * - Update
 */
interface GlobalizationMutationOperation
{
   /**
    * Processing to be done on the builder object before starting any mutations
    */
   void buildPreMutateDataDoc(Document dataDoc);

   /**
    * Any processing steps to be done after any triggers on Create+
    * 
    * @param dataDoc
    * @param tableBdm
    * @throws NwException
    */
   void buildPreTriggerMutateDataDoc(Document dataDoc, BdmProcessor tableBdm) throws NwException;

   /**
    * Processing steps to do after data doc build up is done
    * 
    * @param dataDoc
    * @throws NwException
    */
   void buildPostMutateDataDoc(Document dataDoc) throws NwException;

   /**
    * Process the mutation on the translation table
    * 
    * @param nwCtx
    * @param dataDoc
    * @param tableBdm
    * @param nwId
    * @throws NwException
    */
   void executeTranslationTableMutation(NwContext nwCtx, Document dataDoc, BdmProcessor tableBdm, Collection<String> nwId) throws NwException;

   /**
    * Static factory method to return a globalization mutation operation for
    * LIVE or template processing
    * 
    * @param nwCtx
    * @param nwId
    * @param dataDoc
    * @param tableBdm
    * @param nateRecord
    * @param isTemplateMode
    * @throws NwException
    */
   public static GlobalizationMutationOperation buildGlobalizationMutationOperationLive(NwContext nwCtx, String nwId, Document dataDoc, BdmProcessor tableBdm, NateRecord nateRecord, boolean isTemplateMode)
         throws NwException
   {
      // Stays null unless a commit is in progress, which sends the call to the direct-to-live
      // operation below.
      NateContainerImpl container = null;
      // check if commit operation in progress with a NATE containing this record
      if (NateContainerImpl.isCommitInProgress(nwCtx))
      {
         container = NateContainerImpl.getContainer(nwCtx);
      }

      // if NATE operation for this nwId exists return that operation
      if (container != null && container.isRecordPending(nwCtx, nateRecord))
      {
         // Uses the pending record's own data document, not the dataDoc passed in, so the
         // operation applies what the NATE holds.
         return new GlobalizationMutationApplyPendingOperation.Builder()
               .setBaseTableBdm(tableBdm)
               .setBaseTableNwId(nwId)
               .setDataDoc(nateRecord.getDataDocument())
               .setIsTemplate(isTemplateMode)
               .build(nwCtx);
      }

      // default implementation
      return new GlobalizationDirectToLiveMutationOperation.Builder()
            .setBdm(tableBdm)
            .setDataDoc(dataDoc)
            .setNwId(nwId)
            .setIsTemplate(isTemplateMode)
            .build(nwCtx);
   }

   /**
    * Static factory method to return a globalization mutation operation for NATE processing
    * 
    * @param ctx
    * @param nwId
    * @param recordData
    * @param tableBdm
    * @param isTemplate
    * @throws NwException
    */
   public static GlobalizationMutationOperation buildGlobalizationOperationNate(NwContext ctx, String nwId, Document recordData, BdmProcessor tableBdm, boolean isTemplate)
         throws NwException
   {
      return new GlobalizationNateMutationOperation.Builder()
            .setBdm(tableBdm)
            .setDataDoc(recordData)
            .setNwId(nwId)
            .setIsTemplate(isTemplate)
            .build(ctx);
   }

   /**
    * Inserts all the translation table records for the user tenant locale and
    * the user language for new records
    * 
    * @param ctx
    * @param translatableField
    * @param pendingInsert
    * @throws NwException
    */
   public static void insertTranslationTableRecords(NwContext ctx, TranslatableField translatableField, boolean pendingInsert, BdmProcessor baseTableBdm, boolean isTemplate) throws NwException
   {
      insertNonUserLanguageTranslations(ctx, translatableField, pendingInsert, baseTableBdm, isTemplate);
      // The user-language record is inserted last; on a non-pending insert it sets the field's
      // version from its last-modified date, so later inserts must not follow it.
      insertUserLanguageTranslation(ctx, translatableField, pendingInsert, baseTableBdm, isTemplate);
   }

   /**
    * Inserts non user language translation records for all supported languages
    * of this tenant with the current user's language as a source language
    * 
    * @param ctx
    * @param translatableField
    * @param pendingInsert
    * @throws NwException
    */
   private static void insertNonUserLanguageTranslations(NwContext ctx, TranslatableField translatableField, boolean pendingInsert, BdmProcessor baseTableBdm, boolean isTemplate)
         throws NwException
   {
      // PRISTINE marks a row written straight through; INSERTED marks one that also has to be
      // recorded in the NATE container.
      NateDisposition disposition = pendingInsert ? NateDisposition.INSERTED : NateDisposition.PRISTINE;
      for (String language : ctx.getTenantData().getSupportedLanguageTags())
      {
         // this is the user language branch
         if (StringUtils.equals(language, ctx.getLanguageTag())) continue;

         // The first argument is true for non-user-language rows and false for the user-language
         // row in insertUserLanguageTranslation.
         Document insertDoc = GlobalizationUtils.buildTranslationTableInsertDoc(true, translatableField, ctx.getLanguageTag(), language, disposition);
         NwDbInsertResult insertResult = GlobalizationUtils.insertRecord(ctx, insertDoc, false, baseTableBdm, isTemplate);
         if (pendingInsert)
         {
            // Every pending row is recorded under the new translation id so the container can
            // apply it at commit time.
            recordInsertOperation(ctx, disposition, insertResult.getNwId(), insertResult.getNwLastModifiedDate(), translatableField.getNewTranslationId(),
                  translatableField.getTranslationBaseTableNwId(), baseTableBdm);
         }
      }
   }

   /**
    * Inserts record for the user's language (for the master and translated
    * record)
    * 
    * @param ctx
    * @param translatableField
    * @param pendingInsert
    * @param baseTableBdm
    * @throws NwException
    */
   private static void insertUserLanguageTranslation(NwContext ctx, TranslatableField translatableField, boolean pendingInsert, BdmProcessor baseTableBdm, boolean isTemplate) throws NwException
   {
      NateDisposition disposition = pendingInsert ? NateDisposition.INSERTED : NateDisposition.PRISTINE;

      Document insertDoc = GlobalizationUtils.buildTranslationTableInsertDoc(false, translatableField, ctx.getLanguageTag(), ctx.getLanguageTag(), disposition);
      NwDbInsertResult insertResult = GlobalizationUtils.insertRecord(ctx, insertDoc, false, baseTableBdm, isTemplate);
      if (pendingInsert)
      {
         recordInsertOperation(ctx, disposition, insertResult.getNwId(), insertResult.getNwLastModifiedDate(), translatableField.getNewTranslationId(),
               translatableField.getTranslationBaseTableNwId(), baseTableBdm);
      }
      else
      {
         // Only the direct insert stores a version on the field; pending inserts carry the version
         // in the recorded operation instead.
         translatableField.setVersion(insertResult.getNwLastModifiedDate());
      }
   }

   /**
    * Method to fetch the Nate container and record the operation
    * 
    * @param ctx
    * @param disposition
    * @param insertId
    * @param baseVersion
    * @param translationId
    * @param baseTableNwId
    * @param baseTableBdm
    * @throws NwException
    */
   private static void recordInsertOperation(NwContext ctx, NateDisposition disposition, String insertId, String baseVersion,
         String translationId, String baseTableNwId, BdmProcessor baseTableBdm) throws NwException
   {
      // Assumes a container exists for ctx; callers reach this only when the insert is pending.
      NateContainerImpl container = NateContainerImpl.getContainer(ctx);
      // Translation rows are recorded as already validated non-header records, with the insert's
      // last-modified date as base version.
      RecordSummary recSummary = new RecordSummary()
            .setDisposition(disposition)
            .setValidated(true)
            .setIsHeader(false)
            .setBaseVersion(baseVersion)
            .setIsTranslationTable(true)
            .setBaseTableNwId(baseTableNwId)
            .setTranslationId(translationId);
      container.recordOperation(ctx, insertId, GlobalizationUtils.getTranslationTableString(baseTableBdm), recSummary);
   }

   /**
    * Method to copy existing translation table records from the back to the
    * current container by querying the translation id
    * 
    * @param nwCtx
    * @param translatableField
    * @param isPending
    * @throws NwException
    */
   public static void assignInsertTranslationTableRecords(NwContext nwCtx, TranslatableField translatableField, boolean isPending, BdmProcessor baseTableBdm, boolean isTemplate)
         throws NwException
   {
      // An empty result is allowed; then only the user-language row is inserted.
      List<Document> sourceTranslations = fetchTranslationForAssignment(nwCtx, baseTableBdm, translatableField.getSourceTranslationId());
      NateDisposition disposition = isPending ? NateDisposition.INSERTED : NateDisposition.PRISTINE;
      // Pending copies are never inserted as template records; only a direct, non-pending copy
      // honours isTemplate.
      boolean insertAsTemplate = isTemplate && !isPending;

      // Insert all translation records except the source language
      for (Document translation : sourceTranslations)
      {
         // The source-language row is skipped here because insertUserLanguageTranslation below
         // writes it from the field itself, so copying it would give two rows for that language.
         if (StringUtils.equals(translation.getString("TranslationLanguage"), translatableField.getTranslationSourceLanguage())) continue;
         Document insertDoc = GlobalizationUtils.buildTranslationTableInsertDocFromDoc(translation, translatableField, disposition);
         NwDbInsertResult insertResult = GlobalizationUtils.insertRecord(nwCtx, insertDoc, false, baseTableBdm, insertAsTemplate);
         if (isPending)
         {
            // The base-table id comes from the field, so each copy is linked to the new record.
            recordInsertOperation(nwCtx, disposition, insertResult.getNwId(), insertResult.getNwLastModifiedDate(), translatableField.getNewTranslationId(),
                  translatableField.getTranslationBaseTableNwId(), baseTableBdm);
         }
      }

      // Insert source language record (needs to be put in last since it is
      // the one with the versioning info)
      insertUserLanguageTranslation(nwCtx, translatableField, isPending, baseTableBdm, insertAsTemplate);
   }

   /**
    * Method to fetch all the translation records with the given translation
    * index id from the back end
    * 
    * @param nwCtx
    * @param bdm
    * @param translationId
    * @throws NwException
    */
   static List<Document> fetchTranslationForAssignment(NwContext nwCtx, BdmProcessor bdm, String translationId) throws NwException
   {
      List<Document> sourceTranslations = new ArrayList<Document>();
      List<String> nateIds = new ArrayList<String>();
      nateIds.add(NateRecordType.LIVE_NATE_ID);
      nateIds.add(NateRecordType.TEMPLATE_NATE_ID);
      // The current container's own NATE id is added only when one exists, so records pending in
      // this transaction are found alongside LIVE and template rows.
      if (nwCtx.hasNateContainer()) nateIds.add(nwCtx.getNateId());

      // only require records from the table where the pre-existing data
      // is, i.e. the back end source data
      Document filterCriteria = new Document("TranslationLanguage", new Document("$in", nwCtx.getTenantData().getSupportedLanguageTags()))
            .append("TranslationId", translationId)
            .append("nwNateId", new Document("$in", nateIds));

      // Fetch the necessary languages from the back end
      try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, GlobalizationUtils.getTranslationTableType(bdm));
            NwDbQueryResultSet results = new NwDbQueryStatementLowLevelBuilder(nwCtx, GlobalizationUtils.getTranslationTableEntry(bdm))
                  .setFilterCriteria(filterCriteria)
                  .setFieldTypeMap(GlobalizationUtils.TENANT_TRANSLATION_FTM)
                  .setStreamMode(true)
                  .setSkipNateProcessing(true)
                  .build().execute(conn))
      {
         // The whole stream is read into a list before the connection closes at the end of the try
         // block.
         while (results.hasNext())
         {
            sourceTranslations.add(results.next());
         }
      }
      return sourceTranslations;
   }

}
