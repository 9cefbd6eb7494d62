package net.sysaza.dataaccess.nate.executor;

import java.util.List;

import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

/**
 * The result of a Nate save task. This interface provides access to the save task's completion
 * state and any errors which occurred.
 */
public interface NateSaveResult {

    /**
     * The completion status of the save operation.
     *
     * @return the completion status.
     */
    boolean getCompletionStatus();

    /**
     * Indicates that the save operation was canceled before completing.
     *
     * @return true if the operation was canceled.
     */
    boolean wasCanceled();

    /**
     * True if some sort of exception occurred during the processing of the save operation. The
     * error docs can be retrieved using {@link #getErrorDocs()} and an exception, if captured,
     * with {@link #getException()}.
     *
     * @return true if an error occurred.
     */
    boolean isException();

    /**
     * The exception recorded if an error occurred during the save operation.
     *
     * @return the exception generated during the operation.
     */
    NwException getException();

    /**
     * The elapsed time for the operation to complete.
     *
     * @return The elapsed time for the operation.
     */
    long getElapsedTime();

    /**
     * All errors which occurred during the operation are returned here.
     *
     * @return A collection of error documents for each error encountered during the operation.
     */
    List<FormattedErrorMessage> getErrorDocs();
}
