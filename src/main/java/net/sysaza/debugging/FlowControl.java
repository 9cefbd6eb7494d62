/*
 * Lists debugger stepping, breakpoint and run commands, each with a fixed numeric code in value.
 */
package net.sysaza.debugging;

public enum FlowControl
{
    StepOver(0),
    StepInto(1),
    StepTo(2),
    StepOut(3),
    Interrupt(4),
    SetBreakPoint(5),
    RemoveBreakPoint(6),
    EnableBreakPoints(7),
    DisableBreakPoints(8),
    Run(9);

    public final int value;

    FlowControl( int value )
    {
        this.value = value;
    }
}
