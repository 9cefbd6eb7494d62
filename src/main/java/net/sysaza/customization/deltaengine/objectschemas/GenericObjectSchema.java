/*
 * Builds a lookup of the fields a table and its nested tables have, by walking the BdmProcessor
 * data dictionary recursively from the constructor. Top-level plain fields map to null, and each
 * nested table maps to the set of its own fields. The contains methods answer from that map.
 * Translatable field names from every level are gathered into one shared set.
 */
package net.sysaza.customization.deltaengine.objectschemas;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class GenericObjectSchema implements ObjectSchema {
	
	/**
	 * Example: a table with plain field name and nested table Lines holding qty yields {name:
	 * null, Lines: {qty}}, so contains("Lines", "qty") is true and contains("Lines", "name") is
	 * false.
	 */
	Map<String, Set<String>> schema = new HashMap<String, Set<String>>();
	Set<String> translatableFields = new HashSet<String>();

	public GenericObjectSchema(NwContext nwCtx, String table) throws NwException {
		expandTable(nwCtx, table);		
	}

	private void expandTable(NwContext nwCtx, String table) throws NwException {

		BdmProcessor bdmMain = BdmProcessor.createBdmProcessor(nwCtx, table);

		// The processor is created with the original name, but fields are filed under
		// WorkflowDetails, the key that the WorkflowHeader branch creates before recursing.
		if (StringUtils.equals(table, "WorkflowDetail")) {
			table = "WorkflowDetails";
		}
		
		/*
		 *  Save the existing schema fields information in a map.
		 */
		
		Map<String, DataDictBuilder> ddbs = bdmMain.getDictItems();
		
		translatableFields.addAll(bdmMain.getTranslatableFieldNames());

		for (Map.Entry<String, DataDictBuilder> ddbEntry : ddbs.entrySet()) {
			String field = ddbEntry.getKey();
			DataDictBuilder ddb = ddbEntry.getValue();

			if (ddb.isBdm()) {
				// Nested table:
				if (schema.containsKey(table) && schema.get(table) != null) {
					schema.get(table).add(field);
				}
				
				// The nested table's key must exist before recursing, because the recursive call
				// files its plain fields under that key.
				schema.put(field, new HashSet<String>());
				expandTable(nwCtx, field); // recursion

			} else if (StringUtils.equals("DataMapperObject", ddb.getName())) {
				// dynamicList fields, use java class as source of truth
				List<NwDataField> dataFields = NwDataUtils.getNwDataFields(DataMapperObject.class);
				Set<String> schemaFields = new HashSet<String>();
				dataFields.forEach(f -> schemaFields.add(f.key()));

				schema.put("DataMapperObject", schemaFields);
				
			} else {
				// Normal fields:
				if (schema.containsKey(table) && schema.get(table) != null) {
					schema.get(table).add(field);
				} else  {
					// The top-level table has no key of its own in the map, so its plain fields
					// are stored as keys with a null set.
					schema.put(field, null);
				}
			}

		}
		
		// Runs after the rename, so it matches only when the table was passed in as
		// WorkflowHeader.
		if (StringUtils.equals(table, "WorkflowHeader")) {
			schema.put("WorkflowDetails", new HashSet<String>());
			expandTable(nwCtx, "WorkflowDetail"); // recursion
		}
	}

	@Override
	public boolean contains(@NonNull String field) {
		return schema.containsKey(field);
	}

	@Override
	/**
	 * Contains if object contains field, or if a subtable is given, if that subtable contains field.
	 */
	public boolean contains(@Nullable String subtable, @NonNull String field) {
		if (StringUtils.isEmpty(subtable)) {
			return schema.containsKey(field);
		} else {
			// A null set marks a plain top-level field, so a subtable lookup on such a name
			// returns false instead of failing.
			return schema.containsKey(subtable) && schema.get(subtable) != null && schema.get(subtable).contains(field);
		}
	}

	@Override
	public Set<String> getTranslatableFields() {
		return translatableFields;
	}
}
