package net.sysaza.utilities.telemetry.session;

import net.sysaza.utilities.data.NwDataEnabled;

/**
 * Telemetry of a call to an external endpoint from a logic block.
 */
@NwDataEnabled
public class ExternalEndpointTelemetrySession extends TelemetrySession {
}
