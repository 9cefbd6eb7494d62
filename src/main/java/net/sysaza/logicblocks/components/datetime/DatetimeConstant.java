/*
 * Datetime component whose value is fixed once, when its factory parses the builder's text. The
 * nested Factory is one link of a BuilderChain: it builds this component for builders with a
 * datetime data type and a constant value type, and hands every other builder down the chain.
 */
package net.sysaza.logicblocks.components.datetime;

import java.time.ZonedDateTime;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Constant;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DatetimeConstant extends Datetime implements Constant {
  
  private DatetimeConstant(ZonedDateTime zonedDateTime, NwContext nwContext, Component nestedInput) {
    super(zonedDateTime, nwContext, nestedInput);
  }

  /**
   * Ignored: a constant keeps the value it was created with.
   */
  @Override
  public void setValue(Object value) {
    // Because this overload does nothing, strings and null never reach setValueFromString, so the
    // parsed value cannot be cleared or replaced this way.
    return;
  }

  public static class Factory extends BuilderChain {

    @Override
    public Component createComponent(@NonNull NwContext nwCtx, ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {

      // Both comparisons ignore case. StringUtils.equalsIgnoreCase returns false for null, so a
      // builder with a null type passes on to the next link.
      if (StringUtils.equalsIgnoreCase(LBDataType.DATETIME.getDataType(), builder.getDataType()) && StringUtils.equalsIgnoreCase(ValueType.CONSTANT.enumValueFrom(), builder.getValueType())) {

        try {

          // The text is parsed when the component is created, so a bad constant fails while the
          // chain builds components rather than during execution. The failure is rewrapped with
          // the offending text.
          return new DatetimeConstant(LogicBlockRunTimeHelpers.convertDateTimeStringToZonedDateTime(builder.getValue()), nwCtx, builder.getNestedInput());

        } catch (NwSysLBRunTimeException e) {
          throw new NwLogicBlockComponentException(e, LogicBlockExecutionErrorCode.DATETIME_PARSE_FAILURE, builder.getValue());
        }
      }

      // A builder that does not match is handed to the next factory in the chain.
      return passDownChain(nwCtx, builder, dsnProvider, componentProvider);

    }

  }

}
