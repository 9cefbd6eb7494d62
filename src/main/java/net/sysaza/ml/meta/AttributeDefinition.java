package net.sysaza.ml.meta;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.ml.system.MLException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

import weka.core.Attribute;
import weka.core.Instance;

/**
 * Contains the instance attribute definition and the corresponding field in NextWorld.
 */
@NwDataEnabled(table = AttributeDefinition.TABLE_NAME, uniqueKey = "nwId")
public class AttributeDefinition
{
	public static final String TABLE_NAME = "MLAttrDefs";
	public static final BdmType TABLE_TYPE = BdmType.TENANTCOREADMIN;

	/**
	 * Runs after deserialization because the format field is not stored; without it DATE
	 * definitions loaded from the database would have no format.
	 */
	@NwDataPostDeserialization
	private void onPostDeserialization()
	{
		setFormat();
	}

	/**
	 * Default constructor, used to deserialize an attribute definition from the
	 * database.
	 */
	public AttributeDefinition()
	{
	}

	/***
	 * Constructor used when creating a model definition for the first time.
	 * 
	 * @param field
	 *            the attribute field
	 * @param type
	 *            the attribute type
	 * @throws NwException
	 */
	public AttributeDefinition(NwContext nwCtx, String field, Type type, boolean classAttribute) throws NwException
	{
		this.field = field;
		this.type = type;	
		this.classAttribute = classAttribute;
		setFormat();
		// Builds the Weka attribute immediately, so this constructor needs the context and may
		// fail on lookup reads; the other constructors leave the attribute null until setAttribute
		// or parseAttributeValue supplies one.
		generateAttribute(nwCtx);
	}

	/**
	 * Constructor used to build a new attribute definition.
	 * 
	 * @param field
	 *            the attribute field
	 * @param type
	 *            the attribute type
	 */
	public AttributeDefinition(String field, Type type)
	{
		this(field, type, null, false);
	}

	/**
	 * Constructor used to build a new attribute definition.
	 * 
	 * @param field
	 *            the attribute field
	 * @param type
	 *            the attribute type
	 * @param format
	 *            optional, a date format
	 * @param classAttribute
	 *            boolean value
	 *
	 */
	public AttributeDefinition(String field, Type type, String format, boolean classAttribute)
	{
		this.field = field;
		this.type = type;
		this.classAttribute = classAttribute;
		this.format = format;
		// Applies the default date format only when none was given; an explicit format is kept.
		setFormat();
	}

	/**
	 * Generates the attribute for this definition.
	 * 
	 * @param nwCtx
	 *            the NextWorld context
	 */
	private void generateAttribute(NwContext nwCtx) throws NwException
	{
		// Each type maps to one Weka attribute kind: NUM and TIME numeric, DATE date, TRUE_FALSE
		// and the lookups nominal, TEXT string. A type matching none of these leaves the attribute
		// unchanged.
		try
		{
			List<String> values = null;
			if(type == Type.NUM || type == Type.TIME)
			{
				attribute = new Attribute(field);
			}
			else if(type == Type.DATE)
			{
				attribute = new Attribute(field, format);
			}
			else if(type == Type.TRUE_FALSE)
			{
				// Order matters: index 0 is "true" and index 1 is "false", so a model output of
				// 1.0 reads back as "false" in getValue.
				attribute = new Attribute(field, List.of("true", "false"));
			}
			else if(type == Type.LIST_LOOKUP)
			{
				values = getListLookupValues(nwCtx, field);
				attribute = new Attribute(field, values);
			}
			else if(type == Type.TABLE_LOOKUP)
			{
				values = getTableLookupValues(nwCtx, field);
				attribute = new Attribute(field, values);
			}
			else if(type == Type.TEXT)
			{
				// The values list is still null here, which Weka treats as a string attribute
				// rather than a nominal one.
				attribute = new Attribute(field, values);
			}
		}
		catch(NwException e)
		{
			// Any data-access failure is reported as a generation error naming the field; the
			// original exception is not kept.
			throw new MLException(MLException.MLErrorCode.GENERATE_ATTR_ERROR, field);
		}
	}

	/**
	 * The NextWorld data item of this attribute.
	 */
	@NwDataField(key = "MLAttrDataItem", type = NwDataFieldType.TEXT)
	private String field;
	@NwDataField(key = "MLAttrType", type = NwDataFieldType.TEXT)
	private Type type;
	@NwDataField(key = "MLAttrIsClass", type = NwDataFieldType.TRUEFALSE)
	private boolean classAttribute;
	private String format;

	/**
	 * The actual attribute for this definition.
	 */
	private Attribute attribute;

	/**
	 * @return the attribute field
	 */
	public String getField()
	{
		return field;
	}

	/**
	 * @return the attribute type
	 */
	public Type getType()
	{
		return type;
	}

	/**
	 * @return the date format
	 */
	public String getFormat()
	{
		return format;
	}

	/**
	 * @return true if this is a class attribute, false otherwise
	 */
	public boolean isClassAttribute()
	{
		return classAttribute;
	}

	/**
	 * @return the Weka Attribute
	 */
	public Attribute getAttribute()
	{
		return attribute;
	}

	/**
	 * Obtain a map of type Map<String,AttributeDefinition> from a list of
	 * AttributeDefinition.
	 * 
	 * @param attrs
	 *            the attribute definition list
	 * @return a map of attributes, using attribute field as key
	 */
	public static Map<String, AttributeDefinition> getAttributeMap(Iterable<AttributeDefinition> attrs)
	{
		Map<String, AttributeDefinition> attributeDefs = new HashMap<>();
		for(AttributeDefinition attrDef : attrs)
		{
			attributeDefs.put(attrDef.getField(), attrDef);
		}

		return attributeDefs;
	}

	private static final Map<Type, String> DEFAULT_FORMATS = Map.of(Type.DATE, "yyyy-MM-dd");

	/**
	 * Sets default formatters depending on the type of data only if the format
	 * has not already been set.
	 */
	private void setFormat()
	{
		// Null and empty formats both fall back to the default; types with no default entry, such
		// as NUM, end up with a null format.
		if(StringUtils.isEmpty(format))
		{
			format = DEFAULT_FORMATS.get(type);
		}
	}

	/**
	 * @param attribute
	 *            the attribute to set
	 */
	public void setAttribute(Attribute attribute)
	{
		this.attribute = attribute;
	}

	/**
	 * This method sets the attribute via building and normal setter
	 * 
	 * @param isClassAttribute
	 *            the boolean value of the class attribute
	 */
	public void setClassAttribute(boolean isClassAttribute)
	{
		this.classAttribute = isClassAttribute;
	}

	/**
	 * This method takes a model output and formats it according to the model
	 * attribute type. Used for determining the model results.
	 * 
	 * @param modelOutput
	 *            model output to be formatted
	 * 
	 * @return formatted string
	 */
	public String getValue(double modelOutput)
	{
		String formattedOutput = "";
		// Turns a raw model output back into text. DATE uses the attribute's date format, NUM and
		// TIME print the double as is, and all other types treat the output as a nominal index, so
		// 2.0 becomes the third declared value.
		if(type == Type.DATE)
			formattedOutput = attribute.formatDate(modelOutput);
		else if(type == Type.NUM || type == Type.TIME)
			formattedOutput = Double.toString(modelOutput);
		else
		{
			// nominal
			if(Double.isNaN(modelOutput))
			{
				// A NaN output on a nominal attribute is reported as "true" instead of being
				// looked up as an index.
				formattedOutput = "true";
			}
			else
			{
				formattedOutput = attribute.value((int)modelOutput);
			}
		}

		return formattedOutput;
	}

	/**
	 * Gets the values for a table lookup field.
	 * 
	 * @param nwCtx
	 *            the NextWorld context
	 * @param fieldName
	 *            the attribute field
	 * @return the list of table lookup values
	 * @throws NwException
	 */
	private static List<String> getTableLookupValues(NwContext nwCtx, String fieldName) throws NwException
	{

		Document dataItem = DataItemUtilities.readDataItem(nwCtx, fieldName, null);
		// Retrieve a list of values from the table lookup
		String tableLookupTable = dataItem.getString("RelatedTableSchema");
		String tableLookupField = dataItem.getString("RelatedSchemaField");

		// An empty related field falls back to the lookup field of the related table.
		if(tableLookupField.isEmpty())
		{
			BdmProcessor relTableBdm = BdmProcessor.createBdmProcessor(nwCtx, tableLookupTable);
			tableLookupField = relTableBdm.getLookupField();
		}
		// A set removes duplicate values, so the order of the returned list, and therefore the
		// nominal indexes, follows HashSet iteration order and not table order.
		Set<String> values = new HashSet<>();
		// An empty filter reads every record of the related table.
		FetchSpecification fetchSpec = new FetchSpecification.Builder().setTable(tableLookupTable)
				.setFilterCriteria(new Document()).build();
		FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, fetchSpec);
		try(ResultSet results = fetchOp.execute())
		{
			while(results.hasNext())
			{
				Document record = ((NateRecord)results.next()).getDataDocument();
				values.add(record.getString(tableLookupField));
			}
		}

		return new ArrayList<>(values);
	}

	/**
	 * Gets the values for a list lookup field.
	 * 
	 * @param nwCtx
	 *            the NextWorld context
	 * @param fieldName
	 *            the attribute field
	 * @return the list of list lookup values
	 * @throws NwException
	 */
	private static List<String> getListLookupValues(NwContext nwCtx, String fieldName) throws NwException
	{

		Document dataItem = DataItemUtilities.readDataItem(nwCtx, fieldName, null);
		return new ArrayList<>(LookupProcessor.getLookupKeys(nwCtx, dataItem.getString("LookupName")));
	}

	/**
	 * Sets the value for this attribute in the given instance.
	 * 
	 * @param inst
	 *            the instance
	 * @param value
	 *            the value to set in this attribute of the instance
	 */
	public void parseAttributeValue(Instance inst, String value)
	{

		// The attribute is looked up by name in the instance's dataset; if it is absent the value
		// is skipped and the instance is left unchanged.
		Attribute instAttribute = inst.dataset().attribute(field);
		if(instAttribute == null)
			return;

		// Adopts the dataset's attribute so the index and the nominal values match the instance
		// being filled.
		attribute = instAttribute;
		int attrIndex = attribute.index();

		try
		{

			if(type == Type.NUM || type == Type.TIME)
			{
				inst.setValue(attrIndex, Double.parseDouble(value));
			}
			else if(type == Type.DATE)
			{
				// A DATE field held in a numeric column is parsed with the fixed yyyy-MM-dd
				// pattern into epoch milliseconds. Otherwise the attribute's own date format is
				// used.
				if(attribute.type() == Attribute.NUMERIC)
				{
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					inst.setValue(attrIndex, dateFormat.parse(value).getTime());
				}
				else
				{
					inst.setValue(attrIndex, attribute.parseDate(value));
				}
			}
			else
			{
				inst.setValue(attrIndex, value);
			}
		}
		catch(Exception e)
		{
			// Any parse or set failure marks the value missing, except for a TRUE_FALSE class
			// attribute, which is set to "false" on the class index.
			if(isClassAttribute() && type == Type.TRUE_FALSE)
			{
				inst.setValue(inst.classIndex(), "false");
			}
			else
			{
				inst.setMissing(attrIndex);
			}
		}
	}

	/**
	 * The data type of an attribute in the model.
	 */
	public enum Type
	{
		NUM, DATE, TRUE_FALSE, LIST_LOOKUP, TABLE_LOOKUP, TEXT, TIME
	}

	/**
	 * Loads the attribute definitions corresponding to a model definition.
	 * 
	 * @param nwCtx
	 *            the NextWorld context
	 * @param nwHeaderId
	 *            the model definition reference
	 * @return the set of attribute definitions consisting of the column
	 *         followed by the type of data.
	 * @throws NwException
	 */
	public static Set<AttributeDefinition> loadForHeader(@NonNull NwContext nwCtx, @NonNull String nwHeaderId)
			throws NwException
	{

		NwDebugUtils.requireNonEmpty(nwCtx, "A context must be provided.");
		NwDebugUtils.requireNonEmpty(nwHeaderId, "A header nwId must be provided.");

		Set<AttributeDefinition> definitions = new HashSet<>();

		try(MetadataQuery query = new MetadataQuery())
		{
			query.loadSingleData(nwCtx, nwCtx.getLifecycle(), TABLE_NAME, "nwHeaderId", nwHeaderId, TABLE_TYPE,
					NwGenericObject.FIELD_TYPE_MAP);

			while(query.hasNext())
			{
				Document doc = query.getNextDocument();
				AttributeDefinition attributeDef = (AttributeDefinition)NwDataUtils
						.documentToObject(AttributeDefinition.class, doc, new Object[0]);
				// Deserialization fills only the stored fields, so the Weka attribute must be
				// rebuilt here; without it getAttribute returns null for loaded definitions.
				attributeDef.generateAttribute(nwCtx);
				definitions.add(attributeDef);
			}
		}
		// The "nwId" attribute is always added after the stored definitions, so every loaded set
		// carries a record-key column; as a TEXT attribute it is built with a null value list,
		// making it a string attribute.
		definitions.add(new AttributeDefinition(nwCtx, "nwId", Type.TEXT, false));

		return definitions;
	}
}
