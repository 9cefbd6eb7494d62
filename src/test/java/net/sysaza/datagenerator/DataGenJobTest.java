/*
 * Tests data generation end to end against a started test server. setUp seeds the readings table,
 * whose GenProbes field holds a list of subtable rows, together with its probe subtable, a numeric
 * data item and a pre-insert block. It then adds field value generators, record generators, a
 * subtable config and three data generators, each stored through the data routes after deleting
 * any earlier record with the same key. generate posts a data generator's name to its executor
 * block, finds the newest async job whose summary names that generator, and waits on it through
 * the batch service. The tests check job status and live rows with SQL, switching the local zone's
 * AllowDataGeneration flag on and off and restoring it in a finally block.
 */
package net.sysaza.datagenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.List;

import net.sysaza.batch.BatchJobDetails;
import net.sysaza.batch.BatchJobService;
import net.sysaza.batch.BatchJobWaitConfiguration;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Data generation: a data generator run by its logic block (over HTTP) as a DataGenBatchServiceImpl
 * job empties a table and fills it with records made by its record generator's field value
 * generators; the record generator's own block inserts one record. A generator that does not
 * validate, and any generation in a zone that does not allow it, are refused.
 */
class DataGenJobTest {

    /**
     * Name of the main table the generators fill; the queries below use its lowercase form
     * tenant.genreadings directly, so changing this constant alone leaves them reading the old
     * table.
     */
    private static final String READINGS = "GenReadings";
    /** The live records (committed containers leave their pending copies until they are purged). */
    private static final String LIVE = " WHERE nwNateId = '00000000-0000-0000-0000-000000000000'";

    /** A record generator's pre-insert block: marks the generated reading. */
    public static class Checking extends LogicBlockBase {
        @Override
        public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException {
            // The record the caller is about to insert is altered in place and returned as the
            // output record, and the test finds that row by its GenSensor value 'checked'.
            final Document record = in.getInputRecordData();
            record.put("GenSensor", "checked");
            return new LogicBlockOutputDefault.Builder().setOutputRecordData(record).build();
        }
    }

    /**
     * Each generator is stored after the tables, data item and generators it names, so every name
     * a generator refers to already exists when it is posted.
     */
    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        // Generation is refused in a zone without the flag (see refusedGenerations), so it is
        // switched on before any generator runs.
        allowDataGeneration(true);
        TestData.table("GenProbes", "Tenant", "Sub", "GenProbe", null);
        // GenProbes:SchemaList makes that field a list of GenProbes subtable rows, which
        // generatesSubtableRowsByTheirShares measures with jsonb_array_length.
        TestData.table(READINGS, "Tenant", "Main", "GenSensor,GenLevel:Number,GenProbes:SchemaList", null);
        // Precision 1 on GenLevel is what the first test checks: a generated level must equal
        // itself rounded to one decimal.
        TestData.put("core", "DataItems", "DataItem", new Document("DataItem", "GenLevel").append("DataItemType", "Number")
                .append("Lifecycle", "base").append("DataPrecision", 1));
        // Drops any cached definition of the readings table taken before the GenLevel data item
        // was stored.
        TestData.clearTableCache(READINGS);
        // Registers Checking as block GenCheck of type TRANS on the readings table; the last call
        // in generatesRecordsIntoATable names it as the pre-insert block.
        TestData.handThrownBlock("GenCheck", READINGS, "TRANS", Checking.class);
        // Constant generator: every GenSensor it fills is S1, which the first test expects as the
        // only distinct value.
        generator("FieldValueGenerators", new Document("FieldValueGenName", "GenSensorName").append("FieldValueGenFieldName", "GenSensor")
                .append("FieldValueGenFieldType", "TEXT").append("FieldValueGenType", "CONSTANT")
                .append("FieldValueGenConstantValue", new Document("dataItemValue", "S1")));
        // Random numbers from 10 to 20; the first test checks both bounds inclusively.
        generator("FieldValueGenerators", new Document("FieldValueGenName", "GenLevelRange").append("FieldValueGenFieldName", "GenLevel")
                .append("FieldValueGenFieldType", "NUMBER").append("FieldValueGenType", "RANDOM_IN_RANGE")
                .append("FieldValueGenLowerBound", new Document("dataItemValue", 10).append("dataPrecision", 1))
                .append("FieldValueGenUpperBound", new Document("dataItemValue", 20)));
        // GenReading fills GenSensor and GenLevel; recordGenerator() builds it anew so tests can
        // post the same document to the record generator's block.
        generator("RecordGenerators", recordGenerator());
        // GenNowhere is not a field of the readings table, so this generator fails validation with
        // DGE-253 naming the field and the table.
        generator("RecordGenerators", new Document("RecordGenName", "GenBadReading").append("RecordGenTableName", READINGS)
                .append("RecordGenTableType", "Main").append("RecordGeneratorFieldValueGenerators", List.of(
                        new Document("RecordGenField", "GenNowhere").append("RecordGenFieldValueGenerator", "GenSensorName"))));
        // Each generated reading gets 1 probe (a quarter of them) or 2, made by a record generator of the subtable.
        generator("FieldValueGenerators", new Document("FieldValueGenName", "GenProbeName").append("FieldValueGenFieldName", "GenProbe")
                .append("FieldValueGenFieldType", "TEXT").append("FieldValueGenType", "CONSTANT")
                .append("FieldValueGenConstantValue", new Document("dataItemValue", "P")));
        // Record generator for the subtable: each probe row it makes has GenProbe 'P'.
        generator("RecordGenerators", new Document("RecordGenName", "GenProbe").append("RecordGenTableName", "GenProbes")
                .append("RecordGenTableType", "Sub").append("RecordGeneratorFieldValueGenerators", List.of(
                        new Document("RecordGenField", "GenProbe").append("RecordGenFieldValueGenerator", "GenProbeName"))));
        // The single variability entry has percentage 1, so the GenProbe record generator makes
        // every subtable row; the count shares 0.25 and 0.75 add up to 1.
        generator("DataGeneratorSubtableDetailConfigs", new Document("DataGenSubtableDetailConfigName", "GenProbes")
                .append("DataGenSubtableDetailConfigTableName", "GenProbes").append("DataGenSubtableDetailConfigTableType", "Sub")
                .append("DataGenSubtableDetailConfigRecordCounts", List.of(
                        new Document("DataGenSubtableDetailRecordCountPercentage", 0.25).append("DataGenSubtableDetailRecordCount", 1),
                        new Document("DataGenSubtableDetailRecordCountPercentage", 0.75).append("DataGenSubtableDetailRecordCount", 2)))
                .append("DataGenSubtableDetailRecordVariabilities", List.of(new Document("DataGenSubtableDetailRecordVariabilityPercentage", 1)
                        .append("DataGenSubtableDetailRecordGenerator", "GenProbe"))));
        // Copy of GenReading, renamed with append, which keeps RecordGenName as the first key, and
        // tied to the GenProbes config so its readings carry probe rows.
        generator("RecordGenerators", recordGenerator().append("RecordGenName", "GenProbedReading").append("RecordGenDataGenSubtableDetailConfigs",
                List.of(new Document("RecordGenSubtableDetailTable", "GenProbes").append("RecordGenDataGenSubtableDetailConfig", "GenProbes"))));
        // One data generator per record generator, each emptying the table and making 5 records.
        dataGenerator("GenFillReadings", "GenReading");
        dataGenerator("GenFillProbedReadings", "GenProbedReading");
        dataGenerator("GenBadReadings", "GenBadReading");
    }

    /** A data generator that empties the table of the record generator, then has it make 5 records. */
    private static void dataGenerator(String name, String recordGenerator) throws Exception {
        // DeleteTableData is why the first test's 'old' row is gone and exactly 5 live rows remain
        // after a run.
        generator("DataGenerators", new Document("DataGenName", name).append("DataGeneratorRecordGenerators",
                List.of(new Document("DataGenRecordGenerator", recordGenerator).append("DataGenRecordGenRepeatCount", 5)
                        .append("DataGenRecordGenDeleteTableData", true))));
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Removes the flag so the local zone is left without it after the class.
        allowDataGeneration(false);
    }

    private static void allowDataGeneration(boolean allowed) throws Exception {
        // The jsonb || operator merges the key into the zone's JSON and the - operator deletes it,
        // so turning it off leaves no AllowDataGeneration key at all rather than a false value.
        TestData.sql("UPDATE cloudauth.znwzones SET nwData = " + (allowed ? "nwData || '{\"AllowDataGeneration\": true}'"
                : "nwData - 'AllowDataGeneration'") + " WHERE nwData->>'Zone' = 'local'");
        // As the "Zones" cache message does.
        CloudTenants.clearCache(null);
        // Both caches are cleared so the next request reads the changed zone row instead of a copy
        // cached before the update.
        NwContext.clearCache();
    }

    /** Stores the generator (keyed by its first field) through the routes, in place of an earlier one. */
    private static void generator(String table, Document record) throws Exception {
        // Document keeps insertion order, so the first key is the name field, e.g. RecordGenName
        // with value GenProbedReading for the copy made at setUp.
        final String key = record.keySet().iterator().next();
        // Deleting the earlier row straight from core.<lowercased table> leaves one record per key
        // however often setUp runs.
        TestData.sql("DELETE FROM core." + table.toLowerCase() + " WHERE nwData->>'" + key + "' = ?", record.getString(key));
        // append also adds Lifecycle to the caller's document, which is not reused after this
        // call.
        TestServer.post("data/" + table, record.append("Lifecycle", "base"));
    }

    private static Document recordGenerator() {
        return new Document("RecordGenName", "GenReading").append("RecordGenTableName", READINGS).append("RecordGenTableType", "Main")
                .append("RecordGeneratorFieldValueGenerators", List.of(
                        new Document("RecordGenField", "GenSensor").append("RecordGenFieldValueGenerator", "GenSensorName"),
                        new Document("RecordGenField", "GenLevel").append("RecordGenFieldValueGenerator", "GenLevelRange")));
    }

    /**
     * The job id is read from the async jobs table, not from the executor's response.
     */
    private static BatchJobDetails generate(String dataGenerator) throws Exception {
        TestServer.call(200, "POST", "logicblock/DataGenerators/DataGeneratorExecutor", new Document("DataGenName", dataGenerator).toJson());
        // Ordering by creation date takes the latest job for that summary, so a generator run
        // twice gives the later job.
        final String jobId = TestData.sql("SELECT nwId FROM cloud.znwasyncjobs WHERE nwData->>'JobSummary' = ?"
                + " ORDER BY nwCreatedDate DESC LIMIT 1", "Data generation: " + dataGenerator);
        try (NwContext ctx = TestData.adminContext()) {
            // Waits up to 60 seconds, polling every 200 ms, for that one job to end and returns
            // its only entry.
            return BatchJobService.getService().waitForJobs(ctx, new BatchJobWaitConfiguration(Duration.ofSeconds(60))
                    .setPollInterval(Duration.ofMillis(200)).waitForJobsToEnd(List.of(jobId))).iterator().next();
        }
    }

    @Test
    void generatesRecordsIntoATable() throws Exception {
        // An existing 'old' row gives the run something to delete.
        TestServer.call(200, "POST", "data/" + READINGS, new Document("GenSensor", "old").toJson());
        final BatchJobDetails job = generate("GenFillReadings");
        // The job's error message is the assertion message, so a failed run shows why it failed.
        assertEquals("Success", job.getStatus(), job.getErrorMessage());
        // '5 S1' means the old row is gone, 5 rows were made and all share the constant sensor
        // name.
        assertEquals("5 S1", TestData.sql("SELECT count(*) || ' ' || string_agg(DISTINCT nwData->>'GenSensor', ',') FROM tenant.genreadings" + LIVE));
        // bool_and is true only if every live row's level lies from 10 to 20 and has at most one
        // decimal.
        assertEquals("true", TestData.sql("SELECT bool_and((nwData->>'GenLevel')::numeric BETWEEN 10 AND 20"
                + " AND (nwData->>'GenLevel')::numeric = round((nwData->>'GenLevel')::numeric, 1))::text FROM tenant.genreadings" + LIVE));

        // The record generator's block makes one record.
        TestServer.call(200, "POST", "logicblock/RecordGenerators/RecordGeneratorExecutor", recordGenerator().toJson());
        // Counted as soon as the call returns: 5 from the job plus the one this block inserted.
        assertEquals("6", TestData.sql("SELECT count(*) FROM tenant.genreadings" + LIVE));

        // Its pre-insert block changes the record before it is inserted.
        TestServer.call(200, "POST", "logicblock/RecordGenerators/RecordGeneratorExecutor",
                recordGenerator().append("RecordGenPreInsertLB", "GenCheck").toJson());
        // '7 1': one more row, and only that one has GenSensor 'checked', set by Checking before
        // the insert.
        assertEquals("7 1", TestData.sql("SELECT count(*) || ' ' || count(*) FILTER (WHERE nwData->>'GenSensor' = 'checked')"
                + " FROM tenant.genreadings" + LIVE));
    }

    @Test
    void generatesSubtableRowsByTheirShares() throws Exception {
        final BatchJobDetails job = generate("GenFillProbedReadings");
        assertEquals("Success", job.getStatus(), job.getErrorMessage());
        // '5 true': each of the 5 readings holds 1 or 2 probe rows and the first of them has
        // GenProbe 'P'.
        assertEquals("5 true", TestData.sql("SELECT count(*) || ' ' || bool_and(jsonb_array_length(nwData->'GenProbes') IN (1, 2)"
                + " AND nwData->'GenProbes'->0->>'GenProbe' = 'P') FROM tenant.genreadings" + LIVE));
    }

    @Test
    void refusedGenerations() throws Exception {
        final String count = "SELECT count(*) FROM tenant.genreadings" + LIVE;
        // The live count before both refused runs; neither may change it.
        final String before = TestData.sql(count);
        // A generator with a field its table lacks fails validation before the table is emptied.
        final BatchJobDetails invalid = generate("GenBadReadings");
        // Status and message are compared as one list so a mismatch reports both.
        assertEquals(List.of("Failed", "DGE-253: GenNowhere, " + READINGS), List.of(invalid.getStatus(), invalid.getErrorMessage()));
        // An unchanged count shows validation failed before the table was emptied.
        assertEquals(before, TestData.sql(count));

        // A zone that does not allow data generation.
        allowDataGeneration(false);
        // The finally block turns the flag back on even when an assertion fails, so later tests
        // can still generate.
        try {
            final BatchJobDetails refused = generate("GenFillReadings");
            // The job fails with DGE-500 naming the zone.
            assertEquals(List.of("Failed", "DGE-500: local"), List.of(refused.getStatus(), refused.getErrorMessage()));
            // The record generator's block still answers HTTP 200 and carries its refusal,
            // DGE-407, in the first ErrorMessages entry.
            final Document one = TestServer.call(200, "POST", "logicblock/RecordGenerators/RecordGeneratorExecutor", recordGenerator().toJson());
            assertEquals("DGE-407: local", one.getList("ErrorMessages", Document.class).get(0).getString("ErrorMessage"));
        } finally {
            allowDataGeneration(true);
        }
        // Neither refused run inserted or deleted anything.
        assertEquals(before, TestData.sql(count));
    }
}
