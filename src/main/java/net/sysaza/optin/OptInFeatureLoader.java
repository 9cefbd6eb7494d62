/*
 * Reads every row of the OptInFeatures table in the cloud auth store, with an empty filter, over a
 * connection opened with the system context. Rows come back as documents typed by the field map.
 * The cache manager turns them into keyed enabled flags.
 */
package net.sysaza.optin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class OptInFeatureLoader {

    public static final BdmType TABLE_TYPE = BdmType.CLOUDAUTH;
    public static final String FEATURE_TABLE = "OptInFeatures";
    public static final String FEATURE_KEY = "OptInFeatureLookupText";
    public static final String ENABLED_KEY = "EnableFeature";
    public static final String ZONE_KEY = "Zone";
    public static final String LIFECYCLE_KEY = "Lifecycle";

    /**
     * These column names are the keys the cache manager reads from each returned document, so
     * renaming one changes which value it finds.
     */
    public static final Map.Entry<String, BdmType> FEATURE_TABLE_ENTRY = Map.entry(FEATURE_TABLE, TABLE_TYPE);

    public static final java.util.Map<String, NwDataFieldType> FEATURE_FIELD_TYPE_MAP = Map.of(
            FEATURE_KEY, NwDataFieldType.TEXT,
            ZONE_KEY, NwDataFieldType.TEXT,
            LIFECYCLE_KEY, NwDataFieldType.TEXT,
            ENABLED_KEY, NwDataFieldType.TRUEFALSE);
    
    public OptInFeatureLoader() { }

    public List<Document> getActiveRecords() throws NwException {
        List<Document> records = new ArrayList<>();
        NwContext ctx = getSystemContext();

        // Try-with-resources closes the result set and then the connection, including when the
        // query throws an NwException, which passes to the caller.
        try (NwDbConnection connection = NwDbConnection.getConnection(ctx, TABLE_TYPE)) {
            try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(connection.getCtx(), FEATURE_TABLE_ENTRY)
                    .setStreamMode(true)
                    .setFieldTypeMap(FEATURE_FIELD_TYPE_MAP)
                    .setFilterCriteria(new Document())
                    .build()
                    .execute(connection)) {
                while (resultSet.hasNext()) {
                    records.add(resultSet.next());
                }
            }
        }
        return records;
    }

    /**
     * Public and non-final, so a subclass can supply another context for getActiveRecords.
     */
    public NwContext getSystemContext() throws NwException {
        return NwSystemContext.getSysCtx();
    }
}
