/*
 * Restricts a cube query to a range of one dimension, from fromValue to toValue, and validate
 * requires both ends.
 */
package net.sysaza.cubes.model;

import java.util.Collections;

import net.sysaza.exceptions.NwAppValidationException;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class CubeQuerySubsetFilter extends CubeQueryFilter
{
	@NwDataField(key = "CubeQueryFilterRangeFrom", altKey = "fromValue", required = true, type = NwDataFieldType.OBJECT)
	private NwChameleonObject fromValue;
	/**
	 * Though marked nullable, toValue must be present and non-empty for validate to pass.
	 */
	@NwDataField(key = "CubeQueryFilterRangeTo", altKey = "toValue", nullable = true, type = NwDataFieldType.OBJECT)
	private NwChameleonObject toValue;

	public CubeQuerySubsetFilter()
	{
	}

	/**
	 * Both values are required here too, matching the rules validate applies later.
	 */
	public CubeQuerySubsetFilter(@NonNull String dimension, @NonNull NwChameleonObject fromValue,
			@NonNull NwChameleonObject toValue)
	{
		super(dimension);

		NwDebugUtils.requireNonEmpty(fromValue,
				"A Subset Filter must have a \"from\" value specified.");
		NwDebugUtils.requireNonEmpty(toValue,
				"A Subset Filter must have a \"to\" value specified.");

		this.fromValue = fromValue;
		this.toValue = toValue;
	}

	@Override
	public void validate() throws NwAppValidationException
	{
		super.validate();

		// fromValue is checked first, so when both ends are missing, only fromValue is reported in
		// the exception.
		if (fromValue == null || fromValue.isEmpty()) {
			throw NwAppValidationException
					.forMissingOrEmptyFields("Cube Query Subset Filter",
							Collections.singletonList("fromValue"));
		} else if (toValue == null || toValue.isEmpty()) {
			throw NwAppValidationException
					.forMissingOrEmptyFields("Cube Query Subset Filter",
							Collections.singletonList("toValue"));
		}
	}
}
