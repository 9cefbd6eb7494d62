package net.sysaza.utilities.telemetry.session;

import net.sysaza.utilities.data.NwDataEnabled;

/**
 * Telemetry of a database statement (query, insert, update or delete).
 */
@NwDataEnabled
public class DbTransactionTelemetrySession extends TelemetrySession {
}
