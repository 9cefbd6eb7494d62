package net.sysaza.utilities.telemetry.realtime;

import java.util.Map;

import net.sysaza.context.NwBasicContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.telemetry.session.TelemetrySession;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Telemetry of engine work (such as cube event generation and processing) that is timed whether
 * or not the context is tracked, and logged at debug level as soon as it closes, with its data
 * points.
 */
@NwDataEnabled
public class RealtimeTelemetrySession extends TelemetrySession {

    private String dataPoints;

    /**
     * @param name       the work being timed
     * @param dataPoints what the work is on (table, transaction type ...)
     * @return the open session
     */
    public static <S extends RealtimeTelemetrySession> @NonNull S getInstance(@NonNull NwBasicContext ctx,
            @NonNull Class<S> type, @NonNull String name, @NonNull Map<String, String> dataPoints) {
        final Document points = new Document();
        dataPoints.forEach(points::append);
        // For a tracked context this opens the session and counts it toward the limit. It returns
        // null when the context is untracked or past the limit; the session is then made and
        // started here with no session id, so its close only logs.
        final S tracked = TelemetrySession.getInstance(ctx, type, () -> name, points::toJson);
        final S session = tracked != null ? tracked : create(type);
        if (tracked == null) {
            session.start(ctx, null, name, points::toJson);
        }
        ((RealtimeTelemetrySession) session).dataPoints = points.toJson();
        return session;
    }

    @Override
    public void close() {
        super.close();
        // Logs on every close, tracked or not. Listeners receive the session only when its session
        // id is set.
        NwServerLogger.debug(() -> String.format("Telemetry: %s took %d ms %s", getObjectName(), getDuration(), dataPoints));
    }
}
