/*
 * Checks the exception classes' codes, messages, causes and message lists, and the static helpers
 * filterException, checkException and formatDupKeyMessage. Exceptions are made either by letting a
 * conversion fail on an invalid recurrence rule or by constructing them directly. No test uses the
 * server; one opens its own PostgreSQL connection, with settings taken from environment variables
 * or defaults, to cause a real duplicate-key error.
 */
package net.sysaza.utilities.exceptions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.sysaza.calendaring.exceptions.CalendaringException;
import net.sysaza.calendaring.model.CalendarEventDefinitionRecurrenceRule;
import net.sysaza.dataaccess.logicblocks.NwAppLBRunTimeException;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class NwExceptionTest {

    @Test
    void aHookFailureCarriesItsCauseWhoseCodeLetsItPassTheFilter() {
        // FREQ=SOMETIMES is not a recurrence frequency, so the rule's build fails during
        // conversion.
        final Document rule = new Document("CalendarEventDefinitionRRSTWeekStartDay", "MO")
                .append("CalendarEventDefinitionRRSTFrequency", "WEEKLY").append("CalendarEventDefinitionRRSTBuiltRule", "FREQ=SOMETIMES");
        // The conversion reports the failure as HOOK_FAILED and keeps the calendaring exception as
        // its cause.
        final NwSysDataUtilsException ex = assertThrows(NwSysDataUtilsException.class,
                () -> NwDataUtils.documentToObject(CalendarEventDefinitionRecurrenceRule.class, rule));
        assertEquals(NwSysDataUtilsException.ErrorCode.HOOK_FAILED, ex.getErrorCode());
        final CalendaringException cause = assertInstanceOf(CalendaringException.class, ex.getCause());
        assertEquals(CalendaringException.ErrorCode.RECURRENCE_BUILD_FAIL, cause.getErrorCode());
        // The cause's code is enough for filterException to swallow the exception.
        assertDoesNotThrow(() -> NwException.filterException(ex, List.of(CalendaringException.ErrorCode.RECURRENCE_BUILD_FAIL)));
        // With no matching code anywhere, the same instance is rethrown.
        assertSame(ex, assertThrows(NwException.class,
                () -> NwException.filterException(ex, List.of(NwSysDataUtilsException.ErrorCode.DESERIALIZATION__MISSING_FIELD))));

        assertTrue(ex.getMessage().startsWith("NDU-00006: "));
        // The outer message ends with " Caused by: " and the cause's full message.
        assertTrue(ex.getMessage().endsWith(" Caused by: " + cause.getMessage()), "displayCausedBy appends the cause");
        // The cause has a cause of its own, so its message also has a "Caused by:" part.
        assertTrue(cause.getMessage().startsWith("CE-203 Caused by: "));
        // Propagated messages are one per line, outermost first; a third line follows the outer
        // and cause messages.
        final String[] lines = ex.getPropagatedMessages().split(System.lineSeparator());
        assertEquals(List.of(ex.getMessage(), cause.getMessage()), List.of(lines).subList(0, 2));
        assertEquals(3, lines.length);
    }

    @Test
    void theMessageListHoldsTheOwnMessageUntilMessagesAreAddedAndNothingOnceCleared() {
        final NwException ex = new CalendaringException(CalendaringException.ErrorCode.NO_TIME_ZONE, "Mars/Olympus");
        final FormattedErrorMessage own = ex.getMessageList(Locale.ENGLISH).get(0);
        // toString gives the severity, the code's name and then the message text, which starts
        // with the numbered code.
        assertEquals("Error NO_TIME_ZONE: CE-101: Mars/Olympus", own.toString());
        assertEquals(MessageSource.SYSTEM_EXCEPTION, own.getMessageSource());
        // Before anything is added, the list holds only the exception's own message.
        assertEquals(1, ex.getMessageList(Locale.ENGLISH).size());

        // Once a message is added, the list's first entry is the added one and no longer the own
        // message.
        ex.addFormattedErrorMessage(CalendaringException.ErrorCode.END_BEFORE_START, "10:00", "09:00");
        // With a severity given, the trailing argument becomes the message text with no numbered
        // prefix.
        ex.addFormattedErrorMessage("Warning", CalendaringException.ErrorCode.DEFAULT_TIME_ZONE, "UTC is used");
        final List<FormattedErrorMessage> messages = ex.getMessageList(Locale.ENGLISH);
        assertEquals("CE-317: 10:00, 09:00", messages.get(0).getErrorMessage());
        // Messages added without a severity count as errors; the one marked Warning does not.
        assertTrue(messages.get(0).isError());
        assertFalse(messages.get(1).isError());
        // getJsonMessages returns an array, so it is wrapped in an object to be parsed into
        // documents.
        final List<Document> json = Document.parse("{\"m\": " + ex.getJsonMessages(Locale.ENGLISH) + "}").getDocumentList("m");
        assertEquals(new Document("ErrorType", "Warning").append("ErrorCode", "DEFAULT_TIME_ZONE").append("ErrorMessage", "UTC is used"),
                json.get(1));

        ex.clearMessageList();
        // After clearing, the own message does not return either.
        assertEquals(List.of(), ex.getMessageList(Locale.ENGLISH));
    }

    @Test
    void aLogicBlockRunTimeExceptionKeepsTheTextOfEachAddedMessage() {
        // The own message is built from an empty argument.
        final NwException ex = new NwAppLBRunTimeException(NwAppLBRunTimeException.ErrorCode.LB_SET_MESSAGE_ERROR, "");
        ex.addFormattedErrorMessage(CalendaringException.ErrorCode.END_BEFORE_START, "10:00", "09:00");
        ex.addFormattedErrorMessage(NwAppLBRunTimeException.ErrorCode.INVALID_TABLE_LABEL_FOR_MUTATION, "Orders");
        // Each added message keeps its own numbered code, even one from a different exception
        // class.
        assertEquals(List.of("CE-317: 10:00, 09:00", "RTE-00501: Orders"),
                ex.getMessageList(Locale.ENGLISH).stream().map(FormattedErrorMessage::getErrorMessage).toList());
    }

    @Test
    void checkExceptionHandsOnCarriedExceptionsAndWrapsOthersWithTheirMessage() {
        final NwException carried = new CalendaringException(CalendaringException.ErrorCode.NO_TIME_ZONE);
        // A runtime wrapper around an NwException yields the wrapped instance itself.
        assertSame(carried, NwException.checkException(new NwRuntimeException(carried)));
        final NwException reporting = NwException.checkException(
                new NwReportingRuntimeException(ReportingErrorCode.UNSUPPORTED_BUCKET_TYPE, "Fixed"));
        assertEquals(ReportingErrorCode.UNSUPPORTED_BUCKET_TYPE, reporting.getErrorCode());
        assertArrayEquals(new String[] {"Fixed"}, reporting.getOriginalArgs());
        assertEquals("RPT-01803: Fixed", reporting.getMessage());

        // Any other throwable gets the DEFAULT code and keeps its message unchanged.
        final NwException plain = NwException.checkException(new IllegalStateException("disk full"));
        assertEquals(NwExceptionErrorCode.DEFAULT, plain.getErrorCode());
        assertEquals("disk full", plain.getMessage());
        assertEquals("no zone", new NwException("no zone").getMessage());
    }

    @Test
    void aDuplicateKeyOfTheDatabaseIsShortenedToItsColumnsAndValues() throws SQLException {
        // Each connection setting falls back to a default when its environment variable is unset.
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://" + env("NW_DB_HOST", "localhost") + ":"
                + env("NW_DB_PORT", "5432") + "/" + env("NW_DB_NAME", "sysaza"), env("NW_DB_USER", "sysaza"), env("NW_DB_PASSWORD", "sysaza"));
                Statement statement = db.createStatement()) {
            // A temporary table disappears when the connection closes, so nothing is left behind.
            statement.execute("CREATE TEMP TABLE dup_probe (nwTenantStripe text, nwId text, PRIMARY KEY (nwTenantStripe, nwId))");
            statement.execute("INSERT INTO dup_probe VALUES ('t1', 'a')");
            // The same key inserted a second time breaks the primary key, which PostgreSQL reports
            // with SQLSTATE 23505.
            final SQLException ex = assertThrows(SQLException.class, () -> statement.execute("INSERT INTO dup_probe VALUES ('t1', 'a')"));
            assertEquals("23505", ex.getSQLState());
            // The driver's message is shortened to the key's columns and values, lower-cased as
            // PostgreSQL folds unquoted names.
            assertEquals("nwtenantstripe, nwid = t1, a", NwExceptionUtils.formatDupKeyMessage(ex.getMessage()));
        }
        // A message that is not a duplicate key keeps only its first line, dropping the Position
        // line.
        assertEquals("ERROR: syntax error", NwExceptionUtils.formatDupKeyMessage("ERROR: syntax error\n  Position: 8"));
    }

    private static String env(String name, String defaultValue) {
        return Objects.requireNonNullElse(System.getenv(name), defaultValue);
    }
}
