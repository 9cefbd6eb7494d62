package net.sysaza.dataaccess.objectlifecycle;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Both methods identify the merge request by nwId and never return null.
 */
public interface WorkbenchMergeRequest {
  /**
   * Validates a merge request.
   *
   * @param nwContext - context that this merge request is executing in.
   * @param mergeRequestNwId - nwId of the merge request that needs to be validated.
   * @return - Returns the merge request header.
   * @throws NwException - if the merge request can't be validated.
   */
  @NonNull
  WorkbenchMergeRequestHeader validateMergeRequest(
      NwContext nwContext,
      String mergeRequestNwId)
      throws NwException;

  /**
   * Runs a merge request.
   *
   * @param nwContext - context that this merge request is executing in
   * @param mergeRequestNwId - The nwId of the merge request that needs to be merged into main
   * @return - Returns the updated merge request header.
   * @throws NwException - if the merge request can't be run.
   */
  @NonNull
  WorkbenchMergeRequestHeader executeMergeRequest(
      NwContext nwContext,
      String mergeRequestNwId)
      throws NwException;
}
