/*
 * Lists the states a debug session or job can report, each mapped to the display string that
 * getValue exposes.
 */
package net.sysaza.debugging;

import net.sysaza.utilities.data.NwDataEnumValueFrom;

public enum DebugStatus
{
    COMPLETED( "Completed" ),
    PENDING( "Pending" ),
    RUNNING( "Running" ),
    CANCELED( "Canceled" ),
    PAUSED( "Paused" );

    private final String value;

    DebugStatus( final String value )
    {
        this.value = value;
    }

    @NwDataEnumValueFrom
    public String getValue()
    {
        return value;
    }
}
