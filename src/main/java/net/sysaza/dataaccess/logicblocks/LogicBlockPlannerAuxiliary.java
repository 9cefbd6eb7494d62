package net.sysaza.dataaccess.logicblocks;

import net.sysaza.dataaccess.logicblocks.exception.NwSysLBPlannerException;
import net.sysaza.logicblocks.components.numeric.Numeric;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Specialized module that keeps track of the return value and its type across subprocess calls.
 * The return value is accessed using the getAuxReturnValue() method and its type is accessed using
 * the getAuxReturnValueType() method
 */
public class LogicBlockPlannerAuxiliary extends LogicBlockPlanner {
  private Object auxReturnValue;
  private String auxReturnValueType;

  public LogicBlockPlannerAuxiliary(NwContext nwCtx, Document driverDoc) throws NwSysLBPlannerException {
    super(nwCtx, driverDoc);
  }

  public Object getAuxReturnValue() {
    return auxReturnValue;
  }

  public String getAuxReturnValueType() {
    return auxReturnValueType;
  }

  /**
   * A non-null value needs a type, while null may be stored with any type, clearing the value.
   * Numeric values are normalised through getSafeNumber before being stored.
   */
  public void updateReturnValue(Object returnValue, String returnValueType) throws NwException {

    if (returnValue != null && returnValueType == null) {
      throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_RETURN_TYPE);
    }

    if (returnValue instanceof Numeric) {
      returnValue = LogicBlockDataUtils.getSafeNumber(returnValue);
    }

    auxReturnValue = returnValue;
    auxReturnValueType = returnValueType;
  }
}
