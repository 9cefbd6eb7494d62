/*
 * Specializes NwDbInsertStatementBaseBuilder so that each overridden fluent setter returns this
 * subclass, keeping chained calls typed as NwDbInsertStatementLowLevelBuilder up to build. The
 * three constructors differ only in how the target database is chosen. It is either resolved from
 * the context, given directly, or resolved from cloud zones, each time with the same BDM type
 * entry and insert document.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbInsertStatementLowLevelBuilder extends NwDbInsertStatementBaseBuilder{
	
	/**
	 * The database comes from BuilderUtils.getDatabase, using the context together with the BDM
	 * type entry.
	 */
	public NwDbInsertStatementLowLevelBuilder(final @NonNull NwContext nwCtx, final Map.@NonNull Entry<String, BdmType> bdmTypeEntry, final @NonNull Document insertDoc) {
		super(nwCtx, BuilderUtils.getDatabase(nwCtx, bdmTypeEntry), bdmTypeEntry, insertDoc);
	} 
	
	public NwDbInsertStatementLowLevelBuilder(final @NonNull NwContext nwCtx, final @NonNull CloudDatabases cloudDb, final Map.@NonNull Entry<String, BdmType> bdmTypeEntry, final @NonNull Document insertDoc) {
		super(nwCtx, cloudDb, bdmTypeEntry, insertDoc);
	}
	
	/**
	 * Here the database is resolved from the supplied cloud zones instead of from the context.
	 */
	public NwDbInsertStatementLowLevelBuilder(final @NonNull NwContext nwCtx, final @NonNull CloudZones cloudZones, Map.@NonNull Entry<String, BdmType> bdmTypeEntry, final @NonNull Document insertDoc) {
		super(nwCtx, BuilderUtils.getDatabase(cloudZones, bdmTypeEntry), bdmTypeEntry, insertDoc);
	}
	
	/**
	 * This and the setters below delegate to the base setter and return this for chaining.
	 */
	@Override
	public NwDbInsertStatementLowLevelBuilder setSkipNateProcessing(final boolean skipNateProcessing) {
		super.setSkipNateProcessing(skipNateProcessing);
		return this;
	}

	
	@Override
	public NwDbInsertStatementLowLevelBuilder setUser(final String user) {
		super.setUser(user);
		return this;		
	}
	
	@Override
	public NwDbInsertStatementLowLevelBuilder setPreserveModificationInfo(boolean preserveModificationInfo) {
		super.setPreserveModificationInfo(preserveModificationInfo);
		return this;		
	}

	@Override
	public NwDbInsertStatementLowLevelBuilder setNwId(final @NonNull String nwId) {
		super.setNwId(nwId);
		return this;
	}
	
	@Override
	public NwDbInsertStatementLowLevelBuilder setNateId(final @NonNull String nateId) {
		super.setNateId(nateId);
		return  this;
	}

	@Override
	public NwDbInsertStatementLowLevelBuilder setTenantStripe(final @NonNull String tenantStripe) throws NwException {
		super.setTenantStripe(tenantStripe);
		return this;
	}

	/**
	 * Returns the base builder's statement unchanged.
	 */
	@Override
	public NwDbInsertStatement build() throws NwException {
		return super.build();
	}
}
