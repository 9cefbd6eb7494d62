package net.sysaza.utilities.telemetry.session;

import net.sysaza.utilities.data.NwDataEnabled;

/**
 * Telemetry of a message logged by a logic block.
 */
@NwDataEnabled
public class LogMessageTelemetrySession extends TelemetrySession {
}
