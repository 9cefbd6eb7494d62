/*
 * Decides whether a change to a table's record affects a cube and which cube events it raises. A
 * trigger holds a source table, a type (ALL or FIELD) and, for FIELD, one field name. isApplicable
 * gives a yes or no answer, while determineEventTypes maps the transaction to ADD and/or SUB. Both
 * rely on hasFieldChanged to compare an update's original and incoming records.
 */
package net.sysaza.cubes.model;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import net.sysaza.cubes.model.lookups.CubeEventTransactionType;
import net.sysaza.cubes.model.lookups.CubeEventType;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;

@NwDataEnabled
public class CubeMutationTrigger
{
	public static final String MUTATION_TRIGGER_TYPE = "CubeMutationTriggerType";
	public static final String MUTATION_FIELD = "CubeMutationField";

	@NwDataField(key = "CubeDataSourceTable", required = true, type = NwDataFieldType.TEXT)
	private String dataSource;
	@NwDataField(key = MUTATION_TRIGGER_TYPE, required = true, type = NwDataFieldType.TEXT)
	private CubeMutationTriggerType triggerType;
	/**
	 * Optional; it is read only when the trigger type is FIELD and the transaction is an UPDATE.
	 */
	@NwDataField(key = MUTATION_FIELD, type = NwDataFieldType.TEXT)
	private String field;

	public String getDataSource()
	{
		return dataSource;
	}

	public CubeMutationTriggerType getTriggerType()
	{
		return triggerType;
	}

	public String getField()
	{
		return field;
	}

	/**
	 * The table match alone decides, except for an UPDATE on a FIELD trigger, which also needs the
	 * watched field to differ: Amount 5 to 5 gives false, and 5 to 7 gives true.
	 */
	public boolean isApplicable(String tableName,
			CubeEventTransactionType transactionType,
			Document originalRecord,
			Document incomingRecord) {
		boolean triggerAppliesToTriggeringTable = this.getDataSource().equals(tableName);
		CubeMutationTriggerType mutationTriggerType = this.getTriggerType();
		if (transactionType == CubeEventTransactionType.UPDATE
				&& mutationTriggerType == CubeMutationTriggerType.FIELD) {
			// Both records are required here because hasFieldChanged reads the field from each of
			// them.
			NwDebugUtils.requireNonEmpty(originalRecord, "The original record of the Transaction must be provided.");
			NwDebugUtils.requireNonEmpty(incomingRecord, "The incoming record of the Transaction must be provided.");

			return triggerAppliesToTriggeringTable
					&& CubeMutationTrigger.hasFieldChanged(originalRecord, incomingRecord, this.field);
		}

		return triggerAppliesToTriggeringTable;
	}

	/**
	 * An unmatched table gives an empty set. INSERT gives ADD and DELETE gives SUB. UPDATE gives
	 * both when the trigger is ALL or the watched field changed, and an empty set otherwise.
	 */
	public Set<CubeEventType> determineEventTypes(String tableName,
			CubeEventTransactionType transactionType,
			Document originalRecord,
			Document incomingRecord)
	{
		if (!dataSource.equals(tableName)) {
			return Collections.emptySet();
		}

		if (transactionType == CubeEventTransactionType.INSERT) {
			return Set.of(CubeEventType.ADD);
		}

		if (transactionType == CubeEventTransactionType.DELETE) {
			return Set.of(CubeEventType.SUB);
		}

		if (transactionType == CubeEventTransactionType.UPDATE) {
			if (this.triggerType == CubeMutationTriggerType.ALL) {
				// Always process an Update if applicable to the Data Source.
				return Set.of(CubeEventType.ADD, CubeEventType.SUB);
			}

			if (CubeMutationTrigger.hasFieldChanged(originalRecord, incomingRecord, this.field)) {
				return Set.of(CubeEventType.ADD, CubeEventType.SUB);
			}
		}

		return Collections.emptySet();
	}

	/**
	 * Objects.equals makes a field missing from both records count as unchanged, and one missing
	 * from only one record count as changed.
	 */
	private static boolean hasFieldChanged(Document record1, Document record2, String fieldName)
	{
		Object field1 = record1.get(fieldName);
		Object field2 = record2.get(fieldName);

		return !Objects.equals(field1, field2);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		CubeMutationTrigger that = (CubeMutationTrigger) o;
		return Objects.equals(dataSource, that.dataSource) && triggerType == that.triggerType && Objects
				.equals(field, that.field);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(dataSource, triggerType, field);
	}
}
