package net.sysaza.debugging;

/**
 * Debug Message Types Enum.
 */
public enum DebugMessageTypes
{
    FlowControl( 0 ),
    Information( 1 ),
    CancelSession(2),
    ActiveSessions(3),
    WaitingForInstructions(4),
    // Completed responses.  (e.g. job completed messages)
    Response(5);

    public final int value;

    DebugMessageTypes( int value )
    {
        this.value = value;
    }
}
