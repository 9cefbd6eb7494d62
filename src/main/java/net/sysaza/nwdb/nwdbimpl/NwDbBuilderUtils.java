/*
 * Looks up the BdmType for a table name by creating a BdmProcessor from the context; the class is
 * static-only.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

public class NwDbBuilderUtils
{

   private NwDbBuilderUtils() throws NwException
   {
      throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INSTANTIATION,
         "NwDbBuilderUtils");
   }

   protected static BdmType getBdmTypeForTable(NwContext nwCtx, String table)
      throws NwException
   {

      // The table name is checked before the context. An empty name raises TABLE_EMPTY. A null
      // processor or null type raises NullPointerException with a message instead of returning
      // null.
      if (StringUtils.isEmpty(table))
      {
         throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.TABLE_EMPTY);
      }
      Objects.requireNonNull(nwCtx,
         "nwCtx is null in getBdmTypeForTable!");
      BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

      Objects.requireNonNull(bdm,
         "BDM is null in getBdmTypeForTable!");
      Objects.requireNonNull(bdm.getBdmType(),
         "bdm.getBdmType() is null in getBdmTypeForTable!");

      return bdm.getBdmType();
   }

}
