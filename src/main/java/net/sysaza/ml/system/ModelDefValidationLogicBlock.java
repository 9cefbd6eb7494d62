package net.sysaza.ml.system;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.metadata.TableDefinition;
import net.sysaza.metadata.TableFieldDefinition;
import net.sysaza.ml.meta.AttributeDefinition;
import net.sysaza.ml.meta.DataSourceDefinition;
import net.sysaza.ml.meta.JoinDefinition;
import net.sysaza.ml.meta.ModelDefinition;
import net.sysaza.ml.system.MLException.MLErrorCode;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Logic Block to validate Attributes, Data Sources, join definitions and Class Attribute of
 * Model Definition
 */
public class ModelDefValidationLogicBlock extends LogicBlockBase
{
	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException
	{
		NwContext nwCtx = getNwContext();
		Document doc = in.getInputRecordData();

		// The definition is loaded by "MLModelName". The other blocks read "MLModelDefName"
		// instead.
		ModelDefinition modelDef = ModelDefinition.load(nwCtx, doc.getString("MLModelName"));

		// Validate model has attributes
		Map<String, AttributeDefinition> attributes = AttributeDefinition
				.getAttributeMap(modelDef.getAttributes());
		// The map is later emptied as table fields are matched, so it must not be empty to begin
		// with.
		if (attributes.isEmpty())
			throw new MLException(MLErrorCode.MISSING_ATTRIBUTES);

		// Validate data sources are present in model
		List<String> dataSources = DataSourceDefinition.getDataSourceTables(modelDef.getDataSources());
		if (dataSources.isEmpty())
			throw new MLException(MLErrorCode.MISSING_DATA_SOURCES);

		// Validate join definitions when multiple dataSources
		List<JoinDefinition> joinDefs = modelDef.getJoinDefs();
		// Join definitions are required only when there is more than one data source. A single
		// source skips both join checks.
		if (dataSources.size() > 1)
		{
			if (joinDefs.isEmpty())
				throw new MLException(MLErrorCode.MISSING_JOIN_DEFS);
			if (!JoinDefinition.isValid(joinDefs, dataSources))
				throw new MLException(MLErrorCode.INVALID_JOIN_DEFS);
		}

		// Validate output attribute
		AttributeDefinition classAttribute = modelDef.getClassAttribute();
		// The null check has to come before both type checks below, which dereference
		// classAttribute.
		if (classAttribute == null)
			throw new MLException(MLErrorCode.MISSING_CLASS_ATTRIBUTE);
		else if (modelDef.getAlgorithm() == ModelDefinition.Algorithm.ONE_CLASS_SVM
				&& classAttribute.getType() != AttributeDefinition.Type.TRUE_FALSE)
			throw new MLException(MLErrorCode.INVALID_ONE_CLASS_SVM_CLASS_ATTR);

		// DATE class attributes are rejected for every algorithm, not only ONE_CLASS_SVM.
		if (classAttribute.getType() == AttributeDefinition.Type.DATE)
			throw new MLException(MLErrorCode.INVALID_DATE_CLASS_ATTR);

		// Validate all model attributes are used and no custom attributes are added
		validateDataSources(nwCtx, dataSources, attributes, modelDef.getPrimaryTable(), classAttribute.getField());

		return new LogicBlockOutputDefault.Builder().setOutputRecordData(doc).build();
	}

	/**
	 * Removes from attributes every field found in the data source tables. Any attribute left over
	 * is not backed by a table field and fails validation. This mutates the map passed in.
	 */
	private static void validateDataSources(NwContext nwCtx, List<String> dataSources,
			Map<String, AttributeDefinition> attributes, String primaryTable, String classAttribute)
					throws NwException
	{
		BdmType primaryBdmType = BdmProcessor.createBdmProcessor(nwCtx, primaryTable).getBdmType();
		boolean primaryTableFound = false, classAttrFound = false;

		for (String dataSource : dataSources)
		{
			// Set primary table found flag and check if current data source is primary
			boolean isPrimaryTable;
			// Only the first occurrence of the primary table counts as primary. A repeated entry
			// is treated as secondary and goes through the BDM type check.
			if (!primaryTableFound && dataSource.equals(primaryTable))
			{
				primaryTableFound = true;
				isPrimaryTable = true;
			}
			else
			{
				isPrimaryTable = false;

				// Validate BDM type of all secondary tables matches primary table
				BdmType sourceBdmType = BdmProcessor.createBdmProcessor(nwCtx, dataSource).getBdmType();
				if (sourceBdmType != primaryBdmType)
					throw new MLException(MLErrorCode.MISMATCH_BDM_TYPE);
			}

			// Get table definition of data source
			TableDefinition tableDef = TableDefinition.loadViaName(nwCtx, dataSource);
			List<TableFieldDefinition> fields = tableDef.getTableFields();

			for (TableFieldDefinition field : fields)
			{
				String fieldName = field.getName();
				// The class attribute is consumed only from the primary table. A field of the same
				// name in a secondary table is not removed until the class attribute has been
				// found. If that never happens, the class attribute stays in the map and fails as
				// INVALID_ATTRIBUTE.
				if (!fieldName.equals(classAttribute) || classAttrFound)
				{
					attributes.remove(fieldName);
				}
				else if (isPrimaryTable)
				{
					classAttrFound = true;
					attributes.remove(fieldName);
				}
			}
		}

		// Remove "nwId" from the attribute list, if present
		attributes.remove("nwId");

		// If there are any custom attributes, fail validation
		if (!attributes.isEmpty())
		{
			// The leftover attribute names are reported comma separated, for example "a,b".
			throw new MLException(MLErrorCode.INVALID_ATTRIBUTE, String.join(",", attributes.keySet()));
		}
	}
}
