/*
 * Queues a logic block debug run as a debugger batch job and returns its id. The request body, the
 * table, and the context's identity, lifecycle and application fields go into a job document. Its
 * targetType holds a class name in the same form as the keys DebugTargetHandler uses to look up
 * target handlers.
 */
package net.sysaza.debugging;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class LogicBlockDebugJobSubmission
{
    /**
     * Must equal the provider's fully qualified class name, because target handler lookups key on
     * getClass().getName(); renaming or moving that class breaks the lookup.
     */
    public static final String DEBUG_TARGET_HANDLER_CLASS_NAME = "net.sysaza.debugging.LogicBlockDebugTargetHandler";

    private LogicBlockDebugJobSubmission()
    {
    }

    public static String submitDebugBatchRequest( final NwContext nwContext, final Document requestBody, final String table ) throws NwException
    {
        final Document debugDoc = new Document();
        debugDoc.put( DebugTargetHandler.TARGET_TYPE, DEBUG_TARGET_HANDLER_CLASS_NAME);
        debugDoc.put( "RequestBody", requestBody );
        debugDoc.put( "Table", table );
        debugDoc.put( "nwNateId", nwContext.getNateId() );
        debugDoc.put( "Lifecycle", nwContext.getLifecycle() );
        debugDoc.put( "Application", nwContext.getApplication() );
        debugDoc.put( "DetailApplication", nwContext.getDetailApplicationName() );
        final String debugId = DebuggerBatchService.getService( nwContext ).queueDebuggerBatchJob( nwContext, debugDoc );
        NwServerLogger.debug(() -> String.format( "Logic block debug request submitted, debugSessionId=%s", debugId ) );

        return debugId;
    }
}
