/*
 * Datetime bound to a data item of a document source. It is created with no value and filled later
 * through the inherited setValue methods. Its Factory matches builders with a datetime data type
 * and a field value type, and requires both a doc source name and a data item name. It takes the
 * table name from the table schema of the DSN that dsnProvider returns for that source.
 */
package net.sysaza.logicblocks.components.datetime;

import java.time.ZonedDateTime;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Field;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DatetimeField extends Datetime implements Field {
  
  
  /**
   * These three names say where the value lives. They are set only by the constructor and are
   * exposed through the Field getters.
   */
  private final String docSourceName;
  private final String tableName;
  private final String dataItemName;
  
  private DatetimeField(String docSourceName, String tableName, String dataItemName, ZonedDateTime zonedDateTime, NwContext nwContext, Component nestedInput) {
    super(zonedDateTime, nwContext, nestedInput);
    this.docSourceName = docSourceName;
    this.tableName = tableName;
    this.dataItemName = dataItemName;
  }

  @Override
  public String getDocSourceName() {
    return docSourceName;
  }

  @Override
  public String getTableName() {
    return tableName;
  }

  @Override
  public String getDataItemName() {
    return dataItemName;
  }

  public static class Factory extends BuilderChain {

    @Override
    public Component createComponent(@NonNull NwContext nwCtx, ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {

      if (StringUtils.equalsIgnoreCase(LBDataType.DATETIME.getDataType(), builder.getDataType()) && StringUtils.equalsIgnoreCase(ValueType.FIELD.enumValueFrom(), builder.getValueType())) {
        
        // isNoneEmpty is true only when both names are non-null and non-empty. If either one is
        // missing, the factory throws instead of passing down, so a matching builder never reaches
        // later links.
        if (StringUtils.isNoneEmpty(builder.getDocSourceName(), builder.getDataItemName())) {

          try {
            // The zoned date-time is null, so the field has no value until something calls
            // setValue.
            return new DatetimeField(builder.getDocSourceName(), dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema(), builder.getDataItemName(), null, nwCtx, builder.getNestedInput());
          } catch (NwSysLBRunTimeException e) {
            
            // A failed DSN lookup is wrapped with both names, logged at info level and then
            // rethrown to the caller.
            NwLogicBlockComponentException ex = new NwLogicBlockComponentException(e, LogicBlockExecutionErrorCode.DATETIME_FIELD_CREATION, builder.getDocSourceName(), builder.getDataItemName());
            NwServerLogger.info(() -> "Component creation failed due to an exception.", ex);
            throw ex;
          }
          
        } else {
          throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.DATETIME_FIELD_CREATION, builder.getDocSourceName(), builder.getDataItemName());
        }

      }

      // A builder that is not a datetime field goes to the next factory in the chain.
      return passDownChain(nwCtx, builder, dsnProvider, componentProvider);

    }

  }

}
