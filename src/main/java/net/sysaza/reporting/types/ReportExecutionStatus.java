package net.sysaza.reporting.types;

public enum ReportExecutionStatus {
  /**
   * Adding a new state makes it queued or active unless it is excluded above.
   */
  SUBMITTED,
  PENDING_PRE_REPORT,
  PENDING,
  PENDING_POST_REPORT,
  FAILURE,
  SUCCESS,
  STOPPED;

  /**
   * Returns {@code true} if execution failed due to error.
   *
   * @return {@code true} if execution failed
   */
  public boolean isFailure() {
    return this == FAILURE;
  }

  /**
   * Returns {@code true} if execution finished successfully
   *
   * @return {@code true} if execution succeeded
   */
  public boolean isSuccess() {
    return this == SUCCESS;
  }

  /**
   * Returns {@code false} if execution is not active.
   *
   * @return {@code false} for non-active executions
   */
  public boolean isQueuedOrActive() {
    // SUBMITTED and the three PENDING states are the only ones counted as queued or active;
    // FAILURE, SUCCESS and STOPPED are final.
    return !isFailure() && !isSuccess() && this != STOPPED;
  }
}//end of ReportExecutionStatus enum
