/*
 * Named datetime variable that starts with no value, which is filled later through the inherited
 * setValue methods. Its Factory matches builders with a datetime data type and a variable value
 * type, and demands a non-empty name, throwing otherwise.
 */
package net.sysaza.logicblocks.components.datetime;

import java.time.ZonedDateTime;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.logicblocks.components.Variable;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DatetimeVariable extends Datetime implements Variable {
  
  
  /**
   * The name set at creation identifies the variable and is returned by getName.
   */
  private final String name;
  
  private DatetimeVariable(String name, ZonedDateTime zonedDateTime, NwContext nwContext, Component nestedInput) {
    super(zonedDateTime, nwContext, nestedInput);
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  public static class Factory extends BuilderChain {

    @Override
    public Component createComponent(@NonNull NwContext nwCtx, ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {

      if (StringUtils.equalsIgnoreCase(LBDataType.DATETIME.getDataType(), builder.getDataType()) && StringUtils.equalsIgnoreCase(ValueType.VARIABLE.enumValueFrom(), builder.getValueType())) {
        // A null or empty name throws instead of passing down, so a matching builder never reaches
        // later links.
        if(!StringUtils.isEmpty(builder.getName())) {
          return new DatetimeVariable(builder.getName(), null, nwCtx, builder.getNestedInput());
        } else {
          throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.DATETIME_VARIABLE_CREATION);
        }
      }

      // A builder that is not a datetime variable goes to the next factory in the chain.
      return passDownChain(nwCtx, builder, dsnProvider, componentProvider);

    }

  }

}
