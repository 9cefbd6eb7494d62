package net.sysaza.utilities;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The server's configuration: the settings file (Java properties) read at start-up by
 * {@link #load(Path, String...)}, the command-line arguments ({@link NwArgs}), and the values the
 * server sets while it runs (its server record's properties, log level, shutdown mode ...).
 * <p>
 * Named settings of the file: ServerId, SystemUser, SystemZone; the bootstrap database ConnectDb
 * (a JDBC URL without the database, e.g. jdbc:postgresql://localhost:5432), Db, DbKey, User, Pwd,
 * CloudAuthSchema, UseAwsForBootstrap, BootstrapSecretName; LogLevel, TraceLimit, TrackStack,
 * RecordLbExeTime, ConnectionPoolSize, Release, Host, DistCachePath, IsAWS, AsyncServer,
 * SecProcessor, SkipCache; for tests and local generation IsTest, TestMode, TestId, TestZones
 * (comma separated), GenLocal, GenLocalId, GenDeployFolder, LocalScaffoldZip, LbgenDebug,
 * SilentMode, ForceGenForServerInstance, LbSnippetChecksum; EncryptionKey. Any other key is read
 * with {@link #getProperty(Class, String, Object)}.
 */
public final class ConfigProperties {

    /**
     * Command-line arguments, given as NAME=value; an argument not given is read from the
     * environment variable of the same name.
     */
    public enum NwArgs {
        ZONE,
        LIFECYCLE,
        NW_SERVER_ID,
        USE_TABLE_SCHEMAS_CACHE,
        NW_CANCEL_LONG_RUNNING_LB,
        NW_DEBUG_USE_REDIS,
        NW_WORKFLOW_DEBUG_ZONE,
        NW_PSR_STACK_NAME
    }

    /**
     * Settings as trimmed strings; the typed setters store toString() forms, e.g. true or 8, which
     * getProperty reads back.
     */
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();
    /**
     * An EnumMap is not thread-safe, so every access locks ARGS.
     */
    private static final Map<NwArgs, String> ARGS = new EnumMap<>(NwArgs.class);
    /**
     * Volatile: written by setters on any thread and read without a lock. ERROR until load reads
     * LogLevel.
     */
    private static volatile NwLevel logLevel = NwLevel.ERROR;
    private static volatile boolean shutdownMode;
    private static volatile long shutdownModeModifiedTimestamp;
    private static volatile boolean detached;

    private ConfigProperties() {
    }

    /**
     * Loads the settings file and the command-line arguments, replacing what was loaded before.
     *
     * @param settingsFile a Java properties file, or null for none
     * @param args         arguments of the form NAME=value, NAME being one of {@link NwArgs}
     * @throws IOException              when the file cannot be read
     * @throws IllegalArgumentException for an argument that is not NAME=value of a known name
     */
    public static synchronized void load(@Nullable Path settingsFile, String... args) throws IOException {
        final Properties settings = new Properties();
        if (settingsFile != null) {
            try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
                settings.load(reader);
            }
        }
        final Map<NwArgs, String> parsedArgs = new EnumMap<>(NwArgs.class);
        for (String arg : args) {
            final int eq = arg.indexOf('=');
            // eq < 1 refuses both a missing '=' (-1) and an empty name ("=x", 0). A name not in
            // NwArgs throws from valueOf. The value may be empty or contain further '='.
            if (eq < 1) {
                throw new IllegalArgumentException("Argument not of the form NAME=value: " + arg);
            }
            parsedArgs.put(NwArgs.valueOf(arg.substring(0, eq).trim()), arg.substring(eq + 1).trim());
        }
        // Cleared only after the file and every argument have parsed, so a failed load keeps the
        // old settings. Values set at run time are dropped.
        VALUES.clear();
        settings.stringPropertyNames().forEach(key -> VALUES.put(key, settings.getProperty(key).trim()));
        synchronized (ARGS) {
            ARGS.clear();
            ARGS.putAll(parsedArgs);
        }
        // Replaces any level set at run time with setServerLogLevel.
        logLevel = NwLevel.parse(VALUES.get("LogLevel"));
    }

    public static @Nullable String getArgValue(@NonNull NwArgs arg) {
        final String value;
        synchronized (ARGS) {
            value = ARGS.get(arg);
        }
        // A given argument, even an empty one, wins over the environment; an unset one falls back
        // to the variable of the same name, e.g. ZONE.
        return value != null ? value : System.getenv(arg.name());
    }

    public static String getArgValue(@NonNull NwArgs arg, String defaultValue) {
        // An empty value counts as unset here: ZONE= yields defaultValue, not the environment's
        // value.
        return StringUtils.defaultIfEmpty(getArgValue(arg), defaultValue);
    }

    /**
     * @return the setting converted to type (String, Boolean, Integer or Long), or null when unset
     */
    public static <T> @Nullable T getProperty(@NonNull Class<T> type, @NonNull String key) {
        return getProperty(type, key, null);
    }

    /**
     * @return the setting converted to type (String, Boolean, Integer or Long), or defaultValue
     * when it is unset or not a value of that type
     */
    public static <T> T getProperty(@NonNull Class<T> type, @NonNull String key, T defaultValue) {
        // Only settings are read; command-line arguments never are.
        final String value = VALUES.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            if (type == Boolean.class) {
                // Boolean.valueOf never fails: anything but "true" in any case reads as false,
                // e.g. "yes".
                return type.cast(Boolean.valueOf(value));
            } else if (type == Integer.class) {
                return type.cast(Integer.valueOf(value));
            } else if (type == Long.class) {
                return type.cast(Long.valueOf(value));
            }
            // Any other type is a plain cast, and a ClassCastException is not caught.
            return type.cast(value);
        } catch (NumberFormatException ex) {
            // e.g. ConnectionPoolSize=ten, or 2147483648 for an Integer, which overflows: a
            // warning, then the default.
            NwServerLogger.warning(() -> "Setting " + key + " is not a number: " + value, ex);
            return defaultValue;
        }
    }

    public static void setProperty(@NonNull String key, @NonNull String value) {
        VALUES.put(key, value);
    }

    private static boolean flag(String key) {
        // A missing value, or anything but true, means false.
        return getProperty(Boolean.class, key, false);
    }

    private static void set(String key, @Nullable Object value) {
        // null removes the key, so the getters fall back to their defaults.
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value.toString());
        }
    }

    public static @Nullable String getServerId() {
        // A non-empty NW_SERVER_ID argument or environment variable wins over the file's ServerId.
        return getArgValue(NwArgs.NW_SERVER_ID, VALUES.get("ServerId"));
    }

    public static String getSystemUser() {
        return VALUES.get("SystemUser");
    }

    public static String getSystemZone() {
        return VALUES.get("SystemZone");
    }

    public static String getConnectDb() {
        return VALUES.get("ConnectDb");
    }

    public static @Nullable String getDb() {
        return VALUES.get("Db");
    }

    public static String getDbKey() {
        return VALUES.get("DbKey");
    }

    public static String getUser() {
        return VALUES.get("User");
    }

    public static String getPwd() {
        return VALUES.get("Pwd");
    }

    /**
     * Replaces the password of the configured user (getPwd), e.g. after it was typed in again.
     */
    public static void setGPwd(String pwd) {
        set("Pwd", pwd);
    }

    public static String getCloudAuthSchema() {
        return VALUES.get("CloudAuthSchema");
    }

    public static boolean isUseAwsForBootstrap() {
        return flag("UseAwsForBootstrap");
    }

    public static String getBootstrapSecretName() {
        return VALUES.get("BootstrapSecretName");
    }

    public static @NonNull NwLevel getLogLevel() {
        return logLevel;
    }

    public static void setServerLogLevel(@NonNull NwLevel level) {
        logLevel = level;
    }

    /**
     * @return the longest trace message logged, in characters; 0 for no limit
     */
    public static int getTraceLimit() {
        // Read without getProperty, whose warning for a bad number would log and come back here.
        return NumberUtils.toInt(VALUES.get("TraceLimit"), 0);
    }

    public static void setTraceLimit(int traceLimit) {
        set("TraceLimit", traceLimit);
    }

    public static boolean getTrackStack() {
        return flag("TrackStack");
    }

    public static void setTrackStack(boolean trackStack) {
        set("TrackStack", trackStack);
    }

    public static boolean getRecordLbExeTime() {
        return flag("RecordLbExeTime");
    }

    public static void setRecordLbExeTime(boolean recordLbExeTime) {
        set("RecordLbExeTime", recordLbExeTime);
    }

    public static int getConnectionPoolSize() {
        return getProperty(Integer.class, "ConnectionPoolSize", 5);
    }

    public static void setConnectionPoolSize(int size) {
        set("ConnectionPoolSize", size);
    }

    public static String getRelease() {
        return VALUES.get("Release");
    }

    public static void setRelease(String release) {
        set("Release", release);
    }

    /**
     * @return the URI of the distributed cache (Redis) that carries cache and socket messages
     */
    public static String getDistCachePath() {
        return VALUES.get("DistCachePath");
    }

    public static void setDistCachePath(String path) {
        set("DistCachePath", path);
    }

    /**
     * @return the Host setting, or else the name of this machine
     */
    public static String getHost() {
        final String host = VALUES.get("Host");
        if (host != null) {
            return host;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            // A failed lookup gives the loopback's name instead of an exception.
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }

    public static boolean getShutdownMode() {
        return shutdownMode;
    }

    public static void setShutdownMode(boolean mode) {
        shutdownMode = mode;
        // Stamped on every call, even when the mode does not change.
        shutdownModeModifiedTimestamp = Instant.now().toEpochMilli();
    }

    /**
     * @return when the shutdown mode was last set, in epoch milliseconds
     */
    public static long getShutdownModeModifiedTimestamp() {
        return shutdownModeModifiedTimestamp;
    }

    public static boolean isDetached() {
        return detached;
    }

    public static void setDetached(boolean isDetached) {
        detached = isDetached;
    }

    public static boolean getIsAWS() {
        return flag("IsAWS");
    }

    public static boolean isAsyncServer() {
        return flag("AsyncServer");
    }

    public static boolean isSecProcessor() {
        return flag("SecProcessor");
    }

    public static boolean getSkipCache() {
        return flag("SkipCache");
    }

    public static boolean getIsTest() {
        return flag("IsTest");
    }

    public static boolean getTestMode() {
        return flag("TestMode");
    }

    public static String getTestId() {
        return VALUES.get("TestId");
    }

    public static @NonNull List<String> getTestZones() {
        // Blank items are dropped, e.g. " a, ,b " gives [a, b]; with no setting the list is empty.
        return Arrays.stream(StringUtils.split(VALUES.getOrDefault("TestZones", ""), ','))
                .map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    public static boolean getGenLocal() {
        return flag("GenLocal");
    }

    public static String getGenLocalId() {
        return VALUES.get("GenLocalId");
    }

    /**
     * @return the id of this run that marks the records it creates: the test id on test servers,
     * the local generation id when generating locally, else empty
     */
    public static @NonNull String getLocalRunId() {
        // IsTest takes precedence over GenLocal; a missing id gives an empty string, never null.
        return StringUtils.defaultString(getIsTest() ? getTestId() : getGenLocal() ? getGenLocalId() : null);
    }

    public static String getGenDeployFolder() {
        return VALUES.get("GenDeployFolder");
    }

    public static String getLocalScaffoldZip() {
        return VALUES.get("LocalScaffoldZip");
    }

    public static boolean isLbgenDebug() {
        return flag("LbgenDebug");
    }

    public static boolean isSilentMode() {
        return flag("SilentMode");
    }

    public static boolean getForceGenForServerInstance() {
        return flag("ForceGenForServerInstance");
    }

    public static String getLbSnippetChecksum() {
        return VALUES.get("LbSnippetChecksum");
    }
}
