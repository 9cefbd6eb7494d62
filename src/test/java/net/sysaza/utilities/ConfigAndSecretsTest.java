/*
 * Tests the process-wide settings held by ConfigProperties and the two kinds of secret that rest
 * on them: values encrypted under the EncryptionKey setting, and salted password hashes. The
 * settings are static and shared by every test, and each load replaces all that was loaded before,
 * so the tests set what they need and clear it afterwards. The password test also opens its own
 * JDBC connection to PostgreSQL, set by the NW_DB_* environment variables, to compare with the
 * database's nw_password_hash function.
 */
package net.sysaza.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import net.sysaza.utilities.ConfigProperties.NwArgs;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigAndSecretsTest {

    /**
     * Loading no file and no arguments after each test drops its settings, so an EncryptionKey set
     * in one test cannot reach the next.
     */
    @AfterEach
    void clearSettings() throws IOException {
        ConfigProperties.load(null);
    }

    @Test
    void loadReadsTheSettingsFileAndNameValueArgumentsReplacingWhatWasLoaded(@TempDir Path dir) throws IOException {
        // The file mixes a plain value, one padded with spaces, one that is not a number and a
        // list with empty items, so trimming and defaults are each exercised.
        final Path file = Files.writeString(dir.resolve("server.properties"),
                "ServerId=local\nLogLevel = trace \nConnectionPoolSize=many\nTestZones=z1, z2,,\nIsTest=true\nTestId=run7\n");
        // Arguments take the form NAME=value, and spaces around the "=" are allowed, as
        // "NW_SERVER_ID = s9" reads back as "s9".
        ConfigProperties.load(file, "ZONE=z1", "NW_SERVER_ID = s9");
        assertEquals("s9", ConfigProperties.getServerId(), "an argument wins over the setting");
        assertEquals("z1", ConfigProperties.getArgValue(NwArgs.ZONE, "none"));
        assertEquals(NwLevel.TRACE, ConfigProperties.getLogLevel());
        assertEquals(5, ConfigProperties.getConnectionPoolSize(), "a setting that is no number gives the default");
        // "z1, z2,," gives two zones: items are trimmed and empty ones dropped.
        assertEquals(List.of("z1", "z2"), ConfigProperties.getTestZones());
        assertEquals("run7", ConfigProperties.getLocalRunId());
        assertEquals(Boolean.TRUE, ConfigProperties.getProperty(Boolean.class, "IsTest"));
        assertNull(ConfigProperties.getProperty(String.class, "Db"));

        // An argument without "=" and one whose name is not a known argument both throw, and the
        // check after them shows the earlier settings survive.
        assertThrows(IllegalArgumentException.class, () -> ConfigProperties.load(file, "ZONE"));
        assertThrows(IllegalArgumentException.class, () -> ConfigProperties.load(null, "COLOUR=red"));
        assertEquals("run7", ConfigProperties.getTestId(), "a rejected load keeps what was loaded");

        // With nothing loaded the getters fall back to their defaults: an empty run id, ERROR
        // logging and no test zones.
        ConfigProperties.load(null);
        assertEquals("", ConfigProperties.getLocalRunId());
        assertEquals(NwLevel.ERROR, ConfigProperties.getLogLevel());
        assertEquals(List.of(), ConfigProperties.getTestZones());
    }

    @Test
    void secretsAreEncryptedUnderTheConfiguredKeyAndReadBackOnlyWithIt() throws IOException {
        ConfigProperties.load(null);
        // Without an EncryptionKey setting, encryption throws instead of returning the value
        // unencrypted.
        assertEquals(NwSysUtilErrorCode.ERROR_GETTING_ENCRYPTED_VALUE, assertThrows(NwSysUtilRuntimeException.class,
                () -> EncryptData.genEncryptedValue("DatabasePassword", "s3cret")).getErrorCode(), "no EncryptionKey setting");
        ConfigProperties.setProperty("EncryptionKey", Base64.getEncoder().encodeToString(new byte[32]));
        final Document encrypted = EncryptData.genEncryptedValue("DatabasePassword", "s3cret");
        assertFalse(encrypted.toJson().contains("s3cret"));
        // Because each call uses a new IV, encrypted values cannot be compared for equality; only
        // decryption tells whether they hold the same secret.
        assertNotEquals(encrypted, EncryptData.genEncryptedValue("DatabasePassword", "s3cret"), "a new IV each time");
        // The round trip through JSON shows the encrypted document holds all that decryption
        // needs.
        assertEquals("s3cret", EncryptData.getDecryptedValue("DatabasePassword", Document.parse(encrypted.toJson()), "main"));
        // A plain string is returned as it is and null gives null, so values not yet encrypted can
        // still be read.
        assertEquals("plain", EncryptData.getDecryptedValue("DatabasePassword", "plain"));
        assertNull(EncryptData.getDecryptedValue("DatabasePassword", null));

        // A 16-byte key in place of the 32-byte one cannot decrypt the value; the exception keeps
        // the field name and the "main" argument for its message.
        ConfigProperties.setProperty("EncryptionKey", Base64.getEncoder().encodeToString(new byte[16]));
        final NwSysUtilRuntimeException ex = assertThrows(NwSysUtilRuntimeException.class,
                () -> EncryptData.getDecryptedValue("DatabasePassword", encrypted, "main"));
        assertEquals(NwSysUtilErrorCode.ERROR_GETTING_DECRYPTED_VALUE, ex.getErrorCode());
        assertArrayEquals(new String[] {"DatabasePassword", "main"}, ex.getOriginalArgs());
    }

    @Test
    void passwordsMatchTheirSaltedHashesWhetherMadeHereOrByTheDatabaseSeed() throws SQLException {
        final String stored = PasswordHash.getSaltedHash("Tr0ub4dor&3");
        assertTrue(PasswordHash.check("Tr0ub4dor&3", stored));
        // The check is case-sensitive: only the first letter differs here.
        assertFalse(PasswordHash.check("tr0ub4dor&3", stored));
        final String seeded;
        // Each connection setting comes from the environment, with a local default when unset.
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://" + env("NW_DB_HOST", "localhost") + ":"
                + env("NW_DB_PORT", "5432") + "/" + env("NW_DB_NAME", "sysaza"), env("NW_DB_USER", "sysaza"), env("NW_DB_PASSWORD", "sysaza"));
                PreparedStatement hash = db.prepareStatement("SELECT nw_password_hash(?)")) {
            hash.setString(1, "Tr0ub4dor&3");
            try (ResultSet result = hash.executeQuery()) {
                result.next();
                seeded = result.getString(1);
            }
        }
        // The two hashes differ, being salted separately, yet both verify, so the database seed
        // and the Java code write one format.
        assertNotEquals(stored, seeded);
        assertTrue(PasswordHash.check("Tr0ub4dor&3", seeded), "the seed's admin password is stored this way");
        assertFalse(PasswordHash.check("Tr0ub4dor&", seeded));
        // An empty stored hash is refused with an exception rather than answered with false.
        assertThrows(IllegalArgumentException.class, () -> PasswordHash.check("Tr0ub4dor&3", ""));
    }

    private static String env(String name, String defaultValue) {
        return Objects.requireNonNullElse(System.getenv(name), defaultValue);
    }
}
