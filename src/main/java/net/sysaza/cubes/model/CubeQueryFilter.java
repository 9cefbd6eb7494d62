/*
 * Abstract base for cube query filters, holding the dimension each filter applies to; subclasses
 * add their values and validation.
 */
package net.sysaza.cubes.model;

import net.sysaza.metadata.shared.NwValidatableObject;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class CubeQueryFilter implements NwValidatableObject
{
	@NwDataField(key = "CubeQueryFilterDimension", altKey = "dimension", required = true, type = NwDataFieldType.TEXT)
	protected String dimension;

	public CubeQueryFilter() {
	}

	/**
	 * Package-private, so only same-package subclasses use this checking constructor; the public
	 * one leaves dimension null.
	 */
	CubeQueryFilter(@NonNull String dimension)
	{
		NwDebugUtils.requireNonEmpty(dimension, "A Filter must have a Dimension specified.");

		this.dimension = dimension;
	}
}
