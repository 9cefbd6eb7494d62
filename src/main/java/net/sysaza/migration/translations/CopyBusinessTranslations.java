/*
 * Moves the translation rows tied to one business record from a source tenant and context to a
 * target. execute first clears the target's existing translations for the target record, then
 * copies the source rows that point at sourceId, repointing them at newId. The copy uses the
 * SELECT or FOR_EACH strategy, or picks one when the method is DEFAULT. Builder validates the
 * settings and resolves the translation table entry, and Report accumulates the deleted and copied
 * counts. An instance from buildForDelete carries only target-side settings, so it can only clear.
 */
package net.sysaza.migration.translations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.dataaccess.nate.GlobalizationUtils;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.migration.MigrationsValidations;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwConsumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Migration routine for copying business table dependencies on translation tables.
 */
public final class CopyBusinessTranslations
{
	private final NwContext fromCtx;
	private final String fromTenant;
	private final NwContext toCtx;
	private final String toTenant;
	private final String table;
	private final NwDbTableTypeEntry entry;
	/**
	 * Chooses the copy strategy; DEFAULT is resolved in copySourceTranslations.
	 */
	private final CopyTranslationMethod.CopyMethod copyMethod;
	/**
	 * These callbacks are handed only to a strategy created for an explicit FOR_EACH.
	 */
	private final List<Consumer<NwDbInsertResult>> insertCallbacks;

	private CopyBusinessTranslations(CopyBusinessTranslations.Builder builder)
	{
		this.fromCtx = builder.fromCtx;
		this.fromTenant = builder.fromTenant;
		this.toCtx = builder.toCtx;
		this.toTenant = builder.toTenant;
		this.table = builder.table;
		this.entry = builder.entry;
		this.copyMethod = builder.copyMethod;
		this.insertCallbacks = builder.insertCallbacks;
	}

	public @NonNull Report process(@NonNull NwDbConnection toConn, @NonNull String sourceId, @Nullable String targetId, @NonNull String newId) throws NwException
	{
		return execute(toConn, sourceId, targetId, newId);
	}

	/**
	 * Insert any new translations, but first clear all target of prior translations that are for the same business TranslationItem.
	 *
	 * @param toConn   the database connection
	 * @param sourceId the source business record id
	 * @param targetId the previously existing target business record id (may be null)
	 * @param newId    the shared new business record id
	 * @return a report of the deleted and copied translations
	 * @throws NwException when there are issues
	 */
	private Report execute(NwDbConnection toConn, String sourceId, String targetId, String newId) throws NwException
	{
		// Clearing runs before copying. When targetId equals newId, rows copied first would match
		// the delete lookup and be removed again.
		final Report report = clearTargetTranslationsByRecordId(toConn, targetId);
		copySourceTranslations(toConn, sourceId, newId, report);

		return report;
	}

	/**
	 * Reads only the target-side state (toCtx, toTenant, table, entry), which is all that
	 * buildForDelete guarantees. Instances from that builder can therefore call this method
	 * directly.
	 */
	public Report clearTargetTranslationsByRecordId(@NonNull NwDbConnection toConn, @Nullable String targetId) throws NwException
	{
		final Report report = new Report();

		// we might not have a target if the record is a new record, so we do not need to search for one
		if (StringUtils.isEmpty(targetId))
		{
			// just return the report with the deleted set to 0
			return report;
		}

		// The target record's distinct TranslationIds are collected first. The delete pass then
		// matches rows by TranslationId alone within this table and tenant, regardless of which
		// base record they point to.
		final Set<String> translationIds = fetchATargetTranslationsByObjectId(targetId);

		// if the target business record never had any translations, then there's nothing to delete
		if (CollectionUtils.isEmpty(translationIds))
		{
			// just return the report with the deleted set to 0
			return report;
		}

		// Each matched row is deleted individually by nwId through toConn, and the counts are
		// summed. For example, two ids with three rows each give a deleted count of 6 when each
		// delete removes one row.
		fetchTargetTranslations(translationIds, (next) ->
		{
			// create a delete statement that filters on a specific value
			final String id = next.getString("nwId");
			final NwDbDeleteResult deleteResult = new NwDbDeleteStatementLowLevelBuilder(toCtx, entry)
				.setNwIdFilterCriteria(id)
				.build()
				.execute(toConn);

			report.addDeleted(deleteResult.getNumberOfRecordsDeleted());
		});

		return report;
	}

	/**
	 * The HashSet removes repeated TranslationIds, so fetchTargetTranslations queries each id only
	 * once.
	 */
	private Set<String> fetchATargetTranslationsByObjectId(String targetId) throws NwException
	{
		final Document filter = new Document()
			.append("TranslationBaseTable", this.table)
			.append("TranslationBaseTableNwId", targetId)
			.append("nwTenantStripe", this.toTenant);

		final Set<String> translationIds = new HashSet<>();

		// The lookup uses its own uncached connection rather than toConn. Because tenancy is
		// skipped, the explicit nwTenantStripe filter is what confines it to the target tenant.
		try (NwDbConnection conn = NwDbConnection.getUncachedConnection(toCtx, entry.getTableType());
			 NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(toCtx, entry)
				 .setStreamMode(true)
				 .setSkipTenancy(true)
				 .setFilterCriteria(filter)
				 .setFieldTypeMap(GlobalizationUtils.TENANT_TRANSLATION_FTM)
				 .build()
				 .execute(conn))
		{
			while (result.hasNext())
			{
				final Document next = result.next();
				translationIds.add(next.getString("TranslationId"));
			}
		}

		return translationIds;
	}

	/**
	 * Runs one streamed query per translation id and hands each row to callBack while that query's
	 * result set is still open.
	 */
	private void fetchTargetTranslations(Set<String> translationIds, NwConsumer<Document> callBack) throws NwException
	{
		for (String translationId : translationIds)
		{
			// Tenancy is skipped at the builder, so the tenant stripe is filtered explicitly to
			// match only the target tenant's rows with that TranslationId in this table.
			final Document filter = new Document()
				.append("TranslationBaseTable", this.table)
				.append("TranslationId", translationId)
				.append("nwTenantStripe", this.toTenant);

			try (NwDbConnection conn = NwDbConnection.getUncachedConnection(toCtx, entry.getTableType());
				 NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(toCtx, entry)
					 .setStreamMode(true)
					 .setSkipTenancy(true)
					 .setFilterCriteria(filter)
					 .setFieldTypeMap(GlobalizationUtils.TENANT_TRANSLATION_FTM)
					 .build()
					 .execute(conn))
			{
				while (result.hasNext())
				{
					callBack.accept(result.next());
				}
			}
		}
	}

	private void copySourceTranslations(NwDbConnection toConn, String sourceId, String newId, Report report) throws NwException
	{
		// The source is limited to the source tenant's rows under the live nate id that point at
		// sourceId in this base table.
		final Document filter = new Document()
			.append("nwTenantStripe", this.fromTenant)
			.append("nwNateId", NateRecordType.LIVE_NATE_ID)
			.append("TranslationBaseTable", this.table)
			.append("TranslationBaseTableNwId", sourceId);

		CopyTranslationMethod method;
		// SELECT copies with one data-copy statement, and FOR_EACH reads and inserts row by row.
		// DEFAULT chooses SELECT when MigrationsValidations.sameDataBase returns true, and
		// FOR_EACH otherwise.
		switch (this.copyMethod)
		{
			case SELECT:
				method = new CopyTranslationSelect(fromCtx, fromTenant, toCtx, toTenant, entry);
				break;
			case FOR_EACH:
				method = new CopyTranslationForEach(fromCtx, fromTenant, toCtx, toTenant, entry)
					.setInsertCallbacks(this.insertCallbacks);
				break;
			default:
				if (MigrationsValidations.sameDataBase(toCtx, fromCtx, entry))
				{
					method = new CopyTranslationSelect(fromCtx, fromTenant, toCtx, toTenant, entry);
				}
				else
				{
					method = new CopyTranslationForEach(fromCtx, fromTenant, toCtx, toTenant, entry);
				}
				break;
		}

		final long copied = method.copy(toConn, filter, sourceId, newId);
		// setCopied overwrites, so the report holds the count from this single copy call, while
		// the deleted count was accumulated.
		report.setCopied(copied);
	}

	public static final class Builder
	{
		private NwContext tableMetadataCtx;
		private NwContext fromCtx;
		private String fromTenant;
		private NwContext toCtx;
		private String toTenant;
		private BdmType type;
		private String table;
		private NwDbTableTypeEntry entry;
		/**
		 * Left as DEFAULT, the strategy is picked from the contexts at copy time.
		 */
		private CopyTranslationMethod.CopyMethod copyMethod = CopyTranslationMethod.CopyMethod.DEFAULT;
		private final List<Consumer<NwDbInsertResult>> insertCallbacks;

		public Builder()
		{
			insertCallbacks = new ArrayList<>();
		}

		public Builder setTableMetadataCtx(@NonNull NwContext tableMetadataCtx)
		{
			this.tableMetadataCtx = tableMetadataCtx;
			return this;
		}

		public Builder setToCtx(NwContext toCtx)
		{
			this.toCtx = toCtx;
			return this;
		}

		public Builder setToTenant(@NonNull String toTenant)
		{
			this.toTenant = toTenant;
			return this;
		}

		public Builder setFromCtx(NwContext fromCtx)
		{
			this.fromCtx = fromCtx;
			return this;
		}

		public CopyBusinessTranslations.Builder setFromTenant(@NonNull String fromTenant)
		{
			this.fromTenant = fromTenant;
			return this;
		}

		public CopyBusinessTranslations.Builder setTableType(@NonNull BdmType type)
		{
			this.type = type;
			return this;
		}

		public CopyBusinessTranslations.Builder setTable(String table)
		{
			this.table = table;
			return this;
		}

		public Builder setCopyMethod(CopyTranslationMethod.CopyMethod method)
		{
			this.copyMethod = method;
			return this;
		}

		public Builder addInsertCallback(Consumer<NwDbInsertResult> insertCallback)
		{
			this.insertCallbacks.add(insertCallback);
			return this;
		}

		/**
		 * Checks every source and target setting for null, then rejects a copy whose source and
		 * target are the same, and only then resolves the translation table entry.
		 */
		public CopyBusinessTranslations build() throws NwSysMigrationsExceptions
		{
			if (ObjectUtils.anyNull(fromCtx, fromTenant, toCtx, toTenant, tableMetadataCtx, type, table))
			{
				throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.MISSING_OR_NULL_PARAMETER_FOR_COPY_BUILDER,
					fromCtx, fromTenant, toCtx, toTenant, tableMetadataCtx, type, table);
			}
			try
			{
				// copyingToSelf receives the table type, both contexts and whether the tenant
				// strings are equal.
				if (MigrationsValidations.copyingToSelf(type, fromCtx, toCtx, StringUtils.equals(fromTenant, toTenant)))
				{
					throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.INVALID_TRANSLATION_COPY_SOURCE_TARGET_SETUP,
						fromTenant, toTenant, SchemaFinder.getSchema(fromCtx, type), SchemaFinder.getSchema(toCtx, type));
				}

				// The table entry is resolved through tableMetadataCtx, not through either copy
				// context.
				this.entry = GlobalizationUtils.getTranslationTableEntry(tableMetadataCtx, table);
			}
			catch (NwSysMigrationsExceptions me)
			{
				// Rethrown unchanged so the self-copy error keeps its own code instead of becoming
				// TRANSLATION_COPY_SYSTEM_EXCEPTION.
				throw me;
			}
			catch (NwException ex)
			{
				throw new NwSysMigrationsExceptions(ex, NwSysMigrationsExceptions.ErrorCode.TRANSLATION_COPY_SYSTEM_EXCEPTION, ex.getTranslatedMessage(fromCtx.getLocale()));
			}
			return new CopyBusinessTranslations(this);
		}

		/**
		 * Requires only the target-side settings and skips the self-copy check. fromCtx and
		 * fromTenant may stay null, so the result is only fit for
		 * clearTargetTranslationsByRecordId.
		 */
		public CopyBusinessTranslations buildForDelete() throws NwSysMigrationsExceptions
		{
			if (ObjectUtils.anyNull(toCtx, toTenant, tableMetadataCtx, type, table))
			{
				throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.MISSING_OR_NULL_PARAMETER_FOR_DELETE_BUILDER,
					toCtx, toTenant, tableMetadataCtx, type, table);
			}
			try
			{
				this.entry = GlobalizationUtils.getTranslationTableEntry(tableMetadataCtx, table);
			}
			catch (NwException ex)
			{
				throw new NwSysMigrationsExceptions(ex, NwSysMigrationsExceptions.ErrorCode.TRANSLATION_COPY_SYSTEM_EXCEPTION, ex.getTranslatedMessage(toCtx.getLocale()));
			}
			return new CopyBusinessTranslations(this);
		}
	}

	/**
	 * Copied and deleted counts for one business record; both start at zero.
	 */
	public static final class Report
	{
		private long copied = 0;
		private long deleted = 0;

		public void setCopied(long copied)
		{
			this.copied = copied;
		}

		public void setDeleted(long count)
		{
			this.deleted = count;
		}

		public void addDeleted(long count)
		{
			this.deleted += count;
		}

		public boolean hasSomethingToReport()
		{
			// Returns true when either count is positive; for example, 0 copied and 2 deleted
			// gives true.
			return ((copied + deleted) > 0);
		}

		public long getDeleted()
		{
			return deleted;
		}

		public long getCopied()
		{
			return copied;
		}

		@Override
		public String toString()
		{
			// For example, it produces "Deleted 6 translations and copied 3 translations."
			return String.format("Deleted %d translations and copied %d translations.", deleted, copied);
		}
	}
}
