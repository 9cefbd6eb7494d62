package net.sysaza.dataaccess.archiving;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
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
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class implements ArchiveConfig for header/detail tables
 *
 */
public class HDArchiveConfig implements ArchiveConfig {
    /**
     * Archives one header row together with every detail row linked to it, committed as a single
     * unit per header.
     */
    private Archiver headerArchiver;
    private List<Archiver> detailArchiverList;
    private Document filter;
    private TableArchiveResults tableArchiveResults;

    /**
     * Tells the detail query to treat nwHeaderId as an ID-typed field, so the header's nwId string
     * compares correctly against the stored value.
     */
    private static final Map<String, NwDataFieldType> NW_HEADER_ID_TYPE_MAP = Map.of("nwHeaderId", NwDataFieldType.ID);

    /**
     *
     * @param headerArchiver
     *            the archiver for header table
     * @param detailArchiverList
     *            the list of archivers for detail tables.
     * @param filter
     *            the filter to be used while marking the records to be
     *            archived
     */
    public HDArchiveConfig(Archiver headerArchiver, List<Archiver> detailArchiverList, Document filter) {
        this.headerArchiver = headerArchiver;
        this.detailArchiverList = detailArchiverList;
        this.filter = filter;
        // Results are keyed by the header table name only; detail successes and failures are never
        // counted separately.
        this.tableArchiveResults = new TableArchiveResults(headerArchiver.getMainTableInfo().getTable());
    }

    @Override
    public TableArchiveResults getArchiveResults() {
        return tableArchiveResults;
    }

    @Override
    public String getTable() {
        return headerArchiver.getMainTableInfo().getTable();
    }

    /**
     * Marks all records in the header table which satisfy the filter
     *
     * @throws NwException
     */
    @Override
    public void markForArchiving() throws NwException {
        // Marking is one update over every header row matching the filter, committed at once, so
        // archive() later sees the full marked set.
        try (NwDbConnection connection = NwDbConnection.getConnection(headerArchiver.getNwCtx(), headerArchiver.getMainTableInfo().getBdmType())) {
            new NwDbUpdateStatementHighLevelBuilder(headerArchiver.getNwCtx(), headerArchiver.getMainTableInfo().getTable(), ArchiveConfigUtils.MARK_FOR_UPDATE_UPDATE_DOC)
                    .setFilterCriteria(filter)
                    .build().execute(connection);
            connection.commit();
        }

    }

    /**
     * Archives all marked header records together with their details. At the
     * end, the archive results inside the
     * {@link GroupArchiveResults#addToSuccess()} and
     * {@link GroupArchiveResults#addToFailure()} are increased appropriately
     * based on the success/failure. The {@code archive} method also appends
     * error messages to error's list inside {@link TableArchiveResults}
     */
    @Override
    public void archive(GroupArchiveResults archiveResults) throws NwException {
        // The query builder takes the table and its bdm type as a map entry.
        Map.Entry<String, BdmType> headerTableEntry = new AbstractMap.SimpleEntry<>(headerArchiver.getMainTableInfo().getTable(),
                headerArchiver.getMainTableInfo().getBdmType());

        // Separate connections for streaming the marked records and for the
        // archive updates
        try (NwDbConnection readConnection = NwDbConnection.getUncachedConnection(headerArchiver.getNwCtx(), headerArchiver.getMainTableInfo().getBdmType());
                NwDbConnection updateConnection = NwDbConnection.getUncachedConnection(headerArchiver.getNwCtx(),
                        headerArchiver.getMainTableInfo().getBdmType());
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(headerArchiver.getNwCtx(), headerTableEntry)
                        .setFilterCriteria(ArchiveConfigUtils.MARK_FOR_UPDATE_UPDATE_DOC)
                        .setFieldTypeMap(ArchiveConfigUtils.ARCHIVE_INFO_TYPE_MAP)
                        .setStreamMode(true)
                        .build().execute(readConnection)) {

            // Go through all the marked header records
            while (resultSet.hasNext()) {
                // Update the progress status at every 50 records.
                if (archiveResults.getTotal() % 50 == 0) {
                    // Check if the process has been terminated from the utility screen
                    if (AsyncLogicBlockBatchService.isBatchJobTerminated(headerArchiver.getNwCtx())) {
                        // Stopping here leaves the remaining header rows marked, so a later
                        // archive run can pick them up again.
                        break;
                    }
                    // Report the current progress of the archive.
                    AsyncLogicBlockBatchService.updateBatchProgressFromContext(headerArchiver.getNwCtx(), archiveResults.toString(headerArchiver.getMainTableInfo().getTable()));
                }
                // The counter check runs before next(), so termination is polled when the total is
                // 0, 50, 100 and so on; a failed record counts toward the total too.
                Document headerRecord = resultSet.next();
                try {
                    // Header and details share updateConnection and one commit, so a failure in
                    // any detail rolls back the header as well.
                    headerArchiver.archive(updateConnection, headerRecord);
                    // The details are read on readConnection while the header stream is still open
                    // there; the updates stay on updateConnection so they never disturb that
                    // cursor.
                    archiveDetailRecords(readConnection, updateConnection, headerRecord);
                    updateConnection.commit();
                    tableArchiveResults.addToSuccess();
                    archiveResults.addToSuccess();
                } catch (NwException ex) {
                    // A null record is still counted as a failure, with a null nwId in the error
                    // entry.
                    if (headerRecord != null) {
                        tableArchiveResults.addToFailure(ex, headerRecord.getString("nwId"));
                    } else {
                        tableArchiveResults.addToFailure(ex, null);
                    }
                    archiveResults.addToFailure();
                    // Rollback comes after the counters are updated, so a throwing rollback
                    // escapes archive() with the failure already counted.
                    updateConnection.rollback();
                }
            }
        }
    }

    /**
     * Loops through all detail records and archives them.
     *
     * @param readConnection
     *            database connection for querying details table
     * @param updateConnection
     *            database connection for insert and delete to archive table
     * @param headerRecord
     *            header record whose details we will archive.
     * @throws NwException
     */
    private void archiveDetailRecords(NwDbConnection readConnection, NwDbConnection updateConnection, Document headerRecord) throws NwException {
        // Detail tables are processed in the order the schema list gives them; an empty list
        // archives the header alone.
        for (Archiver detailArchiver : detailArchiverList) {
            Map.Entry<String, BdmType> detailTableEntry = new AbstractMap.SimpleEntry<>(detailArchiver.getMainTableInfo().getTable(),
                    detailArchiver.getMainTableInfo().getBdmType());
            // Every detail row whose nwHeaderId equals the header's nwId is archived, whether or
            // not it was marked itself.
            try (NwDbQueryResultSet detailResultSet = new NwDbQueryStatementLowLevelBuilder(detailArchiver.getNwCtx(), detailTableEntry)
                    .setFilterCriteria(new Document("nwHeaderId", headerRecord.getString("nwId")))
                    .setFieldTypeMap(NW_HEADER_ID_TYPE_MAP)
                    .setStreamMode(true)
                    .build()
                    .execute(readConnection)) {

                // Archive all the details of the header record
                while (detailResultSet.hasNext()) {
                    var detailRecord = detailResultSet.next();
                    detailArchiver.archive(updateConnection, detailRecord);
                }
            }
        }
    }

    /**
     * Creates header and all detail archive tables, unless they already
     * exist.
     *
     * @throws NwException
     */
    @Override
    public void createTableIfNeeded() throws NwException {
        // Header table first, then each detail table; an exception stops the loop, leaving later
        // tables uncreated.
        headerArchiver.createTableIfNeeded();
        for (Archiver detailArchiver : detailArchiverList) {
            detailArchiver.createTableIfNeeded();
        }
    }

    /**
     * This method builds the HD archive config with the given bdm, suffix, and
     * archive config
     *
     * @param nwCtx  the nwcontext instance
     * @param bdm    the bdm processor which will be used to get header and
     *               details from
     * @param record the archive configuration record
     * @param suffix the suffix to be used to create tables.
     * @return the HD Archive config built by combining the input parameters
     * @throws NwException
     */
    protected static HDArchiveConfig build(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull ArchiveConfigRecord record, @NonNull String suffix) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in HDArchiveConfig build!");
        Objects.requireNonNull(bdm, "Error : bdm is null in HDArchiveConfig build!");
        Objects.requireNonNull(record, "Error : record is null in HDArchiveConfig build!");
        Objects.requireNonNull(suffix, "Error : suffix is null in HDArchiveConfig build!");
        // Header and detail archivers all get the same suffix, so their archive tables follow one
        // naming scheme.
        Archiver headerArchiver = Archiver.build(nwCtx, bdm.getHeaderSchema(), suffix);
        Document filter = ArchiveConfigUtils.getFilterFromRecord(record);
        List<Archiver> detailArchiverList = new ArrayList<>();
        for (String detailTable : bdm.getDetailSchemaList()) {
            detailArchiverList.add(Archiver.build(nwCtx, detailTable, suffix));
        }
        return new HDArchiveConfig(headerArchiver, detailArchiverList, filter);
    }
}
