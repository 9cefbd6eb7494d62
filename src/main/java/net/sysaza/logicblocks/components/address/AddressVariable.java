/*
 * Makes an address component that is known by a plain name instead of a data source item. Its
 * Factory is a BuilderChain link. It builds an AddressVariable for data type ADDRESS with value
 * type VARIABLE and no recognised address sub-type, and passes every other builder down the chain.
 */
package net.sysaza.logicblocks.components.address;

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

/**
 * Class representing Address Variables
 */
public class AddressVariable extends Address implements Variable {


  /**
   * The name is set only by the constructor and is what getName reports.
   */
  private String name;

  protected AddressVariable(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return this.name;
  }

  public static class Factory extends BuilderChain {

    @Override
    public Component createComponent(@NonNull NwContext nwCtx,
        Component.ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, 
          LogicBlockComponentProvider componentProvider) {
      // A recognised sub-type sends the builder onward, so its parts are not made into separate
      // variables here.
      if (StringUtils.equalsIgnoreCase(LBDataType.ADDRESS.getDataType(), builder.getDataType())
          && StringUtils.equalsIgnoreCase(ValueType.VARIABLE.enumValueFrom(), 
              builder.getValueType())
          && AddressAttribute.AddressSubType.getAddressSubType(builder.getValueSubType()) == null) {
        // A null or empty name fails with ADDRESS_VARIABLE_CREATION and no arguments, so the error
        // does not say which builder was rejected.
        if (!StringUtils.isEmpty(builder.getName())) {
          return new AddressVariable(builder.getName());
        }
        throw new NwLogicBlockComponentException(
            LogicBlockExecutionErrorCode.ADDRESS_VARIABLE_CREATION);
      }

      // Anything that is not an address variable is handed to the next link unchanged.
      return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
    }
  } // end factory

} // end class
