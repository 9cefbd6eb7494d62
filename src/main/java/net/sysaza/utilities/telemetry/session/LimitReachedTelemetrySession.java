package net.sysaza.utilities.telemetry.session;

import net.sysaza.utilities.data.NwDataEnabled;

/**
 * Recorded once, in place of the first session past the limit of a performance tracking session:
 * the sessions after it are not recorded. Every listener receives it.
 */
@NwDataEnabled
public class LimitReachedTelemetrySession extends TelemetrySession {
}
