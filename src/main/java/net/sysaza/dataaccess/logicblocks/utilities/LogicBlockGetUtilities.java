/*
 * Looks up logic blocks by name in the metadata store, optionally under another lifecycle, and
 * walks the blocks each one calls to collect every dependency name. Lookups that take a lifecycle
 * switch the context's lifecycle for one fetch and restore it in a finally block, so the shared
 * context is unchanged on return or exception.
 */
package net.sysaza.dataaccess.logicblocks.utilities;

import java.util.HashSet;
import java.util.Set;

import net.sysaza.generationhandler.NwSysGenerationException;
import net.sysaza.generationrules.main.LogicBlockUtilities;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LogicBlockGetUtilities {


    private LogicBlockGetUtilities(){}

    /**
     * The starting name is added only when returnParent is true, but a cycle that leads back to
     * it, such as A calls B and B calls A, still adds it.
     */
    public static Set<String> getLogicBlockDependenciesRecursive(NwContext nwCtx, String lifecycle, String logicBlockName, boolean returnParent) throws NwException {
        Set<String> calledLogicBlocks = new HashSet<>();
        if(returnParent) {
            calledLogicBlocks.add(logicBlockName);
        }
        return getLogicBlockDependenciesRecursive(nwCtx, lifecycle, logicBlockName, calledLogicBlocks, 1);
    }

    private static Set<String> getLogicBlockDependenciesRecursive(NwContext nwCtx, String lifecycle, String logicBlockName, Set<String> calledLogicBlocks, int recursionCounter) throws NwException {

        // Depth starts at 1, so blocks up to 20 levels deep are expanded; beyond that the names
        // gathered so far are returned without error.
        if(recursionCounter > 20)  {
            NwServerLogger.info(() -> "Recursion maximum reached for retrieving called logic blocks.");
            return calledLogicBlocks;
        }

        LogicBlock logicBlock = getLogicBlockFromName(nwCtx, logicBlockName, lifecycle);

        if (logicBlock != null) {
            Document logicBlockDoc = NwDataUtils.objectToDocument(logicBlock);
            Set<String> newCalledLogicBlocks = LogicBlockUtilities.calledLogicBlocks(logicBlockDoc);

            for (String calledLogicBlockName : newCalledLogicBlocks) {
                // The one shared set both collects results and marks visited names, so each name
                // is expanded at most once and cycles end; addAll merges the same set into itself.
                if (!calledLogicBlocks.contains(calledLogicBlockName)) {
                    calledLogicBlocks.add(calledLogicBlockName);
                    calledLogicBlocks.addAll(getLogicBlockDependenciesRecursive(nwCtx, lifecycle, calledLogicBlockName, calledLogicBlocks, recursionCounter + 1));
                }
            }

            return calledLogicBlocks;
        } else {
            // A missing block at any level, including a called one, aborts the whole walk.
            throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.NO_DOC_FOR_LOGICBLOCK_NAME, logicBlockName);
        }
    }

    public static @Nullable LogicBlock getLogicBlockFromName(@NonNull NwContext nwCtxIn, @Nullable String logicBlockName, @Nullable String lifecycle) {

        NwContext nwCtx = nwCtxIn.getNwMetadataContext();

        final String contextLifecycle = nwCtx.getLifecycle();
        LogicBlock logicBlock;

        try {
            nwCtx.setLifecycle((lifecycle == null) ? contextLifecycle : lifecycle);
            logicBlock = (LogicBlock) MetadataService.getFetchingService().findObjectByName(nwCtx, LogicBlock.class, logicBlockName);
        } finally {
            nwCtx.setLifecycle(contextLifecycle);
        }

        return logicBlock;
    }

    public static String getTableSchema(NwContext nwCtx, String logicBlockName) {
        LogicBlock lbDoc = getLogicBlockFromName(nwCtx, logicBlockName,  nwCtx.getLifecycle());

        if (lbDoc != null) {
            return lbDoc.getTableSchema();
        }

        return null;
    }

    public static String getLbNwidGivenLbName(NwContext nwCtx, String name) {
        LogicBlock logicBlock = (LogicBlock) MetadataService.getFetchingService().findObjectByName(nwCtx, LogicBlock.class, name);

        if(logicBlock != null) {
            return logicBlock.getNwId();
        }

        return null;
    }

    public static String getLbNwidGivenLbName(NwContext nwCtx, String name, String lifecycle) {
        final String contextLifecycle = nwCtx.getLifecycle();
        String nwId;

        try {
            nwCtx.setLifecycle((lifecycle == null) ? contextLifecycle : lifecycle);
            nwId = getLbNwidGivenLbName(nwCtx, name);
        } finally {
            nwCtx.setLifecycle(contextLifecycle);
        }

        return nwId;
    }

}
