/*
 * Holds one filter operand as a type tag plus an untyped value, filled through the annotated
 * fields during deserialization and read only through getters.
 */
package net.sysaza.nwdb.nwdbimpl;

import net.sysaza.nwdb.nwdbimpl.NwDbConstants.OperandType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class FilterOperand
{

   @NwDataField(key = "type", required = true)
   private OperandType type;

   /**
    * The value may be null and has no fixed Java type, so readers should check getType before
    * casting it.
    */
   @NwDataField(key = "value", required = true, nullable = true, unknownType = true)
   private Object value;

   /**
    * Data required for de-serialization
    */
   public FilterOperand()
   {
   }

   public OperandType getType()
   {
      return type;
   }

   public Object getValue()
   {
      return value;
   }

}
