package net.sysaza.ml.meta;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.sysaza.metadata.objects.NwLoadableTenantCoreAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

import weka.core.Instances;

/**
 * Contains the model definition and the corresponding headers in NextWorld.
 */
@NwDataEnabled(table = ModelDefinition.TABLE_NAME, uniqueKey = ModelDefinition.NAME_KEY)
public class ModelDefinition extends NwLoadableTenantCoreAdminObject<ModelDefinition>
{

	public static final String TABLE_NAME = "MLModelDefs";
	public static final String NAME_KEY = "MLModelName";
	public static final String TYPE_KEY = "MLModelType";
	public static final String ALGORITHM_KEY = "MLModelAlgo";
	public static final String PRIMARY_TABLE_KEY = "MLModelDefPrimaryTable";

	/**
	 * The name of this model definition.
	 */
	@NwDataField(key = NAME_KEY, type = NwDataFieldType.TEXT, required = true)
	private String name;

	/**
	 * The type of model.
	 */
	@NwDataField(key = TYPE_KEY, type = NwDataFieldType.TEXT, required = true)
	private Type type;

	/**
	 * The algorithm to use for building the model.
	 */
	@NwDataField(key = ALGORITHM_KEY, type = NwDataFieldType.TEXT, required = true)
	private Algorithm algorithm;

	/**
	 * The table to use as the main for this model.
	 */
	@NwDataField(key = PRIMARY_TABLE_KEY, type = NwDataFieldType.TEXT, required = true)
	private String primaryTable;

	/**
	 * The attributes for this model.
	 */
	private transient Set<AttributeDefinition> attributes;

	/**
	 * The class attribute for this model.
	 */
	private transient AttributeDefinition classAttribute;

	/**
	 * The data sources for this model.
	 */
	private transient Set<DataSourceDefinition> dataSources;

	/**
	 * The list of joins.
	 */
	private transient List<JoinDefinition> joinDefs;

	/**
	 * Loads a model definition and loads the details from the database.
	 * 
	 * @param nwCtx
	 *            the NextWorld context
	 * @param name
	 *            The name of the model
	 * @return The model definition
	 * @throws NwException
	 */
	public static ModelDefinition load(@NonNull NwContext nwCtx, @NonNull String name) throws NwException
	{

		NwDebugUtils.requireNonEmpty(nwCtx, "A context must be provided.");
		NwDebugUtils.requireNonEmpty(nwCtx, "A model definition name must be provided.");

		ModelDefinition model = loadAsSystemMetadataViaName(ModelDefinition.class, nwCtx, name);
		model.loadDetails(nwCtx);

		return model;
	}

	/**
	 * Loads details of a model definition.
	 * 
	 * @param nwCtx
	 *            the NextWorld context
	 * @throws NwException
	 */
	public void loadDetails(NwContext nwCtx) throws NwException
	{

		this.attributes = AttributeDefinition.loadForHeader(nwCtx, this.getNwId());
		// Only the first class attribute found is kept, and set iteration order decides which one
		// if several are flagged. If none is flagged the class attribute stays null.
		for(AttributeDefinition attribute : this.attributes)
		{
			if(attribute.isClassAttribute())
			{
				this.classAttribute = attribute;
				break;
			}
		}

		this.dataSources = DataSourceDefinition.loadForHeader(nwCtx, this.getNwId());
		this.joinDefs = JoinDefinition.loadForHeader(nwCtx, this.getNwId());
	}

	/**
	 * This method updates the attributes on a model definition based on a list
	 * of instances.
	 *
	 * @param insts
	 *            the instances holding the attributes
	 */
	public void updateAttributes(Instances insts)
	{
		for(AttributeDefinition attrDef : this.attributes)
		{
			// Replaces each definition's attribute with the one of the same name in the instances;
			// the attribute becomes null when the name is absent.
			attrDef.setAttribute(insts.attribute(attrDef.getField()));
		}
	}

	/**
	 * The types of model.
	 */
	public enum Type
	{
		CLASSIFIER, REGRESSION
	}

	/**
	 * The algorithms for the model.
	 */
	public enum Algorithm
	{
		KNN, LINEAR_REG, ONE_CLASS_SVM
	}

	/**
	 * Sets the class attribute for this model definition, resetting the class
	 * attribute of all attributes accordingly.
	 * 
	 * @param newClassAttribute
	 *            the attribute to use as class
	 */
	public void setClassAttribute(String newClassAttribute)
	{
		// Clears the flag on every other attribute and sets it on the named one. If no field
		// matches the name, every flag is cleared but the old classAttribute reference is left in
		// place.
		for(AttributeDefinition attribute : this.attributes)
		{
			if(attribute.isClassAttribute() && !attribute.getField().equals(newClassAttribute))
			{
				attribute.setClassAttribute(false);
			}
			else if(attribute.getField().equals(newClassAttribute))
			{
				this.classAttribute = attribute;
				attribute.setClassAttribute(true);
			}
		}
	}

	/**
	 * @return the model name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the model type
	 */
	public Type getType()
	{
		return type;
	}

	/**
	 * @return the algorithm
	 */
	public Algorithm getAlgorithm()
	{
		return algorithm;
	}

	/**
	 * @return the attributes, unmodifiable
	 */
	public Set<AttributeDefinition> getAttributes()
	{
		// The wrappers and getJoinDefs fail or return null until loadDetails has run, since these
		// transient fields are filled only there.
		return Collections.unmodifiableSet(attributes);
	}

	/**
	 * @return the class attribute
	 */
	public AttributeDefinition getClassAttribute()
	{
		return classAttribute;
	}

	/**
	 * @return the data sources, unmodifiable
	 */
	public Set<DataSourceDefinition> getDataSources()
	{
		return Collections.unmodifiableSet(dataSources);
	}

	/**
	 * @return the primary table
	 */
	public String getPrimaryTable()
	{
		return primaryTable;
	}

	/**
	 * @return the join definitions
	 */
	public List<JoinDefinition> getJoinDefs()
	{
		return joinDefs;
	}

}
