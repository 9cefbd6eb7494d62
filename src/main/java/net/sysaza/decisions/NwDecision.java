/*
 * Holds one stored decision: its name, type, target table, hit policy, one system input, four
 * table inputs, two table outputs and a list of rules. The class annotations map it to the
 * Decisions table, keyed on the decision name. postDeserialize is marked as the
 * post-deserialization hook and sets one provided flag for each optional input or output that has
 * a non-empty value. buildOutFields runs the same step for objects filled some other way.
 * NwDecisionLoader reads the getters to check the decision against its table.
 */
package net.sysaza.decisions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.metadata.framework.MetadataObject;
import net.sysaza.metadata.tables.NwGenericTenantCoreObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The table and unique key given here must stay in step with getTableName and getLiteralNameField
 * below.
 */
@NwDataEnabled(table = "Decisions", uniqueKey = NwDecision.DECISION_NAME_KEY)
public class NwDecision
		extends NwGenericTenantCoreObject
		implements MetadataObject {
	/**********************************************
	 * Members
	 */
	public static final String DECISION_NAME_KEY = "DecisionName";
	public static final String DECISION_TYPE_KEY = "DecisionType";
	public static final String DECISION_TABLE_1_KEY = "DecisionTable1";
	public static final String DECISION_HIT_POLICY_KEY = "DecisionHitPolicy";
	public static final String DECISION_RULES_KEY = "DecisionRules";
	/**
	 * Built once, at class load, by scanning this class's field annotations.
	 */
	private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(NwDecision.class);
	
	/**
	 * Decision name
	 */
	@NwDataField(key = DECISION_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
	private String name;
	/**
	 * Type of decision to be executed
	 */
	@NwDataField(key = DECISION_TYPE_KEY, type = NwDataFieldType.TEXT, required = true)
	private DecisionType type;
	/**
	 * Name of table that the Decision is to execute on
	 */
	@NwDataField(key = DECISION_TABLE_1_KEY, type = NwDataFieldType.TEXT, required = true)
	private String table;
	/**
	 * Decision system engine key
	 */
	@NwDataField(key = "SystemEngineKey", type = NwDataFieldType.TEXT)
	private String systemEngineKey;
	/**
	 * Hit policy for the decisions
	 */
	@NwDataField(key = DECISION_HIT_POLICY_KEY, type = NwDataFieldType.TEXT, required = true)
	private DecisionHitPolicy hitPolicy;
	
	/**
	 * System input 1 field, if applicable
	 */
	@NwDataField(key = "DecisionSystemInput1", type = NwDataFieldType.TEXT)
	private String systemInput1;
	/**
	 * Carries no data-field annotation; its value comes only from postDeserialize.
	 */
	private boolean isSystemInput1Provided = false;
	
	/**
	 * Table 1 Input fields
	 */
	@NwDataField(key = "DecisionTable1InputField1", type = NwDataFieldType.TEXT)
	private String table1Input1;
	/**
	 * Each provided flag starts false and is only ever set to true, by postDeserialize, when its
	 * paired field is non-empty.
	 */
	private boolean isTable1Input1Provided = false;
	@NwDataField(key = "DecisionTable1InputField2", type = NwDataFieldType.TEXT)
	private String table1Input2;
	private boolean isTable1Input2Provided = false;
	@NwDataField(key = "DecisionTable1InputField3", type = NwDataFieldType.TEXT)
	private String table1Input3;
	private boolean isTable1Input3Provided = false;
	@NwDataField(key = "DecisionTable1InputField4", type = NwDataFieldType.TEXT)
	private String table1Input4;
	private boolean isTable1Input4Provided = false;
	
	/**
	 * Table 1 Output fields
	 */
	@NwDataField(key = "DecisionTable1OutputField1", type = NwDataFieldType.TEXT)
	private String table1Output1;
	/**
	 * Output slots have provided flags too, but the loader tests the output names for emptiness
	 * directly rather than reading these flags.
	 */
	private boolean isTable1Output1Provided = false;
	@NwDataField(key = "DecisionTable1OutputField2", type = NwDataFieldType.TEXT)
	private String table1Output2;
	private boolean isTable1Output2Provided = false;
	
	/**
	 * List of Decision rows
	 */
	@NwDataField(key = DECISION_RULES_KEY, type = NwDataFieldType.SUBTABLE)
	private List<NwDecisionRule> rules;
	
	/**********************************************
	 * Methods and Functions
	 */
	public static Map<String, NwDataFieldType> getFieldTypeMap() {
		// Returns the shared static map itself, not a copy.
		return FIELD_TYPE_MAP;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the key of the name field, not the decision's name.
	 */
	@Override
	public @NonNull String getLiteralNameField() {
		return DECISION_NAME_KEY;
	}
	
	/**
	 * Must match the table named in the class annotation.
	 */
	@Override
	public @NonNull String getTableName() {
		return "Decisions";
	}
	
	/**
	 * Stored as text; the loader checks its string form against the DecisionType constant names.
	 */
	public DecisionType getType() {
		return type;
	}
	
	public String getTable() {
		return table;
	}
	
	public String getSystemEngineKey() {
		return systemEngineKey;
	}
	
	public DecisionHitPolicy getHitPolicy() {
		return hitPolicy;
	}
	
	public String getSystemInput1() {
		return systemInput1;
	}
	
	public boolean isSystemInput1Provided() {
		return isSystemInput1Provided;
	}
	
	public String getTable1Input1() {
		return table1Input1;
	}
	
	public boolean isTable1Input1Provided() {
		return isTable1Input1Provided;
	}
	
	public String getTable1Input2() {
		return table1Input2;
	}
	
	public boolean isTable1Input2Provided() {
		return isTable1Input2Provided;
	}
	
	public String getTable1Input3() {
		return table1Input3;
	}
	
	public boolean isTable1Input3Provided() {
		return isTable1Input3Provided;
	}
	
	public String getTable1Input4() {
		return table1Input4;
	}
	
	public boolean isTable1Input4Provided() {
		return isTable1Input4Provided;
	}
	
	public String getTable1Output1() {
		return table1Output1;
	}
	
	public boolean isTable1Output1Provided() {
		return isTable1Output1Provided;
	}
	
	public String getTable1Output2() {
		return table1Output2;
	}
	
	public boolean isTable1Output2Provided() {
		return isTable1Output2Provided;
	}
	
	public List<NwDecisionRule> getRules() {
		// Returns a copy so callers cannot change the rule list. A null rules list returns
		// null here.
		return rules == null ? null : new ArrayList<>(rules);
	}
	
	/**
	 * Public entry to the flag-setting step, for objects whose fields were filled without
	 * deserialization; calling it more than once does no harm, because flags only move from false
	 * to true.
	 */
	public void buildOutFields() {
		postDeserialize();
	}
	
	@NwDataPostDeserialization
	private void postDeserialize() {
		// isNotEmpty rejects null and zero-length strings but accepts whitespace, so an input
		// named by a single space is marked provided.
		if (StringUtils.isNotEmpty(this.systemInput1)) {
			isSystemInput1Provided = true;
		}
		if (StringUtils.isNotEmpty(this.table1Input1)) {
			isTable1Input1Provided = true;
		}
		if (StringUtils.isNotEmpty(this.table1Input2)) {
			isTable1Input2Provided = true;
		}
		if (StringUtils.isNotEmpty(this.table1Input3)) {
			isTable1Input3Provided = true;
		}
		if (StringUtils.isNotEmpty(this.table1Input4)) {
			isTable1Input4Provided = true;
		}
		if (StringUtils.isNotEmpty(this.table1Output1)) {
			isTable1Output1Provided = true;
		}
		if (StringUtils.isNotEmpty(this.table1Output2)) {
			isTable1Output2Provided = true;
		}
	}
}
