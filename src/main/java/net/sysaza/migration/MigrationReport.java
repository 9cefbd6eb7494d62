/*
 * Accumulates the outcome of a migration run in mutable counters and string lists, then turns them
 * into one BSON Document. Callers feed it through the increment and add methods while copying, and
 * reportOnMigration is the per-record path: it labels each record as added or replaced, flags
 * family mismatches, stamps a transfer line and counts a success. buildReport reads the run
 * settings from a MigrationContext, builds the summary line from the counters as they stand at
 * that moment, stores that line in summaryMessage, and places the lists and any named sections
 * into the result, so recording must finish before it is called. Static helpers format pre-run
 * summaries, timestamps and nested error documents.
 */
package net.sysaza.migration;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.dataaccess.exceptions.NwSysMigrationRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class MigrationReport {

  /**
   * Tables that are not reported on during a migration.
   */
  public static final Set<String> REPORT_BLACKLIST = Set.of(
      "Translations"
  );

  /**
   * Stays null until buildReport or setSummaryMessage assigns it; each buildReport call overwrites
   * any value set earlier.
   */
  private String summaryMessage;

  void setSummaryMessage(String incomingSummaryMessage) {
    summaryMessage = incomingSummaryMessage;
  }

  String getSummaryMessage() {
    return summaryMessage;
  }

  /**
   * Counts tables, unlike successCopies, which counts records; it is shown as "Tables:" in the
   * post-run summary and may be reset through the setter.
   */
  private int tablesSuccessfullyCopied = 0;

  void incrementTablesSuccessfullyCopied(int quantity) {
    tablesSuccessfullyCopied += quantity;
  }

  void setTablesSuccessfullyCopied(int newValue) {
    tablesSuccessfullyCopied = newValue;
  }

  /**
   * Raised by one for each reportOnMigration call whose table is not in REPORT_BLACKLIST, and
   * shown as "Successful:" in the summary.
   */
  private int successCopies = 0;

  void incrementSuccessCopies(int quantity) {
    successCopies += quantity;
  }

  /**
   * Appears in the summary only when above zero; it does not affect hasFailures, which looks only
   * at rejectedList.
   */
  private int failedCopies = 0;

  void incrementFailedCopies(int quantity) {
    failedCopies += quantity;
  }

  /**
   * Like failedCopies, this is added to the summary only when above zero.
   */
  private int skippedCopies = 0;

  void incrementSkippedCopies(int quantity) {
    skippedCopies += quantity;
  }

  /**
   * Not part of the built report; it is only read back through getProgressCnt.
   */
  private int progressCnt = 0;

  void incrementProgressCnt(int quantity) {
    progressCnt += quantity;
  }

  void setProgressCnt(int newValue) {
    progressCnt = newValue;
  }

  int getProgressCnt() {
    return progressCnt;
  }

  private final List<String> warnings = new ArrayList<>();

  void addWarning(Supplier<String> warning) {
    // The supplier is called at once, so the text is fixed when the warning is added, not when the
    // report is built.
    warnings.add(warning.get());
  }

  private final List<String> mismatchList = new ArrayList<>();

  void addMismatch(Supplier<String> message) {
    mismatchList.add(message.get());
  }

  private final List<String> skippedList = new ArrayList<>();

  void addSkipped(Supplier<String> message) {
    skippedList.add(message.get());
  }

  private final List<String> rejectedList = new ArrayList<>();

  /**
   * Adds a message to the rejected list.
   */
  void addRejected(Supplier<String> message) {
    // Evaluated immediately, like the other supplier-taking adders; a non-empty rejected list is
    // what makes hasFailures return true.
    rejectedList.add(message.get());
  }

  void addRejected(List<String> rejectedList) {

    // The parameter shadows the field, so this. picks the field; every element of the given list
    // is appended in order.
    this.rejectedList.addAll(rejectedList);

  }

  public boolean hasFailures() {
    // True as soon as one rejected message exists, whatever the counters hold; CollectionUtils
    // makes the check null-safe.
    return CollectionUtils.isNotEmpty(rejectedList);
  }

  private final List<String> tablesCopiedList = new ArrayList<>();

  void addTableCopied(Supplier<String> message) {
    tablesCopiedList.add(message.get());
  }

  private final List<String> messages = new ArrayList<>();

  void addMessage(Supplier<String> message) {
    messages.add(message.get());
  }

  private final List<String> createdTablesMsgs = new ArrayList<>();

  void addCreatedTableMessages(List<String> createdTablesMsgs) {
    this.createdTablesMsgs.addAll(createdTablesMsgs);
  }

  void addCreatedTableMessage(Supplier<String> message) {
    createdTablesMsgs.add(message.get());
  }

  private final Document sections = new Document();

  void addSection(String name, Document detl) {

    // A second call with the same name replaces the earlier section; sections are merged last in
    // buildReport, so a name equal to a standard key such as "Summary" overrides that key.
    sections.put(name, detl);

  }

  /**
   * Prefixes the text with the current UTC time, padded to a fixed width.
   */
  static String timeStamp(String text) {

    // The time text varies in length because ISO_LOCAL_DATE_TIME drops a zero fraction and
    // trailing zero digits, so left-padding to 24 characters keeps the message text aligned across
    // lines; truncating to milliseconds limits the fraction to three digits.
    return String.format("%-24s",
        LocalDateTime.now(ZoneOffset.UTC)
            .truncatedTo(ChronoUnit.MILLIS)
            .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
        + " " + text;

  }

  static String toSelfMessageSkipTable(NwContext fromCtx, String table) {

    // Reads the database name, core schema, tenant and lifecycle from the source context alone;
    // fromCtx, its zone data and its database details must be non-null.
    return String.format("Skipping all data copies for table %s since the "
            + "table in both the source and target zones are "
            + "in the same database [%s] schema [%s], tenant [%s], "
            + "and or lifecycle [%s]."
        , table
        , fromCtx.getZoneData().getDbDetls().getDbName()
        , fromCtx.getZoneData().getDbDetls().getCoreSchema()
        , fromCtx.getTenant()
        , fromCtx.getLifecycle());

  }

  /**
   * Checked only by the two-argument addTransfer; tables listed here get no transfer line.
   */
  private static final Set<String> tablesToNotReportTransfersOn = Set.of(
      "Translations"
  );

  private final List<String> transferList = new ArrayList<>();

  void addTransfer(@NonNull String transferMessage) {
    // Stamped when added, so the transfer list keeps arrival time and order.
    transferList.add(timeStamp(transferMessage));
  }

  void addTransfer(@NonNull String table, @NonNull String transferMessage) {
    // A filtered table is dropped without counting or error.
    if (tablesToNotReportTransfersOn.contains(table)) {
      return; // silently
    }
    addTransfer(transferMessage);
  }

  @NonNull
  List<String> getTransferList() {
    return transferList;
  }

  private final List<String> tableRefreshes = new ArrayList<>();

  void addTableRefresh(@NonNull String message) {
    tableRefreshes.add(message);
  }

  void reportOnMigration(String table, String detailData,
      Document doc, Document copyEntry, long deleted, String existingNwId,
      Set<String> familyFilter) {

    // Blacklisted tables return before anything is recorded, so they add neither a transfer line,
    // a mismatch nor a success count.
    if (REPORT_BLACKLIST.contains(table)) {
      return;
    }

    // Added only when nothing was deleted and no existing id was given: deleted 0 with a null or
    // empty existingNwId gives "Added: ", while deleted 2, or deleted 0 with a non-empty
    // existingNwId, gives "Replaced: ".
    if (deleted <= 0L && !StringUtils.isNotEmpty(existingNwId)) {
      detailData = "Added: " + detailData;
    } else {
      detailData = "Replaced: " + detailData;
    }

    if (copyEntry != null) {
      String dependentTrigger = copyEntry.getString("Trigger");
      if (StringUtils.isNotEmpty(dependentTrigger)) {
        // The trigger is appended only when non-empty; for the transfer report key, the mere
        // presence of the key decides.
        detailData += ", " + copyEntry.getString("Trigger");
      }
      if (copyEntry.containsKey("TenantCoreTransferReport")) {
        detailData += ", " + copyEntry.getString("TenantCoreTransferReport");
      }
    }

    // detailData was reassigned above, so this effectively final copy is what the lambda below can
    // capture.
    String finalMessage = detailData;

    // A missing SystemGroup reads as empty, and an empty family never counts as a mismatch.
    String family = doc.getString("SystemGroup", "");

    // familyFilter must be non-null whenever the record has a family; a mismatch is only reported,
    // and the record is still listed and counted as a success.
    if (!StringUtils.isEmpty(family) && !familyFilter.contains(family)) {
      addMismatch(() -> finalMessage + " FAMILY MISMATCH: " + doc.getString(
          "SystemGroup"));
    }

    // Goes through the table-filtered overload, so the per-table transfer filter applies on top of
    // REPORT_BLACKLIST.
    addTransfer(table, finalMessage);

    incrementSuccessCopies(1);

  }

  Document buildReport(MigrationContext migrationContext) {
    // Keys are inserted in this order; ChangesSince, MismatchList and the enforce flag appear only
    // when they apply, and named sections are merged last.
    Document results = new Document();

    results.put("Warnings", warnings);

    if (migrationContext.getDateLast() != null) {
      results.put("ChangesSince",
          migrationContext.getDateLast().toString());
    }

    if (migrationContext.isVerifyTenant()) {
      results.put("Mode", "Verify Tenant "
          + migrationContext.getTargetTenant());
    } else {
      results.put("Mode", "Migration");
    }

    results.put("AllObjects", migrationContext.isAllObjects());

    results.put("FamilyFilter", migrationContext.getFamilyFilterList());

    results.put("DraftMode", migrationContext.getCopyDraftMode());

    results.put("ProcessDependencies",
        migrationContext.isProcessDependencies());

    results.put("OnlyDependentDataItems", migrationContext.isDepDataItems());

    results.put("PatchCreate", migrationContext.isPatchCreate());

    results.put("PatchApply", migrationContext.isPatchMode());

    results.put("CreateTables", migrationContext.getCreateTables());

    results.put("IgnoreLocks", migrationContext.getIgnoreLocks());

    results.put("Zones",
        "From: "
            + migrationContext.getFromZone()
            + " To: "
            + migrationContext.getToZone());

    results.put("Lifecycles",
        "From: "
            + migrationContext.getFromLifecycle()
            + " To: "
            + migrationContext.getToLifecycle());

    results.put("Tenant",
        "From: "
            + migrationContext.getSourceTenant()
            + " To: "
            + migrationContext.getTargetTenant());

    if (!mismatchList.isEmpty()) {
      results.put("MismatchList", mismatchList);
    }

    if (migrationContext.isEnforceFamilyFilter()) {
      results.put(
          "Enforce Family Filter Restrictions for Data items",
          true);
    }

    String message = getPostMigrationSummaryMessage(migrationContext);

    // After building, getSummaryMessage returns the same text as the "Summary" key.
    summaryMessage = message;

    results.put("Messages", messages);

    results.put("CreatedTables", createdTablesMsgs);

    results.put("Summary", message);

    results.put("Name",
        migrationContext.getMigrationName());

    results.put("FailedList",
        rejectedList);

    results.put("SkippedList",
        skippedList);

    results.put("Transferred",
        getTransferList());

    results.put("CopiedList",
        tablesCopiedList);

    results.put("TableRefreshes",
        tableRefreshes);

    if (!sections.isEmpty()) {
      // putAll replaces any standard key with the same name.
      results.putAll(sections);
    }

    return results;
  }

  public static @NonNull String getPreMigrationSummaryMessage(
      @NonNull MigrationContext migrationContext) {
    // For example, draft mode with zones A and B yields "Draft! From Zone: A To Zone: B"; without
    // draft mode the prefix is empty.
    String draftModeString = migrationContext.getCopyDraftMode() ? "Draft! "
        : "";
    return String.format("%1$sFrom Zone: %2$s To Zone: %3$s",
        draftModeString,
        migrationContext.getFromZone(),
        migrationContext.getToZone());
  }

  public static @NonNull String getPreMigrationSummaryMessage(
      @NonNull Document migrationUtilityRecord) {
    MigrationContext migrationConfig;
    try {
      // A parse failure surfaces as the unchecked NwSysMigrationRuntimeException wrapping the
      // original NwException.
      migrationConfig = MigrationContext.fromDoc(migrationUtilityRecord);
    } catch (NwException ex) {
      throw new NwSysMigrationRuntimeException(ex, true);
    }
    return getPreMigrationSummaryMessage(migrationConfig);
  }

  private @NonNull String getPostMigrationSummaryMessage(
      @NonNull MigrationContext migrationContext) {
    // Builds on the pre-run text: with zones A and B, 5 records and 2 tables this gives "From
    // Zone: A To Zone: B Successful: 5 Tables: 2", and one failure then appends " Failed: 1".
    String postMigrationSummaryMessage = String.format(
        "%1$s Successful: %2$s Tables: %3$s",
        getPreMigrationSummaryMessage(migrationContext),
        successCopies,
        tablesSuccessfullyCopied);

    if (failedCopies > 0) {
      postMigrationSummaryMessage += " Failed: " + failedCopies;
    }

    if (skippedCopies > 0) {
      postMigrationSummaryMessage += " Skipped: " + skippedCopies;
    }
    return postMigrationSummaryMessage;
  }

  /**
   * Builds a document describing the exception and its causes.
   */
  public static Document buildErrorDoc(Throwable ex, Locale locale,
      boolean stack) {
    // Recurses down the cause chain, and nested calls pass stack as false, so only the outermost
    // document can carry a stack trace. An NwException contributes its error code and
    // locale-translated message; any other throwable contributes only getMessage, which may be
    // null.
    Document errorDoc = new Document();

    if (ex instanceof NwException nwEx) {
      errorDoc
          .append("Code", nwEx.getErrorCode().toString())
          .append("Message",
              nwEx.getTranslatedMessage(locale));

    } else {
      errorDoc.append("Message", ex.getMessage());
    }

    if (ex.getCause() != null) {
      errorDoc.append("Caused By",
          buildErrorDoc(ex.getCause(), locale, false));
    }

    if (stack) {
      errorDoc.put("Stack Trace", NwExceptionUtils.prettyStackTrace(ex));
    }

    return errorDoc;
  }
}
