package net.sysaza.cubes.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A Cube may have many tables joined against its primary table. This table has a one-to-many
 * relationship.
 *
 * <pre>
 * +--------------+-------------------+
 * | Reference #  | Table             |
 * +--------------+-------------------+
 * |            1 | PrimaryTable      |
 * |            2 | JoinedTable#1     |
 * +--------------+-------------------+
 *  Relationship: Primary[1] ----< Secondary[many]
 * </pre>
 * <p>
 *     Joins on up to three field pairs:
 * </p>
 * <pre>
 * Primary.FieldA = Secondary.FieldB
 * </pre>
 */
@NwDataEnabled
public class CubeSecondaryDataSource extends CubeDataSource
{
	/**
	 * A Data Source may appear more than once in a Cube; this field distinguishes its occurrences.
	 */
	@NwDataField(key = "CubeDataSourceIndex", type = NwDataFieldType.TEXT)
	private String index;
	/**
	 * Join field pairs line up by position: joinFieldOne matches primaryJoinFieldOne, and so on.
	 * Pairs two and three are optional.
	 */
	@NwDataField(key = "CubeDataSourceJoinField", type = NwDataFieldType.TEXT, required = true)
	private String joinFieldOne;
	@NwDataField(key = "CubeDataSourceJoinFieldTwo", type = NwDataFieldType.TEXT)
	private String joinFieldTwo;
	@NwDataField(key = "CubeDataSourceJoinFieldThree", type = NwDataFieldType.TEXT)
	private String joinFieldThree;
	@NwDataField(key = "CubeDataSourceJoinTablePrimary", type = NwDataFieldType.TEXT, required = true)
	private String primaryJoinTable;
	@NwDataField(key = "CubeDataSourceJoinIndexPrimary", type = NwDataFieldType.TEXT)
	private String primaryJoinIndex;
	@NwDataField(key = "CubeDataSourceJoinFieldPrimary", type = NwDataFieldType.TEXT, required = true)
	private String primaryJoinFieldOne;
	@NwDataField(key = "CubeDataSourceJoinFieldPrimaryTwo", type = NwDataFieldType.TEXT)
	private String primaryJoinFieldTwo;
	@NwDataField(key = "CubeDataSourceJoinFieldPrimaryThree", type = NwDataFieldType.TEXT)
	private String primaryJoinFieldThree;
	@NwDataField(key = "CubeDataSourceAllowMisjoins", type = NwDataFieldType.TRUEFALSE)
	private boolean allowMisjoins;
	/**
	 * Cached on first use and never stored; it must be left unset until the table and index are
	 * final.
	 */
	private String key;
	private String primaryJoinKey;

	public CubeSecondaryDataSource()
	{
	}

	/**
	 * Only the first join pair can be set here; pairs two and three come from their setters.
	 */
	public CubeSecondaryDataSource(@NonNull String dataSource, @Nullable String index,
			@NonNull String joinFieldOne, @NonNull String primaryJoinTable,
			@NonNull String primaryJoinFieldOne, boolean allowMisjoins)
	{
		super(dataSource);

		NwDebugUtils.requireNonEmpty(joinFieldOne, "The first join field must be provided.");
		NwDebugUtils.requireNonEmpty(primaryJoinTable, "The primary join table must be provided.");
		NwDebugUtils.requireNonEmpty(primaryJoinFieldOne,
				"The first primary join field must be provided.");

		this.index = index;
		this.joinFieldOne = joinFieldOne;
		this.primaryJoinTable = primaryJoinTable;
		this.primaryJoinFieldOne = primaryJoinFieldOne;
		this.allowMisjoins = allowMisjoins;
	}

	public String getIndex()
	{
		return index;
	}

	/**
	 * @return tableName[indexFieldValue]. Overrides the Cube Data Source version to support index.
	 */
	@Override
	public String getKey()
	{
		// An empty cache is rebuilt on every call, so an empty key is never kept.
		if (StringUtils.isEmpty(key)) {
			key = CubeSecondaryDataSource.generateSecondaryDataSourceKey(getTable(), index);
		}

		return key;
	}

	/**
	 * Convenience method to support creating an alternative Secondary Data Source Key, without instantiating an object.
	 *
	 * @param table The table of the secondary data source.
	 * @param index The index of the secondary data source.
	 *
	 * @return The correct form of the Secondary Data Source Key.
	 */
	public static String generateSecondaryDataSourceKey(@NonNull String table, @Nullable String index) {
		StringBuilder keyBuilder = new StringBuilder(table);

		if (StringUtils.isNotEmpty(index)) {
			keyBuilder.append("[");
			keyBuilder.append(index);
			keyBuilder.append("]");
		}

		return keyBuilder.toString();
	}

	public String getJoinFieldOne()
	{
		return joinFieldOne;
	}

	public String getJoinFieldTwo()
	{
		return joinFieldTwo;
	}

	public String getJoinFieldThree()
	{
		return joinFieldThree;
	}

	public String getPrimaryJoinTable()
	{
		return primaryJoinTable;
	}

	/**
	 *
	 * @return The key, composed of the name of the Primary Table and its index, if relevant (in
	 * the case of a "Related Table" reference. I.e., this joins against another Secondary Join,
	 * which itself joins against the Primary).
	 */
	public String getPrimaryJoinKey()
	{
		// Same format as generateSecondaryDataSourceKey, built from the primary table and its
		// index.
		if (StringUtils.isEmpty(primaryJoinKey)) {
			StringBuilder keyBuilder = new StringBuilder(primaryJoinTable);

			if (StringUtils.isNotEmpty(primaryJoinIndex)) {
				keyBuilder.append("[");
				keyBuilder.append(primaryJoinIndex);
				keyBuilder.append("]");
			}

			primaryJoinKey = keyBuilder.toString();
		}

		return primaryJoinKey;
	}

	public String getPrimaryJoinFieldOne()
	{
		return primaryJoinFieldOne;
	}

	public String getPrimaryJoinFieldTwo()
	{
		return primaryJoinFieldTwo;
	}

	public String getPrimaryJoinFieldThree()
	{
		return primaryJoinFieldThree;
	}

	/**
	 * If true, a single document from the secondary table can be joined by more than one record
	 * from the primary table.
	 */
	public boolean misjoinsAreAllowed()
	{
		return allowMisjoins;
	}

	/**
	 * Both halves are set together so the pair stays aligned; passing nulls clears the pair.
	 */
	public void setJoinFieldPairTwo(@Nullable String joinFieldTwo,
			@Nullable String primaryJoinFieldTwo)
	{
		this.joinFieldTwo = joinFieldTwo;
		this.primaryJoinFieldTwo = primaryJoinFieldTwo;
	}

	public void setJoinFieldPairThree(@Nullable String joinFieldThree,
			@Nullable String primaryJoinFieldThree)
	{
		this.joinFieldThree = joinFieldThree;
		this.primaryJoinFieldThree = primaryJoinFieldThree;
	}

	/**
	 * Lists the join fields each table needs, keyed by table; only non-empty optional fields are
	 * included.
	 */
	public @NonNull Map<String, Set<String>> getRestrictedFieldsByTable()
	{
		Map<String, Set<String>> restrictedFieldsByTable = new HashMap<>();
		Set<String> fields = new HashSet<>();
		Set<String> primaryFields = new HashSet<>();

		fields.add(joinFieldOne);

		if (StringUtils.isNotEmpty(joinFieldTwo)) {
			fields.add(joinFieldTwo);
		}

		if (StringUtils.isNotEmpty(joinFieldThree)) {
			fields.add(joinFieldThree);
		}

		restrictedFieldsByTable.put(getTable(), fields);

		primaryFields.add(primaryJoinFieldOne);

		if (StringUtils.isNotEmpty(primaryJoinFieldTwo)) {
			primaryFields.add(primaryJoinFieldTwo);
		}

		if (StringUtils.isNotEmpty(primaryJoinFieldThree)) {
			primaryFields.add(primaryJoinFieldThree);
		}

		// If the primary join table is this source's own table, these fields are added to the set
		// added above.
		restrictedFieldsByTable.computeIfAbsent(primaryJoinTable, t -> new HashSet<>())
				.addAll(primaryFields);

		return Collections.unmodifiableMap(restrictedFieldsByTable);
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
		// The cached key fields are left out, so equality depends only on stored configuration.
		if (!super.equals(o)) {
			return false;
		}
		CubeSecondaryDataSource that = (CubeSecondaryDataSource) o;
		return allowMisjoins == that.allowMisjoins && Objects.equals(index, that.index)
				&& Objects.equals(joinFieldOne, that.joinFieldOne) && Objects
				.equals(joinFieldTwo, that.joinFieldTwo) && Objects
				.equals(joinFieldThree, that.joinFieldThree) && Objects
				.equals(primaryJoinTable, that.primaryJoinTable) && Objects
				.equals(primaryJoinIndex, that.primaryJoinIndex) && Objects
				.equals(primaryJoinFieldOne, that.primaryJoinFieldOne) && Objects
				.equals(primaryJoinFieldTwo, that.primaryJoinFieldTwo) && Objects
				.equals(primaryJoinFieldThree, that.primaryJoinFieldThree);
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, including the parent's hash, so equal objects hash
		// alike.
		return Objects.hash(super.hashCode(), index, joinFieldOne, joinFieldTwo, joinFieldThree,
				primaryJoinTable, primaryJoinIndex, primaryJoinFieldOne, primaryJoinFieldTwo,
				primaryJoinFieldThree, allowMisjoins);
	}
}
