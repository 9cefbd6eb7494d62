/*
 * Generates and inserts exactly one record from the input record generator. It refuses to run when
 * the zone forbids data generation, or when it is called from within another logic block. Its own
 * call-stack entry is popped for the duration and pushed back in a finally block. A Nate container
 * is created, filled while all security checks are skipped, then committed along with the context.
 */
package net.sysaza.datagenerator.logicblocks;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockCallStack;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.datagenerator.model.RecordGenerator;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class RecordGeneratorExecutor extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

    // The zone check comes first, so a forbidden zone fails before the call stack is read or
    // changed.
    if (!getNwContext().getZoneData().isDataGenerationAllowed()) {
      throw new DataGeneratorException(
          DataGeneratorException.ErrorCode.RG_ZONE_NOT_ALLOWED,
          getNwContext().getZone());
    }

    LogicBlockCallStack lbCallStack = getNwContext().getLBContext().getLogicBlockCallStack();
    if (lbCallStack.size() != 1) {
      // Only allowed when this is the sole logic block on the call stack, i.e. not
      // executed from within another logic block.
      throw new DataGeneratorException(
          DataGeneratorException.ErrorCode.RG_LB_CALL_STACK_NOT_ONE,
          Integer.toString(lbCallStack.size()));
    }

    // The popped entry is pushed back onto the call stack once this execution finishes
    // or throws an exception.
    LogicBlockCallStack.StackEntry stackEntry = lbCallStack.pop();
    // The outer finally pairs with the pop above, so the entry is restored on both return and
    // exception.
    try {

      Document driverDoc = logicBlockInput.getInputRecordData();
      RecordGenerator recordGenerator = (RecordGenerator) NwDataUtils.documentToObject(
          RecordGenerator.class, driverDoc);
      // The container must exist before generation, since the pending record goes into it and it
      // is fetched again below to commit.
      NateService.getService().createContainer(getNwContext());

      // The previous flag is saved so the finally block restores it even if generation or either
      // commit throws.
      boolean wasSkipAllSecurity = getNwContext().shouldSkipAllSecurity();
      try {
        getNwContext().setSkipAllSecurity(true);
        // The count of 1 means each execution produces a single record.
        recordGenerator.generateAndInsertPendingNateRecord(getNwContext(), 1);

        // The container commit runs before the context commit, and both stay inside the inner try
        // so security remains skipped during them.
        NateService.getService().getContainer(getNwContext()).commitContainer(getNwContext());
        getNwContext().commit();
      } finally {
        getNwContext().setSkipAllSecurity(wasSkipAllSecurity);
      }
      return new LogicBlockOutputDefault.Builder().setOutputRecordData(driverDoc).build();
    } finally {
      // After this push the stack is back to its original single entry.
      lbCallStack.push(stackEntry);
    }
  }
}
