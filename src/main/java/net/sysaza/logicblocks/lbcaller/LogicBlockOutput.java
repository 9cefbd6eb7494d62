/*
 * Read-only result of a logic block run as callers see it: a success flag, the output record
 * document, whether that record was changed, error messages and interface hints.
 */
package net.sysaza.logicblocks.lbcaller;

import java.util.List;

import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface LogicBlockOutput {

    @LogicBlocks
    boolean isSuccess();

    @LogicBlocks
    @NonNull Document getOutputRecordData();

    @LogicBlocks
    boolean isOutputRecordAltered();

    @LogicBlocks
    @NonNull List<FormattedErrorMessage> getErrorMessages();

    @LogicBlocks
    @NonNull List<InterfaceHints> getUiHints();

}
