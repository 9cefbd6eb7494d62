/*
 * Queues and runs data-generation batch jobs. Queuing stores the generator's name and the target
 * database's name in the job details. run reads the name back, refuses zones that disallow data
 * generation and validates the generator. It then walks the generator's record-generator rows in
 * order: each row may first clear its table, then records are generated one per transaction, with
 * a stop check before each record and a progress report every hundred records and once at the end.
 */
package net.sysaza.datageneration.batch;

import java.util.List;

import net.sysaza.batch.BatchJobServiceBase;
import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.datagenerator.DataGeneratorUtils;
import net.sysaza.datagenerator.batch.DataGenBatchService;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.datagenerator.model.DataGenerator;
import net.sysaza.datagenerator.model.DataGeneratorRecordGeneratorsSTRow;
import net.sysaza.datagenerator.model.RecordGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Runs a data generator as a batch job: after validating it, each of its rows empties the record
 * generator's table when asked to, then generates and commits the row's count of records, one at a
 * time, as RecordGeneratorExecutor does for one.
 */
public class DataGenBatchServiceImpl extends BatchJobServiceBase implements DataGenBatchService {

    /**
     * @param cloudDatabases the database the job is for, recorded with the job as "Database".
     */
    @Override
    public @NonNull String queueDataGenBatchJob(@NonNull NwContext nwCtx, CloudDatabases cloudDatabases, String dataGeneratorName,
            List<String> dependencyJobIdList, JCJobSubmissionParams jobSubmissionParams) throws NwException {
        // A null CloudDatabases still adds the "Database" key, with a null value, so the key is
        // always present in the details.
        final Document details = new Document(DataGenerator.DATA_GEN_NAME_KEY, dataGeneratorName)
                .append("Database", cloudDatabases == null ? null : cloudDatabases.getDbName());
        return queueJob(nwCtx, "Data generation: " + dataGeneratorName, details, dependencyJobIdList, jobSubmissionParams);
    }

    @Override
    protected void run(@NonNull NwContext nwCtx, @NonNull Document details) throws NwException {
        // Checked before any lookup, so a disallowed zone fails without reading or touching
        // generator data.
        if (!nwCtx.getZoneData().isDataGenerationAllowed()) {
            throw new DataGeneratorException(DataGeneratorException.ErrorCode.BATCH_JOB_ZONE_NOT_ALLOWED, nwCtx.getZone());
        }
        final DataGenerator generator = DataGeneratorUtils.fetchDataGeneratorByName(
                details.getString(DataGenerator.DATA_GEN_NAME_KEY), nwCtx);
        // Validation comes before security is lifted and before any table is emptied, so an
        // invalid generator leaves the data as it was.
        generator.recursivelyValidate(nwCtx);
        // From here on, security checks are skipped on this context for the deletes and inserts
        // below; nothing in this method turns them back on.
        nwCtx.setSkipAllSecurity(true);
        long generated = 0;
        for (DataGeneratorRecordGeneratorsSTRow row : generator.getRecordGenerators()) {
            final RecordGenerator recordGenerator = DataGeneratorUtils.fetchRecordGeneratorByName(row.getRecordGeneratorName(), nwCtx);
            if (row.shouldDeleteTableData()) {
                final String table = recordGenerator.getTableName();
                // An uncached connection of the table's BDM type is used and closed by
                // try-with-resources, and the delete is committed on that connection itself, apart
                // from the context's commit.
                try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx,
                        BdmProcessor.createBdmProcessor(nwCtx, table).getBdmType())) {
                    // An empty filter document sets no criteria, so the delete targets every
                    // record of the table.
                    new NwDbDeleteStatementHighLevelBuilder(nwCtx, table).setFilterCriteria(new Document()).build().execute(conn);
                    conn.commit();
                }
            }
            // Each record gets its own container and commit, so a stop request or a failure leaves
            // every earlier record committed; a repeat count of zero or less generates nothing for
            // the row.
            for (long i = 0; i < row.getRepeatCount(); i++) {
                stopIfRequested();
                NateService.getService().createContainer(nwCtx);
                recordGenerator.generateAndInsertPendingNateRecord(nwCtx, 1);
                NateService.getService().getContainer(nwCtx).commitContainer(nwCtx);
                nwCtx.commit();
                // The counter runs across all rows: rows of 150 and 60 records report at 100 and
                // 200, and the final line reports 210.
                if (++generated % 100 == 0) {
                    updateProgress(generated + " records generated");
                }
            }
        }
        // Covers the tail that is not a multiple of 100, and also reports "0 records generated"
        // when nothing was generated.
        updateProgress(generated + " records generated");
    }
}
