package net.sysaza.ml.meta;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contains the data source definition and the corresponding field in NextWorld.
 */
@NwDataEnabled(table = DataSourceDefinition.TABLE_NAME, uniqueKey = "nwId")
public class DataSourceDefinition
{
	public static final String TABLE_NAME = "MLDataSrcDefs";
	public static final BdmType TABLE_TYPE = BdmType.TENANTCOREADMIN;

	/**
	 * Default constructor, used to deserialize a data source definition from
	 * the database.
	 */
	public DataSourceDefinition()
	{
	}

	@NwDataField(key = "MLDataSrcTable", type = NwDataFieldType.TEXT)
	private String table;

	/**
	 * @return the table
	 */
	public String getTable()
	{
		return table;
	}

	/**
	 * Loads the data source definitions corresponding to a model definition.
	 * 
	 * @param nwCtx
	 *            the NextWorld context
	 * @param nwHeaderId
	 *            the model definition reference
	 * @return the set of data source definitions consisting of the data source
	 *         table
	 * @throws NwException
	 */
	public static Set<DataSourceDefinition> loadForHeader(@NonNull NwContext nwCtx, @NonNull String nwHeaderId)
			throws NwException
	{

		NwDebugUtils.requireNonEmpty(nwCtx, "A context must be provided.");
		NwDebugUtils.requireNonEmpty(nwHeaderId, "A header nwId must be provided.");

		Set<DataSourceDefinition> definitions = new HashSet<>();
		try(MetadataQuery query = new MetadataQuery())
		{
			query.loadSingleData(nwCtx, nwCtx.getLifecycle(), TABLE_NAME, "nwHeaderId", nwHeaderId, TABLE_TYPE,
					NwGenericObject.FIELD_TYPE_MAP);

			while(query.hasNext())
			{
				Document doc = query.getNextDocument();
				DataSourceDefinition dataSourceDef = (DataSourceDefinition)NwDataUtils
						.documentToObject(DataSourceDefinition.class, doc, new Object[0]);
				definitions.add(dataSourceDef);
			}
		}

		// Returns one entry per stored row for the header; an empty set means no rows were found.
		return definitions;
	}

	/**
	 * This method takes a set of data source definitions, and returns a list of
	 * strings containing their table names.
	 * 
	 * @param dataSources
	 *            The set of data sources inputed
	 * @return List of string
	 */
	public static List<String> getDataSourceTables(Iterable<DataSourceDefinition> dataSources)
	{
		// Keeps the iteration order of the input; a set input gives no fixed order, and duplicate
		// table names are kept.
		List<String> dataSourceTables = new ArrayList<>();
		for(DataSourceDefinition dataSource : dataSources)
		{
			dataSourceTables.add(dataSource.getTable());
		}

		return dataSourceTables;
	}
}
