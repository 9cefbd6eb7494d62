/*
 * A logic block that checks whether the data item named by the input record's "DataItemLookup"
 * field can be converted to translatable text. execute passes the input record data to the static
 * validator and returns that same document as the output record data. Any conversion failure
 * surfaces as an exception rather than as output data.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ValidateDataItemForConversionToTranslatableText extends LogicBlockBase {

    @Override
    public @NonNull
    LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

        final Document driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
                 .setOutputRecordData(validateDataItemForConversionToTranslatableText(getNwContext(), driverDoc))
                 .build();
    }

    public static Document validateDataItemForConversionToTranslatableText(final NwContext nwCtx, final Document inDoc) throws NwException {

        String dataItemName = inDoc.getString("DataItemLookup");
        List<FormattedErrorMessage> userMessageList = new ArrayList<>();

        // The validator reports its verdict as the return value and appends user-facing messages
        // to userMessageList.
        boolean ableToConvert = GlobalizationDataItemTransformValidatorUtils.validateDataItem(nwCtx, dataItemName, userMessageList);

        @SuppressWarnings("unused")
        LogicBlockOutput out = new LogicBlockOutputDefault.Builder()
                .setErrorMessages(userMessageList)
                .build();

        if (!ableToConvert) {
            // The data item name is passed as the message argument for the
            // CANNOT_CONVERT_INCOMPATIBLE_FORMATS error.
            throw new NwException(NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_INCOMPATIBLE_FORMATS, new String[]{dataItemName});
        }

        // On success the input document is returned without changes.
        return inDoc;
    }
}
