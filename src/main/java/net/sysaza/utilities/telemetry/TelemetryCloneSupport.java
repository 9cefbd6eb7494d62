/*
 * Copies the performance-tracking session id from an original context to its clone, but only when
 * the original has one. This way, work done under the clone is reported under the same telemetry
 * session.
 */
package net.sysaza.utilities.telemetry;

import net.sysaza.nwcontext.NwContext;

public class TelemetryCloneSupport implements NwContext.CloneSupport {
    @Override
    public void cloneContext(NwContext originalContext, NwContext cloneCtx) {
        if (originalContext.hasProperty("NwPerformanceTrackingSessionId")) {
            cloneCtx.setProperty("NwPerformanceTrackingSessionId",
                    originalContext.getProperty(TelemetryContextInfo.class, "NwPerformanceTrackingSessionId"));
        }
    }
}
