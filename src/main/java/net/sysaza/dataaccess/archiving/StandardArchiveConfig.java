package net.sysaza.dataaccess.archiving;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.archiving.nwdataenabled.ArchiveConfigRecord;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class archives the records of a single table. It is called
 * standard archiving.
 *
 */
public class StandardArchiveConfig implements ArchiveConfig {
    /**
     * Termination check and progress report run when the group total is a multiple of this.
     */
    private static final int CHECK_TERMINATION_INTERVAL = 50;
    private Archiver archiver;
    private Document filter;
    private TableArchiveResults tableArchiveResults;

    protected StandardArchiveConfig(@NonNull  Archiver archiver, @NonNull Document filter) {
        Objects.requireNonNull(archiver, "Error : archiver is null in StandardArchiveConfig!");
        Objects.requireNonNull(filter, "Error : filter is null in StandardArchiveConfig!");
        this.archiver = archiver;
        this.filter = filter;
        // Results are created once per config, so calling archive() again adds to the same counts
        // and error list.
        this.tableArchiveResults = new TableArchiveResults(archiver.getMainTableInfo().getTable());
    }

    @Override
    public String getTable() {
        return archiver.getMainTableInfo().getTable();
    }

    @Override
    public TableArchiveResults getArchiveResults() {
        return tableArchiveResults;
    }

    /**
     * Marks all records in the main table which satisfy the filter
     *
     * @throws NwException
     */
    @Override
    public void markForArchiving() throws NwException {
        // Marking is committed on its own connection before archive() runs, so the marked rows
        // stay marked even if archiving fails.
        try (NwDbConnection connection = NwDbConnection.getConnection(archiver.getNwCtx(), archiver.getMainTableInfo().getBdmType())) {
            new NwDbUpdateStatementHighLevelBuilder(archiver.getNwCtx(), archiver.getMainTableInfo().getTable(), ArchiveConfigUtils.MARK_FOR_UPDATE_UPDATE_DOC)
                    .setFilterCriteria(filter)
                    .build().execute(connection);
            connection.commit();
        }

    }

    /**
     * Archives all marked records in the main table. At the end, the archive
     * results inside the
     * {@link GroupArchiveResults#addToSuccess()} and
     * {@link GroupArchiveResults#addToFailure()} are increased appropriately
     * based on the success/failure. The {@code archive} method also appends
     * error messages to error's list inside {@link TableArchiveResults}
     */
    @Override
    public void archive(GroupArchiveResults archiveResults) throws NwException {
        // The query builder takes the table and its bdm type as a map entry.
        Map.Entry<String, BdmType> tableEntry = new AbstractMap.SimpleEntry<>(archiver.getMainTableInfo().getTable(),
                archiver.getMainTableInfo().getBdmType());

        // Separate connections for streaming the marked records and for the
        // archive updates
        try (NwDbConnection readConnection = NwDbConnection.getUncachedConnection(archiver.getNwCtx(), archiver.getMainTableInfo().getBdmType());
                NwDbConnection updateConnection = NwDbConnection.getUncachedConnection(archiver.getNwCtx(), archiver.getMainTableInfo().getBdmType());
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(archiver.getNwCtx(), tableEntry)
                        .setFilterCriteria(ArchiveConfigUtils.MARK_FOR_UPDATE_UPDATE_DOC)
                        .setFieldTypeMap(ArchiveConfigUtils.ARCHIVE_INFO_TYPE_MAP)
                        .setStreamMode(true)
                        .build().execute(readConnection)) {

            // Go through all the marked records
            while (resultSet.hasNext()) {
                // Update the progress status at every 50 records.
                if (archiveResults.getTotal() % CHECK_TERMINATION_INTERVAL == 0L) {
                    // Check if the process has been terminated from the utility screen
                    if (AsyncLogicBlockBatchService.isBatchJobTerminated(archiver.getNwCtx())) {
                        // Leaves any unprocessed rows marked so a rerun can archive them.
                        break;
                    }
                    // Report the current progress of the archive.
                    AsyncLogicBlockBatchService.updateBatchProgressFromContext(archiver.getNwCtx(), archiveResults.toString(archiver.getMainTableInfo().getTable()));
                }
                // The total is checked before fetching, so the first record always triggers a
                // termination check and a progress update.
                Document record = resultSet.next();
                try {
                    // Each record is committed on its own; one failure rolls back only that record
                    // and the loop keeps going.
                    archiver.archive(updateConnection, record);
                    updateConnection.commit();
                    tableArchiveResults.addToSuccess();
                    archiveResults.addToSuccess();
                } catch (NwException ex) {
                    if (record != null) {
                        // Failures are kept per nwId in the table results; the group results hold
                        // only the counts.
                        tableArchiveResults.addToFailure(ex, record.getString("nwId"));
                    } else {
                        tableArchiveResults.addToFailure(ex, null);
                    }
                    archiveResults.addToFailure();
                    updateConnection.rollback();
                }
            }
        }
    }

    /**
     * Creates main archive table, unless it already exists.
     *
     * @throws NwException
     */
    @Override
    public void createTableIfNeeded() throws NwException {
        archiver.createTableIfNeeded();
    }

    /**
     * This method creates standard archive config with the given bdm, suffix,
     * and archive config record
     *
     * @param nwCtx  the nwcontext instance
     * @param bdm    the bdm processor which will be used to create table schema
     *               from
     * @param record the archive configuration record
     * @param suffix the suffix to be used to create tables.
     * @return the standard archive config built by combining the input
     *         parameters
     * @throws NwException
     */
    public static StandardArchiveConfig build(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull ArchiveConfigRecord record, @NonNull String suffix)
            throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in StandardArchiveConfig build!");
        Objects.requireNonNull(bdm, "Error : bdm is null in StandardArchiveConfig build!");
        Objects.requireNonNull(record, "Error : record is null in StandardArchiveConfig build!");
        Objects.requireNonNull(suffix, "Error : suffix is null in StandardArchiveConfig build!");
        // Archives the BDM's own table, unlike HDArchiveConfig, which takes the header and detail
        // schemas.
        Archiver archiver = Archiver.build(nwCtx, bdm.getbdmName(), suffix);
        Document filter = ArchiveConfigUtils.getFilterFromRecord(record);
        return new StandardArchiveConfig(archiver, filter);
    }
}
