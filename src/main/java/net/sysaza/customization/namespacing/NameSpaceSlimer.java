/*
 * Walks every record of the NameSpaces table and finds the matching data item owned by the base
 * tenant. On each such data item it sets the field format to NameSpace and copies over the
 * namespace's validation when that validation is non-empty. All updates are committed together
 * after the loop. Any NwException raised on the way is rethrown as a FAILED_TO_UPDATE_NAMESPACE
 * customization exception.
 */
package net.sysaza.customization.namespacing;

import java.util.Map;

import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.NwUpdate;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Marks the base data items of all namespaces with the namespace field format.
 */
public final class NameSpaceSlimer {

    private NwContext nwCtx;

    /**
     * Table entry used to find namespaces that needs to be evaluated.
     */
    private static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry("NameSpaces", BdmType.CLOUDADMIN);

    /**
     * Creates the slimer.
     *
     * @param nwCtx NwContext to be used.
     */
    NameSpaceSlimer(final NwContext nwCtx) {
        this.nwCtx = nwCtx;
    }

    /**
     * Updates the namespaces.
     *
     * @throws NwSysCustomizationException in case of an issue.
     */
    void execute() throws NwSysCustomizationException {
        // Both resources sit in one try-with-resources, so the result set is closed before the
        // connection it reads from.
        try (NwDbConnection nameSpaceConn = NwDbConnection.getConnection(this.nwCtx, BdmType.CLOUDADMIN);
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(this.nwCtx, TABLE_ENTRY)
                        .setStreamMode(true)
                        .build()
                        .execute(nameSpaceConn)) {

            while (resultSet.hasNext()) {
                final Document record = resultSet.next();
                final String dataItem = record.getString("DataItem");
                final String validation = record.getString("Validation");

                // One fetch per namespace record, closed at the end of each loop pass.
                try (NwFetch fetch = new NwFetch(this.nwCtx, "DataItems")) {
                    fetch.setQuery(new QueryGenerator(this.nwCtx,
                            new Document("DataItem", dataItem)
                                    .append("znwSparseOwner", this.nwCtx.getTenantData().getBaseTenant())));

                    // The total size is requested so that the check below can tell a single match
                    // from none or several.
                    fetch.setGetResultSize(true);
                    fetch.fetch();

                    // With zero or more than one match, this namespace is skipped silently, and no
                    // error is raised.
                    if (fetch.getResultSize() == 1) {
                        final Document existingDataItem = fetch.getDocumentRowData();
                        final String id = existingDataItem.getString("nwId");

                        existingDataItem.put("FieldFormat", "NameSpace");

                        // A null or empty validation leaves the data item's existing Validation
                        // value in place.
                        if (!StringUtils.isEmpty(validation)) {
                            existingDataItem.put("Validation", validation);
                        }

                        final NwUpdate update = new NwUpdate(this.nwCtx, "DataItems", id, existingDataItem, false);

                        update.update();

                        // An update that touched no rows means the data item vanished between the
                        // fetch and the update, so the whole run fails.
                        if (update.getUpdatedRows() == 0) {
                            throw new NwSysCustomizationException(
                                    NwSysCustomizationException.ErrorCode.DATA_ITEM_NOT_FOUND_IN_BASE, dataItem);
                        }
                    }
                }
            }

            // This is a single commit for all namespaces, so an exception in any iteration skips
            // it here.
            this.nwCtx.commit();
        } catch (final NwException ex) {
            throw new NwSysCustomizationException(ex, true,
                    NwSysCustomizationException.ErrorCode.FAILED_TO_UPDATE_NAMESPACE);
        }
    }
}
