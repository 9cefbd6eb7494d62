package net.sysaza.utilities;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Server helpers: stack traces, memory figures, basic authentication and encoded versions.
 */
public final class NwUtilities {

    /**
     * 1,048,576 bytes. The figures are divided as integers, so they round down.
     */
    private static final long MB = 1024L * 1024L;

    private NwUtilities() {
    }

    /**
     * @param skip  how many frames to leave out from the top: 1 leaves out this method, 2 also its
     *              caller, and so on
     * @param count the most frames to return
     * @return the current thread's stack frames
     */
    public static @NonNull List<StackTraceElement> getStackTrace(int skip, int count) {
        // Frame 0 is this method. A skip past the stack's depth gives an empty list, and count
        // limits what is left after the skip.
        return StackWalker.getInstance().walk(frames -> frames.skip(skip).limit(count)
                .map(StackWalker.StackFrame::toStackTraceElement).collect(Collectors.toList()));
    }

    /**
     * @return the JVM's heap figures, in MB
     */
    public static @NonNull String memoryDetails() {
        final Runtime runtime = Runtime.getRuntime();
        // Used is the reserved heap minus its free part. Max is the most the heap may grow to.
        return String.format("Memory (MB): used %d, free %d, total %d, max %d",
                (runtime.totalMemory() - runtime.freeMemory()) / MB, runtime.freeMemory() / MB,
                runtime.totalMemory() / MB, runtime.maxMemory() / MB);
    }

    /**
     * @return the directory the server runs in
     */
    public static @NonNull String getRuntimePath() {
        return System.getProperty("user.dir");
    }

    /**
     * @return an HTTP Basic authorization header for user:password, with ":code" added when a
     * multi-factor code is given
     */
    public static @NonNull String generateBasicAuthHeader(String user, String password, @Nullable String code) {
        // An empty code counts as no code. User "a", password "b" and code "42" give "a:b:42", so
        // the header is "Basic YTpiOjQy".
        final String credentials = user + ":" + password + (code == null || code.isEmpty() ? "" : ":" + code);
        return "Basic " + encodeVersion(credentials);
    }

    /**
     * @return whether a table gets its audit trigger: the table schema asks for it (CreateAudit)
     * and auditing is not disabled
     */
    public static boolean enableAudit(boolean disableAudit, @NonNull Document tableSchema) {
        // A schema without CreateAudit gets no trigger.
        return !disableAudit && tableSchema.getBoolean("CreateAudit", false);
    }

    /**
     * @return the text in Base64, as record versions and credentials travel in requests
     */
    public static @NonNull String encodeVersion(@NonNull String text) {
        // UTF-8 is used on both sides, so non-ASCII text round-trips. The standard alphabet with
        // padding is used, not the URL-safe one.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @throws IllegalArgumentException when the value is not Base64
     */
    public static @NonNull String decodeVersion(@NonNull String encoded) {
        // Bytes that are not valid UTF-8 come back as replacement characters rather than an error.
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
