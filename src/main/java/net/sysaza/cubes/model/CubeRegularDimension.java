/*
 * Describes a cube dimension backed by an alias field, with roll-up and empty specifier values and
 * an optional relationship hierarchy table. The getters unwrap the specifier objects to their raw
 * values. Equality covers the five fields declared here.
 */
package net.sysaza.cubes.model;

import java.util.Objects;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class CubeRegularDimension extends CubeDimension
{
	/**
	 * Storage keys are public so other code can read and write the same fields by name.
	 */
	public static final String ALIAS_FIELD_KEY = "CubeDimensionAlias";
	public static final String SPECIFIER_TYPE_KEY = "CubeDimensionSpecifierType";
	public static final String ROLL_UP_SPECIFIER_KEY = "CubeDimensionRollUpSpecifier";
	public static final String EMPTY_SPECIFIER_KEY = "CubeDimensionEmptySpecifier";
	public static final String RELATIONSHIP_HIERARCHY_TABLE_KEY = "CubeDimensionRelationshipHierarchyTable";
	/**
	 * Default specifier markers offered as constants; the getters below read the stored fields,
	 * not these.
	 */
	public static final String DEFAULT_ROLL_UP_SPECIFIER = "*";
	public static final String DEFAULT_EMPTY_SPECIFIER = "!";

	@NwDataField(key = ALIAS_FIELD_KEY, type = NwDataFieldType.TEXT, required = true)
	private String aliasField;
	@NwDataField(key = SPECIFIER_TYPE_KEY, type = NwDataFieldType.TEXT, required = true)
	private String specifierTypeDataItem;
	@NwDataField(key = ROLL_UP_SPECIFIER_KEY, type = NwDataFieldType.OBJECT, required = true)
	private NwChameleonObject rollUpSpecifier;
	@NwDataField(key = EMPTY_SPECIFIER_KEY, type = NwDataFieldType.OBJECT, required = true)
	private NwChameleonObject emptySpecifier;
	@NwDataField(key = RELATIONSHIP_HIERARCHY_TABLE_KEY, type = NwDataFieldType.TEXT)
	private String relationshipHierarchyTable;

	public String getAliasField()
	{
		return aliasField;
	}

	/**
	 * Returns the unwrapped value of the required rollUpSpecifier, so the caller gets the raw
	 * stored object rather than its wrapper.
	 */
	public Object getRollUpSpecifier()
	{
		return rollUpSpecifier.getValue();
	}

	public Object getEmptySpecifier()
	{
		return emptySpecifier.getValue();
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
		CubeRegularDimension that = (CubeRegularDimension) o;
		// Only fields declared in this class are compared; nothing inherited from CubeDimension
		// takes part, and hashCode uses the same five fields.
		return Objects.equals(aliasField, that.aliasField) && Objects
				.equals(specifierTypeDataItem, that.specifierTypeDataItem) && Objects
				.equals(rollUpSpecifier, that.rollUpSpecifier) && Objects
				.equals(emptySpecifier, that.emptySpecifier) && Objects
				.equals(relationshipHierarchyTable, that.relationshipHierarchyTable);
	}

	@Override
	public int hashCode()
	{
		return Objects
				.hash(aliasField, specifierTypeDataItem, rollUpSpecifier, emptySpecifier,
						relationshipHierarchyTable);
	}
}
