/*
 * Defines a stored query against a named cube: a query type plus subset (range) filters and drill
 * filters. Instances come either from the tenant store through loadViaName or loadViaNwId, or from
 * the Builder. The Builder checks the three required values, copies the filter lists and runs
 * validate before returning. validate only checks the individual filters, so the name and cube
 * checks live in the Builder.
 */
package net.sysaza.cubes.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.cubes.model.lookups.CubeQueryType;
import net.sysaza.exceptions.NwAppValidationException;
import net.sysaza.metadata.objects.NwLoadableTenantCoreObject;
import net.sysaza.metadata.shared.NwValidatableObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled(table = "CubeQueries", uniqueKey = "CubeQuery")
public class CubeQuery extends NwLoadableTenantCoreObject<CubeQuery>
		implements NwValidatableObject
{
	/**
	 * Computed once per class load from the annotated fields of this class.
	 */
	private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils
			.getFieldsTypeMap(CubeQuery.class);

	@NwDataField(key = "CubeQuery", altKey = "name", required = true, type = NwDataFieldType.TEXT)
	private String name;
	@NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT)
	private String systemGroup;
	@NwDataField(key = "Cube", altKey = "cube", required = true, type = NwDataFieldType.TEXT)
	private String cube;
	@NwDataField(key = "CubeQueryType", altKey = "type", required = true, type = NwDataFieldType.TEXT)
	private CubeQueryType type = CubeQueryType.CONT;
	@NwDataField(key = "CubeQuerySubsetFiltersST", altKey = "subset", type = NwDataFieldType.SUBTABLE)
	private List<CubeQuerySubsetFilter> subset = new ArrayList<>();
	@NwDataField(key = "CubeQueryFiltersST", altKey = "filters", type = NwDataFieldType.SUBTABLE)
	private List<CubeQueryDrillFilter> filters = new ArrayList<>();

	/**
	 * systemGroup has no setter here, so queries made by the Builder leave it null.
	 */
	public static class Builder
	{
		private String name;
		private String cube;
		private CubeQueryType type;
		private List<CubeQuerySubsetFilter> subset;
		private List<CubeQueryDrillFilter> filters;

		public Builder(@NonNull String name, @NonNull String cube, @NonNull CubeQueryType type)
		{
			NwDebugUtils.requireNonEmpty(name, "Cube Queries must have a unique name.");
			NwDebugUtils.requireNonEmpty(cube, "Cube Queries must specify a Cube which to query.");
			NwDebugUtils.requireNonEmpty(type,
					"Cube Queries must specify which type of Cube data to query.");

			this.name = name;
			this.cube = cube;
			this.type = type;
		}

		public Builder setSubset(List<CubeQuerySubsetFilter> subset)
		{
			this.subset = subset;

			return this;
		}

		public Builder setFilters(List<CubeQueryDrillFilter> filters)
		{
			this.filters = filters;

			return this;
		}

		public CubeQuery build() throws NwAppValidationException
		{
			CubeQuery o = new CubeQuery();

			o.name = this.name;
			o.cube = this.cube;
			o.type = this.type;

			if (this.subset != null) {
				// Copied so later changes to the caller's list don't alter the query; a null list
				// keeps the empty default.
				o.subset = new ArrayList<>(this.subset);
			}

			if (this.filters != null) {
				o.filters = new ArrayList<>(this.filters);
			}

			// Validation runs last, after all fields are set; a failing filter makes build throw,
			// and no query is returned.
			o.validate();

			return o;
		}
	}

	@Override
	public void validate() throws NwAppValidationException
	{
		// Subset filters are checked before drill filters, and the first failure stops the loop.
		for (CubeQuerySubsetFilter f : subset) {
			f.validate();
		}

		for (CubeQueryDrillFilter f : filters) {
			f.validate();
		}
	}

	public static CubeQuery loadViaName(@NonNull NwContext nwContext, @NonNull String name)
			throws NwException
	{
		// Delegates to the generic loader with this class as the target type.
		return NwLoadableTenantCoreObject.loadViaName(CubeQuery.class, nwContext, name);
	}

	public static CubeQuery loadViaNwId(@NonNull NwContext nwContext, @NonNull String nwId)
			throws NwException
	{
		return NwLoadableTenantCoreObject.loadViaNwId(CubeQuery.class, nwContext, nwId);
	}
}
