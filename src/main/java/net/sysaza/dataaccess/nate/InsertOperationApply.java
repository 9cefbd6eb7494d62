/*
 * Applies a NATE insert on behalf of a nested NATE container. execute marks the operation
 * executed, checks the container is open, and runs the inherited executeInsert with the context
 * switched to the parent container's NATE id. The overridden hooks change how the inherited flow
 * works. The security profile comes from the container by table and id. Pending-record removal and
 * child collection both run with the context switched to the nested container's own nwId. Each
 * switch is a Switcher closed at the end of its try-with-resources block.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

class InsertOperationApply extends InsertOperationNate
{
   private final NestedNateContainerImpl nestedNateContainer;

   InsertOperationApply(NwContext ctx, NateRecord record, NateDisposition disposition,
                        NestedNateContainerImpl nestedCtnr)
   {
      super(ctx, record, disposition);
      nestedNateContainer = nestedCtnr;
   }

   @Override
   public NateRecord execute() throws NwException
   {
      checkExecuted();
      // The executed mark is set before verifyOpen and the insert, so it is already in place if
      // either of them throws.
      setExecuted();
      NateRecord insertRecord = getNateRecord();
      nestedNateContainer.verifyOpen();
      NwServerLogger.trace(() -> String.format("Processing NATE insert into table %s", insertRecord.getTable()));
      NwContext nwCtx = getNwContext();
      BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(nwCtx, insertRecord.getTable());
      NateRecord insertedRecord;
      // The insert itself runs under the parent container's id, while the hooks below switch to
      // the nested container's nwId.
      try (var s = new NateContainerImpl.Switcher(nwCtx, nestedNateContainer.getParentNateId()))
      {
         insertedRecord = executeInsert(insertRecord, tableBdm, isChildRecord());
      }
      return insertedRecord;
   }

   @Override
   SecurityProfile processSecurityProfile(NwContext nwCtx, NateContainerImpl container, String table, BdmProcessor bdm,
                                          String insertNwId, Document currentDataDoc) throws NwException
   {
      // Only container, table and insertNwId are used; the context, processor and current data
      // document are ignored.
      return getSecurityProfile(container, table, insertNwId);
   }

   @Override
   void optionalRemoveFromPending(NwContext nwCtx, BdmProcessor bdm, String tableName, NateRecord record)
      throws NwException
   {
      try (var s = new NateContainerImpl.Switcher(nwCtx, nestedNateContainer.getNwId()))
      {
         NateContainerImpl.removeFromPending(nwCtx, bdm, tableName, record);
      }
   }

   @Override
   List<NateRecord> getChildRecords(NwContext nwCtx, Map.Entry<String, List<NateRecord>> entry) throws NwException
   {
      // Returns the entry's child records unchanged and in their original order, in a new list;
      // the only work done under the switched context is trace logging.
      List<NateRecord> children = new ArrayList<>();
      try (var s = new NateContainerImpl.Switcher(nwCtx, nestedNateContainer.getNwId()))
      {
         for (var child : entry.getValue())
         {
            NwServerLogger.trace(() -> String.format("Processing detail record for table %s", child.getUIHints()));
            children.add(child);
         }
      }
      return children;
   }

}
