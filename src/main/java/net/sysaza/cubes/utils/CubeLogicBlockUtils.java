package net.sysaza.cubes.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.sysaza.cubes.CubeRuntimeException;
import net.sysaza.cubes.CubeRuntimeException.ErrorCode;
import net.sysaza.dataaccess.utilities.WorkflowLogicBlockUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Static helpers for calling logic blocks as part of Cube processing.
 */
public class CubeLogicBlockUtils {

    private CubeLogicBlockUtils() {
    }

    /**
     * Helper method for executing a logic block used as part a Cube function. Expected to exist in the same namespace as the Cube
     *
     * @param nwCtx
     *            the context passed when executing the LB. NOT expected to commit.
     * @param cubeContinuousTable
     *            the <b>normalized</b> continuous table of the namespace in which to execute the Logic Block
     * @param logicBlockName
     *            the name of the Logic Block
     * @param decisionalDataRow
     *            the decisional data for a particular row in the Cube
     * @return the output of the logic block if successful, otherwise throws an exception
     */
    public static Document executeLogicBlock(@NonNull NwContext nwCtx,
                                              @NonNull String cubeContinuousTable,
                                              @NonNull String logicBlockName,
                                              @NonNull Document decisionalDataRow) {

        // Filled in by the logic block call and read only when it reports failure.
        List<FormattedErrorMessage> errors = new ArrayList<>();

        // Copied so that the logic block alters the copy, not the caller's row; the copy is
        // returned.
        Document driverDoc = new Document(decisionalDataRow);
        boolean success = false;

        try {
            // Runs in the given context without committing; the caller owns the transaction.
            success = WorkflowLogicBlockUtilities.callLogicBlock(nwCtx,
                    logicBlockName,
                    driverDoc,
                    cubeContinuousTable,
                    errors,
                    false);
        } catch (NwException ex) {
            // case of some system errors
            throw new CubeRuntimeException(ex,
                    true,
                    ErrorCode.LOGIC_BLOCK_HOOK_SYSTEM_ERROR,
                    logicBlockName);
        }

        // case of failed LB any responsible user errors
        if (!success) {
            // Only the message text is kept; for example two errors "A" and "B" are reported as
            // "[A, B]".
            List<String> errorDescriptions = errors.stream()
                    .map(FormattedErrorMessage::getErrorMessage)
                    .collect(Collectors.toList());

            throw new CubeRuntimeException(ErrorCode.LOGIC_BLOCK_HOOK_USER_ERROR,
                    logicBlockName,
                    Arrays.toString(errorDescriptions.toArray()));
        }

        // Holds whatever changes the logic block made to the row.
        return driverDoc;
    }

}
