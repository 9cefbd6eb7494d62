/*
 * Applies the translation-table side of a base-record mutation, staging each change as a pending
 * row that NateContainerImpl tracks for the current context. buildPreMutateDataDoc writes each
 * field's new translation id into the base data document, or drops the column when the field is
 * unchanged. buildPostMutateDataDoc then replaces each column with the field's own post-mutate
 * value. executeTranslationTableMutation walks the translatable fields and dispatches on their
 * operation. For updates and deletes it reads the stored row for each supported language and asks
 * the container for that row's disposition. That disposition decides whether to insert a pending
 * copy, patch the pending row or physically delete it, and each result is reported back through
 * container.recordOperation.
 */
package net.sysaza.dataaccess.nate;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The translatable field list is shared by every public method, and
 * executeTranslationTableMutation changes each field's disposition in place while it runs.
 */
class GlobalizationNateMutationOperation implements GlobalizationMutationOperation
{
	/**
	 * Iterated in list order by each public method; the list reference is stored as given and is
	 * not copied.
	 */
	protected List<TranslatableField> translatableFieldList;

	/**
	 * Passed to every GlobalizationUtils.getTranslationTableRecord lookup, so reads of existing
	 * and source translations follow the same mode.
	 */
	private final boolean isTemplateMode;

	/**
	 * No validation happens here; a null list fails only when a method later iterates it.
	 */
	public GlobalizationNateMutationOperation(final List<TranslatableField> translatableFieldList, final boolean isTemplateMode)
	{
		this.translatableFieldList = translatableFieldList;
		this.isTemplateMode = isTemplateMode;
	}

	@Override
	public void buildPreTriggerMutateDataDoc(final Document dataDoc, final BdmProcessor bdm) throws NwException
	{
		// NO PRE TRIGGER business data manipulations for Nate
	}

	@Override
	public void buildPreMutateDataDoc(final Document dataDoc)
	{
		// Every changed field gets its new translation id in its base-table column, while
		// NO_CHANGE fields lose that column. For example, an UPDATE field on column Title with new
		// id T2 leaves Title=T2 in dataDoc, and a NO_CHANGE field on Notes removes Notes entirely.
		Objects.requireNonNull(dataDoc, "dataDoc is null in buildPreMutateDataDoc");
		for (final TranslatableField translatableField : translatableFieldList)
		{
			if (translatableField.getOperation() != GlobalizationUtils.GlobalizationOperation.NO_CHANGE)
			{
				dataDoc.put(translatableField.getTranslationBaseTableField(), translatableField.getNewTranslationId());
			}
			else
			{
				// After removal the document carries no value for this column, so the base-table
				// write has nothing to put there.
				dataDoc.remove(translatableField.getTranslationBaseTableField());
			}
		}
	}

	@Override
	public void buildPostMutateDataDoc(final Document dataDoc) throws NwSysBusinessDataGlobalizationException
	{
		// Runs for every field, including NO_CHANGE ones. If a column was removed by
		// buildPreMutateDataDoc on this same document, get returns null, so validateParameters is
		// false for it.
		Objects.requireNonNull(dataDoc, "dataDoc is null in buildPostMutateDataDoc");
		for (final TranslatableField translatableField : translatableFieldList)
		{
			final boolean validateParameters = dataDoc.get(translatableField.getTranslationBaseTableField()) != null;
			// The column is overwritten with whatever the field builds, so the stored translation
			// id in dataDoc is replaced by the field's post-mutate value.
			dataDoc.put(translatableField.getTranslationBaseTableField(), translatableField.buildPostMutateDataDoc(validateParameters));
		}
	}

	@Override
	public void executeTranslationTableMutation(NwContext nwCtx, final Document dataDoc, final BdmProcessor baseTableBdm, final Collection<String> restrictedFields)
			throws NwException
	{
		// restrictedFields is not null-checked; it must be non-null because contains is called on
		// it for every field.
		Objects.requireNonNull(nwCtx, "nwCtx is null in executeTranslationTableMutation");
		Objects.requireNonNull(dataDoc, "dataDoc is null in executeTranslationTableMutation");

		for (final TranslatableField translatableField : translatableFieldList)
		{
			// A field whose base column is restricted is skipped before any dispatch, so neither
			// its disposition nor its translation rows are touched.
			if (restrictedFields.contains(translatableField.getTranslationBaseTableField()))
			{
				continue;
			}
			// Only INSERT, ASSIGNED_INSERT, UPDATE and ASSIGNED_UPDATE do work; NO_CHANGE and any
			// other operation fall through with no action.
			if (translatableField.getOperation() == GlobalizationUtils.GlobalizationOperation.INSERT)
			{
				// The disposition is set before the insert runs, so it stays INSERTED even if the
				// insert call throws.
				translatableField.setDisposition(NateDisposition.INSERTED);
				GlobalizationMutationOperation.insertTranslationTableRecords(nwCtx, translatableField, true, baseTableBdm, false);
			}
			else if (translatableField.getOperation() == GlobalizationUtils.GlobalizationOperation.ASSIGNED_INSERT)
			{
				translatableField.setDisposition(NateDisposition.INSERTED);
				GlobalizationMutationOperation.assignInsertTranslationTableRecords(nwCtx, translatableField, true, baseTableBdm, isTemplateMode);
			}
			else if (translatableField.getOperation() == GlobalizationUtils.GlobalizationOperation.UPDATE)
			{
				// StringUtils.isEmpty is true for both null and an empty string, so either value
				// deletes the translation rows in every language instead of updating them.
				if (StringUtils.isEmpty(translatableField.getTranslationValue()))
				{
					// if sent an empty value we will delete old value
					deleteTranslationTableRecords(nwCtx, translatableField, baseTableBdm);
				}
				else
				{
					updateTranslationTableRecords(nwCtx, translatableField, baseTableBdm, false);
				}
			}
			else if (translatableField.getOperation() == GlobalizationUtils.GlobalizationOperation.ASSIGNED_UPDATE)
			{
				// Assignment updates always go down the update path with isAssign true; an empty
				// translation value does not trigger a delete here.
				updateTranslationTableRecords(nwCtx, translatableField, baseTableBdm, true);
			}
		}
	}

	/**
	 * Makes one delete per supported tenant language, including the user's own language. An
	 * exception in one language stops the remaining languages.
	 */
	private void deleteTranslationTableRecords(NwContext ctx, TranslatableField translatableField, BdmProcessor baseTableBdm) throws NwException
	{
		for (final String language : ctx.getTenantData().getSupportedLanguageTags())
		{
			deleteLanguageTranslation(ctx, translatableField, language, baseTableBdm);
		}
	}

	/**
	 * Looks up the row by old translation id and language, then branches on the container's
	 * disposition for that row. Null or PRISTINE means no pending row exists yet, so a pending
	 * DELETED copy is inserted. INSERTED means the row was created in this same session, so it is
	 * physically removed and dropped from pending. Any other disposition means a pending row
	 * already exists, so it is overwritten as DELETED.
	 */
	private void deleteLanguageTranslation(NwContext ctx, TranslatableField translatableField, final String language, final BdmProcessor baseTableBdm) throws NwException
	{
		// read existing translation tables record
		final Document filterCriteria = new Document("TranslationId", translatableField.getOldTranslationId()).append("TranslationLanguage", language);
		final Document translationRecord = GlobalizationUtils.getTranslationTableRecord(ctx, filterCriteria, baseTableBdm, isTemplateMode);
		final String nwId = translationRecord.getString("nwId");

		if (StringUtils.isEmpty(nwId))
		{
			// nwId field is always required for nate object
			throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.NWID_EMPTY_IN_INSERT_DOC);
		}
		if (StringUtils.isEmpty(nwId))
		{
			// nwId field is always required for nate object
			throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.NWID_EMPTY_IN_INSERT_DOC);
		}

		final NateContainerImpl container = NateContainerImpl.getContainer(ctx);
		// The disposition is keyed by translation table name plus the row's nwId, the same key
		// recordOperation uses below.
		final NateDisposition currentDisposition = container.getDisposition(GlobalizationUtils.getTranslationTableString(baseTableBdm), translationRecord.getString("nwId"));

		if (currentDisposition == null || currentDisposition == NateDisposition.PRISTINE)
		{
			insertPendingDeleteRecord(ctx, translationRecord, translatableField, nwId, container, baseTableBdm);
		}
		else if (currentDisposition == NateDisposition.INSERTED)
		{
			deletePendingInsertRecord(ctx, translationRecord, translatableField, nwId, baseTableBdm);
		}
		else
		{
			updatePendingRecord(ctx, translationRecord, translatableField, nwId, container, baseTableBdm);
		}
	}

	/**
	 * Replaces the existing pending row in full, since patch mode is off, filtering by nwId and
	 * marking it DELETED with a fresh pending time. The NateRecord built afterwards is not
	 * assigned to anything. Only the RecordSummary reaches the container.
	 */
	private static void updatePendingRecord(NwContext ctx, final Document translationRecord, final TranslatableField translatableField, final String nwId,
			final NateContainerImpl container, final BdmProcessor baseTableBdm) throws NwException
	{
		translationRecord.put("nwNateDisposition", NateDisposition.DELETED.toString());
		translationRecord.put("nwNatePendingTime", NwDateUtils.toISODateTimeNow());
		// The connection is chosen by the base table's bdm type and is closed by
		// try-with-resources before the container is updated.
		try (NwDbConnection conn = NwDbConnection.getConnection(ctx, baseTableBdm.getBdmType()))
		{
			new NwDbUpdateStatementLowLevelBuilder(ctx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm), NateUtils.obscureDataDocument(translationRecord)) //
					.setNwIdFilterCriteria(nwId) //
					.setPatchMode(false) //
					.setSkipNateProcessing(false) //
					.build() //
					.execute(conn);
		}
		new NateRecord.Builder() //
				.nwId(nwId) //
				.table(GlobalizationUtils.getTranslationTableString(baseTableBdm)) //
				.dataDocument(translationRecord) //
				.disposition(NateDisposition.DELETED) //
				.baseVersion(translatableField.getVersion()) //
				.build();
		// The summary carries the old translation id, because the row being removed belongs to the
		// previous translation, and the field's version as base version.
		final RecordSummary sum = new RecordSummary() //
				.setDisposition(NateDisposition.DELETED) //
				.setValidated(true) //
				.setIsHeader(false) //
				.setBaseVersion(translatableField.getVersion()) //
				.setIsTranslationTable(true) //
				.setBaseTableNwId(translatableField.getTranslationBaseTableNwId()) //
				.setTranslationId(translatableField.getOldTranslationId());
		container.recordOperation(ctx, nwId, GlobalizationUtils.getTranslationTableString(baseTableBdm), sum);
	}

	/**
	 * Used when only the stored row exists. The stored record, marked DELETED with the field's
	 * version and a pending time, is inserted as a pending row under the same nwId.
	 */
	private static void insertPendingDeleteRecord(NwContext ctx, final Document translationRecord, final TranslatableField translatableField, final String nwId,
			final NateContainerImpl container, final BdmProcessor baseTableBdm) throws NwException
	{
		translationRecord.put("nwNateDisposition", NateDisposition.DELETED.toString());
		translationRecord.put("nwBaseVersion", translatableField.getVersion());
		translationRecord.put("nwNatePendingTime", NwDateUtils.toISODateTimeNow());
		// Same base-type connection as updatePendingRecord, unlike the update paths, which connect
		// by translation table type and zone.
		try (NwDbConnection conn = NwDbConnection.getConnection(ctx, baseTableBdm.getBdmType()))
		{
			final NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(ctx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm),
					NateUtils.obscureDataDocument(translationRecord)) //
					.setNwId(nwId) //
					.build() //
					.execute(conn);
			// The document handed to NateRecord keeps nwId but no pending timestamp.
			translationRecord.remove("nwNatePendingTime");
			translationRecord.put("nwId", nwId);
			final NateRecord resultRecord = new NateRecord.Builder() //
					.nwId(nwId) //
					.table(GlobalizationUtils.getTranslationTableString(baseTableBdm)) //
					.dataDocument(translationRecord) //
					.disposition(NateDisposition.DELETED) //
					.baseVersion(insertResult.getNwLastModifiedDate()) //
					.build();
			// The base version here comes from the insert result's last-modified date, not from
			// the field's version as in updatePendingRecord.
			final RecordSummary sum = new RecordSummary() //
					.setDisposition(NateDisposition.DELETED) //
					.setValidated(true) //
					.setIsHeader(false) //
					.setBaseVersion(resultRecord.getBaseVersion()) //
					.setIsTranslationTable(true) //
					.setBaseTableNwId(translatableField.getTranslationBaseTableNwId()) //
					.setTranslationId(translatableField.getOldTranslationId());
			container.recordOperation(ctx, resultRecord.getNwId(), GlobalizationUtils.getTranslationTableString(baseTableBdm), sum);
		}
	}

	/**
	 * The row was inserted as pending in this session, so it is deleted by nwId and removed from
	 * the container's pending set. No RecordSummary is recorded on this path.
	 */
	private static void deletePendingInsertRecord(NwContext ctx, final Document translationRecord, final TranslatableField translatableField, final String nwId,
			final BdmProcessor baseTableBdm) throws NwException
	{
		final NwDbDeleteStatement deleteStatement = new NwDbDeleteStatementLowLevelBuilder(ctx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm)) //
				.setNwIdFilterCriteria(nwId) //
				.build();
		try (NwDbConnection conn = NwDbConnection.getConnection(ctx, baseTableBdm.getBdmType()))
		{
			deleteStatement.execute(conn);
		}

		final NateRecord deleteResult = new NateRecord.Builder() //
				.nwId(nwId) //
				.table(GlobalizationUtils.getTranslationTableString(baseTableBdm)) //
				.dataDocument(translationRecord) //
				.disposition(NateDisposition.DELETED) //
				.baseVersion(translatableField.getVersion()) //
				.build();
		// The NateRecord is built with DELETED disposition and the field's version only to
		// identify what to remove.
		NateContainerImpl.removeFromPending(ctx, baseTableBdm, GlobalizationUtils.getTranslationTableString(baseTableBdm), deleteResult);
	}

	/**
	 * The user's language is processed first as the source language, then every other supported
	 * language. For example, with user language en and supported tags [en, fr, de], the calls are
	 * en(true), fr(false), de(false). A user language missing from the list is still processed
	 * once.
	 */
	private void updateTranslationTableRecords(NwContext ctx, TranslatableField translatableField, final BdmProcessor baseTableBdm, final boolean isAssign) throws NwException
	{
		updateLanguageTranslation(ctx, translatableField, ctx.getLanguageTag(), true, baseTableBdm, isAssign);

		for (final String language : ctx.getTenantData().getSupportedLanguageTags())
		{
			if (StringUtils.equals(language, ctx.getLanguageTag()))
			{
				// ignore current user language to avoid processing one field multiple times.
				continue;
			}
			updateLanguageTranslation(ctx, translatableField, language, false, baseTableBdm, isAssign);
		}
	}

	/**
	 * Reads the row for the old translation id and language, and records its container disposition
	 * on the field. Because this runs once per language, the field ends up holding the disposition
	 * of the last language processed. It then inserts or patches a pending row and registers the
	 * result with the container.
	 */
	private void updateLanguageTranslation(NwContext ctx, TranslatableField translatableField, final String language, final boolean isUserLanguage,
			final BdmProcessor baseTableBdm, final boolean isAssign) throws NwException
	{
		// read existing translation tables record
		final Document filterCriteria = new Document("TranslationId", translatableField.getOldTranslationId()).append("TranslationLanguage", language);
		final Document translationRecord = GlobalizationUtils.getTranslationTableRecord(ctx, filterCriteria, baseTableBdm, isTemplateMode);

		final NateContainerImpl container = NateContainerImpl.getContainer(ctx);
		final NateDisposition currentDisposition = container.getDisposition(GlobalizationUtils.getTranslationTableString(baseTableBdm), translationRecord.getString("nwId"));
		// The stored disposition may be null when the container has no entry for this nwId.
		translatableField.setDisposition(currentDisposition);

		final NateRecord resultRecord;

		// With no pending row, a new pending copy is inserted under the stored row's nwId.
		// Assignments copy the source translation found by sourceTranslationId in the same
		// language; plain updates build the copy from the field's value.
		if (currentDisposition == null || currentDisposition == NateDisposition.PRISTINE)
		{
			if (isAssign)
			{
				final Document assignFilter = new Document("TranslationId", translatableField.getSourceTranslationId()).append("TranslationLanguage", language);
				final Document sourceTranslation = GlobalizationUtils.getTranslationTableRecord(ctx, assignFilter, baseTableBdm, isTemplateMode);

				resultRecord = insertPendingTranslationRecordAssignment(ctx, sourceTranslation, translatableField, translationRecord.getString("nwId"), baseTableBdm);
			}
			else
			{
				resultRecord = insertPendingTranslationTableRecord(ctx, translationRecord, translatableField, isUserLanguage, baseTableBdm);
			}
		}
		else
		{
			// Only an UPDATED pending row requires a non-empty version here; INSERTED or DELETED
			// rows continue without this check.
			if (currentDisposition == NateDisposition.UPDATED && StringUtils.isEmpty(translatableField.getVersion()))
			{
				throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.VERSION_EMPTY_IN_TRANSLATABLE_FIELD);
			}
			if (isAssign)
			{
				final Document assignFilter = new Document("TranslationId", translatableField.getSourceTranslationId()).append("TranslationLanguage", language);
				final Document sourceTranslation = GlobalizationUtils.getTranslationTableRecord(ctx, assignFilter, baseTableBdm, isTemplateMode);

				resultRecord = updatePendingTranslationRecordAssignment(ctx, translationRecord.getString("nwId"), translatableField, sourceTranslation, currentDisposition,
						baseTableBdm);
			}
			else
			{
				resultRecord = updatePendingTranslationTableRecord(ctx, translationRecord.getString("nwId"), translatableField, currentDisposition, isUserLanguage,
						baseTableBdm);
			}
		}

		// The summary takes its disposition from the result: UPDATED for both insert paths, the
		// current disposition for both patch paths. It uses the new translation id, unlike the
		// delete paths, which use the old one.
		final RecordSummary recSummary = new RecordSummary() //
				.setDisposition(resultRecord.getDisposition()) //
				.setValidated(true) //
				.setIsHeader(false) //
				.setBaseVersion(translatableField.getVersion()) //
				.setIsTranslationTable(true) //
				.setBaseTableNwId(translatableField.getTranslationBaseTableNwId()) //
				.setTranslationId(translatableField.getNewTranslationId());
		container.recordOperation(ctx, resultRecord.getNwId(), GlobalizationUtils.getTranslationTableString(baseTableBdm), recSummary);
	}

	/**
	 * Patches the pending row in place, with patch mode on, so only the listed fields change.
	 * TranslationDirty is the inverse of isUserLanguage. Only the user's language receives a new
	 * TranslationValueCham. Other languages keep their value but get the new source value and
	 * source language.
	 */
	private static NateRecord updatePendingTranslationTableRecord(final NwContext ctx, final String translationRecordNwId, final TranslatableField translatableField, //
			final NateDisposition currentDisposition, final boolean isUserLanguage, final BdmProcessor baseTableBdm) throws NwException
	{
		// Connects by translation table type and zone data, the same choice
		// updatePendingTranslationRecordAssignment makes.
		try (NwDbConnection conn = NwDbConnection.getConnection(ctx, GlobalizationUtils.getTranslationTableType(baseTableBdm), ctx.getZoneData()))
		{
			// at this point we are sure that nwId exists and belongs to pending in memory container
			final Document updateDoc = new Document();
			updateDoc.put("TranslationDirty", Boolean.valueOf(!isUserLanguage));
			updateDoc.put("TranslationId", translatableField.getNewTranslationId());
			updateDoc.put("TranslationSourceValueCham", GlobalizationUtils.buildTranslationValueChameleonDocument(translatableField));
			updateDoc.put("TranslationSourceLanguage", ctx.getLanguageTag());

			if (isUserLanguage)
			{
				updateDoc.put("TranslationValueCham", GlobalizationUtils.buildTranslationValueChameleonDocument(translatableField));
			}
			updateDoc.put("nwNatePendingTime", NwDateUtils.toISODateTimeNow());

			final NwDbUpdateStatement update = new NwDbUpdateStatementLowLevelBuilder(ctx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm), updateDoc).setPatchMode(true) //
					.setNwIdFilterCriteria(translationRecordNwId) //
					.setNateId(ctx.getNateId()) //
					.build();
			final NwDbUpdateResult updateResult = update.execute(conn);
			// The stored last-modified date goes into the returned document, while the record's
			// baseVersion stays the field's version.
			updateDoc.put("nwLastModifiedDate", updateResult.getNwLastModifiedDate());

			return new NateRecord.Builder() //
					.nwId(translationRecordNwId) //
					.table(GlobalizationUtils.getTranslationTableString(baseTableBdm)) //
					.dataDocument(updateDoc) //
					.disposition(currentDisposition) //
					.baseVersion(translatableField.getVersion()) //
					.build();
		}
	}

	/**
	 * Copies the source translation's values, source values, languages and dirty flag into a patch
	 * on the target pending row, under the new translation id. The source was read with the same
	 * language filter as the target, so TranslationLanguage matches the target's language.
	 */
	private static NateRecord updatePendingTranslationRecordAssignment(final NwContext nwCtx, final String recNwId, final TranslatableField translatableField, //
			final Document sourceTranslation, final NateDisposition currentDisposition, final BdmProcessor baseTableBdm) throws NwException
	{
		// this is assignment case (source translation record is used as update)

		// always set TranslationId
		final Document targetUpdate = new Document("TranslationId", translatableField.getNewTranslationId());

		// org.bson Document getters return null for absent keys, so a missing source field is
		// written into the patch as null.
		targetUpdate.append("TranslationValueCham", sourceTranslation.getDocument("TranslationValueCham"));
		targetUpdate.append("TranslationSourceValueCham", sourceTranslation.getDocument("TranslationSourceValueCham"));
		targetUpdate.append("TranslationLanguage", sourceTranslation.getString("TranslationLanguage"));
		targetUpdate.append("TranslationSourceLanguage", sourceTranslation.getString("TranslationSourceLanguage"));
		targetUpdate.append("TranslationDirty", sourceTranslation.getBoolean("TranslationDirty"));
		targetUpdate.append("nwNatePendingTime", NwDateUtils.toISODateTimeNow());

		try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, GlobalizationUtils.getTranslationTableType(baseTableBdm), nwCtx.getZoneData()))
		{
			final NwDbUpdateResult updateResult = new NwDbUpdateStatementLowLevelBuilder(nwCtx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm), targetUpdate) //
					.setPatchMode(true) //
					.setNwIdFilterCriteria(recNwId) //
					.setNateId(nwCtx.getNateId()) //
					.build() //
					.execute(conn);
			// As in the non-assign patch, only the returned document gets the new last-modified
			// date; baseVersion remains the field's version.
			targetUpdate.put("nwLastModifiedDate", updateResult.getNwLastModifiedDate());
			return new NateRecord.Builder() //
					.nwId(recNwId) //
					.table(GlobalizationUtils.getTranslationTableString(baseTableBdm)) //
					.dataDocument(targetUpdate) //
					.disposition(currentDisposition) //
					.baseVersion(translatableField.getVersion()) //
					.build();
		}
	}

	/**
	 * Mutates the stored row read by updateLanguageTranslation in place and inserts it as a
	 * pending UPDATED row under the same nwId. An empty nwId or version throws before anything is
	 * written.
	 */
	private static NateRecord insertPendingTranslationTableRecord(NwContext ctx, final Document insertDoc, final TranslatableField translatableField, //
			final boolean isUserLanguage, final BdmProcessor baseTableBdm) throws NwException
	{
		Objects.requireNonNull(insertDoc, "insertDoc is null in insertPendingTranslationTableRecord");
		final String insertNwId = insertDoc.getString("nwId");
		if (StringUtils.isEmpty(insertNwId))
		{
			// nwId field is always required for nate object
			throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.NWID_EMPTY_IN_INSERT_DOC);
		}
		final String version = translatableField.getVersion();
		if (StringUtils.isEmpty(version))
		{
			// nwBaseVersion field is always required for nate object
			throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.VERSION_EMPTY_IN_TRANSLATABLE_FIELD);
		}

		// These fields turn the stored copy into a pending row, with disposition UPDATED, the
		// current time and the field's version.
		insertDoc.put("nwNateDisposition", NateDisposition.UPDATED.toString());
		insertDoc.put("nwNatePendingTime", NwDateUtils.toISODateTimeNow());
		insertDoc.put("nwBaseVersion", version);
		// Follows the same language rules as the patch path: dirty for non-user languages, new
		// value only for the user's language, new source value and language for all.
		insertDoc.put("TranslationDirty", Boolean.valueOf(!isUserLanguage));
		insertDoc.put("TranslationId", translatableField.getNewTranslationId());
		insertDoc.put("TranslationSourceValueCham", GlobalizationUtils.buildTranslationValueChameleonDocument(translatableField));
		insertDoc.put("TranslationSourceLanguage", ctx.getLanguageTag());
		if (isUserLanguage)
		{
			insertDoc.put("TranslationValueCham", GlobalizationUtils.buildTranslationValueChameleonDocument(translatableField));
		}
		try (NwDbConnection conn = NwDbConnection.getConnection(ctx, GlobalizationUtils.getTranslationTableType(baseTableBdm)))
		{
			final NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(ctx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm), insertDoc) //
					.setNwId(insertNwId) //
					.build() //
					.execute(conn);

			// After the insert, the document is given nwId and both dates from the result. The
			// returned record's base version is the insert's last-modified date rather than the
			// field's version.
			insertDoc.put("nwId", insertNwId);
			insertDoc.put("nwCreatedDate", insertResult.getNwCreatedDate());
			insertDoc.put("nwLastModifiedDate", insertResult.getNwLastModifiedDate());

			return new NateRecord.Builder() //
					.nwId(insertResult.getNwId()) //
					.dataDocument(insertDoc) //
					.baseVersion(insertResult.getNwLastModifiedDate()) //
					.table(GlobalizationUtils.getTranslationTableString(baseTableBdm)) //
					.disposition(NateDisposition.UPDATED) //
					.build();
		}
	}

	/**
	 * The source translation document is mutated in place and inserted as the target row's pending
	 * copy. Only a null document, an empty target nwId or an empty version is rejected before the
	 * write.
	 */
	private static NateRecord insertPendingTranslationRecordAssignment(final NwContext nwCtx, final Document sourceTranslation, final TranslatableField translatableField, //
			final String recNwId, final BdmProcessor baseTableBdm) throws NwException
	{
		// this insert is for assignment case, where source translation is used as the insert document under the target record's nwId
		Objects.requireNonNull(sourceTranslation, "insertDoc is null in insertPendingTranslationRecordAssignment");
		if (StringUtils.isEmpty(recNwId))
		{
			// nwId field is always required for nate object
			throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.NWID_EMPTY_IN_INSERT_DOC);
		}
		final String version = translatableField.getVersion();
		if (StringUtils.isEmpty(version))
		{
			// nwBaseVersion field is always required for nate object
			throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.VERSION_EMPTY_IN_TRANSLATABLE_FIELD);
		}
		sourceTranslation.put("nwNateDisposition", NateDisposition.UPDATED.toString());
		sourceTranslation.put("nwNatePendingTime", NwDateUtils.toISODateTimeNow());
		sourceTranslation.put("nwBaseVersion", version);
		// These three fields are overwritten so the inserted copy points at the target base table,
		// column and record rather than the source's.
		sourceTranslation.put("TranslationBaseTable", translatableField.getTranslationBaseTable());
		sourceTranslation.put("TranslationBaseTableField", translatableField.getTranslationBaseTableField());
		sourceTranslation.put("TranslationBaseTableNwId", translatableField.getTranslationBaseTableNwId());
		sourceTranslation.put("TranslationId", translatableField.getNewTranslationId());
		// This path writes to the translation table that matches the base table's translation
		// table type.
		try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, GlobalizationUtils.getTranslationTableType(baseTableBdm)))
		{
			final NwDbInsertResult result = new NwDbInsertStatementLowLevelBuilder(nwCtx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm), sourceTranslation).setNwId(recNwId).build()
					.execute(conn);
			// The document is given the target nwId and the insert's dates, and the returned
			// UPDATED record's base version is the insert's last-modified date.
			sourceTranslation.put("nwId", recNwId);
			sourceTranslation.put("nwCreatedDate", result.getNwCreatedDate());
			sourceTranslation.put("nwLastModifiedDate", result.getNwLastModifiedDate());
			return new NateRecord.Builder().nwId(recNwId).dataDocument(sourceTranslation).baseVersion(result.getNwLastModifiedDate()).table(GlobalizationUtils.getTranslationTableString(baseTableBdm))
					.disposition(NateDisposition.UPDATED).build();
		}
	}

	/**
	 * Each setter override only narrows the return type so calls chain on this Builder. The two
	 * factory overrides supply NateTranslatableField and this operation to the abstract builder.
	 */
	public static class Builder extends GlobalizationAbstractBuilder
	{
		@Override
		public Builder setDataDoc(Document dataDoc)
		{
			super.setDataDoc(dataDoc);
			return this;
		}

		@Override
		public Builder setNwId(String nwId)
		{
			super.setNwId(nwId);
			return this;
		}

		@Override
		public Builder setBdm(BdmProcessor bdm)
		{
			super.setBdm(bdm);
			return this;
		}

		@Override
		public Builder setIsTemplate(boolean isTemplateMode)
		{
			super.setIsTemplate(isTemplateMode);
			return this;
		}

		@Override
		protected NateTranslatableField createTranslatableField(final String oldTranslationId, final String newTranslationId, //
				final String sourceTranslationId, final String translationBaseTable, final String translationBaseTableNwId, final String translationBaseTableField, //
				final String translationValue, final String translationSourceLanguage, final GlobalizationUtils.GlobalizationOperation operation, final String version,
				final DataItemType dataItemType)
				throws NwSysBusinessDataGlobalizationException
		{
			// Arguments are passed through unchanged and in the same order, so any validation is
			// left to the NateTranslatableField constructor.
			return new NateTranslatableField( //
					oldTranslationId, //
					newTranslationId, //
					sourceTranslationId, //
					translationBaseTable, //
					translationBaseTableNwId, //
					translationBaseTableField, //
					translationValue, //
					translationSourceLanguage, //
					operation, //
					version, //
					dataItemType);
		}

		@Override
		protected GlobalizationMutationOperation buildGlobalizationMutationOperation(List<TranslatableField> translatableFieldList, boolean isTemplate)
		{
			// The template flag given by the abstract builder becomes isTemplateMode for every
			// lookup and assigned insert this operation performs.
			return new GlobalizationNateMutationOperation(translatableFieldList, isTemplate);
		}
	}
}
