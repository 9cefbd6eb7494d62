/*
 * Validates the extension entries of a logic block document, and only does so for the
 * EXTENSION_LOGIC_BLOCK_VALIDATE method type. Each LogicBlockExtensionSub entry that has both a
 * lookup name and a lookup table is checked against the document's own TableSchema. The first
 * entry that breaks a rule throws ExtensionValidationException, which ends the loop. If no entry
 * breaks a rule, the input document is returned unchanged.
 */
package net.sysaza.logicblocks.specializations;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sysaza.dataaccess.extensions.SpecializationTableUtils;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.logicblocks.utilities.LogicBlockGetUtilities;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ExtensionValidation implements SystemLibraryMethod {
	
	@Override
	public Collection<MethodType> getTypes() {
		return Collections.singletonList(MethodType.EXTENSION_LOGIC_BLOCK_VALIDATE);
	}

	@Override
	public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
		// Every guard must hold or validation is skipped silently, so a non-extension, a missing
		// or empty TableSchema, or an absent sub list each return inDoc untouched.
		if(MethodType.EXTENSION_LOGIC_BLOCK_VALIDATE.equals(type) && inDoc != null && 
				inDoc.getBoolean("IsExtension", false) && !StringUtils.isEmpty(inDoc.getString("TableSchema")) &&
				inDoc.containsKey("LogicBlockExtensionSub") && inDoc.getDocumentList("LogicBlockExtensionSub") != null) {
			List<Document> extensionList =  inDoc.getDocumentList("LogicBlockExtensionSub");		
			String extensionLBTable = inDoc.getString("TableSchema");
			
			for(Document extension : extensionList) {
				final String extendedLBTable = extension.getString("LogicBlockLookup_TableSchema");
				// isNoneEmpty is true only when both strings are non-empty, so an entry missing
				// either its lookup name or its lookup table is skipped rather than rejected.
				if(!StringUtils.isNoneEmpty(extension.getString("LogicBlockLookup"), extendedLBTable)) continue;
				checkExtensionRules(nwCtx, extensionLBTable, extension, extendedLBTable);
			}
		}
		return inDoc;
	}
	
	private static void checkExtensionRules(NwContext nwCtx, String extensionLBTable, Document extension, String extendedLBTable) {		
		// The entry's table is passed first and the document's table second;
		// ProcessLogicBlockSpecializations calls this check in the same order.
		if(!SpecializationTableUtils.isExtensionOfCurrentTable(nwCtx, extendedLBTable, extensionLBTable)) {
			throw new ExtensionValidationException(LogicBlockExecutionErrorCode.EXTENSION_INVALID_TABLE, extensionLBTable, extendedLBTable);
		}
		
		LogicBlock extendedLB = LogicBlockGetUtilities.getLogicBlockFromName(
				nwCtx, extension.getString("LogicBlockLookup"), nwCtx.getLifecycle());
		// A lookup that finds no logic block in the current lifecycle passes, and only an existing
		// specialization is rejected.
		if(extendedLB != null && extendedLB.isSpecialization()) {
			throw new ExtensionValidationException(LogicBlockExecutionErrorCode.EXTENSION_INVALID_LB, extendedLB.getName());
		}
	}
}
