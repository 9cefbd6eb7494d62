/*
 * Computes the difference between two BSON documents, a base "to" and a changed "with", as a
 * CustomizationDelta split into modified, added and deleted entries. Field visibility comes from
 * the pattern definition and the object schema. build first walks "with" for changes and
 * additions, then walks "to" for removals. Fields named as subtables hold lists of row documents:
 * rows are matched by key id, and matched rows recurse through buildDelta at row level. The equals
 * methods compare two such deltas section by section, recursing into nested subtable deltas. build
 * can write into the caller's "to" document.
 */
package net.sysaza.customization.deltaengine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.customization.deltaengine.objectschemas.ObjectSchema;
import net.sysaza.customization.deltaengine.patterndefinitions.PatternDefinition;
import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.customization.exceptions.NwSysCustomizationException.ErrorCode;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class DeltaEngine {
	private ObjectDefinition objectDefinition;
	private ObjectSchema objectSchema;
	private PatternDefinition patternDefinition;
	/**
	 * Subtable names are read once from the object definition at construction. The same set routes
	 * fields both at top level and inside subtable rows, and also drives modifiedEquals.
	 */
	private Set<String> subtables;
	/**
	 * By default, unknown fields are neither added nor deleted, while unmatched subtable rows may
	 * be deleted if the pattern allows it.
	 */
	private boolean allowFieldDels = false;
	private boolean allowFieldAdds = false;
	private boolean allowSubDels = true;
	
	public DeltaEngine(@NonNull ObjectDefinition objectDefinition, @NonNull ObjectSchema objectSchema, @NonNull PatternDefinition patternDefinition) {
		this.objectDefinition = objectDefinition;
		this.objectSchema = objectSchema;
		this.patternDefinition = patternDefinition;
		this.subtables = objectDefinition.getDefinedSubtables();
	}
	
	public DeltaEngine setAllowFieldDels(boolean allowFieldDels) {
		this.allowFieldDels = allowFieldDels;
		return this;
	}
	
	public DeltaEngine setAllowFieldAdds(boolean allowFieldAdds) {
		this.allowFieldAdds = allowFieldAdds;
		return this;
	}
	
	public DeltaEngine setAllowSubDels(boolean allowSubDels) {
		this.allowSubDels = allowSubDels;
		return this;
	}
	
	/**
	 * A null document is rejected here because the private passes call entrySet and containsKey on
	 * both sides without checking.
	 */
	public CustomizationDelta build(Document to, Document with) throws NwException  {
		if (to == null || with == null)
			throw new NwSysCustomizationException(ErrorCode.CUSTOM_DELTA_NULL_RECORDS);
		return buildDelta(to, with, null);
	}
	
	/**
	 * Additions and modifications run before deletes. The first pass may put Boolean keys into
	 * "to". Such keys also exist in "with", so the delete pass falls through all its branches for
	 * them.
	 */
	private CustomizationDelta buildDelta(Document to, Document with, @Nullable String subtable) throws NwException {
		CustomizationDelta delta = new CustomizationDelta();
		processModificationsAndAdditions(delta, to, with, subtable);
		processDeletes(delta, to, with, subtable);
		return delta;
	}
	
	private void processModificationsAndAdditions(CustomizationDelta delta, Document to, Document with, @Nullable String subtable) throws NwException {
		for (Entry<String, Object> withEntry : with.entrySet()) {
			final String withField = withEntry.getKey();
			Object withValue = withEntry.getValue();
			
			// Fields the pattern does not allow at this level (subtable is null at top level) are
			// ignored entirely.
			if (!patternDefinition.isAllowed(subtable, withField))
				continue;
			
			// A Boolean present only in "with" is given a false base value in "to". It is then
			// compared as an existing field instead of going to the additions branch. For example,
			// with {flag: true} and no flag in "to", flag is compared against false.
			if (withValue instanceof Boolean && !to.containsKey(withField))
				to.put(withField, false);
			
			// Empty strings on either side are turned into null before comparing, so "" and null
			// reach areEqual as the same value.
			if (withValue instanceof String && StringUtils.isEmpty((String)withValue))
				withValue = null;
			
			// A field counts as existing if "to" has it or the schema declares it at this level.
			// Only a field that is both absent from "to" and unknown to the schema can become an
			// addition.
			if (to.containsKey(withField) || !to.containsKey(withField) && objectSchema.contains(subtable, withField)) {
				Object toValue = to.get(withField);
				
				if (toValue instanceof String && StringUtils.isEmpty((String)toValue))
					toValue = null;
				
				// A subtable field is diffed row by row and nested as a whole. Any other field is
				// compared as one value.
				if (subtables.contains(withField))
					processSubtable(delta, to, with, withField);
				else
					processField(delta, toValue, withValue, withField);
				
			} else {
				// Fields unknown to both "to" and the schema are recorded with their "with" value
				// only when allowFieldAdds was set.
				if (!to.containsKey(withField) && allowFieldAdds)
					delta.addAdded(withField, withValue);
			}
		}
	}
	
	/**
	 * Only fields of "to" that are missing from "with" matter here. A missing subtable is diffed
	 * against an empty list, so its rows may come out as deletions. A missing schema field that is
	 * not ignored becomes a modification to null. Any other missing field is a deletion only when
	 * allowFieldDels is set.
	 */
	private void processDeletes(CustomizationDelta delta, Document to, Document with, @Nullable String subtable) throws NwException {
		for (Entry<String, Object> toEntry : to.entrySet()) {
			final String toField = toEntry.getKey();
			
			if (!patternDefinition.isAllowed(subtable, toField))
				continue;
			
			if (!with.containsKey(toField) && subtables.contains(toField))
				processSubtable(delta, to, with, toField);
			else if (!with.containsKey(toField) && objectSchema.contains(subtable, toField) && !objectDefinition.ignoreField(toField)) {
				Object toValue = to.get(toField);
				// A base value that is already null yields no entry, because it already matches
				// the absent field.
				if (toValue != null)
					delta.addModified(toField, null);
			} else if (!with.containsKey(toField) && allowFieldDels)
				delta.addDeleted(toField, toEntry.getValue());
		}
	}
	
	/**
	 * fromValue is the "with" side. Values of unsupported types and lists of documents are skipped
	 * without an entry. Only an unequal pair records the new value. A comparison failure is
	 * rethrown with both values and the field name attached.
	 */
	private static void processField(CustomizationDelta delta, Object toValue, Object fromValue, String field) throws NwException {
		if (CustomizationUtils.isNotValidType(toValue) || CustomizationUtils.isNotValidType(fromValue))
			return;
		
		if (CustomizationUtils.isListOfDocs(fromValue))
			return;
		
		try {
			if (!CustomizationUtils.areEqual(fromValue, toValue))
				delta.addModified(field, fromValue);
		} catch (NwException ex) {
			throw new NwSysCustomizationException(
					ex,
					true,
					ErrorCode.CUSTOM_DELTA_CANNOT_COMPARE_VALUES,
					Objects.toString(toValue),
					Objects.toString(fromValue),
					field);
		}
	}
	
	private void processSubtable(CustomizationDelta delta, Document to, Document with, String subtableName) throws NwException {
		
		// A missing subtable list defaults to an empty list, so a subtable present on only one
		// side still yields row additions or deletions.
		List<Document> toSub = DataUtils.getDocList(to, subtableName, new ArrayList<>());
		List<Document> withSub = DataUtils.getDocList(with, subtableName, new ArrayList<>());
		
		CustomizationDelta subDelta = buildSubtableDelta(subtableName, toSub, withSub);
		// The nested subtable delta is stored under the subtable name, and only when it has
		// entries.
		if (!subDelta.isEmpty())
			delta.addModified(subtableName, subDelta.asDocument());
	}
	
	/**
	 * Rows whose key id is null are skipped in both passes. Each "with" row found in "to" is
	 * diffed recursively at this subtable's level. Unmatched "with" rows are added when the
	 * pattern allows additions. Unmatched "to" rows are deleted only when allowSubDels and the
	 * pattern both allow it. Example: "to" rows A,B and "with" rows B,C give B diffed, C added and
	 * A deleted.
	 */
	public CustomizationDelta buildSubtableDelta(String subtableName, List<Document> toSub, List<Document> withSub) throws NwException {
		
		CustomizationDelta delta = new CustomizationDelta();
		// The subtable flag tells equals to read the entries of this delta as row documents keyed
		// by row id.
		delta.setAsSubtable();
		
		for (Document subTwoDoc : withSub) {
			String subId = objectDefinition.getKeyId(subtableName, subTwoDoc);
			if (subId == null)
				continue;
			
			Document subOneDoc = objectDefinition.findMatchingRecord(subtableName, subTwoDoc, toSub);
			if (subOneDoc != null) {
				
				CustomizationDelta subtableDelta = this.buildDelta(subOneDoc, subTwoDoc, subtableName);
				if (!subtableDelta.isEmpty())
					delta.addModified(subId, subtableDelta.asDocument());
			} else {
				if (patternDefinition.allowAdditions(subtableName))
					delta.addAdded(subId, subTwoDoc);
			}
		}
		
		if (allowSubDels) {
			for (Document toRecord : toSub) {
				String subId = objectDefinition.getKeyId(subtableName, toRecord);
				if (subId == null)
					continue;
				
				Document newBaseDoc = objectDefinition.findMatchingRecord(subtableName, toRecord, withSub);
				if (newBaseDoc == null) {
					if (patternDefinition.allowDeletes(subtableName))
						delta.addDeleted(subId, toRecord);
				}
			}
		}
		return delta;
	}
	
	/**
	 * The subtable argument is the pattern level used when comparing added and deleted rows. The
	 * three sections are checked in order and the first mismatch returns false.
	 */
	public boolean equals(CustomizationDelta delta1, CustomizationDelta delta2, @Nullable String subtable) throws NwException {
		
		if (delta1 == delta2)
			return true;
		
		if (delta1.isSubtable() != delta2.isSubtable())
			return false;
		
		if (!modifiedEquals(delta1, delta2)) {
			return false;
		}
		
		if (!addedEquals(delta1, delta2, subtable)) {
			return false;
		}
		
		if (!deletedEquals(delta1, delta2, subtable)) {
			return false;
		}
		
		return true;
	}
	
	private boolean modifiedEquals(CustomizationDelta delta1, CustomizationDelta delta2) throws NwException {
		Document modified1 = delta1.getModified();
		Document modified2 = delta2.getModified();
		
		if (modified1.size() != modified2.size()) {
			return false;
		}
		
		for (Entry<String, Object> modifiedEntry : modified1.entrySet()) {
			final String key = modifiedEntry.getKey();
			if (!modified2.containsKey(key)) {
				return false;
			}
			
			Object value1 = modifiedEntry.getValue();
			Object value2 = modified2.get(key);
			
			// A subtable name as key holds a whole nested subtable delta, which is compared
			// recursively at that subtable's level.
			if (subtables.contains(key)) {
				CustomizationDelta subtableDelta1 = new CustomizationDelta((Document) value1);
				CustomizationDelta subtableDelta2 = new CustomizationDelta((Document) value2);
				if (!equals(subtableDelta1, subtableDelta2, key)) {
					return false;
				}
			} else {
				// Inside a subtable delta, each modified entry is a row delta keyed by row id, so
				// it is compared as a delta rather than as a value.
				if (delta1.isSubtable()) {
					CustomizationDelta subtableRowDelta1 = new CustomizationDelta((Document) value1);
					CustomizationDelta subtableRowDelta2 = new CustomizationDelta((Document) value2);
					if (!equals(subtableRowDelta1, subtableRowDelta2, null)) {
						return false;
					}
				} else {
					if (!CustomizationUtils.areEqual(value1, value2)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	private boolean addedEquals(CustomizationDelta delta1, CustomizationDelta delta2, String subtable) throws NwException {
		
		Document added1 = delta1.getAdded();
		Document added2 = delta2.getAdded();
		
		if (added1.size() != added2.size()) {
			return false;
		}
		
		for (Entry<String, Object> addedEntry : added1.entrySet()) {
			final String key = addedEntry.getKey();
			if (!added2.containsKey(key)) {
				return false;
			}
			
			Object value1 = addedEntry.getValue();
			Object value2 = added2.get(key);
			
			
			// Added subtable rows are compared field by field under the pattern. Top-level
			// additions are compared as plain values.
			if (delta1.isSubtable()) {
				if (!subtableRowAddedEquals(value1, value2, subtable)) {
					return false;
				}
			} else {
				if (!CustomizationUtils.areEqual(value1, value2)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Only fields the pattern allows at this level are compared. A field missing from one row is
	 * accepted only when the other row holds null for it. For example, {x: null} and {} pass,
	 * while {x: 1} and {} fail.
	 */
	private boolean subtableRowAddedEquals(Object value1, Object value2, String subtable) throws NwException {
		
		Document addedSubtableDoc1 = (Document) value1;
		Document addedSubtableDoc2 = (Document) value2;
		
		for (Entry<String, Object> addedSubtableField : addedSubtableDoc1.entrySet()) {
			String subtableField = addedSubtableField.getKey();
			Object subtableValue1 = addedSubtableField.getValue();
			
			if (!patternDefinition.isAllowed(subtable, subtableField))
				continue;
			
			if (!addedSubtableDoc2.containsKey(subtableField) && subtableValue1 != null) {
				return false;
			}
			
			Object subtableValue2 = addedSubtableDoc2.get(subtableField);
			if (!CustomizationUtils.areEqual(subtableValue1, subtableValue2)) {
				return false;
			}
		}
		
		for (Entry<String, Object> addedSubtableField : addedSubtableDoc2.entrySet()) {
			String subtableField = addedSubtableField.getKey();
			Object subtableValue = addedSubtableField.getValue();
			
			if (!patternDefinition.isAllowed(subtable, subtableField))
				continue;
			
			if (!addedSubtableDoc1.containsKey(subtableField) && subtableValue != null) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Like addedEquals, the sizes and the key sets must match before any values are compared.
	 */
	private boolean deletedEquals(CustomizationDelta delta1, CustomizationDelta delta2, String subtable) throws NwException {
		Document deleted1 = delta1.getDeleted();
		Document deleted2 = delta2.getDeleted();
		
		if (deleted1.size() != deleted2.size()) {
			return false;
		}
		
		for (Entry<String, Object> deletedEntry : deleted1.entrySet()) {
			final String key = deletedEntry.getKey();
			if (!deleted2.containsKey(key)) {
				return false;
			}
			
			Object value1 = deletedEntry.getValue();
			Object value2 = deleted2.get(key);
			
			if (delta1.isSubtable()) {
				if (!subtableRowDeletedEquals(value1, value2, subtable)) {
					return false;
				}
			} else {
				if (!CustomizationUtils.areEqual(value1, value2)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Deleted rows are compared more strictly than added rows. Every allowed field must appear in
	 * both rows, even when its value is null, so {x: null} and {} do not match.
	 */
	private boolean subtableRowDeletedEquals(Object value1, Object value2, String subtable) throws NwException {
		Document deletedSubtableDoc1 = (Document) value1;
		Document deletedSubtableDoc2 = (Document) value2;
		
		for (Entry<String, Object> deletedSubtableField : deletedSubtableDoc1.entrySet()) {
			String subtableField = deletedSubtableField.getKey();
			
			if (!patternDefinition.isAllowed(subtable, subtableField))
				continue;
			
			if (!deletedSubtableDoc2.containsKey(subtableField)) {
				return false;
			}
			
			Object subtableValue1 = deletedSubtableField.getValue();
			Object subtableValue2 = deletedSubtableDoc2.get(subtableField);
			if (!CustomizationUtils.areEqual(subtableValue1, subtableValue2)) {
				return false;
			}
		}
		
		// The second loop only catches allowed fields that are present in the second row alone,
		// since shared fields were already compared.
		for (Entry<String, Object> deletedSubtableField : deletedSubtableDoc2.entrySet()) {
			String subtableField = deletedSubtableField.getKey();
			
			if (!patternDefinition.isAllowed(subtable, subtableField))
				continue;
			
			if (!deletedSubtableDoc1.containsKey(subtableField)) {
				return false;
			}
		}
		return true;
	}
}
