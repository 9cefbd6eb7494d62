/*
 * Datetime whose value is worked out from today's date on every read instead of being stored. The
 * constructor resolves a system type from the name. getValue asks a runtime helper for that type's
 * text, and getZonedDateTime parses the same text, so executeOperation sees a fresh value on each
 * call. The nested Factory builds this component only when the name resolves to a known system
 * type.
 */
package net.sysaza.logicblocks.components.datetime;

import java.time.ZonedDateTime;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DatetimeSystem extends Datetime {

  /**
   * This type is resolved once from the name and decides which system value getValue asks for.
   */
  DatetimeSystemType type;

  DatetimeSystem(NwContext nwContext, String name, Component nestedInput) {
    // The base field is passed null because the overrides here compute every value instead of
    // reading the field.
    super(null, nwContext, nestedInput);
    // The factory calls this constructor only after checking that the name resolves, so type is
    // non-null when the component is built that way. getName and getValue both dereference it.
    type = DatetimeSystemType.getTypeName(name);
  }

  @Override
  public String getName() {
    return type.getType();
  }

  @Override
  protected ZonedDateTime getZonedDateTime() throws NwSysLBRunTimeException {
    // NwDateUtils.toZonedDateTime can return null, as its check in Datetime shows.
    // executeOperation then rejects the input with INVALID_DATETIME_INPUT.
    return NwDateUtils.toZonedDateTime(getValue()); // By doing this we make sure that we dynamically get the correct value.
  }
  
  @Override
  public String getValue() throws NwSysLBRunTimeException {
    return LogicBlockRunTimeHelpers.getSystemDateTimeBasedOnToday(nwContext, type.getType());
  }

  // Text value and value are same in this case
  @Override
  public @Nullable  String getTextValue() throws NwSysLBRunTimeException {
    return getValue();
  }

  @Override
  public String getDisplayValue() {
    try {
      return getValue();
    } catch (NwSysLBRunTimeException e) {
      // getDisplayValue declares no checked exception, so a failure is rethrown as a runtime
      // exception that carries this component's name.
      throw new NwLBRuntimeException(e, LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_DISPLAY_VALUE, getName());
    }
  }

  public static class Factory extends BuilderChain {

    @Override
    public Component createComponent(@NonNull NwContext nwCtx, ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {

      // Besides the value type and data type, the name must resolve to a system type. A name that
      // does not resolve falls through to later links instead of failing here.
      if (StringUtils.equalsIgnoreCase(ValueType.SYSTEM.enumValueFrom(), builder.getValueType()) && StringUtils.equalsIgnoreCase(LBDataType.DATETIME.getDataType(), builder.getDataType())
          && DatetimeSystemType.getTypeName(builder.getName()) != null) {
        return new DatetimeSystem(nwCtx, builder.getName(), builder.getNestedInput());
      }

      return passDownChain(nwCtx, builder, dsnProvider, componentProvider);

    }

  }

}
