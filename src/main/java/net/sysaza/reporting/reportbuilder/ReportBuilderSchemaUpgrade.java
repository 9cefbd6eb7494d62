package net.sysaza.reporting.reportbuilder;

import static net.sysaza.reporting.reportbuilder.ReportBuilderConstants.CONTENT;
import static net.sysaza.reporting.reportbuilder.ReportBuilderConstants.NAME;
import static net.sysaza.reporting.reportbuilder.ReportBuilderConstants.REPORT_JSON_OLD_FILTER_PROPERTY;
import static net.sysaza.reporting.reportbuilder.ReportBuilderConstants.REPORT_JSON_OLD_SORT_PROPERTY;
import static net.sysaza.reporting.reportbuilder.ReportBuilderConstants.REPORT_JSON_QUERY_OBJECT_PROP;
import static net.sysaza.reporting.reportbuilder.ReportBuilderConstants.SUBREPORTS;
import static net.sysaza.reporting.reportbuilder.ReportBuilderSchemaVersion.CURRENT;
import static net.sysaza.reporting.reportbuilder.ReportBuilderSchemaVersion.V1;
import static net.sysaza.reporting.reportbuilder.ReportBuilderSchemaVersion.V2;
import static net.sysaza.reporting.reportbuilder.ReportBuilderSchemaVersion.V3;
import static net.sysaza.reporting.reportbuilder.ReportBuilderSchemaVersion.VERSION_KEY;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.query.NwReportDataShape;
import net.sysaza.reporting.query.NwReportQueryFieldObject;
import net.sysaza.reporting.query.NwReportQueryObject;
import net.sysaza.reporting.query.NwReportQuerySort;
import net.sysaza.utilities.json.JsonSchemaValidator;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ReportBuilderSchemaUpgrade {

    private ReportBuilderSchemaUpgrade() {
        // no instantiation
    }

    /**
     * Each entry upgrades exactly one version, keyed by the source version; CURRENT has no entry,
     * so reaching it ends the chain.
     */
    private static final Map<ReportBuilderSchemaVersion, BiFunction<String, Document, Document>> CONVERTERS = Map.of(
            V1, ReportBuilderSchemaUpgrade::convertV1ToV2, // from v1 to v2
            V2, ReportBuilderSchemaUpgrade::convertV2ToV3); // from v2 to v3
    private static final String PATH_DELIMITER = "/";

    /**
     * Upgrades an old report source to that of the current version. Any json producers should
     * write the latest and greatest - report schema
     *
     * @param reportName a name to associate to the given document (for logging purposes)
     * @param from       the document to upgrade
     * @return the new document against the current schema version
     */
    public static Document upgradeToCurrent(@NonNull String reportName, @NonNull Document from) {
        return upgradeToCurrent(true, true, reportName, from);
    }

    /**
     * Upgraded users should never use this method. It will upgrade the given document by one version. <br/>
     * For example upgrading a v1 doc using this method will result in a v2 doc, not the current version
     *
     * @param reportName a name to associate to the given document (for logging purposes)
     * @param from       the document to upgrade
     * @return the new document against the next schema version
     */
    protected static Document upgradeOneVersion(@NonNull String reportName, @NonNull Document from) {
        return upgradeToCurrent(true, false, reportName, from);
    }

    /**
     * Upgrades the doc source to that of the current version. Any json producers should
     * write the latest and greatest - report schema. <br/>
     * <code>validate</code> only needs to be called on the first attempt to upgrade. Subsequent calls
     * to this method are only to upgrade the already valid json so no need to re-validate.
     *
     * @param firstCall       is this the first upgrade
     * @param keepOnUpgrading tells the upgrader to keep upgrading beyond the new schema (hence the UPgrade in the name :).
     * @param reportName      a name to associate to the given document (for logging purposes)
     * @param from            the document to upgrade
     * @return the new document against the next schema version
     */
    private static Document upgradeToCurrent(boolean firstCall, boolean keepOnUpgrading, @NonNull String reportName, @NonNull Document from) {
        // Only the caller's input is schema-checked, against the schema of its own declared
        // version; converter output is not re-validated.
        if (firstCall) {
            validate(reportName, from);
        } else {
            // With keepOnUpgrading false, the first conversion's result is returned as is, so
            // upgradeOneVersion moves exactly one step.
            if (!keepOnUpgrading) {
                return from;
            }
        }

        Objects.requireNonNull(reportName, "reportName must not be null");
        Objects.requireNonNull(from, "from must not be null");

        // A document without a version key fails here rather than in of(), which would report
        // "invalid version [null]".
        if (!from.containsKey(VERSION_KEY)) {
            throw new ReportBuilderValidationException(ReportBuilderErrorCode.INVALID_REPORT_JSON, "Missing version", reportName);
        }

        ReportBuilderSchemaVersion fromVersion = ReportBuilderSchemaVersion.of(reportName, from);

        if (fromVersion == CURRENT) {
            return from;
        }

        // A known version with no converter that is not CURRENT cannot be upgraded, so it is
        // rejected rather than returned unchanged.
        if (!CONVERTERS.containsKey(fromVersion)) {
            throw new ReportBuilderValidationException(ReportBuilderErrorCode.INVALID_REPORT_JSON, "Unsupported version", reportName);
        }
        // do the upgrading
        return upgradeToCurrent(false, keepOnUpgrading, reportName, CONVERTERS.get(fromVersion).apply(reportName, from));
    }

    private static Document convertV2ToV3(String reportName, Document from) {
        // Round-tripping through JSON gives a separate copy, so the caller's document is not
        // mutated by the put and remove calls below.
        Document newDoc = Document.parse(from.toJson());
        newDoc.put(VERSION_KEY, V3.getVersion());
        // A v2 document must not already carry the query object this conversion builds.
        if (newDoc.containsKey(REPORT_JSON_QUERY_OBJECT_PROP)) {
            throw new ReportBuilderValidationException(ReportBuilderErrorCode.INVALID_REPORT_JSON, "Invalid ", reportName);
        }

        // Fields are required in v2; without them no data shape can be built.
        List<Document> oldStyleFields = newDoc.getDocumentList("fields");

        if (oldStyleFields == null) {
            throw new ReportBuilderValidationException(ReportBuilderErrorCode.INVALID_REPORT_JSON, "Invalid ", reportName);
        }

        String TABLE_JSON_KEY = "table";
        String OLD_DATA_SOURCES_JSON_KEY = "dataSources";

        // A bit of a cheat here to get the master table name, rather than go through all the data sources, dbTypes and config table defaults,
        // simply take the table from the 1st data source and if there no table field specified on a field, use that.
        List<NwReportQueryFieldObject> fields = oldStyleFields.stream()
                .map(doc -> new NwReportQueryFieldObject(doc.getString(NAME), doc.getString(TABLE_JSON_KEY, newDoc.getDocumentList(OLD_DATA_SOURCES_JSON_KEY).get(0).getString(TABLE_JSON_KEY))))
                .collect(Collectors.toCollection(ArrayList::new));

        // The old filter and sort become part of the query object; a null sort list is passed
        // through as null.
        NwReportQueryObject query = new NwReportQueryObject(
                new NwReportDataShape(newDoc.getDocumentList(OLD_DATA_SOURCES_JSON_KEY).get(0).getString(TABLE_JSON_KEY), fields),
                newDoc.getDocument(REPORT_JSON_OLD_FILTER_PROPERTY),
                convertV2SortList(newDoc.getDocumentList(REPORT_JSON_OLD_SORT_PROPERTY))
        );

        newDoc.put(REPORT_JSON_QUERY_OBJECT_PROP, query.toDocument());
        // The old top-level keys are dropped once folded into the query object, so they are not
        // kept alongside it.
        newDoc.remove(OLD_DATA_SOURCES_JSON_KEY);
        newDoc.remove(REPORT_JSON_OLD_FILTER_PROPERTY);
        newDoc.remove(REPORT_JSON_OLD_SORT_PROPERTY);

        return newDoc;
    }

    private static @Nullable List<NwReportQuerySort> convertV2SortList(@Nullable List<Document> sortList) {
        if (sortList == null) {
            return null;
        }

        // The order string must match a QuerySortOrder constant exactly, or valueOf throws
        // IllegalArgumentException.
        return sortList.stream().map(doc -> new NwReportQuerySort(NwReportQuerySort.QuerySortOrder.valueOf(doc.getString("order")), doc.getString("field")))
                .collect(Collectors.toList());
    }

    private static Document convertV1ToV2(String reportName, Document from) {
        Document newDoc = Document.parse(from.toJson());
        newDoc.put(VERSION_KEY, V2.getVersion());
        // An existing subreports list is kept untouched; names are only collected when the key is
        // absent.
        if (!newDoc.containsKey(SUBREPORTS)) {
            // LinkedHashSet drops repeated subreport names while keeping the order they were first
            // found in.
            Set<String> subreportNames = new LinkedHashSet<>();
            visitDocument(newDoc, (doc, path) -> {
                // Only documents reached under a key named content count, e.g. a path ending in
                // "/header/content".
                if (path.endsWith(PATH_DELIMITER + CONTENT) && "subreport".equals(doc.getString("type", ""))) {
                    Optional.ofNullable(doc.getDocument("subreport"))
                            .flatMap(subreport -> Optional.ofNullable(subreport.getString("name")))
                            .ifPresent(subreportNames::add);
                }
            });
            // The subreports key is added only when at least one name was found, so documents
            // without subreports keep no empty list.
            if (!subreportNames.isEmpty()) {
                List<Document> subreportsList = subreportNames.stream()
                        .map(name -> new Document(NAME, name))
                        .collect(Collectors.toList());
                newDoc.put(SUBREPORTS, subreportsList);
            }
        }
        return newDoc;
    }

    /**
     * validates a json report object
     *
     * @param reportName a name to associate to the given document (for logging purposes)
     * @param json       the report document to validate
     */
    private static void validate(String reportName, Document json) {
        List<JsonSchemaValidator.ValidationIssue> issues =
                ReportBuilderSchemaVersion.of(reportName, json).validate(json.toJson());

        if (!issues.isEmpty()) {
            // All issues are joined into one message, e.g. two issues become "issue1, issue2".
            String issuesString = issues.stream().map(Object::toString).collect(Collectors.joining(", "));
            throw new ReportBuilderValidationException(ReportBuilderErrorCode.INVALID_REPORT_JSON, issuesString, reportName);
        }
    }

    /**
     * Recursively visit all Document objects within the provided document. Also recurses into <code>Collection</code> objects
     * to find nested Documents.
     *
     * @param doc     the document to visit
     * @param visitor the visitor
     */
    private static void visitDocument(@NonNull Document doc, @NonNull BiConsumer<Document, String> visitor) {
        visitDocument(doc, visitor, null);
    }

    /**
     * Recursively visit all Document objects within the provided document. Also recurses into <code>Collection</code> objects
     * to find nested Documents.
     *
     * @param doc         the document to visit
     * @param visitor     the visitor
     * @param currentPath the path to the current document
     */
    private static void visitDocument(@NonNull Document doc, @NonNull BiConsumer<Document, String> visitor, @Nullable String currentPath) {
        // The root is visited with an empty path; each child path appends "/" and its key.
        String path = Objects.requireNonNullElse(currentPath, "");
        visitor.accept(doc, path);
        doc.forEach((key, val) -> {
            String nextPath = path + PATH_DELIMITER + key;
            if (val instanceof Document) {
                visitDocument((Document) val, visitor, nextPath);
            } else if (val instanceof Collection) {
                ((Collection<?>) val).forEach((obj) -> {
                    if (obj instanceof Document) {
                        visitDocument((Document) obj, visitor, nextPath);
                    }
                });
            }
        });
    }

}
