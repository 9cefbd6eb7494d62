/*
 * Persists finished telemetry sessions as rows of the TelemetrySession table. The session types to
 * listen for are handed to the superclass, which passes collected sessions to persistData.
 * Sessions are grouped by tenant and zone. Each group gets its own system-user context and tenant
 * connection, and each session in the group is inserted and committed on its own. Failures are
 * logged and never rethrown, so one bad session or group does not stop the others.
 */
package net.sysaza.utilities.telemetry;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.telemetry.session.CCEFieldMapperTelemetrySession;
import net.sysaza.utilities.telemetry.session.DbTransactionTelemetrySession;
import net.sysaza.utilities.telemetry.session.ExternalEndpointTelemetrySession;
import net.sysaza.utilities.telemetry.session.LimitReachedTelemetrySession;
import net.sysaza.utilities.telemetry.session.LogMessageTelemetrySession;
import net.sysaza.utilities.telemetry.session.LogicBlockTelemetrySession;
import net.sysaza.utilities.telemetry.session.NateContainerCommitTelemetrySession;
import net.sysaza.utilities.telemetry.session.TelemetrySession;

import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;

public class TelemetryPerformanceListener extends TelemetryListener{
    
    /**
     * These six session classes are what the superclass is registered for. A type left out of this
     * list is never handed to persistData by this listener.
     */
    private static final List<Class<? extends TelemetrySession>> sessions = 
        Arrays.asList(DbTransactionTelemetrySession.class, LogicBlockTelemetrySession.class, 
        NateContainerCommitTelemetrySession.class, ExternalEndpointTelemetrySession.class, LogMessageTelemetrySession.class, CCEFieldMapperTelemetrySession.class);
    
    public TelemetryPerformanceListener() {
        super(sessions);
    }
    
    protected void persistData(List<TelemetrySession> sessions) {
        // Example: sessions from (t1,z1), (t1,z2) and (t1,z1) form two groups. One group holds two
        // sessions and is written over a single connection, and the other holds one session.
        Map<Pair<String,String>, List<TelemetrySession>> sessionsByTenantZoneCombo = 
            sessions.stream().collect(Collectors.groupingBy(obj -> Pair.of(obj.getTenant(), obj.getZone())));
        sessionsByTenantZoneCombo.forEach(TelemetryPerformanceListener::makeDbConnectionAndPersist);
    }
    
    static void makeDbConnectionAndPersist(Pair<String, String> key, List<TelemetrySession> sessions) {
        // The context runs as the system context's user but with the group's tenant and zone. This
        // lets each group's rows go to that tenant's database.
        try(NwContext nwCtx = new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser()).setTenant(key.getLeft()).setZone(key.getRight()).build();
                NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT)){
            sessions.forEach(session -> {
                // The catch sits inside the loop, so a failed insert or commit is logged for its
                // tenant and zone, and the remaining sessions in the group are still written.
                try {
                    persist(nwCtx, conn, session);
                } catch (Exception ex) {
                    NwServerLogger.error(() -> TelemetryException.ErrorCode.FAILED_TO_PERSIST_SESSION.getErrorMessage(NwConstants.DEFAULT_LOCALE, nwCtx.getTenant(), nwCtx.getZone()), ex);
                }
            });
        } catch(Exception ex) {
            NwServerLogger.error(() -> TelemetryException.ErrorCode.FAILED_TO_ESTABLISH_DB_CONNECTION.getErrorMessage(NwConstants.DEFAULT_LOCALE, key.getLeft(), key.getRight()), ex);
        }
    }
    
    static void persist(NwContext nwCtx, NwDbConnection conn, TelemetrySession session) throws NwException {        
        new NwDbInsertStatementLowLevelBuilder(nwCtx, Map.entry("TelemetrySession", BdmType.TENANT), createInsertDoc(nwCtx,session))
            .build().execute(conn);
        // The commit follows every single insert, so sessions already written stay saved even if a
        // later one in the group fails.
        nwCtx.commit();
    }
    
    private static Document createInsertDoc(NwContext nwCtx,TelemetrySession session) throws NwException {
        // The document starts from the session's mapped fields. The puts below then overwrite or
        // add the start and end times as ISO strings, the host name, and a localized transaction
        // type. That type is looked up in the "telemetry" messages under the session's simple
        // class name.
        Document insertDoc = NwDataUtils.objectToDocument(session);
        insertDoc.put("TelemetrySessionStartTime", NwDateUtils.toISODateTime(session.getStartTime()));
        insertDoc.put("TelemetrySessionEndTime", NwDateUtils.toISODateTime(session.getEndTime()));
        insertDoc.put("TelemetrySessionHost", ConfigProperties.getHost());
        String translatedTransactionType = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), 
            "telemetry", session.getClass().getSimpleName());
        insertDoc.put("TelemetrySessionTransactionType", translatedTransactionType);
        // Limit-reached sessions also get localized details text, which replaces any details value
        // that came from the field mapping.
        if(session instanceof LimitReachedTelemetrySession) {
            String translatedDetails = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), 
            "telemetry","LimitReachedTelemetrySessionDetails");
            insertDoc.put("TelemetrySessionDetails", translatedDetails);
        }
        return insertDoc;
    }
}
