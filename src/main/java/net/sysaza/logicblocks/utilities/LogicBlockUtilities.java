package net.sysaza.logicblocks.utilities;

import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A library of methods to help managing logic block execution.
 */
public final class LogicBlockUtilities
{
  private LogicBlockUtilities()
  {
    //Do nothing
  }

  /**
   * Returns true if a logic block is currently running, otherwise false.
   * @param context The NW context.
   * @return Whether a logic block is running.
   */
  public static boolean isLogicBlockRunning(@NonNull NwContext context)
  {
    // A non-empty call stack means at least one logic block is executing in this context.
    return !context.getLBContext().getLogicBlockCallStack().isEmpty();
  }
}
