/*
 * Collects the outcome of a transform run: info messages and exception texts are filed under the
 * current table and object name, and one fatal exception can be kept apart. setCurrentObject must
 * be called before addResult or addException, since each message goes into a table → name →
 * list-of-strings document. stringifyException turns exceptions into one-line text in the run's
 * locale. build joins the tenant and zone info, the results and any failure text.
 */
package net.sysaza.customization.transforms.translationtransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class TransformResults {
    private final Document results = new Document();
    private final Document exceptions = new Document();
    private final Locale locale;
    private final String zone;
    private final String tenant;
    private String table;
    private String name;
    private NwException failed;

    TransformResults(@NonNull Locale locale, @NonNull String zone, @NonNull String tenant) {
        this.locale = locale;
        this.zone = zone;
        this.tenant = tenant;
    }

    void setCurrentObject(String table, String name) {
        this.table = table;
        this.name = name;
    }

    void addResult(@NonNull String message) {
        addMessageTo(results, message);
    }

    void addException(@NonNull NwException nwEx) {
        addMessageTo(exceptions, stringifyException(nwEx, locale));
    }

    /**
     * Only table is checked, not name. The table's sub-document is created on first use. The
     * object's current list, or a new empty one, gets the message, and the list is then put back
     * under the name.
     */
    private void addMessageTo(@NonNull Document resultDoc, @NonNull String message) {
        Objects.requireNonNull(table, "Object must be set table before you can add a message.");
        resultDoc.computeIfAbsent(table, t -> new Document());
        Document tableResults = resultDoc.getDocument(table);
        List<String> messages = DataUtils.getStringList(tableResults, name, new ArrayList<>());
        messages.add(message);
        tableResults.put(name, messages);
    }

    /**
     * Yields the code, the message and, when a direct cause exists, " Caused By: " with the
     * cause's text; deeper causes are not read. For example, an NwException with code X whose
     * cause has the message boom gives "X", then its translated message, then " Caused By: boom".
     * Null gives an empty string. Other exception types get the code UNHANDLED_EXCEPTION, and a
     * NullPointerException also gets its stack trace appended.
     */
    static String stringifyException(@Nullable Exception ex, @NonNull Locale locale) {
        if (ex == null) {
            return "";
        }
        String errorMsg;
        String code;
        String causedByMsg = null;
        if (ex instanceof NwException) {
            errorMsg = ((NwException) ex).getTranslatedMessage(locale);
            ErrorCodeBase errorCode = ((NwException) ex).getErrorCode();
            code = errorCode == null ? "NO_CODE" : errorCode.toString();
        } else {
            errorMsg = ex.getLocalizedMessage();
            code = "UNHANDLED_EXCEPTION";
            if (ex instanceof NullPointerException) {
                errorMsg += " Stack Trace: " + NwExceptionUtils.prettyStackTrace(ex);
            }
        }
        if (ex.getCause() != null) {
            Throwable causedBy = ex.getCause();
            if (causedBy instanceof NwException) {
                NwException nwCausedBy = ((NwException) causedBy);
                causedByMsg = nwCausedBy.getErrorCode() + " " + nwCausedBy.getTranslatedMessage(locale);
            } else {
                causedByMsg = causedBy.getLocalizedMessage();
            }
        }
        return code + " " + errorMsg + (causedByMsg == null ? "" : " Caused By: "  + causedByMsg);
    }

    public Document getResults() {
        return results;
    }

    Document getExceptions() {
        return exceptions;
    }

    void setFailed(@NonNull NwException failed) {
        this.failed = failed;
    }

    /**
     * Returns an empty string when setFailed was never called.
     */
    public String getFailed() {
        return stringifyException(failed, locale);
    }

    boolean isFailed() {
        return failed != null;
    }

    boolean hasErrors() {
        return !exceptions.isEmpty();
    }

    /**
     * The Fail key is added only after setFailed.
     */
    Document build() {
        Document resultDoc = new Document()
                .append("Info", new Document().append("Tenant", tenant).append("Zone", zone))
                .append("Results", results);
        if (failed != null) {
            resultDoc.put("Fail", stringifyException(failed, locale));
        }
        return resultDoc;
    }

}
