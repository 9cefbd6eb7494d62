package net.sysaza.calendaring.utilities;

import java.util.Arrays;
import java.util.List;

import net.sysaza.calendaring.exceptions.CalendaringException;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class CalendaringGeneralUtilities {

    private CalendaringGeneralUtilities() {
    }

    /**
     * Tags later log lines with the calendaring engine. Pair this with
     * clearContextLoggerProperties so the tag does not remain on later, unrelated work.
     */
    public static void setContextLoggerProperties() {
        NwServerLogger.setEngineContext(NwServerLogger.Engine.CALENDARING);
    }

    public static void clearContextLoggerProperties() {
        NwServerLogger.setEngineContext(null);
    }

    /**
     * Perform a logic block
     *
     * @param nwContext        NextWorld context
     * @param tableName        table name
     * @param logicBlockName   logic block name
     * @param driverDocument   input record data for the logic block
     * @throws NwException if the logic block fails
     */
    public static void callLogicBlock(NwContext nwContext, String tableName, String logicBlockName, Document driverDocument) throws NwException {
        // Prepare Logic Block input
        LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
                .setInputRecordSchemaName(tableName)
                .setInputRecordData(driverDocument)
                .build();

        // Prepare Logic Block service options
        LogicBlockServiceOptions lbOptions = new LogicBlockServiceOptions(logicBlockName);

        // Call the Logic Block
        LogicBlockOutput lbOutput;
        // A failure inside the service is converted by NwException.checkException into
        // LOGIC_BLOCK_FAILURE, with the block name and a message in the context's locale.
        try {
            lbOutput = LogicBlockService.getService().execute(nwContext, lbInput, lbOptions);
        } catch (NwException e) {
            throw NwException.checkException(e,
                    CalendaringException.ErrorCode.LOGIC_BLOCK_FAILURE,
                    logicBlockName, e.getTranslatedMessage(nwContext.getLocale()));
        }

        // Log error/warning messages
        List<FormattedErrorMessage> errorWarningList = lbOutput.getErrorMessages();
        // Messages are logged at info level even when the block succeeds, so warnings from a
        // successful run are still recorded.
        if (!errorWarningList.isEmpty()) {
            for (FormattedErrorMessage errorWarning : errorWarningList) {
                NwServerLogger.info(() -> logicBlockName + "\" message: " + errorWarning.toEndpointContractDocument().toJson());
            }
        }

        // Rethrow error messages as an exception
        if (!lbOutput.isSuccess()) {
            // A block that completes but reports failure is turned into an exception here. Its
            // messages have already been logged above and are also included in the exception.
            throw new CalendaringException(CalendaringException.ErrorCode.LOGIC_BLOCK_FAILURE,
                    logicBlockName, Arrays.toString(errorWarningList.toArray()));
        }
    }

}
