/*
 * Builds InterfaceHints that lock, hide or enable table fields and subtable row actions in the UI,
 * driven by customization pattern documents. The static helpers turn lists of locked fields into
 * per-field hints and wrap the InterfaceHints builder. The instance methods work on the one table
 * given to the constructor. They also record which subtables were locked and which stay
 * modifiable, in three collections exposed through the getters. createSpecialCustomUIHints chooses
 * a hint set from the table name and the document's owned or customize state.
 */
package net.sysaza.customization.pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.customization.unconforming.CustomizationRoleRelationships;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class CustomizationUIHints {

	private final String table;
	/**
	 * Holds subtable names, added only by generateSubTableHints when the default state is locked.
	 */
	private final Set<String> patternSubtables;
	/**
	 * Despite its name, this holds subtable names too, added alongside patternSubtables.
	 */
	private final Set<String> patternLockedFields;
	/**
	 * Keyed by subtable name and filled by generateListedSubTableHints for subtables that are not
	 * completely locked. A later call for the same name replaces the earlier entry.
	 */
	private final Map<String, Document> patternModifiableSubtables;

	public CustomizationUIHints(String table) {
		this.table = table;
		this.patternSubtables = new HashSet<>();
		this.patternLockedFields = new HashSet<>();
		this.patternModifiableSubtables = new HashMap<>();
	}

	/**
	 * Fields listed in znwSysInfoFields get no hint. A null lockedFields still yields the
	 * znwLocked hint, so the result always has at least one entry. With a non-empty subTable the
	 * hints target subtable columns with DisableTableSchemaField; otherwise they target top-level
	 * fields with DisableField.
	 */
	public static List<InterfaceHints> generateFieldHints(List<String> lockedFields, Collection<String> znwSysInfoFields, String subTable, String tableName) {
		List<InterfaceHints> hints = new ArrayList<>();
		if (lockedFields != null) {
			for (String field : lockedFields) {
				if (!znwSysInfoFields.contains(field)) {
					if (StringUtils.isNotEmpty(subTable)) {
						hints.add(createUIHint(tableName, subTable, field, Arrays.asList("DisableTableSchemaField")));
					} else {
						hints.add(createUIHint(tableName, field, Arrays.asList("DisableField")));
					}
				}
			}
		}
		if (StringUtils.isNotEmpty(subTable)) {
			hints.add(createUIHint(tableName, subTable, "znwLocked", Arrays.asList("DisableTableSchemaField")));
		} else {
			hints.add(createUIHint(tableName, "znwLocked", Arrays.asList("DisableField")));
		}
		return hints;
	}

	public List<InterfaceHints> generateSubTableHints(Document doc, Map<String, List<String>> defaultSubTables, Collection<String> sysInfoFields) {
		List<InterfaceHints> hints = new ArrayList<>();
		String defaultFieldState = doc.getString("DefaultFieldState");
		// Any value other than exactly "Unlocked", including a missing (null) one, counts as
		// locked.
		boolean lockDefault = !StringUtils.equals(defaultFieldState, "Unlocked");
		for (Map.Entry<String, List<String>> subtableEntry : defaultSubTables.entrySet()) {
			String subTableName = subtableEntry.getKey();
			if (lockDefault) {
				hints.add(createUIHint(table, subTableName, Arrays.asList("DisableField")));
				patternSubtables.add(subTableName);
				// The row-action hints use an empty schema, unlike the subtable lock above, which
				// uses this table.
				hints.add(createUIHint("", subTableName, Arrays.asList("DisableTableSchemaMove", "HideTableSchemaMove")));
				hints.add(createUIHint("", subTableName, Arrays.asList("DisableTableSchemaDelete", "HideTableSchemaDelete")));
				hints.add(createUIHint("", subTableName, Arrays.asList("DisableTableSchemaAdd", "HideTableSchemaAdd")));
				for (String field : subtableEntry.getValue()) {
					if (!sysInfoFields.contains(field)) {
						hints.add(createUIHint(table, subTableName, field, Arrays.asList("DisableTableSchemaField")));
					}
				}
				patternLockedFields.add(subTableName);
			} else {
				hints.add(createUIHint("", subTableName, Arrays.asList("EnableTableSchemaMove")));
				hints.add(createUIHint("", subTableName, Arrays.asList("EnableTableSchemaDelete")));
				hints.add(createUIHint("", subTableName, Arrays.asList("EnableTableSchemaAdd")));
			}
		}
		return hints;
	}

	public List<InterfaceHints> generateListedSubTableHints(Document subTableDoc, String defaultFieldState, Map<String, List<String>> allSubTables,
															List<String> znwSysInfoFields, boolean subTableRowLock) {
		// Stays true only when changes, move, delete and add are all denied, there are no
		// UnlockedFields and there is no row lock. Any one of these clears it.
		boolean subCompleteLock = true;
		String subTableName = subTableDoc.getString("SubTable");
		List<InterfaceHints> hints = new ArrayList<>();
		// A subtable's own DefaultFieldState overrides the inherited one. Each Allow* flag then
		// defaults to the opposite of the lock state: for example, an "Unlocked" subtable with no
		// flags allows changes, move, delete and add.
		String defaultSubTableFieldState = subTableDoc.getString("DefaultFieldState", defaultFieldState);
		boolean subTableLockDefault = !StringUtils.equals(defaultSubTableFieldState, "Unlocked");
		boolean change = subTableDoc.getBoolean("AllowChanges", !subTableLockDefault);
		boolean move = subTableDoc.getBoolean("AllowLineMove", !subTableLockDefault);
		boolean delete = subTableDoc.getBoolean("AllowLineDelete", !subTableLockDefault);
		boolean add = subTableDoc.getBoolean("AllowLineAdd", !subTableLockDefault);
		if (change) {
			subCompleteLock = false;
		}
		if (!move) {
			hints.add(createUIHint("", subTableName, Arrays.asList("DisableTableSchemaMove", "HideTableSchemaMove")));
		} else {
			hints.add(createUIHint("", subTableName, Arrays.asList("EnableTableSchemaMove")));
			subCompleteLock = false;
		}
		if (!delete) {
			// A denied delete targets the "znwAction_" + name field and only hides it, while a
			// denied move or add also disables.
			hints.add(createUIHint("", "znwAction_" + subTableName, Arrays.asList("HideTableSchemaDelete")));
		} else {
			hints.add(createUIHint("", subTableName, Arrays.asList("EnableTableSchemaDelete")));
			subCompleteLock = false;
		}
		if (!add) {
			hints.add(createUIHint("", subTableName, Arrays.asList("DisableTableSchemaAdd", "HideTableSchemaAdd")));
		} else {
			hints.add(createUIHint("", subTableName, Arrays.asList("EnableTableSchemaAdd")));
			subCompleteLock = false;
		}
		List<String> subTableAllFields = allSubTables.get(subTableName);
		// The locked fields are worked out against the full field list of this subtable from
		// allSubTables.
		hints.addAll(CustomizationUIHints.generateFieldHints(CustomizationPatternData.determineLockedFields(subTableDoc, subTableAllFields), znwSysInfoFields,
				subTableDoc.getString("SubTable"), table));
		Document fields = subTableDoc.getDocument("Fields");
		List<String> unlockedFields = new ArrayList<>();
		if (fields != null) {
			unlockedFields = NwDocumentUtils.safeTypeList(fields.getList("UnlockedFields"), String.class);
			if (!unlockedFields.isEmpty()) {
				subCompleteLock = false;
			}
		}
		if (subTableRowLock) {
			subCompleteLock = false;
		}
		// A complete lock disables the whole subtable. Otherwise its allowed actions and unlocked
		// columns are stored for the getters.
		if (subCompleteLock) {
			hints.add(createUIHint(table, subTableName, Arrays.asList("DisableField")));
		} else {
			Document modifiableSubTableDoc = new Document();
			modifiableSubTableDoc.put("ApplyCustomLock", subTableRowLock);
			modifiableSubTableDoc.put("AdditionsAllowed", add);
			modifiableSubTableDoc.put("DeletesAllowed", delete);
			if (subTableRowLock) {
				// Under a row lock, UnlockedFields is taken from CustomizableFields, defaulting to
				// an empty list, instead of from the UnlockedFields read above.
				List<String> customizableFields = DataUtils.getStringList(fields, "CustomizableFields", new ArrayList<>());
				modifiableSubTableDoc.put("UnlockedFields", customizableFields);
			} else {
				modifiableSubTableDoc.put("UnlockedFields", unlockedFields);
			}
			Map<String, Document> modifiableSubTable = new HashMap<>();
			modifiableSubTable.put(subTableName, modifiableSubTableDoc);
			patternModifiableSubtables.putAll(modifiableSubTable);
		}
		return hints;
	}

	/**
	 * Contains special cases where the normal handler chain is circumvented.
	 *
	 * @param nwCtx NwContext
	 * @param table Table in use
	 * @param doc   Document in use
	 * @param bdm   BDM in use
	 * @return List of specific hints
	 * @throws NwException If anything goes wrong
	 */
	public static List<InterfaceHints> createSpecialCustomUIHints(NwContext nwCtx, String table, Document doc, BdmProcessor bdm) throws NwException {
		// The checks run in order. A non-owned RoleRelationships document delegates first. A
		// WorkflowDetail document being customized returns its pattern's hints. Other owned or
		// customized documents get no hints, and everything else gets only the disable-app hint.
		// For example, an owned RoleRelationships document falls through to the third check and
		// gets an empty list.
		if (StringUtils.equals(table, "RoleRelationships") && !CustomizationUtils.isOwned(nwCtx, doc)) {
			return CustomizationRoleRelationships.generateRoleRelationshipHints(nwCtx);
		}
		if (StringUtils.equals(table, "WorkflowDetail") && CustomizationUtils.isCustomize(doc)) {
			return CustomizationPatternHandler.getPattern(nwCtx, table, null, doc, bdm).getHints();
		}
		if (CustomizationUtils.isOwned(nwCtx, doc) || CustomizationUtils.isCustomize(doc)) {
			return new ArrayList<>();
		}
		return Collections.singletonList(createDisableAppHint());
	}

	public static InterfaceHints createUIHint(String table, String field, Iterable<String> hintTypes) {
		// Every hint is marked locked, including the Enable* ones.
		InterfaceHints.Builder hint = new InterfaceHints.Builder().setSchema(table).setField(field).setLocked(true);
		for (String hintType : hintTypes) {
			hint.addHintType(hintType);
		}
		return hint.build();
	}

	public static InterfaceHints createUIHint(String table, String subtable, String field, Iterable<String> hintTypes) {
		// The subtable name goes into the field slot, and the column name into the subtable-field
		// slot.
		InterfaceHints.Builder hint = new InterfaceHints.Builder().setSchema(table).setSubTableField(field).setField(subtable).setLocked(true);
		for (String hintType : hintTypes) {
			hint.addHintType(hintType);
		}
		return hint.build();
	}

	public static InterfaceHints createDisableAppHint() {
		return createUIHint("", "DisableApplication", Collections.singletonList("DisableApp"));
	}

	/**
	 * Returns the live map rather than a copy, so callers see this instance's state and can change
	 * it. The same holds for the two set getters below.
	 */
	public Map<String, Document> getPatternModifiableSubtables() {
		return patternModifiableSubtables;
	}

	public Set<String> getPatternSubtables() {
		return patternSubtables;
	}

	public Set<String> getPatternLockedFields() {
		return patternLockedFields;
	}
}
