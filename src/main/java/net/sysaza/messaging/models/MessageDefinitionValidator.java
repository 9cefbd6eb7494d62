/*
 * Logic block that maps its input record to a MessageDefinition and validates it with the block's
 * context. If no exception is thrown, the same record passes through unchanged as output.
 */
package net.sysaza.messaging.models;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class MessageDefinitionValidator extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        final MessageDefinition messageDefinition = NwDataUtils.documentToObject(MessageDefinition.class,
                                                                                 logicBlockInput.getInputRecordData());
        // Runs before the output is built, so an invalid definition ends the block with the
        // exception and no output.
        messageDefinition.validate(this.getNwContext());
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(logicBlockInput.getInputRecordData())
                .build();
    }
}
