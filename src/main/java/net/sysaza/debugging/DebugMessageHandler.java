/*
 * Routes JSON debug messages between debugger endpoints and the worker threads that run debug
 * sessions. A worker registers a session with its user, its Thread and a monitor object.
 * handleMessage parses each incoming message, queues it on the target session and notifies the
 * monitor, and the worker takes messages one at a time through getDebugMessage. sendMessage either
 * loops a message straight back into handleMessage or publishes it on a Redis channel from a new
 * thread, depending on configuration. Closing a session that has details keeps its final status
 * for ten minutes, so its owner can still ask for it; checkAllSessions does this pruning and runs
 * on registration, retrieval and listing.
 */
package net.sysaza.debugging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.debugging.exceptions.NwDebuggerException;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.pubsub.RedisPubHandler;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DebugMessageHandler
{
    /**
     * Open sessions keyed by session id. A ConcurrentHashMap lets checkAllSessions close entries
     * while it iterates over them, and lets threads register, queue and remove concurrently.
     */
    private static final Map<String, DebugSessions> debugSessions = new ConcurrentHashMap<>();
    /**
     * Status snapshots of closed sessions keyed by id, dropped by checkAllSessions once they are
     * at least ten minutes old.
     */
    private static final Map<String, ClosedDebugSession> closedDebugSessions = new ConcurrentHashMap<>();
    /**
     * Read once when the class loads; Boolean.parseBoolean turns any value other than a
     * case-insensitive "true" into false, which switches sendMessage to in-process delivery.
     */
    private static final boolean useRedis = Boolean.parseBoolean( ConfigProperties.getArgValue( ConfigProperties.NwArgs.NW_DEBUG_USE_REDIS, "true" ) );

    /**
     * The session counts as open only while threadId is alive. details is the document returned in
     * active-session listings; a session with null details is never listed and leaves no closed
     * record.
     */
    private static class DebugSessions
    {
        final Thread threadId;
        final Object syncObject;
        /**
         * FIFO queue: handleMessage appends under syncObject and getDebugMessage removes the head,
         * so the list itself is synchronized.
         */
        final List<Document> messages = Collections.synchronizedList( new LinkedList<>() );
        final String user;
        Document details;

        DebugSessions( final String userIn, final Thread threadIdIn, final Object syncObjectIn, final Document sessionDetails )
        {
            this.threadId = threadIdIn;
            this.user = userIn;
            this.syncObject = syncObjectIn;
            this.details = sessionDetails;
        }
    }

    /**
     * Created only by closeDebugSession; closedTime is taken at construction and drives the
     * ten-minute expiry.
     */
    private static class ClosedDebugSession
    {
        final String user;
        final Long closedTime;
        final Document statusDoc;

        ClosedDebugSession( final DebugSessions sess, final Document inStatus )
        {
            this.user = sess.user;
            this.statusDoc = inStatus;
            this.closedTime = System.currentTimeMillis();
        }
    }

    private DebugMessageHandler()
    {
    }

    /**
     * Dispatch order: ActiveSessions requests are answered directly, Information requests for a
     * closed session are answered from its stored status, and anything else is queued on the open
     * target session. Messages for an unknown id are dropped without logging, and malformed JSON
     * makes Document.parse throw out of this method after the finally trace.
     */
    public static void handleMessage( final String message ) throws NwException
    {
        NwServerLogger.trace( () -> "Processing debug message: " + message );

        try
        {
            final Document doc = Document.parse( message );

            final String messageType = doc.getString( "MessageType" );
            if ( StringUtils.equals( messageType, DebugMessageTypes.ActiveSessions.name() ) )
            {
                sendActiveDebugSessions( doc );
                // No target session here - uses different handling.
                return;
            }

            final String debugSessionId = doc.getString( "TargetDebugSession" );

            // Only Information requests are served from the closed map; any other type for a
            // closed id falls through and is dropped, because closing removed the id from
            // debugSessions.
            final ClosedDebugSession closedDebugSession = closedDebugSessions.get( debugSessionId );
            if ( closedDebugSession != null && StringUtils.equals( messageType, DebugMessageTypes.Information.name() ) )
            {
                sendCompletedSessionInformation( doc, closedDebugSession, debugSessionId );
                return;
            }

            final DebugSessions session = debugSessions.get( debugSessionId );
            if ( session == null )
            {
                return;
            }

            // A session whose thread has died is removed here instead of queuing, and unlike
            // closeDebugSession it is not recorded in closedDebugSessions, so no status remains
            // for it.
            if ( session.threadId.isAlive() )
            {
                // Limit queued messages; any beyond the first 100 are dropped.
                final int MAX_DEBUG_MESSAGES = 100;

                // Holding the session monitor is required for notifyAll, which wakes a worker
                // waiting on syncObject. The notify happens even when the queue is full: with 100
                // messages queued, a 101st is discarded but the worker is still woken.
                synchronized ( session.syncObject )
                {
                    if ( session.messages.size() < MAX_DEBUG_MESSAGES )
                    {
                        session.messages.add( doc );
                    }

                    session.syncObject.notifyAll();
                }
            }
            else
            {
                final DebugSessions sess = debugSessions.remove( debugSessionId );

                if ( sess != null && sess.details != null )
                {
                    NwServerLogger.info( () -> "Debug session is not active: " + debugSessionId );
                }
            }
        }
        finally
        {
            NwServerLogger.trace( () -> "Handle message completed." );
        }
    }

    /**
     * Replies with the details of every open session owned by the requesting user, sent to the
     * requester's endpoint session. When the user or endpoint session is missing, or no session
     * matches, nothing is sent back.
     */
    private static void sendActiveDebugSessions( final Document message ) throws NwException
    {
        final String debugUser = message.getString( "UserName" );
        final String debugSession = message.getString( "RequestingEndpointHandlerSession" );

        if ( StringUtils.isAnyEmpty( debugUser, debugSession ) )
        {
            NwServerLogger.error( "Invalid request - missing arguments for requesting sessions request: " + debugUser + "/" + debugSession + "/" + message.toJson() );
            return;
        }

        // Pruning first keeps sessions whose threads have died out of the list.
        checkAllSessions();

        final List<Document> sessions = new ArrayList<>();

        for ( Map.Entry<String, DebugSessions> entry : debugSessions.entrySet() )
        {
            if ( entry.getValue().details != null )
            {
                NwServerLogger.trace( () -> entry.getKey() + "-" + entry.getValue().user + ":" + entry.getValue().details.toJson() );
            }

            // Sessions of other users, and sessions registered without details, are left out.
            if ( StringUtils.equals( entry.getValue().user, debugUser ) && entry.getValue().details != null )
            {
                sessions.add( entry.getValue().details );
            }
        }

        if ( !sessions.isEmpty() )
        {
            // Give a list of sessions back.
            sendMessage( debugSession, new Document( "ActiveSessions", sessions ).append( "MessageType", DebugMessageTypes.Response.name() ) );
        }
        else
        {
            NwServerLogger.trace( () -> "No sessions to report." );
        }
    }

    /**
     * Sends the stored final status to the requester only if the requester owns the closed
     * session; a missing user or endpoint session, a null snapshot or a different owner is logged
     * and gets no reply.
     */
    private static void sendCompletedSessionInformation( final Document request, @Nullable final ClosedDebugSession sess, final String targetSessionId ) throws NwException
    {
        final String requestUser = request.getString( "UserName" );
        final String requestSession = request.getString( "RequestingEndpointHandlerSession" );

        if ( StringUtils.isAnyEmpty( requestUser, requestSession ) )
        {
            NwServerLogger.error( "Invalid request - missing arguments for requesting sessions request: " + requestUser + "/" + requestSession + "/" + request.toJson() );
            return;
        }

        if ( sess == null )
        {
            NwServerLogger.error( "Error - Trying to send information on a closed session that hasn't been closed: " + targetSessionId + ". Requested by: " + request.toJson() );
            return;
        }

        if ( !StringUtils.equals( sess.user, requestUser ) )
        {
            NwServerLogger.error( "Error - Trying to request information on a session that belongs to a different user: " + sess.user + "/" + targetSessionId + ". Requested by: " + request.toJson() );
            return;
        }

        // Send the response.
        final Document response = new Document( sess.statusDoc ).append( "MessageType", DebugMessageTypes.Response.name() );

        sendMessage( requestSession, response );

        // Pruning runs after the reply, so an entry already past ten minutes is still answered
        // once before this call removes it.
        checkAllSessions();
    }

    /**
     * Two passes. First, each open session whose thread is not alive is closed with an empty
     * status, which is recorded only if it had details. Second, closed entries whose age has
     * reached 600000 ms are dropped: an entry closed at 1,000,000 ms is removed by the first check
     * made at or after 1,600,000 ms.
     */
    public static void checkAllSessions()
    {
        // Check for active sessions.
        for ( Map.Entry<String, DebugSessions> entry : debugSessions.entrySet() )
        {
            if ( !entry.getValue().threadId.isAlive() )
            {
                closeDebugSession( entry.getKey() );
                NwServerLogger.info( () -> "Debug session not active - thread - terminating: " + entry.getKey() );
            }
        }

        final long EXPIRY_TIME = 600000L;  // 10 minutes.
        // Check for closed sessions to remove from list.
        for ( Map.Entry<String, ClosedDebugSession> entry : closedDebugSessions.entrySet() )
        {
            if ( System.currentTimeMillis() >= entry.getValue().closedTime + EXPIRY_TIME )
            {
                closedDebugSessions.remove( entry.getKey() );
            }
        }
    }

    /**
     * Registers under a newly generated id.
     */
    public static String registerDebugSession( final String user, final Document sessionDetails, final Thread threadId, final Object syncObject ) throws NwException
    {
        return registerDebugSession( user, sessionDetails, threadId, syncObject, null );
    }

    /**
     * Needs a live thread, a monitor and a non-empty user, and throws NwDebuggerException
     * otherwise. When sessionIn is given, that id is reused: its closed record is discarded and
     * any open entry with that id is replaced. The caller's sessionDetails document is stored by
     * reference and gains a DebugSession key holding the id, so active-session listings carry the
     * id.
     */
    public static String registerDebugSession( final String user, final Document sessionDetails, final Thread threadId, final Object syncObject, @Nullable final String sessionIn )
            throws NwDebuggerException
    {
        if ( threadId == null || !threadId.isAlive() || syncObject == null )
        {
            throw new NwDebuggerException( NwDebuggerException.ErrorCode.INVALID_THREAD_ID );
        }

        if ( StringUtils.isEmpty( user ) )
        {
            throw new NwDebuggerException( NwDebuggerException.ErrorCode.MISSING_USER );
        }

        checkAllSessions();

        final String debugSession;
        final boolean resumingSession = !StringUtils.isEmpty( sessionIn );

        if ( resumingSession )
        {
            debugSession = sessionIn;
            // Clear from closed sessions.
            closedDebugSessions.remove( debugSession );
        }
        else
        {
            debugSession = DataUtils.getUUID();
        }

        debugSessions.put( debugSession, new DebugSessions( user, threadId, syncObject, sessionDetails ) );

        if ( sessionDetails != null )
        {
            NwServerLogger.info( () -> "Registering session: " + debugSession + " Details: " + sessionDetails.toJson() );
            sessionDetails.put( "DebugSession", debugSession );
        }

        return debugSession;
    }

    /**
     * Non-blocking: returns the oldest queued message, or null when the queue is empty, so the
     * caller must wait on its monitor between calls. Throws when the id is null, or when the
     * session is no longer open, including when the pruning here has just closed it because its
     * thread died.
     */
    public static @Nullable Document getDebugMessage( final String debugSessionId ) throws NwDebuggerException
    {
        if ( debugSessionId == null )
        {
            throw new NwDebuggerException( NwDebuggerException.ErrorCode.MISSING_SESSION_ID );
        }

        checkAllSessions();

        final DebugSessions session = debugSessions.get( debugSessionId );

        if ( session == null )
        {
            throw new NwDebuggerException( NwDebuggerException.ErrorCode.SESSION_NOT_FOUND, debugSessionId );
        }

        if ( !session.messages.isEmpty() )
        {
            return session.messages.remove( 0 );
        }

        return null;
    }

    /**
     * One publisher created lazily and shared by every send thread; syncCacheHandler guards only
     * its creation.
     */
    private static RedisPubHandler debugHandler = null;
    private static final Object syncCacheHandler = new Object();

    /**
     * Requires a non-empty message with a MessageType. The wrapper gets TargetDebugSession first
     * and then the message's entries, so a TargetDebugSession inside the message overrides the
     * debugSession argument. Delivery is in-process when Redis is off, published asynchronously
     * when caching is enabled, and skipped otherwise.
     */
    public static void sendMessage( final String debugSession, final Document message ) throws NwException
    {
        NwServerLogger.trace( () -> "Sending debug message: " + message );

        if ( message == null || message.isEmpty() )
        {
            NwServerLogger.info( () -> "Invalid debug message - empty" );
            throw new NwDebuggerException( NwDebuggerException.ErrorCode.EMPTY_MESSAGE );
        }

        if ( StringUtils.isEmpty( message.getString( "MessageType" ) ) )
        {
            NwServerLogger.error( "Invalid debug message type " );
            throw new NwDebuggerException( NwDebuggerException.ErrorCode.MISSING_MESSAGE_TYPE );
        }

        final Document messageContainer = new Document();
        messageContainer.put( "TargetDebugSession", debugSession );  // Session to target.
        messageContainer.putAll( message );

        if ( !useRedis )
        {
            // Runs synchronously on the caller's thread through the same path as a message
            // received from Redis, so any exception from handleMessage reaches the caller.
            handleMessage( messageContainer.toJson() );
        }
        else if ( !ConfigProperties.getSkipCache() )
        {
            // Send off the message.
            Thread sendMsg = new Thread( () ->
                                         {
                                             NwServerLogger.trace( () -> "Acquiring handler lock." );

                                             synchronized ( syncCacheHandler )
                                             {
                                                 NwServerLogger.trace( () -> "Obtained handler lock." );

                                                 if ( debugHandler == null )
                                                 {
                                                     NwServerLogger.trace( () -> "Creating handler: " + message );
                                                     debugHandler = new RedisPubHandler();
                                                     NwServerLogger.trace( () -> "Handler created: " + message );
                                                 }
                                             }

                                             NwServerLogger.trace( () -> "Sending debug message to source: " + messageContainer.toJson() );

                                             // The publish happens outside the lock, after the
                                             // shared handler is known to exist.
                                             debugHandler.publish( "nw_debug", messageContainer.toJson() );

                                             NwServerLogger.trace( () -> "Message fired off." );
                                         }
                                       );

            sendMsg.start();
        }
        else
        {
            NwServerLogger.trace( () -> "Caching disabled - not sending debug message." );
        }
    }

    /**
     * Closes the session with an empty status document as its stored final status.
     */
    public static void closeDebugSession( final String debugSession )
    {
        // Not submitting a return status.
        closeDebugSession( debugSession, new Document() );
    }

    /**
     * Removes the open session and, only when it had details, keeps its status and closing time
     * for later Information requests. An empty id or an id that is not open changes nothing.
     */
    public static void closeDebugSession( final String debugSession, final Document status )
    {
        if ( !StringUtils.isEmpty( debugSession ) )
        {
            final DebugSessions sess = debugSessions.remove( debugSession );

            if ( sess != null && sess.details != null )
            {
                NwServerLogger.info( () -> "Debug deregistering: " + debugSession );
                closedDebugSessions.put( debugSession, new ClosedDebugSession( sess, status ) );
            }
        }
    }

    /**
     * The keys are copied first, then each session is closed with an empty status.
     */
    public static void closeAllDebugSessions()
    {
        final List<String> sessionsIds = new ArrayList<>( debugSessions.keySet() );

        sessionsIds.forEach( DebugMessageHandler::closeDebugSession );
    }
}
