/*
 * Collects the outcome of a zone update run through add and set calls: refreshed and cleared
 * tables, submitted migration, tenant and auto jobs, errors, and a completion status. buildReport
 * turns this state into one BSON Document, and buildFinalProgress turns it into a one-line
 * summary. Callers may fill it in any order. Nothing is ever reset, so each build reflects
 * everything added up to that point.
 */
package net.sysaza.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.bson.Document;

public class ZoneUpdateReport {

    //Table Refresh
    private final List<String> tablesRefreshed = new ArrayList<>();

    public void addTableRefreshMessage(String message) {
        tablesRefreshed.add(message);
    }

    /**
     * Set separately from the tablesRefreshed messages, so the reported total need not match the
     * number of messages added.
     */
    private int totalTablesRefreshed = 0;

    public void setTotalTablesRefreshed(int refreshed) {
        totalTablesRefreshed = refreshed;
    }

    /**
     * Holds the caller's list reference and stays null until set; buildReport treats null and
     * empty alike and omits the section.
     */
    private List<String> tablesCleared;

    public void setTablesCleared(List<String> tablesCleared) {
        this.tablesCleared = tablesCleared;
    }

    //Migration Jobs
    private final List<String> migrationJobs = new ArrayList<>();

    public void addMigrationJob(String message) {
        migrationJobs.add(message);
    }

    private final List<String> autoJobs = new ArrayList<>();

    public void addAutoJob(String message) {
        autoJobs.add(message);
    }

    private final List<Document> tenantJobs = new ArrayList<>();

    public void addTenantJob(Document message) {
        tenantJobs.add(message);
    }

    //Final Progress
    private String completionStatus = "Uninitialized";

    public void setCompletionStatus(String completionStatus) {
        this.completionStatus = completionStatus;
    }

    /**
     * For example, status "Done" with 12 tables refreshed gives "Done Refreshed 12". A total of
     * zero or less leaves the status alone, and before setCompletionStatus is called the status
     * reads "Uninitialized".
     */
    public String buildFinalProgress() {
        String message = completionStatus;
        if (totalTablesRefreshed > 0) {
            message = message + " Refreshed " + totalTablesRefreshed;
        }
        return message;
    }

    //Errors
    private final List<Document> errors = new ArrayList<>();

    public void addError(Exception ex, Locale locale) {
        // Stores the Document that MigrationReport.buildErrorDoc builds, so errors sit in the
        // report already shaped.
        errors.add(MigrationReport.buildErrorDoc(ex, locale, false));
    }

    public Document buildReport() {
        Document report = new Document();

        //Table Refresh
        if (CollectionUtils.isNotEmpty(tablesRefreshed)) {
            // Added only when at least one message exists, so a nonzero total with no messages is
            // not reported; Total is the set value, not the list size.
            report.put("Tables Refresh", new Document()
                    .append("Total", totalTablesRefreshed)
                    .append("Tables", tablesRefreshed));
        }

        // Here Total is taken from the list size itself.
        if (CollectionUtils.isNotEmpty(tablesCleared)) {
            report.put("Tables Cleared", new Document()
                    .append("Total", tablesCleared.size())
                    .append("Tables", tablesCleared));
        }

        // Submitted Jobs and Errors are always present, even when their lists are empty.
        report.put("Submitted Jobs", new Document()
                .append("Migrations", migrationJobs)
                .append("Tenant Jobs", tenantJobs)
                .append("Auto Jobs", autoJobs));

        report.put("Errors", errors);

        return report;
    }
}
