package net.sysaza.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.metadata.TableSchemasCache;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.utilities.TableSchemaDDLSync;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;

/**
 * Test data of the job tests: metadata rows written with plain SQL through seed.sql's row function
 * nw_put into the server's database, then read again by the running server; and the admin's context
 * for in-process calls to the server's services.
 */
public final class TestData {

    private TestData() {
    }

    /** Runs a statement; returns the first column of its first row, or null. */
    public static String sql(String query, Object... params) throws Exception {
        final List<String> rows = rows(query, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Runs a statement; returns the first column of each of its rows (none if it returns no rows). */
    public static List<String> rows(String query, Object... params) throws Exception {
        // Each call opens its own connection, which autocommits by JDBC default, so every
        // statement is visible to the running server at once.
        try (Connection conn = DriverManager.getConnection(ConfigProperties.getConnectDb() + "/" + ConfigProperties.getDb(),
                ConfigProperties.getUser(), ConfigProperties.getPwd());
             PreparedStatement statement = conn.prepareStatement(query)) {
            // Parameters bind in order to the ? placeholders, which JDBC counts from 1.
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            final List<String> rows = new ArrayList<>();
            // execute returns false for statements without a result set, such as UPDATE or DELETE,
            // so the list stays empty and sql returns null.
            if (statement.execute()) {
                try (ResultSet result = statement.getResultSet()) {
                    while (result.next()) {
                        rows.add(result.getString(1));
                    }
                }
            }
            return rows;
        }
    }

    /**
     * Replaces the live base-tenant row of schema.table whose field key has the record's value, unless
     * it holds the record already (so that its nwId, which the server's caches hold, stays).
     */
    public static void put(String schema, String table, String key, Document record) throws Exception {
        // The record's JSON binds twice: once as nw_put's row and once for the NOT EXISTS check.
        // The check compares the whole jsonb document, so a change to any field writes the row
        // again.
        sql("SELECT nw_put(?, ?, ?, ?::jsonb) WHERE NOT EXISTS (SELECT 1 FROM " + schema + "." + table.toLowerCase()
                + " WHERE nwData = ?::jsonb AND nwTenantStripe = '_base')", schema, table, key, record.toJson(), record.toJson());
    }

    /**
     * A TableSchemas row as seed.sql's nw_schema_row writes it, with a DataItems row for each field
     * ("Name" or "Name:Type") and the extra schema fields given; a Tenant table of a persisted type
     * (Main, Header, Detail ...) gets its tables and indexes from the program's DDL.
     */
    public static void table(String name, String category, String type, String fields, Document extra) throws Exception {
        final List<Document> fieldRows = new ArrayList<>();
        // A field given as "Name" alone has one part after the split and is typed Text.
        for (String field : fields.split(",")) {
            final String[] parts = field.split(":");
            fieldRows.add(new Document("Field", parts[0]));
            put("core", "DataItems", "DataItem", new Document("DataItem", parts[0])
                    .append("DataItemType", parts.length > 1 ? parts[1] : "Text").append("Lifecycle", "base"));
        }
        final Document schema = new Document("TableSchema", name).append("SchemaCategory", category)
                .append("TableSchemaType", type).append("Lifecycle", "base").append("SystemGroup", "System")
                .append("TableSecurityGroup", "System").append("ObjectState", "Active").append("Fields", fieldRows);
        // putAll replaces same-named keys, so extra overrides the defaults above, such as
        // SystemGroup for an extension table.
        if (extra != null) {
            schema.putAll(extra);
        }
        // The row is written before the cache is cleared, so the server reloads the new schema and
        // not the old one.
        put("core", "TableSchemas", "TableSchema", schema);
        clearTableCache(name);
        // Only Tenant tables of a persisted type get DDL; other categories and types exist only as
        // the metadata row.
        if (category.equals("Tenant") && NwTableType.getEnum(type).isPersisted()) {
            try (NwContext ctx = adminContext()) {
                TableSchemaDDLSync.process(ctx, schema, "tssync_insert");
                // Committed before the context closes, so the server's own connections see the new
                // tables.
                ctx.commit();
            }
        }
    }

    /**
     * Has the running server read the table's schema again: its TableSchemas cache entry, then what
     * was built from it (system library "tables").
     */
    public static void clearTableCache(String table) throws Exception {
        // The cache entry reloads first, so the tables library rebuilds from the new entry.
        TableSchemasCache.reload(table, "_base", "local");
        TestServer.call(200, "POST", "syslib/tables", new Document("TableSchema", table).append("Lifecycle", "base").toJson());
    }

    /**
     * A public hand-thrown logic block of the table that runs the class, with the Active generation
     * record the logic block loader reads.
     */
    public static void handThrownBlock(String name, String table, String blockType, Class<?> type) throws Exception {
        final Document block = new Document("LogicBlock", name).append("TableSchema", table).append("BlockType", blockType)
                .append("HandThrown", true).append("FullyQualifiedName", type.getName()).append("PublicPrivate", "PUB")
                .append("SystemGroup", "System").append("ProductModule", "System").append("Lifecycle", "base");
        put("core", "LogicBlocks", "LogicBlock", block);
        // append changes block itself, so the LogicBlocks row above, written earlier, has no Zone
        // or GenerationStatus.
        put("core", "LogicBlocksGenerations", "LogicBlock", block.append("Zone", "local").append("GenerationStatus", "Active"));
    }

    /** The seeded admin's context in the base tenant, zone and lifecycle. */
    public static NwContext adminContext() throws Exception {
        return new NwUserContextBuilder("admin").setTenant("_base").setZone("local").setLifecycle("base").build();
    }
}
