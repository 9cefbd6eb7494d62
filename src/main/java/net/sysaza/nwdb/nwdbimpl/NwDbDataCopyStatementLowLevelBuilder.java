/*
 * Prepares a copy from one table into another by pairing a select-side query builder with
 * insert-side settings, then produces an NwDbDataCopyStatementImpl. The constructor rejects table
 * pairs whose two databases have different connect strings. It then creates the inner
 * NwDbQueryStatementLowLevelBuilder from the select context and entry, and takes the target table,
 * schema and database from the insert side. Setters for field types, filters, sort order, paging,
 * stream mode, tenancy and nate handling are forwarded to the inner builder. The id, tenant
 * stripe, new values and audit settings stay here until build passes them to
 * NwDbDataCopyStatementImpl.Builder.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbDataCopyStatementLowLevelBuilder
{   NwDbQueryStatementLowLevelBuilder lowLevelBuilder;
	boolean newNwId;
	String newTenantStripe;
	Document newValues;
	String schema;
	String table;
	CloudDatabases cloudDb;
	boolean isAuditCopy = false;
	
	public NwDbDataCopyStatementLowLevelBuilder(@NonNull NwContext insertNwCtx, @NonNull NwContext selectNwCtx,
			Map.@NonNull Entry<String, BdmType> insertTableEntry, Map.@NonNull Entry<String, BdmType> selectTableEntry)
			throws NwException
	{
		// The copy runs as one INSERT ... SELECT on a single connection, so both sides must
		// resolve to the same connect string; otherwise CANNOT_COPY_CROSS_DB is thrown before
		// anything else is set up.
		if (!StringUtils.equals(BuilderUtils.getDatabase(insertNwCtx, insertTableEntry).getDbConnect(), BuilderUtils.getDatabase(selectNwCtx, selectTableEntry).getDbConnect()))
			throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.CANNOT_COPY_CROSS_DB);
		
		lowLevelBuilder = new NwDbQueryStatementLowLevelBuilder(selectNwCtx, selectTableEntry);
		Objects.requireNonNull(insertTableEntry, "Error : insertTableEntry is null in NwDbDataCopyStatementLowLevelBuilder!");
		this.table = insertTableEntry.getKey();
		// SchemaFinder picks among the schemas held in the insert context's zone data according to
		// the insert table's BdmType.
		this.schema = SchemaFinder.getSchema(insertNwCtx.getZoneData().getDbDetlsCloudAuth().getCloudAuthSchema(), insertNwCtx.getZoneData().getDbDetlsCloudRelease().getCloudSchema(), insertNwCtx.getZoneData().getDbDetls().getDbSchema(), insertNwCtx.getZoneData().getDbDetlsCore().getCoreSchema(), insertNwCtx.getZoneData().getDbDetlsCore().getCloudCentral(), insertTableEntry.getValue());
		// The target database comes from the insert side, and execute later compares it with the
		// connection it is given.
		this.cloudDb = BuilderUtils.getDatabase(insertNwCtx, insertTableEntry);
	}
	
	public NwDbDataCopyStatementLowLevelBuilder setFieldTypeMap(@NonNull Map<String, NwDataFieldType> fieldTypeMap)
	{
		this.lowLevelBuilder.setFieldTypeMap(fieldTypeMap);
		return this;
	}
	
	public NwDbDataCopyStatementLowLevelBuilder setFilterCriteria(@NonNull Document filterCriteria)
			throws NwException
	{
		this.lowLevelBuilder.setFilterCriteria(filterCriteria);
		return this;
	}
	
	/**
	 * Pass true to copy the current record states of the selected records into the insert table's audit table.
	 * @param isAuditCopy	Whether we want to copy the current data for the affected records to the audit table.
	 * @return	The object of this NwDbDataCopyStatementLowLevelBuilder, with the value passed in set.
	 * @throws	NwException
	 */
	public NwDbDataCopyStatementLowLevelBuilder setCopyCurrentRecordStatesToAuditTable(@NonNull boolean isAuditCopy)
			throws NwException
	{
		// Only stored here and passed on; in the statement it switches the select list to the
		// audit form, with a leading audit id and four trailing audit columns.
		this.isAuditCopy = isAuditCopy;
		
		return this;
	}
	
	public NwDbDataCopyStatementLowLevelBuilder setSortOrder(@NonNull List<String> sortOrder)
	{
		this.lowLevelBuilder.setSortOrder(sortOrder);
		return this;
	}
	
	public NwDbDataCopyStatementLowLevelBuilder setPaging(@NonNull Paging paging)
	{
		this.lowLevelBuilder.setPaging(paging);
		return this;
	}
	
	public NwDbDataCopyStatementLowLevelBuilder setStreamMode(boolean streamMode)
	{
		this.lowLevelBuilder.setStreamMode(streamMode);
		return this;
	}
	
	public NwDbDataCopyStatementLowLevelBuilder setSkipTenancy(boolean skipTenancy)
	{
		this.lowLevelBuilder.setSkipTenancy(skipTenancy);
		return this;
	}
	
	public NwDbDataCopyStatementLowLevelBuilder setSkipNateProcessing(boolean skipNateProcessing)
	{
		this.lowLevelBuilder.setSkipNateProcessing(skipNateProcessing);
		return this;
	}
	
	public NwDbDataCopyStatementLowLevelBuilder setNewTenantStripe(String newTenantStripe)
	{
		this.newTenantStripe = newTenantStripe;
		return this;
	}
	
	public NwDbDataCopyStatementLowLevelBuilder setNewNwId(boolean newNwId)
	{
		this.newNwId = newNwId;
		return this;
	}
	
	public NwDbDataCopyStatementLowLevelBuilder setNewValues(Document newValues)
	{
		this.newValues = newValues;
		return this;
	}

	/**
	 * The copy statement needs the concrete NwDbQueryStatementImpl to render its SQL, so any other
	 * implementation is rejected with WRONG_TYPE_OF_QUERY. Empty schema or table names fail with
	 * their own codes before NwDbDataCopyStatementImpl.Builder repeats its null checks.
	 */
	public NwDbDataCopyStatementImpl build() throws NwException
	{   NwDbQueryStatement queryStatement = this.lowLevelBuilder.build();

		if (!(queryStatement instanceof NwDbQueryStatementImpl))
			throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.WRONG_TYPE_OF_QUERY);
		
		if (StringUtils.isEmpty(schema))
			throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.EMPTY_SCHEMA);
	
		if (StringUtils.isEmpty(table))
			throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.EMPTY_TABLE);
		
		// newValues and newTenantStripe may be null here, in which case the statement keeps the
		// source row's nwData and tenant stripe.
		return new NwDbDataCopyStatementImpl.Builder().setNewNwId(newNwId).setNewTenantStripe(newTenantStripe).setNewValues(newValues).setQueryStatement((NwDbQueryStatementImpl) queryStatement).setSchema(schema).setTable(table).setCloudDb(cloudDb).setIsCopyCurrentRecordStatesToAuditTable(isAuditCopy).build();
	}
}
