package net.sysaza.messaging;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.server.TestServer;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;

/**
 * Test data of the messaging and notification tests, written with plain SQL (seed.sql's nw_put and
 * nw_schema_row) into the server's database, and read back as stored.
 */
public final class TestDb {

    private TestDb() {
    }

    /**
     * Starts the test server as a server in the cloud (IsAWS), the only kind that publishes its
     * notifications on the distributed cache that the web sockets read.
     */
    public static void startServer() throws Exception {
        TestServer.start();
        ConfigProperties.setProperty("IsAWS", "true");
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(ConfigProperties.getConnectDb() + "/" + ConfigProperties.getDb(),
                ConfigProperties.getUser(), ConfigProperties.getPwd());
    }

    /** Runs the statement; each "?" in it takes the next parameter. */
    public static void run(String sql, Object... params) throws SQLException {
        try (Connection conn = connect(); PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        }
    }

    /** Replaces the base tenant's record of schema.table whose field key has the record's value. */
    public static void put(String schema, String table, String key, Document record) throws SQLException {
        run("SELECT nw_put(?, ?, ?, ?::jsonb)", schema, table, key, record.toJson());
    }

    /** The nwData of the live records of schema.table whose field has the value. */
    public static List<Document> records(String schema, String table, String field, String value) throws SQLException {
        final List<Document> records = new ArrayList<>();
        try (Connection conn = connect(); PreparedStatement statement = conn.prepareStatement(
                "SELECT nwData::text FROM " + schema + "." + table + " WHERE nwData->>? = ?")) {
            statement.setString(1, field);
            statement.setString(2, value);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    records.add(Document.parse(rows.getString(1)));
                }
            }
        }
        return records;
    }
}
