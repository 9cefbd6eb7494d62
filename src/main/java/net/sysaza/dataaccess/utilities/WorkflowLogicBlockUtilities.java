/*
 * Runs a named logic block against a driver document through LogicBlockService and reports whether
 * it succeeded. When asked, it wraps the run in a NATE container that it creates, then commits or
 * detaches. Five overloads fill in defaults (no error list, null username, mode "none"), and all
 * of them end in the eight-argument method. This code handles the container only when it created
 * it; a container already on the context is left to the caller. Error messages go into the
 * caller's list and, on failure, into the context's error document.
 */
package net.sysaza.dataaccess.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.utilities.exceptions.NwSysDataExportException;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.logicblocks.lbcaller.RuleProcessorException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utilities for invoking Workflow Logic Blocks.
 */
public class WorkflowLogicBlockUtilities {

    /**
     * Should not be instantiated, because it only provides a few static functions.
     */
    private WorkflowLogicBlockUtilities() throws NwException {
        // Throws whenever it is reached, so no instance can exist and callers use only the static
        // methods.
        throw new NwSysDataExportException(NwSysDataExportException.ErrorCode.CALLLB_FAILED_INSTANCE);
    }
    
    /**
     * Static and shared by every caller; reset empties it.
     */
    private static final Map<String, String> lbTables = new ConcurrentHashMap<>();

    /**
     * Removes every entry from lbTables.
     */
    public static void reset() {
        lbTables.clear();
    }

    /**
     * Passes a null error list, which the core method replaces with a fresh list, so on failure
     * the messages reach the caller only through the context's error document.
     */
    public static boolean callLogicBlock(
            @NonNull final NwContext nwCtx,
            @NonNull final String lbName,
            @NonNull final Document lbDriverDoc,
            @NonNull final String lbTable,
    		final boolean useNateContainer
    		) throws NwException {
    	return callLogicBlock(nwCtx, lbName, lbDriverDoc, lbTable, null /* errors */, useNateContainer);
    }
    
    /**
     * Keeps the given username and supplies lbMode "none".
     */
    public static boolean callLogicBlock(
            @NonNull final NwContext nwCtx,
            @NonNull final String lbName,
            @NonNull final Document lbDriverDoc,
            @NonNull final String lbUsername,
            @NonNull final String lbTable,
            @Nullable final List<FormattedErrorMessage> errors,
    		final boolean useNateContainer
    		) throws NwException {
    	
    	return callLogicBlock(nwCtx, lbName, lbDriverDoc, lbUsername, lbTable, errors, useNateContainer, "none");
    }
    
    /**
     * Defaults both the username (null) and lbMode ("none").
     */
    public static boolean callLogicBlock(
            @NonNull final NwContext nwCtx,
            @NonNull final String lbName,
            @NonNull final Document lbDriverDoc,
            @NonNull final String lbTable,
            @Nullable final List<FormattedErrorMessage> errors,
    		final boolean useNateContainer
    		) throws NwException {
    	return callLogicBlock(nwCtx, lbName, lbDriverDoc, (String) null /* lbUsername */, lbTable, errors, useNateContainer, "none");
    };
    /**
     * Lets the caller choose the mode while leaving the username null.
     */
    public static boolean callLogicBlock(
            @NonNull final NwContext nwCtx,
            @NonNull final String lbName,
            @NonNull final Document lbDriverDoc,
            @NonNull final String lbTable,
            @Nullable final List<FormattedErrorMessage> errors,
    		final boolean useNateContainer,
    		final String lbMode
    		) throws NwException {
    	return callLogicBlock(nwCtx, lbName, lbDriverDoc, (String) null /* lbUsername */, lbTable, errors, useNateContainer, lbMode);
    }
    public static boolean callLogicBlock(
            @NonNull final NwContext nwCtx,
            @NonNull final String lbName,
            @NonNull final Document lbDriverDoc,
            final String lbUsername,
            @NonNull final String lbTable,
            @Nullable List<FormattedErrorMessage> errors,
    		final boolean useNateContainer,
            final String lbMode
    		) throws NwException {
    	
    	// True only when this call made the container, and it decides whether this method commits
    	// or detaches it later; a container already on the context is never committed or detached
    	// here.
    	var newContainer = false;
    	// A container is created only if the caller asks for one and the context lacks one; with
    	// useNateContainer false, no container is created.
    	if (!nwCtx.hasNateContainer() && useNateContainer) {

            NateService.getService().createContainer(nwCtx);
            newContainer = true;
            
            NwServerLogger.debug(() -> String.format("Created NATE container %s before running %s logic block.", nwCtx.getNateId(), lbName));
    	}
    	
        // Lets callers pass null; a list they pass is appended to, so it must be mutable.
        if (errors == null) {
            errors = new ArrayList<>();
        }

        // With throwErrorsAsException set to false, the code reads the outcome from the output's
        // success flag and error messages below.
        final LogicBlockServiceOptions lbOptions = new LogicBlockServiceOptions.Builder().setLbMode(lbMode)
                .setThrowErrorsAsException(false)
                .setLogicBlockName(lbName)
				.build();
        
    	// The driver document becomes the input record and lbTable names its schema; the username
    	// may be null, as the shorter overloads pass it.
    	final LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
    		    .setInputRecordData(lbDriverDoc)
    		    .setInputRecordSchemaName(lbTable)
    		    .setUsername(lbUsername)
    		    .build();

    	final boolean success;
    	
		try {
	        LogicBlockOutput lbOutput = LogicBlockService.getService().execute(nwCtx, lbInput, lbOptions);
	        errors.addAll(lbOutput.getErrorMessages());
	        success = lbOutput.isSuccess();
	    	
	        // Copies the whole list to the context's error document, including any entries the
	        // caller had put in it before this call.
	        if (!success)
	        	nwCtx.getErrorDoc().addAll(errors);
	        
		}catch (NwException | RuleProcessorException ex) {

    		// A container made by this call is detached without being committed before the
    		// exception leaves the method.
    		if (newContainer) {
    			
                NwServerLogger.debug(() -> String.format("Deleting the NATE container %s due to the following error from the LB runtime: %s", 
                		nwCtx.getNateId(), 
                		ex.getMessage())
                );
                
                NateService.getService().detachContainerFromContext(nwCtx);
    		}
			
			// Rethrows through NwException.checkException, so the caller sees an exception rather
			// than a false result.
			throw NwException.checkException(ex);
		}
    	
    	// Reached only when execute returned; a container made by this call is committed on
    	// success and detached without commit on failure.
    	if (newContainer) {
    		if (success) {
                NwServerLogger.debug(() -> String.format("Committing NATE container %s after %s logic block finished executing.",
                        nwCtx.getNateId(), 
                        lbName)
                );

                NateService.getService().getContainer(nwCtx).commitContainerAndDetach(nwCtx);

                NwServerLogger.debug(() -> "Container committed successfully.");
        	}
            else {
            	// The lambda needs an effectively final variable, and errors is not one because it
            	// may be reassigned above.
            	final List<FormattedErrorMessage> finalErrors = errors;
                NwServerLogger.debug(() -> String.format("Deleting the NATE container %s due to the following errors from the LB runtime: %s", 
                		nwCtx.getNateId(), 
                		finalErrors)
                );
                
                NateService.getService().detachContainerFromContext(nwCtx);
            }
    	}
    	
        // A false result means the block reported failure; its messages are then in errors and in
        // the context's error document.
        return success;
    }
}
