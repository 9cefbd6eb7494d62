/*
 * Maps a row of the LogicBlockExtensionSub table to an object: a required text lookup holding the
 * name of another logic block, plus two true/false flags for running before or after it, all
 * exposed through read-only getters.
 */
package net.sysaza.logicblocks.lbcaller.metadataobjects.subtables;

import java.io.Serializable;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled(table = "LogicBlockExtensionSub")
public class LogicBlockExtensionSub implements Serializable {
	@NwDataField(key="LogicBlockLookup", type=NwDataFieldType.TEXT, required=true)
	private String logicBlockLookup;
	
	/**
	 * The flags are boxed Booleans, so an unset flag can be null, and
	 * ProcessLogicBlockSpecializations copies these values unchanged into LogicBlockExtensions
	 * records.
	 */
	@NwDataField(key="PreExecute", type=NwDataFieldType.TRUEFALSE)
	private Boolean preExecute;
	
	@NwDataField(key="PostExecute", type=NwDataFieldType.TRUEFALSE)
	private Boolean postExecute;

	public String getLogicBlockLookup() {
		return logicBlockLookup;
	}

	public Boolean getPreExecute() {
		return preExecute;
	}

	public Boolean getPostExecute() {
		return postExecute;
	}
}
