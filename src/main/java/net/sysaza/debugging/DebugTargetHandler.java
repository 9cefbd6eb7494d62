/*
 * Base class for pluggable debug targets, plus static helpers that manage the debug handler stored
 * on a context. Implementations are found with ServiceLoader when the class loads and indexed by
 * fully qualified class name. getTargetHandler and getDebuggerSummary look them up by that name,
 * and each registered instance serves as a prototype whose getInstance returns a handler bound to
 * a session. The context helpers keep a DebugInstructionsHandler under the "debugHandler"
 * property: its presence marks the context as being debugged, and removing it closes its session
 * first.
 */
package net.sysaza.debugging;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TimeZone;
import java.util.stream.Collectors;

import net.sysaza.context.NwPropertyContext;
import net.sysaza.dataaccess.ServerNotification;
import net.sysaza.debugging.exceptions.NwDebuggerException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class DebugTargetHandler
{
    public static final String TARGET_TYPE = "targetType";
    private String debugSessionId;
    /**
     * Keyed by the provider's class name, which is the string callers pass as the target type, so
     * a provider's class name and the submitted targetType must match exactly.
     */
    private final static Map<String, DebugTargetHandler> DEBUG_TARGET_HANDLER_SERVICE = ServiceLoader.load( DebugTargetHandler.class ).
            stream().
            map( ServiceLoader.Provider::get ).
            collect( Collectors.toUnmodifiableMap( n -> n.getClass().getName(), n -> n ) );

    /**
     * ServiceLoader needs this public no-argument constructor; prototypes built this way have a
     * null session id.
     */
    public DebugTargetHandler()
    {
    }

    protected DebugTargetHandler( String sessionId )
    {
         debugSessionId = sessionId;
    }

    /**
     * Called on the ServiceLoader prototype to obtain a handler whose getDebugSessionId returns
     * sessionId.
     */
    public abstract DebugTargetHandler getInstance( String sessionId );

    public abstract String getNotificationMessage( Locale locale );

    public abstract String getSummary( Document jobDetails, Locale locale );

    public abstract Document getResults( Locale locale );

    public abstract boolean execute( NwContext ctx, Document jobDetails ) throws NwException;

    public String getDebugSessionId()
    {
        return debugSessionId;
    }

    /**
     * Stored under the "debugHandler" key that isContextDebuggingLBs,
     * removeDebugHandlerFromContext and addMessageForDebuggerUser all read.
     */
    public static void attachDebugHandlerToContext(@NonNull final NwContext ctx, @NonNull final String debugSessionDescription,
                                                   @NonNull final String application, @NonNull final String sessionId ) throws NwException
    {
        final DebugInstructionsHandler debugHandler = new DebugInstructionsHandler( ctx, debugSessionDescription, application, sessionId );

        ctx.setProperty( "debugHandler", debugHandler );
    }

    public static boolean isContextDebuggingLBs(@NonNull NwPropertyContext ctx )
    {
        return ctx.hasProperty( "debugHandler" );
    }

    /**
     * The session is closed before the property is removed, and the property is removed whether or
     * not a handler was found.
     */
    public static void removeDebugHandlerFromContext(@NonNull final NwContext ctx )
    {
        final DebugInstructionsHandler debugHandler = (DebugInstructionsHandler) ctx.getProperty( DebugInstructionsHandler.class, "debugHandler" );

        if ( debugHandler != null )
        {
            debugHandler.closeSession( ctx );
        }

        ctx.removeProperty( "debugHandler" );
    }

    /**
     * Does nothing when the context is not being debugged; otherwise the warning is appended to
     * the handler's debuggerWarnings in its endpoint document form.
     */
    public static void addMessageForDebuggerUser(@NonNull NwPropertyContext ctx, @NonNull FormattedErrorMessage message)
    {
        final DebugInstructionsHandler debugHandler = (DebugInstructionsHandler) ctx.getProperty( DebugInstructionsHandler.class, "debugHandler" );

        if ( debugHandler != null )
        {
            debugHandler.debuggerWarnings.add( message.toEndpointContractDocument() );
        }
    }

    /**
     * An unknown name throws IllegalStateException here, while getTargetHandler throws
     * NwDebuggerException for the same case.
     */
    public static String getDebuggerSummary( String handler, Document jobDetails, Locale locale )
    {
        if ( DEBUG_TARGET_HANDLER_SERVICE.get( handler ) != null )
        {
            return DEBUG_TARGET_HANDLER_SERVICE.get( handler ).getSummary( jobDetails, locale );
        }
        else
        {
            throw new IllegalStateException( "Unknown debug target type: " + handler );
        }
    }

    /**
     * Overwrites any of these keys already in msg. The notification carries the context user and
     * tenant, a UTC timestamp with milliseconds and offset, this handler's session id, and
     * HideFromUser set to true.
     */
    protected void sendResultNotification( final NwContext ctx, final Document msg )
    {
        // Make sure the minimum information is supplied
        msg.put("UserName", ctx.getUser());
        msg.put("TenantID", ctx.getTenant());
        msg.put("Message", "DebugResponse");
        msg.put("Sender", "System");

        TimeZone tz = TimeZone.getTimeZone("UTC");
        String isoDate = DateFormatUtils.format(new Date().getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZ", tz);
        msg.put("NotificationDate" , isoDate );
        msg.put("NotificationType", "DebugResponse");
        msg.put("MessageStatus", "Success");
        msg.put("NotificationStatus", "Unsent");
        msg.put("DebugSession", getDebugSessionId() );
        msg.put("HideFromUser", true);

        ServerNotification.sendMessage( msg );
    }

    /**
     * Returns a new session-bound handler from the prototype's getInstance; an unknown type is
     * logged as a warning and throws INVALID_DEBUG_TARGET_HANDLER.
     */
    public static DebugTargetHandler getTargetHandler( String targetType, String sessionId ) throws NwException
    {
        if ( DEBUG_TARGET_HANDLER_SERVICE.get( targetType ) != null )
        {
            return DEBUG_TARGET_HANDLER_SERVICE.get( targetType ).getInstance( sessionId );
        }

        NwServerLogger.warning( "Invalid implementation of debug service provider found: " + targetType );
        throw new NwDebuggerException( NwDebuggerException.ErrorCode.INVALID_DEBUG_TARGET_HANDLER );
    }
}
