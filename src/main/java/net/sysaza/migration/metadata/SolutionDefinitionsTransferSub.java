package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = SolutionDefinitionsTransferSub.PERSISTED_TABLE_NAME)
public class SolutionDefinitionsTransferSub {

	public static final String PERSISTED_TABLE_NAME = "SolutionDefinitionsTransfer";

	public static final String SOLUTION_NAME = "SolutionName";

	/**
	 * This is the only field in the class and is marked required, so the solution name is the
	 * value the mapping is told must be present.
	 */
	@NwDataField(key = SOLUTION_NAME, type = NwDataFieldType.TEXT, required = true)
	private String solutionName;

	public String getSolutionName() {
		return this.solutionName;
	}

	public SolutionDefinitionsTransferSub setSolutionName(String value) {
		this.solutionName = value;
		return this;
	}

	public Document toDoc() throws NwException {
		return NwDataUtils.objectToDocument(this);
	}

	public static SolutionDefinitionsTransferSub fromDoc(Document doc) throws NwException {
		return NwDataUtils.documentToObject(SolutionDefinitionsTransferSub.class, doc);
	}

	public String getTable() throws NwException {
		return NwDataUtils.getPersistenceTable(SolutionDefinitionsTransferSub.class);
	}

}
