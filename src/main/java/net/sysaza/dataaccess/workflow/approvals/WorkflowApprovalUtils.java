/*
 * Builds the text shown in workflow worklist notifications. parseNotificationString loads the
 * transaction record and first replaces {-...-} markers with an HTML link to a PDF report. It then
 * replaces {*field*} markers with values from that record, chosen by the field's data dictionary
 * type: a formatted currency, name or address object, a field read from a referenced table, a
 * lookup display value, or the raw value. Empty content falls back to a localized generic message.
 * Separately, a username can be read from the auth user table by record id across all tenants.
 */
package net.sysaza.dataaccess.workflow.approvals;

import java.time.Instant;

import net.sysaza.authorization.UserHandler;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.externallinks.ExternalLink;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.dataaccess.workflow.WorkflowRuntimeException;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.reporting.ReportExternalLinkParams;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WorkflowApprovalUtils
{

    /**
     * Expiration of report links: two 31-day months
     */
    private static final long TWO_MONTHS_IN_MILLIS = 31 * 24 * 60 * 60 * 1000L * 2;

    /**
     * Private so the class is used only through its static methods.
     */
    private WorkflowApprovalUtils()
    {
    }

    /**
     * Returns UserName for User
     *
     * @param nwCtx           context
     * @param userId          User record id
     * @return UserName of the user, or null if no user was found
     * @throws NwException Errors querying the user table
     */
    public static String getUsernameFromIdIgnoringTenant(final NwContext nwCtx, final String userId) throws NwException
    {
        Document filterCriteria = new Document();
        filterCriteria.put("nwId", userId);

        // Reads from the CLOUDAUTH database with tenancy skipped, so a user in any tenant is
        // found, and at most one row is fetched.
        try (
                final NwDbConnection authConnect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
                final NwDbQueryResultSet resultSet =
                        new NwDbQueryStatementLowLevelBuilder(nwCtx, UserHandler.getTableEntry())
                                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                                .setFieldTypeMap(UserHandler.getFieldTypeMap())
                                .setSkipTenancy(true)
                                .setFilterCriteria(filterCriteria)
                                .build()
                                .execute(authConnect)
        )
        {
            // When no user has that nwId, control falls through to return null.
            if (resultSet.hasNext())
            {
                Document userDoc = resultSet.next();
                return userDoc.getString("UserName");
            }
        }
        return null;
    }

    /**
     * Checks for magic keywords and parses most approval blocks
     *
     * @param approvalContent Notification text for the worklist
     * @param workflowTable   Workflow table name
     * @param transactionNwId Associated record id
     * @param reportExecutionId Optional report execution id used for report link notifications
     * @return formatted text
     * @throws NwException WorkflowNwException
     */
    public static String parseNotificationString(
            final NwContext nwCtx,
            final BdmProcessor bdm,
            String approvalContent,
            final String workflowTable,
            final String transactionNwId,
            @Nullable final String reportExecutionId
    ) throws NwException
    {
        if (!StringUtils.isEmpty(approvalContent))
        {

            // The record is loaded whenever content is present, even if it holds no markers, and
            // an empty result aborts with an exception.
            final Document currentRecord = WorkflowUtilities.getCurrentTransactionRecord(nwCtx, workflowTable, transactionNwId);
            if (currentRecord.isEmpty())
            {
                throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCodeRuntime.NO_TRANSACTION_RECORD, workflowTable, transactionNwId);
            }
            // Runs before the data-item pass, so any {* inside the inserted link text is scanned
            // by that pass too.
            if (approvalContent.contains("{-ReportLink-}"))
            {
                approvalContent = processReportLink(nwCtx, reportExecutionId, approvalContent);
            }
            if (approvalContent.contains("{*"))
            {
                approvalContent = processDataItem(nwCtx, bdm, currentRecord, approvalContent);
            }
        }
        else
        {
            // With a table name, the generic message receives it as its single argument; without
            // one, a variant with no argument is used.
            if (workflowTable != null)
            {
                approvalContent = NwMessageUtils.getLocalizedMessage(
                        nwCtx.getLocale(),
                        "workflowapprovalnotifications",
                        "GENERIC_MESSAGE",
                        new String[]{workflowTable});
            }
            else
            {
                approvalContent = NwMessageUtils.getLocalizedMessage(
                        nwCtx.getLocale(),
                        "workflowapprovalnotifications",
                        "GENERIC_MESSAGE_NO_TABLE");
            }
        }
        return approvalContent;
    }

    private static String processDataItem(NwContext nwCtx, final BdmProcessor bdm, final Document currentRecord, String approvalContent)
            throws WorkflowNwException
    {
        // Replaces the next {*...*} each pass and resumes after the inserted text, so inserted text
        // that itself holds {* is not processed again.
        int searchFrom = 0;
        while (true)
        {
            // Searching from searchFrom rather than zero is what skips text already inserted by
            // earlier passes.
            final int startIndex = approvalContent.indexOf("{*", searchFrom);
            if (startIndex < 0)
            {
                break;
            }
            // The end search starts after the opening pair, so in "{*}" the star of the opening is
            // not taken as the close.
            final int endIndex = approvalContent.indexOf("*}", startIndex + 2);
            if (endIndex < 0)
            {
                // An unterminated marker aborts the whole notification rather than leaving the
                // text partly replaced.
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.MISSING_STAR_BRACKET);
            }
            final String field = approvalContent.substring(startIndex + 2, endIndex);

            // The dictionary key is the part before the first underscore:
            // "CustomerShippingAddress_AddressFull" looks up "CustomerShippingAddress", while
            // "Amount" looks up "Amount".
            final DataDictBuilder ddItem = bdm.getDictItems().get(field.split("_")[0]);

            // Stays "-" when no branch finds a value, for example a field missing from both the
            // dictionary and the record.
            String replacementText = "-";
            // complex or currency type dataitem
            if ((ddItem != null)
                    && currentRecord.get(field) != null
                    && StringUtils.equalsAny(ddItem.getType(), "Currency", "Name", "Address"))
            {
                // The full field name, underscores included, is read from the record, and the
                // object is formatted by its dictionary type.
                replacementText = parseObject(currentRecord.get(field), ddItem.getType());
            }
            // A data item of type "Schema Lookup" with an underscore
            // notation, e.g. {*CustomerShippingAddress_AddressFull*}
            else if (ddItem != null
                    && StringUtils.equals(ddItem.getType(), "Schema Lookup")
                    && field.contains("_"))
            {
                final String tableToQuery = ddItem.getBdmReference();
                replacementText = parseTableLookup(nwCtx, currentRecord, tableToQuery, field, bdm.getBdmType());
            }
            // simple lookup data item
            else if ((ddItem != null) && ddItem.getHasLookup())
            {
                // Lookup fields show the display value for the stored code instead of the code
                // itself.
                replacementText = parseLookup(nwCtx, currentRecord, field, ddItem);
            }
            // simple field data item
            // NOTE that some of the field struct subfields are not complex type fields (i.e. no dictionary entry).
            // They are flat dataitems with the path delimiter, e.g. KeywordCode_KeywordName. If it fails validation, that's ok.
            else
            {
                if (currentRecord.get(field) != null)
                {
                    replacementText = currentRecord.get(field).toString();
                }
            }
            // Example: "A {*X*} B" with X = 42 gives startIndex 2 and endIndex 4, so the text
            // becomes "A 42 B" and the next search starts at index 4.
            approvalContent = approvalContent.substring(0, startIndex) + replacementText + approvalContent.substring((endIndex) + 2, approvalContent.length());
            searchFrom = startIndex + replacementText.length();
        }
        return approvalContent;
    }

    private static String processReportLink(final NwContext nwCtx, final String reportExecutionId, String approvalContent) throws NwException
    {
        // Requests the report as a PDF through the link parameters.
        final String DESIRED_REPORT_FILETYPE = "pdf";

        final ReportExternalLinkParams linkParams = new ReportExternalLinkParams(DESIRED_REPORT_FILETYPE);

        // The link expires 5,356,800,000 ms (62 days) from now; the long literal keeps
        // 31*24*60*60*1000 from overflowing int.
        final String externalLink = new ExternalLink.ExternalLinkBuilder()
                .setResourceId(reportExecutionId)
                .setExpirationTime(Instant.now().toEpochMilli() + TWO_MONTHS_IN_MILLIS)
                .setResourceTable("ReportExecutions")
                .setParameters(NwDataUtils.objectToDocument(linkParams))
                .build()
                .generateExternalLink(nwCtx);

        // The anchor text is the report execution's notification summary.
        final String linkText = ReportExecution.getReportExecutionById(reportExecutionId, nwCtx).getNotificationSummary();

        final String replacementText = "<a href=\"" + externalLink + "\">" + linkText + "</a>";
        while (true)
        {
            // Each pass restarts at index zero because the found marker is removed; every {-...-}
            // marker, whatever its name, gets the same anchor.
            final int startIndex = approvalContent.indexOf("{-", 0);
            if (startIndex < 0)
            {
                break;
            }
            final int endIndex = approvalContent.indexOf("-}", startIndex + 2);
            if (endIndex < 0)
            {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.MISSING_DASH_BRACKET);
            }
            approvalContent = approvalContent.substring(0, startIndex) + replacementText + approvalContent.substring(endIndex + 2);
        }
        return approvalContent;
    }

    /**
     * Values that are not embedded documents, and types other than the three handled ones, yield
     * "-".
     */
    private static String parseObject(
            final Object field,
            final String type
    )
    {
        String replacementText = "-";
        if (!(field instanceof Document))
        {
            return replacementText;
        }
        if (StringUtils.equals(type, "Currency"))
        {
            return parseCurrency((Document) field);
        }
        else if (StringUtils.equals(type, "Name"))
        {
            return parseName((Document) field);
        }
        else if (StringUtils.equals(type, "Address"))
        {
            return parseAddress((Document) field);
        }
        return replacementText;
    }

    /**
     * Replaces dataitem lookups, e.g. CustomerNwId = 10123 -> CustomerNwId = CUST123 using Lookup algorithm
     * @param nwCtx            NwCtx
     * @param currentRecord    Record that needs modifying
     * @param field            Name of the field that needs replacement
     * @param ddItem           Dictionary item of the field
     */
    private static String parseLookup(
            final NwContext nwCtx,
            final Document currentRecord,
            final String field,
            final DataDictBuilder ddItem
    )
    {
        // The raw value is the fallback, or an empty string when the field is null.
        StringBuilder replacementText = currentRecord.get(field) != null ? new StringBuilder(currentRecord.get(field).toString()) : new StringBuilder();
        try
        {
            final String lookup = ddItem.getLookup();
            final String lookupValue = LookupProcessor.getLookupDisplay(nwCtx, lookup, currentRecord.getString(field));
            // When the lookup has no display value, the raw value is kept.
            if (lookupValue != null)
            {
                replacementText.replace(0, replacementText.length(), lookupValue);
            }

            return replacementText.toString();
        }
        catch (NwException ex)
        {
            // Lookup errors are logged only, and the raw value is still returned so the
            // notification is still built.
            NwServerLogger.error("Text replacement failed with the following exception:" + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
        }
        return replacementText.toString();
    }

    /**
     * Resolves a schema lookup data item by reading the field from the referenced record
     * @param nwCtx            NwCtx
     * @param currentRecord    Record holding the lookup reference
     * @param field            md path to item reference
     */
    private static String parseTableLookup(
            final NwContext nwCtx,
            final Document currentRecord,
            final String tableName,
            final String field,
            final BdmType bdmType)
    {
        // The current record's own nwId is the fallback text when the referenced row cannot be
        // read.
        StringBuilder replacementText = new StringBuilder(currentRecord.getString("nwId"));
        // The first part names the field in this record that holds the referenced nwId, and the
        // second part names the field to read from the referenced row.
        final String[] fieldArr = field.split("_");
        final Document filterCriteria = new Document();
        if (currentRecord.containsKey(fieldArr[0]))
        {
            filterCriteria.put("nwId", currentRecord.get(fieldArr[0]).toString());
        }
        else
        {
            // A missing reference field yields a fixed message in the text instead of an error.
            replacementText.replace(0, replacementText.length(), "Field does not exist in record. Please check Approval setup.");
            return replacementText.toString();
        }

        try (
                final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdmType, nwCtx.getZoneData());
                NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, tableName)
                        .setFilterCriteria(filterCriteria)
                        .setStreamMode(true)
                        .build()
                        .execute(conn)
        )
        {
            // No referenced row means the nwId fallback is shown.
            if (!result.hasNext())
            {
                return replacementText.toString();
            }

            final Document rowData = result.next();

            if (fieldArr.length > 1 && fieldArr[1] != null)
            {
                // An embedded document is formatted using its type from the referenced table's
                // dictionary.
                if (rowData.get(fieldArr[1]) instanceof Document)
                {
                    final BdmProcessor tempBdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
                    final DataDictBuilder ddTemp = tempBdm.getDictItems().get(fieldArr[1]);
                    return parseObject(rowData.getDocument(fieldArr[1]), ddTemp.getType());
                }
                else if (!StringUtils.equals(rowData.get(fieldArr[1]) + "", null))
                {
                    // A non-null value, converted to a string, replaces the fallback.
                    if (rowData.get(fieldArr[1]) != null)
                    {
                        replacementText.replace(0, replacementText.length(), rowData.get(fieldArr[1]) + "");
                    }
                }
            }
        }
        catch (NwException ex)
        {
            // Query errors are logged, and the fallback text is returned.
            NwServerLogger.error("Text replacement failed with the following exception:" + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
        }
        return replacementText.toString();
    }

    /**
     * Returns parsed field with currency code at the end
     * @param field            Currency field document
     * @return parsed field with currency code
     */
    private static String parseCurrency(final Document field)
    {
        // "-" is returned unless code, decimals and value are all present with the expected types;
        // an integer value stores the amount in minor units.
        StringBuilder replacementText = new StringBuilder("-");

        if (field.get("CurrencyCode") == null
                || !(field.get("CurrencyCode") instanceof String)
                || field.get("CurrencyDecimals") == null
                || !(field.get("CurrencyDecimals") instanceof Integer)
                || field.get("CurrencyValue") == null
                || !(field.get("CurrencyValue") instanceof Integer))
        {
            return replacementText.toString();
        }

        // When the value has no more digits than the decimal places, it is left-padded; for
        // example, value 5 with 3 decimals gives "0." plus two zeros plus "5", which is "0.005".
        if (field.getInteger("CurrencyValue").toString().length() <= field.getInteger("CurrencyDecimals"))
        {
            replacementText = new StringBuilder("0.");
            final int amountOfZeros = field.getInteger("CurrencyDecimals") - field.getInteger("CurrencyValue").toString().length();

            for (int i = 0; i < amountOfZeros; i++)
            {
                replacementText.append("0");
            }

            replacementText.append(field.getInteger("CurrencyValue").toString());
        }
        else
        {
            // Otherwise the decimal point is placed before the last decimal-count digits; for
            // example, 12345 with 2 decimals gives "123" + "." + "45", then " EUR" when the code
            // is EUR.
            replacementText = new StringBuilder(field.getInteger("CurrencyValue")
                    .toString().substring(0, field.getInteger("CurrencyValue").toString().length() - field.getInteger("CurrencyDecimals")));
            replacementText.append(".").append(field.getInteger("CurrencyValue")
                    .toString().substring(field.getInteger("CurrencyValue").toString().length() - field.getInteger("CurrencyDecimals")));
        }
        replacementText.append(" ").append(field.getString("CurrencyCode"));
        return replacementText.toString();
    }

    /**
     * Returns the full name of a Name field
     * @param field   Name field document
     * @return  NameName value, or "-" if missing
     */
    private static String parseName(final Document field)
    {
        // A missing or non-text NameName yields "-".
        if (field.get("NameName") == null || !(field.get("NameName") instanceof String))
        {
            return "-";
        }
        return field.getString("NameName");
    }

    /**
     * Returns the full address of an Address field
     * @param field   Address field document
     * @return  AddressFull value, or "-" if missing
     */
    private static String parseAddress(final Document field)
    {
        // A missing or non-text AddressFull yields "-".
        if (field.get("AddressFull") == null || !(field.get("AddressFull") instanceof String))
        {
            return "-";
        }
        return field.getString("AddressFull");
    }

}
