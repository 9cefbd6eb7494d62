package net.sysaza.debugging;

import java.time.Duration;

/**
 * Constants used by the Debugger system.
 */
public class DebugConstants {

    /**
     * This document field is used to carry a command to the LBDebuggerApi.
     */
    public static final String NW_DEBUG_MODE = "nwDebugMode";

    /**
     * To obtain the debug handler:
     * (DebugTaskHandler) app.getContext(DebugConstants.DEBUG_HANDLER_KEY)
     */
    public static final String DEBUG_HANDLER_KEY = "debugHandler";

    /**
     * Key used to store the DebuggerBatchJob object
     * in the NwContext while executing.
     */
    public static final String DEBUGGER_BATCH_JOB_CTX_KEY = "_net.sysaza.debugging.batch.DebuggerBatchJob";

    /**
     * Debug Mode command - visualize step commands, skip delay on commands.
     */
    public static final String DEBUG_NATE_COMMIT = "debugNateCommit";

    /**
     * Message action type exchanged between debugger and runtime.
     */
    public static final String MESSAGE_TYPE = "MessageType";

    /**
     * The data sent with an inspection request.
     */
    public static final String REQUEST_DETAILS = "RequestDetails";

    /**
     * The Key for the response type of the message to the runtime.
     */
    public static final String RESPONSETYPE = "ResponseType";

    /**
     * The response type is terminal format error, execution cannot continue.
     */
    public static final String ERROR = "Error";

    /**
     * Status of debug response.
     */
    public static final String STATUS = "Status";

    /**
     * Confirmation of job cancellation received from processing task.
     */
    public static final String CANCEL_CONFIRMED = "CancelConfirmed";

    /**
     * A count of the jobs that are waiting to be assigned a thread when no other
     * value is available.
     */
    public static final String WAIT_JOBS = "WaitingDebugSessions";

    /**
     * A count of the jobs that are in process.
     */
    public static final String ACTIVE_JOBS = "ActiveDebugSessions";

    /**
     * A count of the sessions held by that environement that are "unseen". They
     * have started executing, but not started looking for instructions.
     */
    public static final String UNKNOWN_JOBS = "UnknownDebugSessions";

    /**
     * Inspection type.
     */
    public static final String DOCSOURCEVALUE = "DocSourceValue";

    /**
     * Inspection type.
     */
    public static final String DOCSOURCENAMEINSPECT = "DocSourceNameInspect";

    /**
     * Inspection type.
     */
    public static final String RETRIEVE_FULL_DSN_RECORD = "RetrieveFullDSNRecord";

    /**
     * Inspection type.
     */
    public static final String LOGICBLOCKINSPECT = "LogicBlockInspect";

    /**
     * Inspection type.
     */
    public static final String LOGICBLOCKINSPECTDEPTH = "LogicBlockInspectDepth";

    /**
     * What is being inspected.
     */
    public static final String INSPECTIONDETAILS = "InspectionDetails";

    /**
     * The result of the inspection.
     */
    public static final String INSPECTIONDATA = "InspectionData";

    /**
     * Value used when there is no data associatied with an inspection request.
     */
    public static final String NO_INSPECTIONDATA = "Not Available";

    /**
     * An object containing the current target of execution along with the
     * invocation list.
     */
    public static final String CURRENT_LOGICBLOCK = "CurrentLogicBlock";

    /**
     * An object containing the current target of execution along with the
     * invocation list.
     */
    public static final String CURRENT_ACTION = "CurrentAction";

    /**
     * An object containing the current target of execution along with the
     * invocation list.
     */
    public static final String CURRENT_STACK = "CurrentStack";

    /**
     * Should execution stop prior to starting this LogicBlock insturction.
     */
    public static final String TARGET_LOGICBLOCK = "TargetLogicBlock";

    /**
     * Should execution stop prior to starting this Instruction.
     */
    public static final String TARGET_ACTION = "TargetAction";

    /**
     * Condition appropriate to the current instruction to invoke a break when
     * evaluates TRUE
     */
    public static final String TARGET_CONDITION_DOCSOURCE = "TargetConditionDocSource";

    /**
     * Condition appropriate to the current instruction to invoke a break when
     * evaluates TRUE
     */
    public static final String TARGET_CONDITION_VARIABLE = "TargetConditionVariable";

    /**
     * Condition appropriate to the current instruction to invoke a break when
     * evaluates TRUE
     */
    public static final String TARGET_CONDITION_VALUE = "TargetConditionValue";

    /**
     * The client specifies this target session to aim their message.
     */
    public static final String TARGET_DEBUG_SESSION = "TargetDebugSession";

    /**
     * The Debug session that originated this request.
     */
    public static final String DEBUG_SESSION = "DebugSession";

    /**
     * The requesting endpoint session on the appropriate boss server.
     */
    public static final String REQUESTING_DEBUG_SESSION = "RequestingEndpointHandlerSession";

    /**
     * The UserName executing in this session.
     */
    public static final String DEBUG_USER = "UserName";

    /**
     * Keyword designating a request to retrieve the variables from LB that is
     * currently executing. That having completed, the next call should be a command
     * keywords.
     */
    public static final String VARIABLES = "Variables";

    /**
     * Command to retrieve the list of sessions currently at a runtime environment
     * currently ready and able to accept debugging Debug sessions.
     */
    public static final String ACTIVE_SESSIONS = "ActiveSessions";

    /** Key on the debug Doc indicating in which Zone this session in running. */
    static final String ZONE = "Zone";

    /** Key on the debug Doc indicating which lifecycle is being debugged. */
    static final String LIFECYCLE = "Lifecycle";

    /** Key on the debug Doc indicating which tenant stripe this debug session is in. */
    static final String TENANTSTRIPE = "TenantStripe";

    /** Key for break points information in the returned Document. */
    public static final String BREAKPOINTS = "BreakPoints";

    /** Key for information about the state of break points. */
    static final String BREAKPOINTS_ENABLED = "BreakPointsEnabled";

    /** Key for "Short description of the nature of the session". */
    static final String DEBUG_SESSION_DESCRIPTION = "DebugSessionDescription";

    /** SpecificLogic block being debugged. */
    static final String DEBUG_LOGICBLOCK = "LogicBlock";

    /** The application being debugged. */
    static final String DEBUG_APPLICATION = "Application";

    /** Time this task started. */
    static final String DEBUG_START = "TimeStarted";

    /** Time last call returned from processing request. */
    public static final String TIMECALLED = "TimeCalled";

    /** Error messages collected by context. */
    static final String ERROR_MESSAGES = "ErrorMessages";

    /** Table where break points are kept. */
    public static final String BREAKPOINTS_TABLE = "LogicBlockBreakpoints";

    /** Field on the breakpoints document holding the user name. */
    public static final String BREAKPOINTS_USER_FIELD = "UserNameLookupText";

    /** Where to find the logic block inside a break point document. */
    public static final String BREAKPOINTS_LOGICBLOCK_FIELD = "LogicBlockLookup";

    /** Where to find the lifecycle inside a break point document. */
    public static final String BREAKPOINTS_LIFECYCLE_FIELD = "Lifecycle";

    /** Where to find the action ids within a break point document. */
    public static final String BREAKPOINTS_ACTION_NO_SUB = "LogicBlockBreakpointsActionsSubTable";

    /** Where within the actions document the action id is kept. */
    public static final String BREAKPOINTS_ACTION_NO_FIELD = "LogicBlockActionGuId";

    /**
     * Maximum number of milliseconds to wait for a response to a request that is
     * not waiting for a new instruction after stepping in debug mode.
     */
    static final long MAX_WAIT_FOR_RESPONSE = 6 * 1000;

    /**
     * Duration of time to wake from a request which hasn't received the
     * acknowledgement from the interpreter.
     */
    static final long WAKE_ON_WAIT = 3 * 1000;

    /**
     * Duration of time to wake from a Session Status request from a user until the
     * next wait cycle.
     */
    static final long WAKE_ON_WAIT_SESSIONS = 2 * 1000;

    /** Maximum wait time for a request to step. */
    static final long MAX_WAIT_ON_STEP = Duration.ofMinutes(10).toMillis();

    /** Maximum time allowed for entire debugging session. */
    static final long MAX_DEBUG_TIME = Duration.ofHours(2).toMillis();

    /**
     * Duration of time to wake from a stepping request which hasn't received the
     * acknowledgement from the interpreter.
     */
    static final long WAKE_ON_STEP_WAIT = 10 * 1000;

    /**
     * How long to hold a session open after an error has occurred, waiting for a cancel command.
     */
    static final long MAX_HOLD_CLOSED_SESSION = Duration.ofMinutes(10).toMillis();

    /** Cache channel to send debug responses for server to receive and process. */
    public static final String DEBUG_CACHE_CHANNEL = "nw_debug";

    /** The document key for the results sent by a batch job notification to the debugger. */
    public static final String DEBUG_RESULT = "DebugResult";

    /** Channel to send debug notifications to the event endpoint. */
    static final String NOTIFICATION_CHANNEL = "LBDebugger";

	/**
	 * A private constructor prevents instances of this constants holder.
	 */
	private DebugConstants() {
		// This is a collection of constants, so we do not allow instances of this
		// object.
	}
}
