package net.sysaza.debugging;

import java.util.Collections;
import java.util.Locale;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.nate.NateContainer;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@link DebugTargetHandler} for debugging NATE Commit process.
 */
public class NateCommitDebugTargetHandler extends DebugTargetHandler {
  /**
   * Constructor for a handler bound to a debug session.
   *
   * @param sessionId Session id to use
   */
  /* package */ NateCommitDebugTargetHandler(final String sessionId) {
    super(sessionId);
  }

  /**
   * Constructor for a handler without a debug session.
   * <p>
   * Jobs are submitted via {@link #submitDebugBatchRequest(NwContext)}.
   */
  public NateCommitDebugTargetHandler() {
    // empty constructor
  }

  /**
   * Attribute indicating the Container description.
   */
  private @Nullable Document containerDescription = null;

  /**
   * Attribute indicating an exception which occurred.
   */
  private @Nullable NwException commitException = null;

  /**
   * The debugger job result {@link Document}.
   */
  private @Nullable Document resultDoc = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public NateCommitDebugTargetHandler getInstance(final String sessionId) {
    return new NateCommitDebugTargetHandler(sessionId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getNotificationMessage(final Locale locale) {
    return DebugMessageCode.NATE_COMMIT_NOTIFICATION_MESSAGE.getMessage(locale);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSummary(
      @SuppressWarnings("unused") final Document jobDetails, final Locale locale) {
    return DebugMessageCode.NATE_COMMIT_SUMMARY.getMessage(locale);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Document getResults(final Locale locale) {
    // The result document is built once and cached, so later calls return the same instance even
    // if the locale differs.
    if (resultDoc == null) {
      resultDoc = new Document();
      resultDoc.put("UserInterfaceHints", Collections.emptyList());

      if (commitException == null) {
        resultDoc.put("ErrorMessages", Collections.emptyList());
        // Data may be null here when execute has not run or failed before a description was
        // captured.
        resultDoc.put("Data", containerDescription);

      } else {
        resultDoc.put("ErrorMessages",
            commitException.getMessageList(locale).stream()
                .map(FormattedErrorMessage::toEndpointContractDocument)
                .collect(Collectors.toUnmodifiableList()));
        resultDoc.put("Data", new Document());
      }
    }

    return resultDoc;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean execute(final NwContext ctx, final Document jobDetails) throws NwException {
    // get the detail values
    final String nateId = jobDetails.getString("nwNateId");
    final String lifecycle = jobDetails.getString("Lifecycle");
    final String application = jobDetails.getString("Application");

    // basic result detail
    boolean result = true;
    // The debug handler is attached while the context still holds its own application, before the
    // job's values replace it.
    attachDebugHandlerToContext(ctx, "Save", ctx.getApplication(), getDebugSessionId());
    try {
      ctx.setNateId(nateId);
      ctx.setLifecycle(lifecycle);
      ctx.setApplication(application);
      ctx.setProperty("debugNateCommit", Boolean.TRUE);

      NateContainer container = null;
      try {
        // The container is locked before committing; the finally block releases the lock on both
        // success and failure, but only when the lock call returned a container.
        container = NateService.getService().getAndLockContainer(ctx);

        container.commitContainer(ctx);

        containerDescription = container.getJsonDescription();

      } finally {
        if (container != null) {
          container.dbUnlock(ctx);
        }
      }

      // The context commit runs only after the container lock is released, and only if the
      // container commit succeeded.
      ctx.commit();

    } catch (final NwException ex) {
      result = false;
      // A failed run discards any description captured before the failure, so results show only
      // the error messages.
      containerDescription = null;

      commitException = ex;

    } finally {
      removeDebugHandlerFromContext(ctx);
      ctx.removeProperty("debugNateCommit");
      // The context is reset to the live NATE id with no lifecycle or application, whatever values
      // it held before execute.
      ctx.setNateId(NateRecordType.LIVE_NATE_ID);
      ctx.setLifecycle(null);
      ctx.setApplication(null);
    } // try-catch-finally

    // always send a notification to the users, failing or not
    sendResultNotification(ctx, new Document());
    // False means an NwException was caught; any other exception propagates without a notification
    // being sent.
    return result;
  }


  /**
   * Queues a debugger batch job that commits the NATE container of the given context,
   * using its NATE id, lifecycle and application.
   *
   * @param nwContext - the current task context.
   * @return the debugger session id
   * @throws NwException on error
   */
  public static String submitDebugBatchRequest(final NwContext nwContext)
      throws NwException {
    final Document debugDoc = new Document();
    // The target type is the class name, and the three detail keys must match the ones execute
    // reads from jobDetails.
    debugDoc.put("targetType", NateCommitDebugTargetHandler.class.getName());
    debugDoc.put("nwNateId", nwContext.getNateId());
    debugDoc.put("Lifecycle", nwContext.getLifecycle());
    debugDoc.put("Application", nwContext.getApplication());

    final String commitSessionId = DebuggerBatchService.getService(nwContext)
        .queueDebuggerBatchJob(nwContext, debugDoc);

    NwServerLogger.debug(() -> String.format(
        "NATE Commit debug request submitted, nwNateId=%s, debugSessionId=%s",
        nwContext.getNateId(), commitSessionId));

    return commitSessionId;
  }

} // end class
