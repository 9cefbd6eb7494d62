package net.sysaza.customization.deltaengine.patterndefinitions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.sysaza.customization.pattern.CustomizationPatternInfo;
import net.sysaza.utilities.DataUtils;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represent a generic pattern definition
 */
public final class GenericPatternDefinition implements PatternDefinition {

	/**
	 * Top-level key is a field or subtable name. A null value marks a plain unlocked field; a
	 * non-null map marks a modifiable subtable whose keys act as flags.
	 */
	private Map<String, HashMap<String, HashSet<String>>> allowedFields;

	/**
	 * Creates a definition using the pattern information
	 * 
	 * @param pattern
	 *            Pattern to parse
	 */
	public GenericPatternDefinition(CustomizationPatternInfo pattern) {
		this.allowedFields = new HashMap<>();
		// Unlocked top-level fields are stored with a null value, so only key presence matters for
		// them.
		pattern.getUnlockedFields().forEach(field -> allowedFields.put(field, null));
		// Subtables are put after the plain fields, so a name listed in both ends up as a subtable
		// entry.
		pattern.getModifiableSubTables().forEach((field, doc) -> {
			HashMap<String, HashSet<String>> subtable = new HashMap<>();
			// A subtable doc without an UnlockedFields list gets an empty set, so no subtable
			// field is allowed.
			HashSet<String> unlockedFields = new HashSet<>(DataUtils.getStringList(doc, "UnlockedFields", new ArrayList<>()));
			boolean allowAdditions = DataUtils.getDocBool(doc, "AdditionsAllowed", false);
			boolean allowDeletes = DataUtils.getDocBool(doc, "DeletesAllowed", false);
			subtable.put("UnlockedFields", unlockedFields);
			// Additions and deletes are recorded by key presence alone, with a null value; an
			// absent key means not allowed.
			if (allowAdditions)
				subtable.put("AdditionsAllowed", null);
			if (allowDeletes)
				subtable.put("DeletesAllowed", null);
			allowedFields.put(field, subtable);
		});
	}

	@Override
	public boolean isAllowed(@Nullable String subtable, @NonNull String field) {
		// A null or empty subtable means a top-level field check, and any key counts, including a
		// subtable name.
		if (StringUtils.isEmpty(subtable))
			return allowedFields.containsKey(field);
		else {
			HashMap<String, HashSet<String>> subtableEntry = allowedFields.get(subtable);
			return subtableEntry != null && subtableEntry.get("UnlockedFields").contains(field);
		}
	}

	@Override
	public boolean allowAdditions(String subtable) {
		// A subtable that is not a modifiable subtable, including a plain unlocked field name,
		// allows no additions.
		HashMap<String, HashSet<String>> subtableEntry = allowedFields.get(subtable);
		return subtableEntry != null && subtableEntry.containsKey("AdditionsAllowed");
	}

	@Override
	public boolean allowDeletes(String subtable) {
		// Same as allowAdditions: a subtable that is not a modifiable subtable allows no deletes.
		HashMap<String, HashSet<String>> subtableEntry = allowedFields.get(subtable);
		return subtableEntry != null && subtableEntry.containsKey("DeletesAllowed");
	}
}
