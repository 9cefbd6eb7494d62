package net.sysaza.utilities.telemetry.session;

import net.sysaza.utilities.data.NwDataEnabled;

/**
 * Telemetry of the mapping of fields between records by the CCE field mapper.
 */
@NwDataEnabled
public class CCEFieldMapperTelemetrySession extends TelemetrySession {
}
