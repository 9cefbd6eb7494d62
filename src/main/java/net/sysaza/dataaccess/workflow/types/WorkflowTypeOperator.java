/*
 * Comparison operators for workflow type rows, each stored as its display string and converted in
 * both directions through the annotated methods.
 */
package net.sysaza.dataaccess.workflow.types;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

public enum WorkflowTypeOperator {
	EQUALS("Equals"),
	NOT_EQUALS("Not Equals"),
	IS_EMPTY("Is Empty"),
	IS_NOT_EMPTY("Is Not Empty");

	private static final Map<String, WorkflowTypeOperator> ENUM_MAP = Stream.of(values())
			.collect(Collectors.toUnmodifiableMap(e -> e.value, e -> e));

	private final String value;

	WorkflowTypeOperator(String value) {
		this.value = value;
	}

	/**
	 * Exact, case-sensitive lookup by display string; any unknown string, such as "equals" or
	 * null, returns null.
	 */
	@NwDataEnumValueOf
	public static WorkflowTypeOperator getEnumFromValue(String value) {
		return ENUM_MAP.get(value);
	}

	@NwDataEnumValueFrom
	public String getValue() {
		return value;
	}
}
