/*
 * Builds an NwReportAppLink from its BSON document. When the link names a form, it attaches a
 * ReportInfo to each data mapping saying how the report supplies that value: as a field, a
 * parameter, a system expression or a quoted literal. Field sources are also registered with the
 * shared PreprocessorContext. Parameters, system values and literals are not registered.
 * AppLinkPostProcessor later reads these ReportInfo objects and may append suffixes to their
 * references.
 */
package net.sysaza.reporting.jrxml;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

final class AppLinkPreProcessor implements Function<Document, NwReportAppLink> {

    private final PreprocessorContext context;

    AppLinkPreProcessor(final PreprocessorContext context) {
        // The context is required because field mappings register fields with it; a null context
        // fails here at construction.
        this.context = Objects.requireNonNull(context, "context is required");
    }

    private void createDataMapperReportInfo(NwReportDataMapperObject dataMapperObject) {
        NwReportDataMapperObject.ReportSourceType sourceType =
                NwReportDataMapperObject.ReportSourceType.getSourceType(dataMapperObject);
        String source = dataMapperObject.getFullSource(); // e.g, 'System(myID)' or 'Table$Field'
        String reportInfoTable = null;
        String reportInfoReference;
        switch (sourceType) {
            case FIELD: {
                // Field sources may be qualified by a table, as "Table$Field", after the name is
                // taken out of its parentheses.
                String rawFieldName = getSourceFieldName(dataMapperObject);
                String tableName;
                String fieldName;
                // The limit of 2 splits only at the first '$'. For example, "Orders$Customer$Id"
                // gives table "Orders" and field "Customer$Id".
                String[] tokens = rawFieldName.split("\\$", 2);
                switch (tokens.length) {
                    case 1 : // --> Field
                        tableName = null;
                        fieldName = tokens[0];
                        break;
                    case 2 : // --> Table$Field
                        tableName = tokens[0];
                        fieldName = tokens[1];
                        break;
                    default :
                        tableName = null;
                        fieldName = rawFieldName;
                        break;
                }

                // Check if the field matches "(lookup|identifier)_nwId"
                if (fieldName.endsWith("_nwId")) {
                    // Remove the "_nwId" suffix
                    fieldName = fieldName.substring(0, fieldName.length() - "_nwId".length());
                }
                // The field is registered with its table, or with a null table when the source was
                // unqualified, before the reference is recorded.
                context.addField(fieldName, null, tableName);
                reportInfoTable = tableName;
                reportInfoReference = fieldName;
                break;
                }
            case PARAMETER:
                // Parameters keep just the name from between the parentheses and carry no table.
                reportInfoReference = getSourceFieldName(dataMapperObject);
                break;
            case SYSTEM: {
                // System values are looked up by their full source text. An unmapped value is only
                // traced, and the report info then holds a null reference.
                String reference = JrxmlGenerator.SYSTEM_VALUE_TO_EXPRESSION.get(source);
                if (reference == null) {
                    NwServerLogger.trace(() -> "Unsupported system value [" + source + "] mapping in Applink");
                }
                reportInfoReference = reference; // This may be null here if "reference" is null
                break;
                }
            // UNKNOWN or NEW_LINE or APPLINK
            default: {
                // Any other source becomes a double-quoted string literal. For example, abc
                // becomes "abc".
                reportInfoReference = "\"" + source + "\"";
                break;
                }
        }
        // Attach the report info to the data mapper object
        dataMapperObject.setReportInfo(new NwReportDataMapperObject.ReportInfo(sourceType, reportInfoReference, reportInfoTable));
    }

    /** Extracts the field name from between the parentheses. */
    private static String getSourceFieldName(NwReportDataMapperObject dataMapperObject) {
        String reference = dataMapperObject.getFullSource();
        // The last '(' and last ')' are used. For example, "Field(Orders$Total)" yields
        // "Orders$Total". With no '(' or with empty parentheses such as "X()", the whole source is
        // returned unchanged.
        int startIndex = reference.lastIndexOf('(') + 1;
        int endIndex = reference.lastIndexOf(')');
        if (startIndex > 0 && startIndex < endIndex && endIndex < reference.length()) {
            return reference.substring(startIndex, endIndex);
        }
        return reference;
    }

    @Override
    public NwReportAppLink apply(Document appLinkDoc) {
        NwReportAppLink appLink = NwReportAppLink.fromDocument(appLinkDoc);
        String form = appLink.getForm();
        // Links without a form, or without data mappings, are returned with no report info
        // attached.
        if (form != null) {
            List<NwReportDataMapperObject> dataMapperObjects = appLink.getDataMappings();
            if (dataMapperObjects != null) {
                dataMapperObjects.forEach(this::createDataMapperReportInfo);
            }
        }
        return appLink;
    }
}
