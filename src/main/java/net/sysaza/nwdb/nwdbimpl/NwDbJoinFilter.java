/*
 * Builds a LEFT OUTER JOIN clause for the right table. Its ON condition is the AND of up to four
 * operations: a tenant filter, a nate filter, the caller's join filter and an optional user
 * filter. The Builder derives the tenant filter through NwDbTenantUtils and the nate filter
 * through NwDbNateFilter, both against the right table, and skips each when its skip flag is set.
 * The user filter is the only mutable part and is read at render time, so it must be set before
 * toPostgresStringBuilder runs to take effect.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.utilities.exceptions.NwException;

public class NwDbJoinFilter {

	/**
	 * Never null once constructed, because the constructor rejects null.
	 */
	private final NwDbOperation joinFilter;
	private final NwDbOperation tenantFilter;
	private final NwDbOperation nateFilter;
	/**
	 * Not final and not set by the builder; setUserFilter adds it after construction.
	 */
	private NwDbOperation userFilter;

	/**
	 * Held only for getLeftTable, since rendering uses just the right table.
	 */
	private final NwDbTable leftTable;
	private final NwDbTable rightTable;

	/**
	 * The tenancy and nate inputs are consumed only in build, so changing them afterwards does not
	 * affect a filter that was already built.
	 */
	public static class Builder {
		private String tenant;
		private String baseTenant;
		private String parentTenant;
		private BdmType bdmType;
		private Set<String> pendingRows;
		private Deque<ContainerFilterInfo> containerFilterInfoStack;
		private Set<String> excludeDispositions;
		private boolean skipBaseHandling;
		private boolean skipTenancy;
		private boolean skipNateProcessing;
		private boolean liveRecordsOnly;
		private NateRecordType.NateRecordTypeId nateRecordTypeId;
		private boolean pendingRecordsExistOnTable;
		private NwDbOperation joinFilter;
		private NwDbTable leftTable;
		private NwDbTable rightTable;

		public Builder setLeftTable(final NwDbTable leftTable) {
			Objects.requireNonNull(leftTable, "Error : leftTable is null in setLeftTable!");
			this.leftTable = leftTable;
			return this;
		}

		public Builder setRightTable(final NwDbTable rightTable) {
			Objects.requireNonNull(rightTable, "Error : rightTable is null in setRightTable!");
			this.rightTable = rightTable;
			return this;
		}
		
		public Builder setJoinFilter(final NwDbOperation joinFilter) {
			Objects.requireNonNull(joinFilter, "Error : joinFilter is null in setNwDbJoinFilter!");
			this.joinFilter = joinFilter;
			return this;
		}		
		
		public Builder setTenant(final String tenant) {
			this.tenant = tenant;
			return this;
		}

		public Builder setBaseTenant(final String baseTenant) {
			this.baseTenant = baseTenant;
			return this;
		}

		public Builder setParentTenant(final String parentTenant) {
			this.parentTenant = parentTenant;
			return this;
		}

		public Builder setBdmType(final BdmType bdmType) {
			this.bdmType = bdmType;
			return this;
		}

		public Builder setPendingRows(final Set<String> pendingRows) {
			this.pendingRows = pendingRows;
			return this;
		}

		public Builder setContainerFilterInfoStack(final Deque<ContainerFilterInfo> containerFilterInfoStack) {
			this.containerFilterInfoStack = containerFilterInfoStack;
			return this;
		}

		public Builder setExcludeDispositions(final Set<String> exeDispos) {
			this.excludeDispositions = exeDispos;
			return this;
		}

		public Builder setSkipBaseHandling(final boolean skipBaseHandling) {
			this.skipBaseHandling = skipBaseHandling;
			return this;
		}

		public Builder setSkipTenancy(final boolean skipTenancy) {
			this.skipTenancy = skipTenancy;
			return this;
		}

		/**
		 * Protected, unlike the other setters, so only code in this package or in subclasses can
		 * turn nate filtering off.
		 */
		protected Builder setSkipNateProcessing(final boolean skipNateProcessing) {
			this.skipNateProcessing = skipNateProcessing;
			return this;
		}

		public Builder setNateRecordTypeId(NateRecordType.NateRecordTypeId nateRecordTypeId) {
			this.nateRecordTypeId = nateRecordTypeId;
			return this;
		}

		public Builder setLiveRecordsOnly(boolean liveRecsOnly) {
			this.liveRecordsOnly = liveRecsOnly;
			return this;
		}

		public Builder setPendingRecordsExistOnTable(final boolean pendingRecordsExistOnTable) {
			this.pendingRecordsExistOnTable = pendingRecordsExistOnTable;
			return this;
		}

		/**
		 * Requires rightTable and throws NullPointerException without it, while leftTable may be
		 * null. A missing joinFilter surfaces as a NullPointerException from the constructor,
		 * after the tenant and nate filters have already been built.
		 */
		public NwDbJoinFilter build() throws NwException {

			Objects.requireNonNull(this.rightTable, "Error : primaryTable is null in NwDbJoinFilter builder!");
			
			NwDbOperation tenantFilter = null;
			// Skipping tenancy leaves tenantFilter null, and toPostgresStringBuilder then leaves
			// it out of the AND.
			if (!this.skipTenancy) {
				tenantFilter = NwDbTenantUtils.buildTenantFilter(
						this.rightTable,
						this.bdmType,
						this.tenant,
						this.baseTenant,
						this.parentTenant,
						this.skipBaseHandling);
			}

			NwDbOperation nateFilter = null;
			// Skipping nate processing likewise leaves nateFilter null and out of the combined
			// condition.
			if (!this.skipNateProcessing) {
				nateFilter = NwDbNateFilter.buildNateFilter(this.rightTable, this.containerFilterInfoStack, this.pendingRows,
						this.pendingRecordsExistOnTable, this.excludeDispositions, this.nateRecordTypeId, this.liveRecordsOnly);
			}

			return new NwDbJoinFilter(tenantFilter, nateFilter, this.joinFilter, this.leftTable, this.rightTable);
		}
	}

	public NwDbJoinFilter(final NwDbOperation tenantFilter, final NwDbOperation nateFilter,
			final NwDbOperation joinFilter, final NwDbTable leftTable, final NwDbTable rightTable) {
		Objects.requireNonNull(joinFilter, "Error : joinFilter is null in NwDbJoinFilter constructor!");
		
		this.tenantFilter = tenantFilter;
		this.nateFilter = nateFilter;
		this.joinFilter = joinFilter;
		
		this.leftTable = leftTable;
		this.rightTable = rightTable;
	}

	public NwDbTable getLeftTable() {
		return leftTable;
	}

	public NwDbTable getRightTable() {
		return rightTable;
	}

	public NwDbOperation getJoinFilter() {
		return this.joinFilter;
	}

	public void setUserFilter(final NwDbOperation inUserFilter) {
		this.userFilter = inUserFilter;
	}

	/**
	 * Example: with tenancy and nate on and no user filter, the output is LEFT OUTER JOIN, the
	 * right table, ON, then the AND of the tenant, nate and join filters in that order. values is
	 * handed on to the combined operation's rendering.
	 */
	public StringBuilder toPostgresStringBuilder(final List<Object> values) throws NwException {

		final List<NwDbOperation> operationList = new ArrayList<>();

		if (this.tenantFilter != null) {
			operationList.add(this.tenantFilter);
		}

		if (this.nateFilter != null) {
			operationList.add(this.nateFilter);
		}

		if (this.joinFilter == null) {
			throw new NwSysDBException(
					NwSysDBException.ErrorCode.FIELD_NULL, "joinFilter", "toPostgresStringBuilder");
		}
		operationList.add(this.joinFilter);

		if (this.userFilter != null) {
			operationList.add(this.userFilter);
		}

		// Even when only the join filter is present, the condition is wrapped in a single-operand
		// AND.
		final NwDbLogicalOperation combinationFilter = new NwDbLogicalOperation(
				NwDbConstants.LogicalOperator.AND,
				operationList);

		final StringBuilder result = new StringBuilder();
		result.append("LEFT OUTER JOIN ");
		result.append(rightTable.toPostgresStringBuilder());
		result.append(" ON ");
		result.append(combinationFilter.toPostgresStringBuilder(values));

		return result;

	}

}
