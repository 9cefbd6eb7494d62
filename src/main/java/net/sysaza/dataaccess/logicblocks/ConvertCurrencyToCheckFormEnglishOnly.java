/*
 * Reads the document stored under CURRENCY_INPUT in the input record, passes it to
 * LogicBlockRunTimeHelpers.convertToTextCurrency, and writes the returned value back into that
 * same record under TEXT_OUTPUT. The output then wraps the same record, so earlier fields stay
 * alongside the new one.
 */
package net.sysaza.dataaccess.logicblocks;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ConvertCurrencyToCheckFormEnglishOnly extends LogicBlockBase {

  public static final String CURRENCY_INPUT = "ConvertCurrencyToCheckInput";
  public static final String TEXT_OUTPUT = "ConvertCurrencyToCheckOutput";


  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

    Document currency = logicBlockInput.getInputRecordData().getDocument(CURRENCY_INPUT);
    // The input record is changed in place before the builder wraps it, so the caller's record
    // also gains TEXT_OUTPUT.
    logicBlockInput.getInputRecordData().put(TEXT_OUTPUT,
        LogicBlockRunTimeHelpers.convertToTextCurrency(currency));
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(logicBlockInput.getInputRecordData())
        .build();
  }
}
