package net.sysaza.ml.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.SimpleJoinDef;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/***
 * Contains the join definition and the corresponding fields in NextWorld.
 */
@NwDataEnabled(table = DataSourceDefinition.TABLE_NAME, uniqueKey = "nwId")
public class JoinDefinition implements Comparable<JoinDefinition>
{

	public static final String TABLE_NAME = "MLDataSrcJoinDefs";
	public static final BdmType TABLE_TYPE = BdmType.TENANTCOREADMIN;

	/**
	 * Default constructor, used to deserialize a join definition from the
	 * database.
	 */
	public JoinDefinition()
	{

	}

	@NwDataField(key = "MLDataSrcJoinTable1", type = NwDataFieldType.TEXT)
	private String table1;
	@NwDataField(key = "MLDataSrcJoinField1", type = NwDataFieldType.TEXT)
	private String table1Field;
	@NwDataField(key = "MLDataSrcJoinTable2", type = NwDataFieldType.TEXT)
	private String table2;
	@NwDataField(key = "MLDataSrcJoinField2", type = NwDataFieldType.TEXT)
	private String table2Field;

	/**
	 * @return the join table 1
	 */
	public String getTable1()
	{
		return table1;
	}

	/**
	 * @return the join field 1
	 */
	public String getTable1Field()
	{
		return table1Field;
	}

	/**
	 * @return the join table 2
	 */
	public String getTable2()
	{
		return table2;
	}

	/**
	 * @return the join field 2
	 */
	public String getTable2Field()
	{
		return table2Field;
	}

	/**
	 * Loads the list of join definitions for a given model definition.
	 * 
	 * @param nwCtx
	 *            the NextWorld context
	 * @param nwHeaderId
	 *            the model definition reference
	 * @return a list of join definitions
	 * @throws NwException
	 */
	public static List<JoinDefinition> loadForHeader(@NonNull NwContext nwCtx, @NonNull String nwHeaderId)
			throws NwException
	{

		NwDebugUtils.requireNonEmpty(nwCtx, "A context must be provided.");
		NwDebugUtils.requireNonEmpty(nwHeaderId, "A header nwId must be provided.");

		List<JoinDefinition> joinDefinitions = new ArrayList<>();

		try(MetadataQuery query = new MetadataQuery())
		{
			query.loadSingleData(nwCtx, nwCtx.getLifecycle(), TABLE_NAME, "nwHeaderId", nwHeaderId, TABLE_TYPE,
					NwGenericObject.FIELD_TYPE_MAP);
			while(query.hasNext())
			{
				Document doc = query.getNextDocument();
				JoinDefinition joinDef = (JoinDefinition)NwDataUtils.documentToObject(JoinDefinition.class, doc,
						new Object[0]);
				joinDefinitions.add(joinDef);
			}
		}

		return joinDefinitions;
	}

	/**
	 * Group the NW join def clauses so that instead of having separate join
	 * entries with the same tables in the JOIN statement but different fields,
	 * they all appear in one join entry.
	 *
	 * @param definitions
	 *            to group - should be tables pulled directly from the database
	 * @return grouped table entries
	 */
	public static List<SimpleJoinDef> groupJoinDefs(List<JoinDefinition> definitions)
	{

		List<SimpleJoinDef> newDefinitions = new ArrayList<>();

		if(definitions == null || definitions.isEmpty())
			return newDefinitions;

		// Sorting puts entries with the same table pair next to each other, which the single pass
		// below relies on. This sorts the caller's list in place.
		definitions.sort(JoinDefinition::compareTo);

		Iterator<JoinDefinition> definitionsIterator = definitions.iterator();

		JoinDefinition def = definitionsIterator.next();

		String table1 = def.getTable1();
		String table2 = def.getTable2();

		List<String> table1Fields = new ArrayList<>(List.of(def.getTable1Field()));
		List<String> table2Fields = new ArrayList<>(List.of(def.getTable2Field()));

		while(definitionsIterator.hasNext())
		{
			def = definitionsIterator.next();
			// Rows with the same table pair are merged, and their field lists stay aligned by
			// position: entry i of table1Fields pairs with entry i of table2Fields.
			if(def.getTable1().equals(table1) && def.getTable2().equals(table2))
			{
				table1Fields.add(def.getTable1Field());
				table2Fields.add(def.getTable2Field());
			}
			else
			{
				newDefinitions.add(new SimpleJoinDef(table1, table1Fields, table2, table2Fields));

				table1 = def.getTable1();
				table2 = def.getTable2();

				table1Fields = new ArrayList<>(List.of(def.getTable1Field()));
				table2Fields = new ArrayList<>(List.of(def.getTable2Field()));
			}
		}

		// Adds the last open group, which the loop never adds itself.
		newDefinitions.add(new SimpleJoinDef(table1, table1Fields, table2, table2Fields));

		return newDefinitions;
	}

	@Override
	public int compareTo(JoinDefinition joinDef)
	{
		// Orders by table1, then by table2; fields are not compared, so rows that differ only in
		// fields compare as 0.
		if(joinDef.getTable1().equals(this.table1))
			return this.table2.compareTo(joinDef.getTable2());
		return this.table1.compareTo(joinDef.getTable1());
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;

		JoinDefinition joinDef = (JoinDefinition)o;

		return this.table1.equals(joinDef.getTable1()) && this.table1Field.equals(joinDef.getTable1Field())
				&& this.table2.equals(joinDef.getTable2()) && this.table2Field.equals(joinDef.getTable2Field());
	}

	@Override
	public int hashCode()
	{
		// The product of the four field hash codes is consistent with equals, and any null field
		// throws.
		return this.table1.hashCode() * this.table1Field.hashCode() * this.table2.hashCode()
				* this.table2Field.hashCode();
	}

	/**
	 * Evaluate join definitions to find anything wrong with it. Specifically,
	 * verify that it includes all the selected data sources.
	 * 
	 * @param joinDefinitions
	 *            the set of join definitions
	 * @param dataSources
	 *            the set of data sources selected for this model
	 * @return true if join definitions are complete and valid w.r.t. model data
	 *         sources, otherwise false
	 */
	public static boolean isValid(List<JoinDefinition> joinDefinitions, List<String> dataSources)
	{

		Set<String> dataSourcesCopy = new HashSet<>(dataSources);

		// Sorts the caller's list in place. Passes over the joins repeat until no join reaches a
		// new table, so a join that only connects later in the order is still counted.
		Collections.sort(joinDefinitions);

		Set<String> joinedTables = new HashSet<>();
		int reachedCount;
		do
		{
			reachedCount = joinedTables.size();
			for(JoinDefinition joinDef : joinDefinitions)
			{
				// a join counts only if it is the first one or touches an already joined table
				String table1Name = joinDef.getTable1();
				String table2Name = joinDef.getTable2();
				if(joinedTables.isEmpty() || joinedTables.contains(table1Name) || joinedTables.contains(table2Name))
				{
					joinedTables.add(table1Name);
					joinedTables.add(table2Name);

					dataSourcesCopy.remove(table1Name);
					dataSourcesCopy.remove(table2Name);
				}
			}
		}
		while(joinedTables.size() > reachedCount);

		// Valid only when every data source was reached through a connected chain of joins. An
		// empty data source list is always valid.
		return dataSourcesCopy.isEmpty();
	}
}
