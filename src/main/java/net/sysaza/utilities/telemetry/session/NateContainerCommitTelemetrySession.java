package net.sysaza.utilities.telemetry.session;

import net.sysaza.utilities.data.NwDataEnabled;

/**
 * Telemetry of the commit of a NATE container.
 */
@NwDataEnabled
public class NateContainerCommitTelemetrySession extends TelemetrySession {
}
