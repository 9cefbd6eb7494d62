/*
 * Validates a logic block document flagged IsLocalization and throws NwAppLBValidationFailure at
 * the first rule it breaks; documents without the flag pass untouched. Each base logic block named
 * in the LogicBlockExtensionSub list is looked up in the context's lifecycle. A localization may
 * not also be an extension and needs at least one base entry. Each entry must name an existing,
 * non-specialized base block whose table is localizable, and must be marked to run before or after
 * it. The localization's own table must be a localization of that base table or equal to it.
 */
package net.sysaza.logicblocks.specializations;

import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.extensions.SpecializationTableUtils;
import net.sysaza.dataaccess.logicblocks.utilities.LogicBlockGetUtilities;
import net.sysaza.logicblocks.exceptions.NwAppLBValidationFailure;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class LocalizationValidation {
	private static final String LOGIC_BLOCK_KEY = "LogicBlock";
	private static final String LOGIC_BLOCK_LOOKUP_KEY = "LogicBlockLookup";
	private static final String IS_EXTENSION_KEY = "IsExtension";
	private static final String IS_LOCALIZATION_KEY = "IsLocalization";
	private static final String BASE_LB_SUB_KEY = "LogicBlockExtensionSub";
	private static final String BEFORE_KEY = "PreExecute";
	private static final String AFTER_KEY = "PostExecute";
	
	private LocalizationValidation() {
		// This class  is not needed to be instantiated 
	}
	
	public static void validateLocalization(NwContext nwCtx, Document lbDoc) throws NwException {
		boolean isLocalization = lbDoc.getBoolean(IS_LOCALIZATION_KEY, false);
		String lbName = lbDoc.getString(LOGIC_BLOCK_KEY);

		if(isLocalization) {
			if(lbDoc.getBoolean(IS_EXTENSION_KEY, false)) {
				throw new NwAppLBValidationFailure(NwAppLBValidationFailure.ErrorCode.LOCALIZATION_LB_IS_EXTENSION, lbName);
			}

			List<Document> baseLBs = lbDoc.getDocumentList(BASE_LB_SUB_KEY);

			// A null list and an empty list are rejected alike, so a localization cannot be saved
			// without at least one base entry.
			if(baseLBs == null || baseLBs.isEmpty()) {
				throw new NwAppLBValidationFailure(NwAppLBValidationFailure.ErrorCode.LOCALIZATION_LB_MISSING_BASE_LB, lbName);
			}

			for(Document baseLB : baseLBs) {
				// This value comes from the localization document rather than from baseLB, so it
				// is the same for every entry.
				String table = lbDoc.getString("TableSchema");
				validateBaseLB(nwCtx, lbName, table, baseLB);
			}
		}
	}
	
	private static void validateBaseLB(NwContext nwCtx, String lbName, String table, Document baseLB) 
			throws NwException {
		String baseLBName = baseLB.getString(LOGIC_BLOCK_LOOKUP_KEY);

		if(StringUtils.isEmpty(baseLBName)) {
			throw new NwAppLBValidationFailure(NwAppLBValidationFailure.ErrorCode.LOCALIZATION_BASE_LB_EMPTY, lbName);
		}

		// Missing flags count as false, so at least one of PreExecute or PostExecute must be
		// explicitly true; for example, PreExecute=false with no PostExecute key fails.
		if(!baseLB.getBoolean(BEFORE_KEY, false) && !baseLB.getBoolean(AFTER_KEY, false)) {
			throw new NwAppLBValidationFailure(NwAppLBValidationFailure.ErrorCode.LOCALIZATION_NEITHER_BEFORE_NOR_AFTER, lbName, baseLBName);
		}

		// Check if base lb exists in same lifecycle 
		LogicBlock baseLBDoc = LogicBlockGetUtilities.getLogicBlockFromName(
				nwCtx, baseLBName, nwCtx.getLifecycle());

		if(baseLBDoc == null) {
			throw new NwAppLBValidationFailure(NwAppLBValidationFailure.ErrorCode.LOCALIZATION_BASE_LB_NOT_FOUND, lbName, baseLBName);
		}

		// check if base lb's table is localizable
		String baseTable = baseLBDoc.getTableSchema();
		// The empty check runs first, so no BdmProcessor is created for a base block that has no
		// table.
		if(StringUtils.isEmpty(baseTable) || !BdmProcessor.createBdmProcessor(
				nwCtx, baseTable).isLocalizableTable()) {
			throw new NwAppLBValidationFailure(NwAppLBValidationFailure.ErrorCode.LOCALIZATION_BASE_LB_NOT_LOCALIZABLE, lbName, baseLBName);
		}

		if(baseLBDoc.isSpecialization()) {
			throw new NwAppLBValidationFailure(NwAppLBValidationFailure.ErrorCode.LOCALIZATION_BASE_LB_IS_SPECIALIZATION, lbName, baseLBName);
		}
		
		// The entry fails only when both tests fail; for example, base table A and localization
		// table A pass through the equality test even if the localization check rejects them.
		if(!SpecializationTableUtils.isLocalizationOfCurrentTable(
					nwCtx, baseTable, table) &&
					!StringUtils.equals(baseTable, table)) {
			throw new NwAppLBValidationFailure(NwAppLBValidationFailure.ErrorCode.LOCALIZATION_TABLE_DOESNT_MATCH_BASE_TABLE, lbName, baseLBName, baseTable, table);
		}
	}
}
