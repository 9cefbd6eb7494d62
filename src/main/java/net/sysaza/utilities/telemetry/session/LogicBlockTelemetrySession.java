package net.sysaza.utilities.telemetry.session;

import net.sysaza.utilities.data.NwDataEnabled;

/**
 * Telemetry of the run of a logic block.
 */
@NwDataEnabled
public class LogicBlockTelemetrySession extends TelemetrySession {
}
