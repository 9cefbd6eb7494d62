/*
 * Binds an address component to one data item of a data source, so the Field defaults can move its
 * value to and from the DSN. Its Factory is one link of a BuilderChain. It builds an AddressField
 * only for data type ADDRESS with value type FIELD and no recognised address sub-type, taking the
 * table name from the source's DSN table schema. It passes every other builder down the chain.
 */
package net.sysaza.logicblocks.components.address;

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

/**
 * Class representing Fields of address
 */
public class AddressField extends Address implements Field {



  /**
   * These three values identify the data item and feed getFieldName and the DSN read and write
   * defaults in Field. They are fixed at construction.
   */
  private final String docSourceName;
  private final String tableName;
  private final String dataItemName;

  /**
   * The constructor is protected, so the Factory creates the instances.
   */
  protected AddressField(String docSourceName, String tableName, String dataItemName) {
    this.docSourceName = docSourceName;
    this.tableName = tableName;
    this.dataItemName = dataItemName;

  }

  @Override
  public String getDocSourceName() {
    return this.docSourceName;
  }

  @Override
  public String getTableName() {
    return this.tableName;
  }

  @Override
  public String getDataItemName() {
    return this.dataItemName;
  }



  public static class Factory extends BuilderChain {

    @Override
    public Component createComponent(@NonNull NwContext nwCtx,
        Component.ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, 
            LogicBlockComponentProvider componentProvider) {
      // A builder that names a recognised sub-type is not handled here, even with data type
      // ADDRESS, so its parts can be built as AddressAttribute instead.
      if (StringUtils.equalsIgnoreCase(LBDataType.ADDRESS.getDataType(), builder.getDataType())
          && StringUtils.equalsIgnoreCase(ValueType.FIELD.enumValueFrom(), builder.getValueType())
          && AddressAttribute.AddressSubType.getAddressSubType(builder.getValueSubType()) == null) {
        // Both the source name and the item name must be non-null and non-empty.
        if (StringUtils.isNoneEmpty(builder.getDocSourceName(), builder.getDataItemName())) {

          try {
            // The table name is the schema of the source's DSN, so an unknown source or a failing
            // lookup ends creation here.
            return new AddressField(builder.getDocSourceName(),
                dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema(),
                builder.getDataItemName());
          } catch (NwSysLBRunTimeException ex) {

            // The lookup failure is wrapped under ADDRESS_FIELD_CREATION with both names, logged
            // at info level and then rethrown.
            NwLogicBlockComponentException lbComponentException = new NwLogicBlockComponentException(
                ex, LogicBlockExecutionErrorCode.ADDRESS_FIELD_CREATION,
                builder.getDocSourceName(), builder.getDataItemName());

            NwServerLogger.info(() -> "Component creation failed due to an exception.",
                lbComponentException);
            throw lbComponentException;
          }
        } else {
          // A missing name fails with the same error code, but without a cause and without
          // logging.
          throw new NwLogicBlockComponentException(
              LogicBlockExecutionErrorCode.ADDRESS_FIELD_CREATION, builder.getDocSourceName(),
              builder.getDataItemName());
        }
      }
      // Builders that do not match all three tests go to the next link unchanged.
      return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
    }
  }

}
