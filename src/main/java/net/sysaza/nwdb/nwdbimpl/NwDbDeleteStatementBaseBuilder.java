/*
 * Gathers the settings for a delete on one table and turns them into an NwDbDeleteStatement. The
 * constructor fixes the context, database and table entry. Protected setters let subclasses supply
 * the field builder, filter criteria and skip flags, while the nate record type can be set
 * publicly. build resolves the schema from the database's schema settings and the table's BdmType,
 * picks the nate id, and builds the statement through NwDbDeleteStatementImpl.Builder. Only after
 * that does it parse the filter against the new statement and attach it as the user filter.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NateQuerySupport;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Base class used as part of creating a new NwDbDeleteStatement.
 *
 */
public class NwDbDeleteStatementBaseBuilder
{	protected final NwContext nwCtx;
	private final CloudDatabases cloudDb;
	private final Map.Entry<String,BdmType> tableEntry;
	private NwDbFieldBuilder fieldBuilder;
	/**
	 * Both skip flags default to false, so tenancy and nate handling apply unless a subclass turns
	 * them off.
	 */
	private boolean skipTenancy = false;
	private boolean skipNateProcessing = false;
	private NateRecordType.NateRecordTypeId nateRecordTypeId;
	private Document filterCriteria;
	
	protected NwDbDeleteStatementBaseBuilder(NwContext nwCtx, CloudDatabases cloudDb, Map.Entry<String,BdmType> tableEntry)
		{	Objects.requireNonNull(nwCtx, "Error : nwCtx is null in NwDbDeleteStatementBaseBuilder constructor!");
			Objects.requireNonNull(tableEntry, "Error : tableEntry is null in NwDbDeleteStatementBaseBuilder constructor!");
			Objects.requireNonNull(cloudDb, "Error : cloudDb is null in NwDbDeleteStatementBaseBuilder constructor!");
			this.nwCtx = nwCtx;
			this.tableEntry = tableEntry;
			this.cloudDb = cloudDb;
		}

	protected NwDbDeleteStatementBaseBuilder setFieldBuilder(NwDbFieldBuilder fieldBuilder)
	{	Objects.requireNonNull(fieldBuilder, "Error : fieldBuilder is null in setFieldBuilder");
		this.fieldBuilder = fieldBuilder;
		return this;
	}

	protected NwDbDeleteStatementBaseBuilder setSkipTenancy(boolean skipTenancy)
		{  this.skipTenancy = skipTenancy;
			return this;
		}

	protected NwDbDeleteStatementBaseBuilder setSkipNateProcessing(boolean skipNateProcessing)
		{  this.skipNateProcessing = skipNateProcessing;
			return this;
		}

	protected NwDbDeleteStatementBaseBuilder setFilterCriteria(Document filterCriteria)
		{  Objects.requireNonNull(filterCriteria, "Error : filterCriteria is null in setFieldBuilder");
			this.filterCriteria = filterCriteria;
			return this;
		}

	public NwDbDeleteStatementBaseBuilder setNateRecordTypeId(NateRecordType.NateRecordTypeId nateRecordTypeId)
		{  this.nateRecordTypeId = nateRecordTypeId;
			return this;
		}

	protected NwDbDeleteStatement build() throws NwException
	{	String schema = SchemaFinder.getSchema(
			cloudDb.getCloudAuthSchema(),
			cloudDb.getCloudSchema(),
			cloudDb.getDbSchema(),
			cloudDb.getCoreSchema(),
			cloudDb.getCloudCentral(),
			this.tableEntry.getValue());

		// LIVE_NATE_ID is used whenever nate processing is skipped; otherwise the nate query
		// support for this context supplies the delete's nate id.
		String nateId = NateRecordType.LIVE_NATE_ID;
		if(!this.skipNateProcessing)
		{
			NateQuerySupport nateQuerySupport = NateService.getService().getNateQuerySupport(nwCtx);
			nateId = nateQuerySupport.getDeleteNateId(nwCtx);
		}
		
		NwDbDeleteStatement result = new NwDbDeleteStatementImpl.Builder()
			.setTableName(this.tableEntry.getKey())
			.setSchema(schema)
			.setTenant(this.nwCtx.getTenant())
			.setNateId(nateId)
			.setSkipNateProcessing(this.skipNateProcessing)
			.setSkipTenancy(this.skipTenancy)
			.setCloudDb(this.cloudDb)
			.setNateRecordTypeId(this.nateRecordTypeId)
			.build();

        	// Parsing must come after build because parseFilter receives the new statement.
        	// filterCriteria and fieldBuilder are used as they were set, so each is null if its
        	// setter was never called.
        	NwDbOperation userFilter = StatementParserUtils.parseFilter(this.filterCriteria, this.fieldBuilder, result);
        	result.setUserFilter(userFilter);
		
		return result;
	}
}
