/*
 * Runs as a logic block step that takes a logic block record, checks its specialization rules and
 * rewrites its rows in the LogicBlockExtensions table. execute converts the input record to a
 * LogicBlock. validate then records rule breaks as error messages in messagesList instead of
 * throwing. updateSpecializationRelationship deletes every existing row for the block's name and
 * lifecycle and inserts one row per LogicBlockExtensionSub entry. The rows are rewritten even when
 * errors were recorded, and those errors are returned in the output alongside the unchanged input
 * record.
 */
package net.sysaza.logicblocks.specializations;

import io.jsonwebtoken.lang.Collections;

import net.sysaza.dataaccess.extensions.SpecializationTableUtils;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.logicblocks.executor.runningstate.LogicBlockErrorMessagesList;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.logicblocks.lbcaller.metadataobjects.subtables.LogicBlockExtensionSub;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ProcessLogicBlockSpecializations extends LogicBlockBase {

	/**
	 * Holds every message added through addError on this instance, and execute returns its full
	 * contents.
	 */
	private final LogicBlockErrorMessagesList messagesList;
	
	public ProcessLogicBlockSpecializations() {
		messagesList = new LogicBlockErrorMessagesList();
	}

	/**
	 * Converts the document and rewrites the relationship rows without running validate, so this
	 * path produces no rule messages.
	 */
	public void updateSpecializationRelationship(Document logicBlockDoc) throws NwException {
		updateSpecializationRelationship(NwDataUtils.documentToObject(LogicBlock.class, logicBlockDoc));
	}
	
	private void updateSpecializationRelationship(LogicBlock logicBlock) throws NwException {		
		NateService service = NateService.getService();
		
		// Check if existing record exists. If yes, delete them
		FetchSpecification fetchSpec = new FetchSpecification.Builder().setTable("LogicBlockExtensions")
			.setFilterCriteria(new Document("LogicBlock", logicBlock.getName())
			.append("Lifecycle",logicBlock.getLifecycle())).build();
		
		// Deleting first makes the update a full replace: an entry removed from the sub list loses
		// its row, and re-saving the same list does not add duplicates.
		service.createFetchOperation(getNwContext(), fetchSpec).executeForEach(rec -> 
			service.createDeleteOperation(getNwContext(), rec).execute());
		
		// With no sub entries, the block is left with no rows after the delete above.
		if(!Collections.isEmpty(logicBlock.getLogicBlockExtensionSub())) {
			NateRecord.Builder nateBuilder = new NateRecord.Builder().table("LogicBlockExtensions");
			
			for(LogicBlockExtensionSub subtableRecord: logicBlock.getLogicBlockExtensionSub()) {
				// Each row carries the owning block's name, lifecycle and family (stored as
				// SystemGroup) together with the entry's lookup and flags, and null flags are
				// stored as given.
				Document specializationRec = new Document("LogicBlock", logicBlock.getName())
						.append("Lifecycle", logicBlock.getLifecycle())
						.append("SystemGroup", logicBlock.getFamily())
						.append("LogicBlockLookup", subtableRecord.getLogicBlockLookup())
						.append("PostExecute", subtableRecord.getPostExecute())
						.append("PreExecute",subtableRecord.getPreExecute());
				
				// Create database record for specialization
				NateRecord insertNate = nateBuilder.dataDocument(specializationRec).build();
				service.createInsertOperation(getNwContext(), insertNate).execute();
			}
		}
	}
	
	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
		// The record is converted once here, and both validate and the row update work from this
		// LogicBlock, while the output returns the original input document.
		LogicBlock logicBlock = NwDataUtils.documentToObject(LogicBlock.class, logicBlockInput.getInputRecordData());
		validate(logicBlock);
		updateSpecializationRelationship(logicBlock);
		
		return new LogicBlockOutputDefault.Builder()
				.setOutputRecordData(logicBlockInput.getInputRecordData())
				.setErrorMessages(messagesList.stream().toList()).build();
	}
	
    /**
     * Only specializations are checked: a background block type is reported, and the base-block
     * rules run only when the block has a table and at least one sub entry.
     */
    private void validate(@NonNull LogicBlock logicBlock) {
    	if (logicBlock.isSpecialization()) {
    		if (logicBlock.getBlockType() == LogicBlockType.BACK) {
    			addError(LogicBlockExecutionErrorCode.SPECIALIZATION_BACKGROUND);
    		}
    		
    		if(!StringUtils.isEmpty(logicBlock.getTableSchema()) && !Collections.isEmpty(logicBlock.getLogicBlockExtensionSub())) {
        		for(LogicBlockExtensionSub subtableRecord: logicBlock.getLogicBlockExtensionSub()) {
        			// The base block is found by name through MetadataService without a lifecycle
        			// argument; if no block is found, checkSpecializationRules skips every rule
        			// for that entry.
        			LogicBlock specializedLb = MetadataService.getFetchingService()
        					.findObjectByName(getNwContext(), 
        							LogicBlock.class, 
        							subtableRecord.getLogicBlockLookup());
        			
        			checkSpecializationRules(logicBlock, specializedLb);
        		}
        	}
		}
	}
	
	/**
	 * Adds one message per broken rule rather than stopping at the first, so one base block can
	 * yield several errors, and the extension rules take priority over the localization rules when
	 * both flags are set.
	 */
	private void checkSpecializationRules(LogicBlock specializationLB, LogicBlock baseLb) {
		if (baseLb != null) {
			// startsWithAny is case-sensitive, so a family beginning with "Next" matches while one
			// beginning with "next" does not, and a null family matches neither prefix.
			if (StringUtils.startsWithAny(baseLb.getFamily(),"Next", "AppDevInternal")) {
				addError(LogicBlockExecutionErrorCode.SPECIALIZATION_FAMILY);
			}
			
			if(specializationLB.isExtension()) {
				if(baseLb.isSpecialization()) {
					addError(LogicBlockExecutionErrorCode.EXTENSION_INVALID_LB, baseLb.getName());
				}
				
				// The base table is passed first and the specialization's table second, the same
				// order ExtensionValidation uses.
				if(!SpecializationTableUtils.isExtensionOfCurrentTable(
						getNwContext(), baseLb.getTableSchema(), specializationLB.getTableSchema())) {
					addError(LogicBlockExecutionErrorCode.EXTENSION_INVALID_TABLE, 
							specializationLB.getName(), baseLb.getName());
				}
                } else if (specializationLB.isLocalization()) {
                        if(baseLb.isSpecialization()) {
                            addError(LogicBlockExecutionErrorCode.LOCALIZATION_INVALID_LB, baseLb.getName());
                        }

                        if(!SpecializationTableUtils.isLocalizationOfCurrentTable(
                                        getNwContext(), baseLb.getTableSchema(), specializationLB.getTableSchema())) {
                            addError(LogicBlockExecutionErrorCode.LOCALIZATION_INVALID_TABLE,
									specializationLB.getName(), baseLb.getName());
                        }
                }
		}
	}
	
	/**
	 * Records an ERROR-severity ALERT message instead of throwing, so validation carries on, and
	 * args are passed unchanged to createUserMessage.
	 */
	private void addError(@NonNull ErrorCodeBase errorCode, String... args) {
		messagesList.add(createUserMessage(LBMessageSeverity.ERROR, LBMessageTypes.ALERT, 
				errorCode, null, args));
	}
}
