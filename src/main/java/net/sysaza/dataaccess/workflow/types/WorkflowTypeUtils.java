package net.sysaza.dataaccess.workflow.types;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.sysaza.dataaccess.workflow.WorkflowRuntimeException;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.metadata.framework.MetadataFetchSpecification;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkflowTypeUtils {

	private WorkflowTypeUtils() {
	}

	/**
	 * Entries never expire, so changes to WorkflowType rows are only seen after
	 * clearWorkflowTypeCache. Null values are refused, so an empty set is cached when no types
	 * apply.
	 */
	private static final Cache<WorkflowTypeCacheKey, Set<String>> workflowTypeCache =
			new Cache2kBuilder<WorkflowTypeCacheKey, Set<String>>() {
			}
					.name("WorkflowTypeCache")
					.entryCapacity(ConfigProperties.getProperty(Integer.class, "WorkflowTypeCache", 1000))
					.eternal(true)
					.storeByReference(true)
					.permitNullValues(false)
					.build();

	/**
	 * Call after WorkflowType metadata changes; the cache is otherwise eternal.
	 */
	public static void clearWorkflowTypeCache() {
		workflowTypeCache.clear();
	}

	/******************************************************************************************
	 *
	 * Main method - use this to determine the WorkflowType of a record
	 *
	 * @param nwCtx The context for accessing the NW2 database.
	 * @param workflowName The workflow being used in this transaction, e.g. "Sales Order"
	 * @param transactionRecord The current state of the record that is being transacted on
	 * @return The name of the first WorkflowType matching this transaction (or empty if none was
	 * found)
	 *
	 *****************************************************************************************/
	public static @NonNull Optional<String> evaluateWorkflowTypeOfRecord(
			@NonNull NwContext nwCtx,
			@NonNull String workflowName,
			@NonNull Document transactionRecord) {
		Objects.requireNonNull(nwCtx, "Error: Context is null in getWorkflowType!");
		Objects.requireNonNull(transactionRecord,
				"Error: currentTransactionRecord is null in getWorkflowType!");
		if (StringUtils.isEmpty(workflowName)) {
			throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCodeRuntime.TYPE_WF_NAME_EMPTY);
		}

		// The candidate set is a HashSet, so when several types match, which one findFirst returns
		// is not fixed by any ordering.
		return getAvailableWorkflowTypes(nwCtx, workflowName).stream().filter(workflowType ->
				workflowTypeMatchesTransactionRecord(workflowType, transactionRecord))
				.map(WorkflowType::getName).findFirst();
	}

	/**
	 * A type matches only if every field group passes. A type with no subtable rows has no groups
	 * and matches any record.
	 */
	private static boolean workflowTypeMatchesTransactionRecord(
			@NonNull WorkflowType workflowType,
			@NonNull Document transactionRecord) {
		/* Group the WorkflowTypeSub entries by WorkflowTypeField
		 */
		// key = workflowTypeField, value = set of subtable rows
		Map<String, Set<WorkflowTypeSub>>
				allFieldRules = new HashMap<>();
		for (WorkflowTypeSub subtableRecord : workflowType.getWorkflowTypesSub()) {
			String fieldName = subtableRecord.getWorkflowTypeField();
			if (allFieldRules.containsKey(fieldName)) {
				allFieldRules.get(fieldName).add(subtableRecord);
			} else {
				Set<WorkflowTypeSub> subtableSet = new HashSet<>();
				subtableSet.add(subtableRecord);
				allFieldRules.put(fieldName, subtableSet);
			}
		}

		/* For each group of subtable rows:
		 *     (a) If this group has only one element then check if the current record satisfies the rules
		 *     (b) If the group has more than one element then every not_equals / is_not_empty row must
		 *         pass and at least one row of the group must pass
		 */
		for (Set<WorkflowTypeSub> singleFieldRules : allFieldRules.values()) {
			// A lone row simply has to pass, whatever its operator.
			if (singleFieldRules.size() == 1) {
				if (!singleSubtableRowMatches(
						transactionRecord, workflowType.getName(), singleFieldRules.iterator().next())) {
					return false;
				}
			} else {
				if (!multiRowFieldRuleMatches(
						transactionRecord, workflowType.getName(), singleFieldRules)) {
					return false;
				}
			}
		}
		// no subtable row test failed
		return true;
	}

	/**
	 * Within one field, NOT_EQUALS and IS_NOT_EMPTY rows must all pass, while EQUALS and IS_EMPTY
	 * rows are alternatives of which one passing is enough. For example, Status EQUALS "A", Status
	 * EQUALS "B" and Status NOT_EQUALS "C" match "B" but not "C".
	 */
	private static boolean multiRowFieldRuleMatches(
			@NonNull Document transactionRecord,
			@NonNull String workflowTypeName,
			@NonNull Set<WorkflowTypeSub> fieldRules) {
		boolean match = false;
		for (WorkflowTypeSub subtableRow : fieldRules) {
			WorkflowTypeOperator rowOperator = subtableRow.getWorkflowTypeOperator();
			boolean rowPassed = singleSubtableRowMatches(transactionRecord, workflowTypeName, subtableRow);
			if (rowOperator == WorkflowTypeOperator.NOT_EQUALS
					|| rowOperator == WorkflowTypeOperator.IS_NOT_EMPTY) {
				if (rowPassed) {
					match = true;
				} else {
					match = false;
					// A failing exclusion row decides the group, so later rows need not be
					// checked.
					break;
				}
			} else if (rowPassed) {
				match = true;
			}
		}
		return match;
	}

	private static boolean singleSubtableRowMatches(
			@NonNull Document transactionRecord,
			@NonNull String workflowTypeName,
			@NonNull WorkflowTypeSub subtableRow) {
		WorkflowTypeOperator operator = subtableRow.getWorkflowTypeOperator();
		Object workflowTypeValue = subtableRow.getWorkflowTypeValue();
		// A field absent from the record reads as null, which counts as empty and never equals
		// anything.
		Object transactionRecordFieldValue = transactionRecord.get(subtableRow.getWorkflowTypeField());
		switch (operator) {
			case EQUALS:
				return checkEquality(workflowTypeValue, transactionRecordFieldValue);
			case NOT_EQUALS:
				// Because checkEquality is false on null or a class mismatch, NOT_EQUALS passes
				// when the field is missing or holds another type.
				return !checkEquality(workflowTypeValue, transactionRecordFieldValue);
			case IS_EMPTY:
				return transactionRecordFieldValue == null;
			case IS_NOT_EMPTY:
				return transactionRecordFieldValue != null;
			default:
				throw new WorkflowRuntimeException(
						WorkflowRuntimeException.ErrorCodeRuntime.WF_TYPE_OPERATOR_MISSING,
						workflowTypeName, subtableRow.getWorkflowTypeField());
		}
	}

	/**
	 * This method compares two objects and only returns TRUE if their classes match AND all the values
	 * are the same.
	 */
	private static boolean checkEquality(Object value1, Object value2) {
		// Compares by exact runtime class with no numeric widening, so an Integer 5 and a Long 5
		// are not equal.
		if (value1 == null || value2 == null || !value1.getClass().equals(value2.getClass())) {
			return false;
		}
		if (value1 instanceof String) {
			return checkIfEqualString((String) value1, (String) value2);
		} else if (value1 instanceof Boolean) {
			return checkIfEqualBoolean((Boolean) value1, (Boolean) value2);
		} else if (value1 instanceof Integer) {
			return checkIfEqualInteger((Integer) value1, (Integer) value2);
		} else if (value1 instanceof Double) {
			return checkIfEqualDouble((Double) value1, (Double) value2);
		} else if (value1 instanceof Long) {
			return checkIfEqualLong((Long) value1, (Long) value2);
		} else if (value1 instanceof Float) {
			return checkIfEqualFloat((Float) value1, (Float) value2);
		} else {
			// Only the six classes above are comparable; any other value type throws instead of
			// returning false.
			throw new WorkflowRuntimeException(
					WorkflowRuntimeException.ErrorCodeRuntime.WF_TYPES_NOT_SUPPORTED,
					value1.getClass().getSimpleName());
		}
	}

	private static boolean checkIfEqualString(String workflowTypeValue, String currentRecordValue) {
		return StringUtils.equals(workflowTypeValue, currentRecordValue);
	}

	private static boolean checkIfEqualBoolean(Boolean workflowTypeValue, Boolean currentRecordValue) {
		if (workflowTypeValue == null) {
			return false;
		}
		// Both values are non-null here because checkEquality rejects null first, so this reduces
		// to a plain boolean comparison.
		if (!workflowTypeValue && !currentRecordValue) {
			return true;
		}
		if (workflowTypeValue && currentRecordValue == null) {
			return false;
		}
		return workflowTypeValue.booleanValue() == currentRecordValue.booleanValue();
	}

	private static boolean checkIfEqualDouble(Double workflowTypeValue, Double currentRecordValue) {
		if (workflowTypeValue == null || currentRecordValue == null) {
			return false;
		}
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
		return Double.compare(workflowTypeValue.doubleValue(), currentRecordValue.doubleValue()) == 0;
	}

	private static boolean checkIfEqualInteger(Integer workflowTypeValue, Integer currentRecordValue) {
		if (workflowTypeValue == null || currentRecordValue == null) {
			return false;
		}
		return workflowTypeValue.intValue() == currentRecordValue.intValue();
	}

	private static boolean checkIfEqualLong(Long workflowTypeValue, Long currentRecordValue) {
		if (workflowTypeValue == null || currentRecordValue == null) {
			return false;
		}
		return workflowTypeValue.longValue() == currentRecordValue.longValue();

	}

	private static boolean checkIfEqualFloat(Float workflowTypeValue, Float currentRecordValue) {
		if (workflowTypeValue == null || currentRecordValue == null) {
			return false;
		}
		// Float.compare has the same NaN and signed-zero behaviour as Double.compare.
		return Float.compare(workflowTypeValue.floatValue(), currentRecordValue.floatValue()) == 0;
	}

	/**
	 * This method finds all WorkflowTypes matching these rules:<br>
	 * (1) WorkflowTypes+.WorkflowTable == WorkflowDefinitions.DataTable of the
	 * transaction-record<br>
	 * (2) WorkflowTypes+.WorkflowDefinition is empty OR
	 * WorkflowTypes+.WorkflowDefinition == Workflow of transaction-record<br>
	 */
	private static @NonNull Set<WorkflowType> getAvailableWorkflowTypes(
			@NonNull NwContext nwCtx,
			@NonNull String workflowName) {
		Set<String> availableWorkflowTypeNames = getAvailableWorkflowTypeNames(nwCtx, workflowName);
		Set<WorkflowType> availableWorkflowTypes = new HashSet<>();
		// Type names come from the cache, while the WorkflowType objects themselves are fetched
		// again on each call.
		MetadataService.getFetchingService()
				.findObjectsByName(nwCtx, WorkflowType.class, availableWorkflowTypeNames)
				.forEachRemaining(availableWorkflowTypes::add);
		return availableWorkflowTypes;
	}

	/**
	 * Looks in the cache for the specified record. If it does not find it then it loads it using
	 * {@link #buildWorkflowTypeCacheValueForSingleKey(NwContext, String)}.
	 *
	 * @return The Set of WorkflowType names that apply to this workflow.
	 */
	public static @NonNull Set<String> getAvailableWorkflowTypeNames(
			@NonNull NwContext nwCtx,
			@NonNull String workflowName) {
		// The key must carry every context part that changes the answer; omitting one would let a
		// workflow in one tenant or lifecycle see another's types.
		WorkflowTypeCacheKey cacheKey = new WorkflowTypeCacheKey(
				Objects.requireNonNull(nwCtx.getTenant(), "Tenant should not be null"),
				nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(),
				nwCtx.getLifecycle(),
				workflowName
		);
		Set<String> workflowTypeNames = workflowTypeCache.get(cacheKey);
		// The get and put are separate steps, so concurrent misses may each build the set; the
		// last put wins, with the same result.
		if (workflowTypeNames == null) {
			workflowTypeNames = buildWorkflowTypeCacheValueForSingleKey(nwCtx, workflowName);
			workflowTypeCache.put(cacheKey, workflowTypeNames);
		}
		return workflowTypeNames;
	}

	private static @NonNull Set<String> buildWorkflowTypeCacheValueForSingleKey(
			@NonNull NwContext nwCtx,
			@NonNull String workflowName) {
		if (StringUtils.isEmpty(workflowName)) {
			throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCodeRuntime.WF_TYPE_WF_NAME_EMPTY_WHEN_BUILDING_CACHE);
		}
		String workflowTable;
		try {
			workflowTable = WorkflowUtilities.fetchWorkflowTableName(nwCtx, workflowName);
		} catch (NwException e) {
			// Wraps the checked exception so the cache loader can fail through an unchecked path,
			// keeping the workflow name for the message.
			throw new WorkflowRuntimeException(
					e,
					WorkflowRuntimeException.ErrorCodeRuntime.WF_TYPE_CACHE_ERROR_FETCHING_WF_TABLE,
					workflowName);
		}

		// Selects types on the workflow's table whose WorkflowDefinition is empty or names this
		// workflow, so a blank definition applies the type to every workflow on that table.
		Document filterCriteria = new Document()
				.append("WorkflowTable", workflowTable)
				.append("$or", Arrays.asList(
						new Document("WorkflowDefinition", new Document("$empty", "")),
						new Document("WorkflowDefinition", workflowName)
				));
		MetadataFetchSpecification fetchSpecification = new MetadataFetchSpecification.Builder()
				.setFilterCriteria(filterCriteria)
				.build();
		Set<String> workflowTypeNames = new HashSet<>();
		MetadataService.getFetchingService()
				.findObjectsByFetchCriteria(nwCtx, WorkflowType.class, fetchSpecification)
				.forEachRemaining(workflowType -> workflowTypeNames.add(workflowType.getName()));
		return workflowTypeNames;
	}

	/**
	 * Finds in all available workflow types the names of the fields that are used for type identification
	 * of the specified workflow.
	 *
	 * @return a Set with all field names used for workflow type identification
	 */
	public static @NonNull Set<String> getWorkflowTypeFields(
			@NonNull NwContext nwCtx,
			@NonNull String workflowName) {
		// Fields from every candidate type are returned, including types the current record would
		// not match.
		Set<WorkflowType> availableWorkflowTypes = getAvailableWorkflowTypes(nwCtx, workflowName);
		Set<String> fieldNames = new HashSet<>();
		for (WorkflowType workflowType : availableWorkflowTypes) {
			for (WorkflowTypeSub subtableRecord : workflowType.getWorkflowTypesSub()) {
				fieldNames.add(subtableRecord.getWorkflowTypeField());
			}
		}
		return fieldNames;
	}
}
