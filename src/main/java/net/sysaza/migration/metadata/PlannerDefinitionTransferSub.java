package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = PlannerDefinitionTransferSub.PERSISTED_TABLE_NAME)
public class PlannerDefinitionTransferSub {

	public static final String PERSISTED_TABLE_NAME = "PlannerDefinitionTransfer";

	public static final String INCLUDE_TABLES = "IncludeTables";

	public static final String INCLUDE_LOGIC_BLOCKS = "IncludeLogicBlocks";

	public static final String INCLUDE_DATA_ITEMS = "IncludeDataItems";

	public static final String PLANNER_DEFINITION_NAME = "PlannerDefinitionName";

	/**
	 * The three include flags start as false, so a newly constructed object asks for nothing
	 * beyond the definition until a setter turns one on. Because the fields are boxed, a setter
	 * can still store null.
	 */
	@NwDataField(key = INCLUDE_TABLES, type = NwDataFieldType.TRUEFALSE)
	private Boolean includeTables = false;

	@NwDataField(key = INCLUDE_LOGIC_BLOCKS, type = NwDataFieldType.TRUEFALSE)
	private Boolean includeLogicBlocks = false;

	@NwDataField(key = INCLUDE_DATA_ITEMS, type = NwDataFieldType.TRUEFALSE)
	private Boolean includeDataItems = false;

	/**
	 * Not marked required, unlike the report name in ReportTransferSub.
	 */
	@NwDataField(key = PLANNER_DEFINITION_NAME, type = NwDataFieldType.TEXT)
	private String plannerDefinitionName;

	public Boolean getIncludeTables() {
		return this.includeTables;
	}

	public PlannerDefinitionTransferSub setIncludeTables(Boolean value) {
		this.includeTables = value;
		return this;
	}

	public Boolean getIncludeLogicBlocks() {
		return this.includeLogicBlocks;
	}

	public PlannerDefinitionTransferSub setIncludeLogicBlocks(Boolean value) {
		this.includeLogicBlocks = value;
		return this;
	}

	public Boolean getIncludeDataItems() {
		return this.includeDataItems;
	}

	public PlannerDefinitionTransferSub setIncludeDataItems(Boolean value) {
		this.includeDataItems = value;
		return this;
	}

	public String getPlannerDefinitionName() {
		return this.plannerDefinitionName;
	}

	public PlannerDefinitionTransferSub setPlannerDefinitionName(String value) {
		this.plannerDefinitionName = value;
		return this;
	}

	public Document toDoc() throws NwException {
		return NwDataUtils.objectToDocument(this);
	}

	public static PlannerDefinitionTransferSub fromDoc(Document doc) throws NwException {
		return NwDataUtils.documentToObject(PlannerDefinitionTransferSub.class, doc);
	}

	public String getTable() throws NwException {
		return NwDataUtils.getPersistenceTable(PlannerDefinitionTransferSub.class);
	}

}
