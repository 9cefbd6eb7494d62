package net.sysaza.dataaccess.archiving;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

/**
 * This class stores the archive result for a single table archive config
 *
 */
public class TableArchiveResults extends ArchiveResults {
    private String table;
    private List<ArchiveErrorObject> errors;
    /**
     * Caps only the stored error details; the failure count keeps rising past it.
     */
    private static final int ERROR_LIST_SIZE = 100;

    protected TableArchiveResults(String table) {
        this.table = table;
        this.errors = new ArrayList<ArchiveErrorObject>();
    }

    /**
     * This method appends the error object consisting of the exception as well
     * the nwId (if exists).<br>
     * Note that the maximum error size is 100 and further errors will not be
     * stored.
     *
     * @param ex
     *            the exception which occurred while running archiver in a
     *            particular table
     * @param nwId
     *            the nwid of record in this table which had a problem. It can
     *            be null if the record could not be read.
     */
    protected void addToFailure(NwException ex, String nwId) {
        // Increments the inherited counter directly and then updates the total, keeping success
        // plus failure equal to total.
        failure++;
        if (errors.size() < ERROR_LIST_SIZE) {
            errors.add(new ArchiveErrorObject(ex, nwId));
        }
        // The total rises even when the error detail is dropped after the cap.
        super.addToTotal();
    }

    /**
     * Appends the super toString, followed by the stored errors of each record
     * with its nwId.
     */
    @Override
    public String toString() {
        String result = "";
        StringBuilder errorString = new StringBuilder();
        for (ArchiveErrorObject errorObject : this.errors) {
            errorString.append(errorObject.toString());
        }
        result += super.toString(this.table) + "\n";
        // The "Errors" section is left out entirely when no error was stored.
        if (!StringUtils.isEmpty(errorString)) {
            result += "Errors : \n" + errorString;
        }
        return result;
    }

    /**
     * This class stores an exception object along with the nwid which had the
     * exception.
     *
     */
    private static class ArchiveErrorObject {
        private NwException ex;
        private String nwId;

        public ArchiveErrorObject(NwException ex, String nwId) {
            this.ex = ex;
            this.nwId = nwId;
        }

        @Override
        public String toString() {
            // The nwId prints as "null" when the record could not be read.
            return "nwId : " + nwId + "\nError : " + ex.getMessage() + "\n";
        }
    }
}
