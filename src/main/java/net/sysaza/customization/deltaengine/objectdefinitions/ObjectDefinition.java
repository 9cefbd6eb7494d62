package net.sysaza.customization.deltaengine.objectdefinitions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.deltaengine.DeltaEngine;
import net.sysaza.customization.deltaengine.objectschemas.GenericObjectSchema;
import net.sysaza.customization.deltaengine.objectschemas.ObjectSchema;
import net.sysaza.customization.deltaengine.patterndefinitions.GenericPatternDefinition;
import net.sysaza.customization.deltaengine.patterndefinitions.PatternDefinition;
import net.sysaza.customization.pattern.CustomizationPatternInfo;
import net.sysaza.customization.processors.CustomizationRuntimeLoader;
import net.sysaza.customization.utils.CustomizationDBUtils;
import net.sysaza.customization.utils.CustomizationInfo;
import net.sysaza.customization.validations.CustomizationNoOpValidation;
import net.sysaza.customization.validations.CustomizationObjectValidation;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Defines the base skeleton of a customizable app.
 */
public abstract class ObjectDefinition implements ObjectDefinitionDefault {
	private final Map<String, List<String>> definition;

	/**
	 * Create a new ObjectDefinition.
	 *
	 * @param definition definition with list of keys for each subtable
	 */
	public ObjectDefinition(Map<String, List<String>> definition) {
		// The wrapper is read-only, but it is a view: later changes to the caller's map still show
		// through.
		this.definition = Collections.unmodifiableMap(definition);
	}

	public static ObjectDefinition getObjectDefinition(String table) {
		return CustomizableTable.getDefinitionFromTable(table);
	}

	/**
	 * Provides the validation run on the customization delta when saving.
	 *
	 * @return validator for the object delta
	 */
	public CustomizationObjectValidation getObjectValidator() {
		return new CustomizationNoOpValidation();
	}

	/**
	 * Provides identity String for a record in the provided table (subtable, if
	 * node includes subtables).
	 *
	 * The identity is built from the values of the subtable's matching keys;
	 * list values are sorted before being appended.
	 *
	 * @param subTable
	 * @param record   of subtable for which this method returns its identity String
	 * @return String as identity of given record, or null if the subtable has no definition
	 */
	public @Nullable String getKeyId(@NonNull String subTable,
								   @NonNull Document record) {

		List<String> keys = getDefinition().get(subTable);
		if (keys == null) {
			return null;
		}

		StringBuilder keyId = new StringBuilder();
		for (String key : keys) {
			Object keyValueObj = record.get(key);
			// Missing keys are skipped, so a record lacking every key gets the empty string and
			// matches any other such record.
			if (keyValueObj == null) {
				continue;
			}

			// Only ArrayList values are treated as multi-valued; any other collection is appended
			// through its toString.
			if (keyValueObj instanceof ArrayList) {
				List<Object> keyValues = NwDocumentUtils.safeTypeList(keyValueObj,
																  Object.class);

				List<String> safeKeyValues = new ArrayList<>();
				for (Object keyValue : keyValues) {
					// Elements other than Integer or String are silently dropped from the
					// identity.
					if (keyValue instanceof Integer) {
						safeKeyValues.add(Integer.toString((Integer) keyValue));
					} else if (keyValue instanceof String) {
						safeKeyValues.add((String) keyValue);
					}
				}

				// Sorting makes the identity independent of element order, e.g. ["b", 2, "a"] and
				// ["a", "b", 2] both yield "2ab".
				Collections.sort(safeKeyValues);
				for (Object keyValue : safeKeyValues) {
					// Values are joined with no separator, so {"a", "bc"} and {"ab", "c"} give the
					// same identity "abc".
					keyId.append(keyValue);
				}
			} else {
				keyId.append(keyValueObj);
			}
		}
		return keyId.toString();
	}

	/**
	 * Provides the record of a given subtable that is matched with given record
	 * as if they are the same record 'family'.
	 *
	 * @param subTable
	 * @param recordToMatch matched to a record in docsToSearch
	 * @param docsToSearch where matched record is searched for
	 * @return return matching record or null
	 */
	public @Nullable Document findMatchingRecord(@NonNull String subTable,
											   @NonNull Document recordToMatch,
											   @NonNull Iterable<Document> docsToSearch) {

		String keyToMatch = getKeyId(subTable, recordToMatch);
		if (keyToMatch == null) {
			return null;
		}
		return findMatchingRecord(subTable, keyToMatch, docsToSearch);
	}

	public @Nullable Document findMatchingRecord(@NonNull String subTable,
											   @NonNull String keyToMatch,
											   @NonNull Iterable<Document> docsToSearch) {

		for (Document recordToCheck : docsToSearch) {
			// Null entries in the search set are skipped here, unlike numberOfMatchingRecords,
			// which passes them to getKeyId.
			if (recordToCheck == null) {
				continue;
			}
			String keyIdToCheck = getKeyId(subTable, recordToCheck);
			// Records whose subtable has no definition give a null key and never match a non-null
			// key.
			if (StringUtils.equals(keyToMatch, keyIdToCheck)) {
				return recordToCheck;
			}
		}
		return null;
	}

	/**
	 * Provides number of records in a given subtable's record set that matches
	 * provided record (getKeyId equality).
	 *
	 * @param subTable
	 * @param recordToMatch matched with equaling records in docsToSearch
	 * @param docsToSearch in which matching records are counted
	 * @return number of matching records in docsToSearch
	 */
	public int numberOfMatchingRecords(@NonNull String subTable,
									   @NonNull Document recordToMatch,
									   @NonNull Iterable<Document> docsToSearch) {

		int matching = 0;
		// With an undefined subtable the key to match is null, and no record is counted.
		String keyToMatch = getKeyId(subTable, recordToMatch);
		if (keyToMatch == null) {
			return 0;
		}
		for (Document recordToCheck : docsToSearch) {
			String keyIdToCheck = getKeyId(subTable, recordToCheck);
			if (StringUtils.equals(keyToMatch, keyIdToCheck)) {
				++matching;
			}
		}
		return matching;
	}

	/**
	 * Provides defined matching keys for customizable record sets of this object.
	 *
	 * @return a map of (String subtable name): (List of matching keys)
	 */
	public Map<String, List<String>> getDefinition() {
		return definition;
	}

	/**
	 * Provides all subtables defined for this object.
	 *
	 * @return set of defined key records (subtables)
	 */
	public Set<String> getDefinedSubtables() {
		return this.getDefinition().keySet();
	}

	/**
	 * Returns all defined keys for the given subtable of this object.
	 *
	 * Returns empty list (not null) if no definition exists.
	 *
	 * @param subtable
	 * @return defined keys for given subtable
	 */
	public List<String> getKeysFor(String subtable) {
		// The empty default is a new list each call, so adding to it does not change the
		// definition.
		return getDefinition().getOrDefault(subtable, new ArrayList<String>());
	}
	
	public void processLoad(NwContext nwCtx, CustomizationPatternInfo pattern, String table, Document base, Document custom) throws NwException {
		ObjectSchema objectSchema = new GenericObjectSchema(nwCtx, table);
		PatternDefinition patternDefinition = new GenericPatternDefinition(pattern);
		CustomizationRuntimeLoader runtimeLoader = new CustomizationRuntimeLoader(this, objectSchema);
		DeltaEngine de = new DeltaEngine(this, objectSchema, patternDefinition);
		// Kept before processing because the runtime loader rewrites base, and the id is needed to
		// reload an unmodified copy.
		String originalBaseId = base.getString("nwId");
		
		// Menus customizations saved without a delta get one built first, so the runtime loader
		// has a delta to apply.
		if (StringUtils.equals(table, "Menus") && custom.getDocument("nwObjectDelta") == null) {
			// Generate initial delta (for existing Menus customizations)
			CustomizationDelta delta = de.build(base, custom);
			custom.put("nwObjectDelta", delta.withBaseIdentity(base).asDocument());
		}
		
		runtimeLoader.process(table, base, custom);
		
		// Load the original base again.
		Document originalBase = CustomizationDBUtils.fetchObjectById(nwCtx, table, originalBaseId);
		
		// Update the delta (should already exist).
		CustomizationDelta delta = de.build(originalBase, base);
		// Rebuilt against the freshly loaded base so the stored delta matches the current base
		// rather than the merged one.
		custom.put("nwObjectDelta", delta.withBaseIdentity(originalBase).asDocument());
	}

	
	public void processSave(NwContext nwCtx, CustomizationInfo info) throws NwException {
		
		Document custom = info.getCustomObject();
		Document base = info.getBase();
		String table = info.getTable();
		CustomizationPatternInfo pattern = info.getPattern();

		ObjectSchema objectSchema = new GenericObjectSchema(nwCtx, table);
		PatternDefinition patternDefinition = new GenericPatternDefinition(pattern);
		DeltaEngine de = new DeltaEngine(this, objectSchema, patternDefinition);
		
		// Update customize object.
		CustomizationDelta delta = de.build(base, custom);
		// Validation runs before the delta is stored, so an exception here leaves custom and base
		// unchanged.
		getObjectValidator().validate(nwCtx, delta, info);
		custom.put("nwObjectDelta", delta.withBaseIdentity(base).asDocument());
		
		// Remove locked fields from base.
		Set<String> lockedFields = info.getLockedFields();
		if (lockedFields != null) {
			// The set is read again from info rather than the checked local; both must refer to
			// the same set for the null check to hold.
			for (String lockedField : info.getLockedFields()) {
				base.remove(lockedField);
			}
		}
		
		// Drop all translatable fields from base.
		Set<String> translatableFields = objectSchema.getTranslatableFields();
		for (String translatableField : translatableFields) {
			// Translatable fields are removed so the merged result takes them only from the
			// customization delta.
			base.remove(translatableField);
		}

		// Apply the delta of custom onto base
		CustomizationRuntimeLoader rtl = new CustomizationRuntimeLoader(this, objectSchema);
		// Must run after the removals above, since it merges custom into the stripped base.
		rtl.process(table, base, custom);
	}
}
