package net.sysaza.dataaccess.archiving.validators;

import java.util.Objects;

import net.sysaza.dataaccess.archiving.nwdataenabled.ArchiveConfigFilterCriteriaEntry;
import net.sysaza.dataaccess.archiving.nwdataenabled.ArchiveConfigRecord;
import net.sysaza.dataaccess.archiving.nwdataenabled.TableArchiveConfigRecord;
import net.sysaza.dataaccess.archiving.nwdataenabled.TableFilterCriteriaEntry;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Checks one requested archive configuration against the archive settings stored for its table,
 * throwing on the first mismatch.
 */
public class ArchiveConfigValidator {

	private ArchiveConfigRecord archiveConfigRecord;
	private TableArchiveConfigRecord tableArchiveConfigRecord;

	public ArchiveConfigValidator(@NonNull ArchiveConfigRecord archiveConfigRecord,
			@NonNull TableArchiveConfigRecord tableArchiveConfigRecord) {

		Objects.requireNonNull(archiveConfigRecord, "Error : archiveConfigRecord is null in ArchiveConfigValidator!");
		Objects.requireNonNull(tableArchiveConfigRecord,
				"Error : tableArchiveConfigRecord is null in ArchiveConfigValidator!");

		this.archiveConfigRecord = archiveConfigRecord;
		this.tableArchiveConfigRecord = tableArchiveConfigRecord;
	}

	public void validate() throws NwSysArchiveValidationException {

		// StringUtils.equals treats two nulls as equal, so a table with no group accepts only a
		// request with no group.
		if (!StringUtils.equals(tableArchiveConfigRecord.getArchiveGroup(), archiveConfigRecord.getArchiveGroup())) {
			throw new NwSysArchiveValidationException(NwSysArchiveValidationException.ErrorCode.WRONG_ARCHIVE_GROUP,
					archiveConfigRecord.getTable(), tableArchiveConfigRecord.getArchiveGroup());
		} else if (!tableArchiveConfigRecord.isAllowArchiving()) {
			throw new NwSysArchiveValidationException(
					NwSysArchiveValidationException.ErrorCode.DOES_NOT_ALLOW_ARCHIVING,
					archiveConfigRecord.getTable());
		}

		// The table's state constrains the request only when the table sets one.
		if (!StringUtils.isEmpty(tableArchiveConfigRecord.getWorkflowState())
				&& !StringUtils.equals(tableArchiveConfigRecord.getWorkflowState(),
						archiveConfigRecord.getWorkflowState())) {
			throw new NwSysArchiveValidationException(NwSysArchiveValidationException.ErrorCode.INVALID_WORKFLOW_STATE);
		}

		if (!StringUtils.isEmpty(tableArchiveConfigRecord.getWorkflowStateType())
				&& !StringUtils.equals(tableArchiveConfigRecord.getWorkflowStateType(),
						archiveConfigRecord.getWorkflowStateType())) {
			throw new NwSysArchiveValidationException(
					NwSysArchiveValidationException.ErrorCode.INVALID_WORKFLOW_STATE_TYPE);
		}

		/*****
		 * If AllowAdditionalFilters is null or false, then the size of the sub tables
		 * MUST be the same.
		 *****/
		if (!tableArchiveConfigRecord.isAllowAdditionalFilters()) {
			// Without additional filters, the counts must match exactly, e.g. 2 table criteria
			// require 2 request criteria.
			if (tableArchiveConfigRecord.getFilterCriteria().size() != archiveConfigRecord.getFilterCriteria()
					.size()) {
				throw new NwSysArchiveValidationException(
						NwSysArchiveValidationException.ErrorCode.INVALID_ARCHIVE_SUBTABLE_SIZE);
			}
		}
		/****
		 * If AllowAdditionalFilters is true, then we simply check the size of the
		 * original filters against the size of the new filters. The new filters
		 * cannot be fewer than the original configuration.
		 ****/
		else {
			// With additional filters, e.g. 2 table criteria allow 2, 3 or more request criteria,
			// but not 1.
			if (tableArchiveConfigRecord.getFilterCriteria().size() > archiveConfigRecord.getFilterCriteria().size()) {
				throw new NwSysArchiveValidationException(
						NwSysArchiveValidationException.ErrorCode.DELETED_FILTER_CRITERIA);
			}
		}

		/*****
		 * Once the subtabes has been established to be the same size (in case of
		 * AllowAdditionalFilters is null or false) OR established that the new object
		 * size cannot be smaller than the old object size (in case of
		 * AllowAdditionalFilters is true), we can compare each record (entry) of the
		 * sub tables
		 *****/
		if (tableArchiveConfigRecord.getFilterCriteria() != null
				&& !tableArchiveConfigRecord.getFilterCriteria().isEmpty()) {
			// Safe to index the request list with i because the checks above guarantee it has at
			// least as many entries as the table list.
			for (int i = 0; i < tableArchiveConfigRecord.getFilterCriteria().size(); i++) {
				validateFilterCriteriaEntry(tableArchiveConfigRecord.getFilterCriteria().get(i),
						archiveConfigRecord.getFilterCriteria().get(i));
			}
		}

	}

	/**
	 * Compares one table entry with the request entry at the same position.
	 */
	private static void validateFilterCriteriaEntry(TableFilterCriteriaEntry tableFilterCriteriaEntry,
			ArchiveConfigFilterCriteriaEntry archiveConfigFilterCriteriaEntry)
			throws NwSysArchiveValidationException {

		if (!StringUtils.equals(tableFilterCriteriaEntry.getDataItem(), archiveConfigFilterCriteriaEntry.getDataItem()))
		{
			throw new NwSysArchiveValidationException(NwSysArchiveValidationException.ErrorCode.INVALID_DATAITEM);
		}

		if (tableFilterCriteriaEntry.getComparitor() != archiveConfigFilterCriteriaEntry.getComparitor())
		{
			throw new NwSysArchiveValidationException(NwSysArchiveValidationException.ErrorCode.INVALID_COMPARISON_OP);
		}

		// The request value is compared only when the table fixes one; otherwise any request value
		// passes.
		if(tableFilterCriteriaEntry.getValue() != null 
				&& tableFilterCriteriaEntry.getValue().getValue() != null)
		{
			// A null request inner value makes equals return false and raises INVALID_VALUE.
			if(!tableFilterCriteriaEntry.getValue().getValue().equals(archiveConfigFilterCriteriaEntry.getValue().getValue()))
			{
				throw new NwSysArchiveValidationException(NwSysArchiveValidationException.ErrorCode.INVALID_VALUE);
			}
		}
		
	}

}
