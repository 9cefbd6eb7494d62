/*
 * Filters a cube query on one dimension, either at summary level with no value or by an exact
 * value. validate enforces that pairing after the base checks.
 */
package net.sysaza.cubes.model;

import net.sysaza.cubes.model.lookups.CubeQueryFilterType;
import net.sysaza.exceptions.NwAppValidationException;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class CubeQueryDrillFilter extends CubeQueryFilter
{
	@NwDataField(key = "CubeQueryFilterValueType", altKey = "type", required = true, type = NwDataFieldType.TEXT)
	private CubeQueryFilterType type = CubeQueryFilterType.SUMMARY;
	@NwDataField(key = "CubeQueryFilterValue", altKey = "value", nullable = true, type = NwDataFieldType.OBJECT)
	private @Nullable NwChameleonObject value;

	public CubeQueryDrillFilter()
	{
	}

	/**
	 * The constructor checks only that type is present; whether value matches type is left to
	 * validate.
	 */
	public CubeQueryDrillFilter(@NonNull String dimension, @NonNull CubeQueryFilterType type,
			@Nullable NwChameleonObject value)
	{
		super(dimension);

		NwDebugUtils.requireNonEmpty(type, "A Drill Filter must have a Type specified.");

		this.type = type;
		this.value = value;
	}

	@Override
	public void validate() throws NwAppValidationException
	{
		super.validate();

		// For example, SUMMARY with value 5 fails, and EXACT with a null or empty value fails;
		// types other than these two pass with only the base checks.
		if (type == CubeQueryFilterType.SUMMARY && value != null) {
			throw NwAppValidationException
					.forInconsistentConstruction("Cube Query Drill Filter", "type == SUMMARY",
							"value != null");
		} else if (type == CubeQueryFilterType.EXACT && (value == null || value.isEmpty())) {
			throw NwAppValidationException
					.forInconsistentConstruction("Cube Query Drill Filter", "type == EXACT",
							"value == null");
		}
	}
}
