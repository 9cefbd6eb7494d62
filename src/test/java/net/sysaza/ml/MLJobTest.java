package net.sysaza.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.List;

import net.sysaza.batch.BatchJobDetails;
import net.sysaza.batch.BatchJobService;
import net.sysaza.batch.BatchJobWaitConfiguration;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Machine learning: a k-nearest-neighbour model definition over a table of fruits is built by the
 * build-model logic block (called over HTTP) through TrainModelBatchServiceImpl's job and MLEngine,
 * stored, classifies a record for the run-model logic block and for the generic classifier called on
 * the table, and takes new records in by training.
 * Definitions with attributes no table backs fail validation; a model not built does not run, and
 * one with no labelled records fails to build.
 */
class MLJobTest {

    /**
     * The fruits table, its model and the unlabelled model share one set of fruit rows.
     */
    private static final String FRUITS = "MlFruits";
    /** Named as its table, as the generic classifier (a block of nwGeneric) looks it up. */
    private static final String MODEL = FRUITS;
    private static final String UNLABELLED = "MlFruitTastes";

    private static String insert(String table, Document record) throws Exception {
        return TestServer.call(200, "POST", "data/" + table, record.toJson()).get("Data", Document.class).getString("nwId");
    }

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        // MlTaste is a column that no inserted fruit fills.
        TestData.table(FRUITS, "Tenant", "Main", "MlWeight:Number,MlColor,MlFruitKind,MlTaste", null);
        // Emptying the table keeps the trained instance count at an exact number.
        TestData.sql("DELETE FROM tenant." + FRUITS.toLowerCase());
        // Apples weigh 150 to 170 and bananas 110 to 130; green occurs in both kinds.
        for (Object[] fruit : new Object[][] {{150, "red", "apple"}, {170, "red", "apple"}, {160, "green", "apple"},
                {120, "yellow", "banana"}, {110, "yellow", "banana"}, {130, "green", "banana"}}) {
            insert(FRUITS, new Document("MlWeight", fruit[0]).append("MlColor", fruit[1]).append("MlFruitKind", fruit[2]));
        }
        model(MODEL, "MlFruitKind", "MlColor");
        model(UNLABELLED, "MlTaste", "MlNowhere");
    }

    /**
     * A KNN classifier definition over the fruits (weight, the field, the class field) with its
     * attribute and data source rows under it, and its new model.
     */
    private static void model(String name, String classField, String field) throws Exception {
        // Attribute and data source rows go before the definitions, since their subquery finds the
        // old header ids in mlmodeldefs.
        for (String table : List.of("mlattrdefs", "mldatasrcdefs", "mlmodeldefs")) {
            TestData.sql("DELETE FROM core." + table + " WHERE nwData->>'MLModelName' = ? OR nwData->>'nwHeaderId' IN"
                    + " (SELECT nwId::text FROM core.mlmodeldefs WHERE nwData->>'MLModelName' = ?)", name, name);
        }
        TestData.sql("DELETE FROM tenant.mlmodels WHERE nwData->>'MLModelDefName' = ?", name);
        // The header's nwId links the attribute and data source rows below to it through
        // nwHeaderId.
        final String header = TestServer.post("data/MLModelDefs", new Document("MLModelName", name).append("MLModelType", "CLASSIFIER")
                .append("MLModelAlgo", "KNN").append("MLModelDefPrimaryTable", FRUITS).append("Lifecycle", "base")).getString("nwId");
        for (Document attribute : List.of(new Document("MLAttrDataItem", "MlWeight").append("MLAttrType", "NUM"),
                new Document("MLAttrDataItem", field).append("MLAttrType", "TEXT"),
                new Document("MLAttrDataItem", classField).append("MLAttrType", "TEXT").append("MLAttrIsClass", true))) {
            TestServer.post("data/MLAttrDefs", attribute.append("nwHeaderId", header).append("Lifecycle", "base"));
        }
        TestServer.post("data/MLDataSrcDefs", new Document("MLDataSrcTable", FRUITS).append("nwHeaderId", header).append("Lifecycle", "base"));
        // A model starts NEW and cannot run until built.
        TestServer.post("data/MLModels", new Document("MLModelDefName", name).append("MLModelType", "CLASSIFIER")
                .append("MLModelAlgo", "KNN").append("MLModelStatus", "NEW").append("MLModelShouldUpdate", false));
    }

    /** Runs the block on the model definition; waits for the job it queued and returns it. */
    private static BatchJobDetails runJob(String block, String summary) throws Exception {
        // The model name is taken from the summary after ": ", so the summary must read "<verb>
        // model: <name>".
        TestServer.call(200, "POST", "logicblock/MLModels/" + block, new Document("MLModelDefName", summary.split(": ")[1]).toJson());
        // Takes the newest job with this summary; earlier runs leave rows with the same summary.
        final String jobId = TestData.sql("SELECT nwId FROM cloud.znwasyncjobs WHERE nwData->>'JobSummary' = ?"
                + " ORDER BY nwCreatedDate DESC LIMIT 1", summary);
        try (NwContext ctx = TestData.adminContext()) {
            // Waits up to 60 seconds, polling every 200 ms, and returns the one job asked for.
            return BatchJobService.getService().waitForJobs(ctx, new BatchJobWaitConfiguration(Duration.ofSeconds(60))
                    .setPollInterval(Duration.ofMillis(200)).waitForJobsToEnd(List.of(jobId))).iterator().next();
        }
    }

    private static String status(String name) throws Exception {
        return TestData.sql("SELECT nwData->>'MLModelStatus' FROM tenant.mlmodels WHERE nwData->>'MLModelDefName' = ?", name);
    }

    @Test
    void buildsAModelAndClassifiesARecord() throws Exception {
        final BatchJobDetails built = runJob("BuildModelLogicBlock", "Build model: " + MODEL);
        assertEquals("Success", built.getStatus(), built.getErrorMessage());
        assertEquals("ACTIVE", status(MODEL));

        // 165 and red lies among the apples, 160 to 170.
        final String heavyRed = insert(FRUITS, new Document("MlWeight", 165).append("MlColor", "red"));
        final Document run = TestServer.call(200, "POST", "logicblock/MLModels/RunModelLogicBlock",
                new Document("MLModelDefName", MODEL).append("MLRecordId", heavyRed).toJson()).get("Data", Document.class);
        assertEquals("apple", run.getString("MLModelOutput"));
        // 115 and yellow lies between the bananas at 110 and 120.
        assertEquals("banana", TestServer.post("logicblock/" + FRUITS + "/DemoPayablesClassifierLogicBlock",
                new Document("MlWeight", 115).append("MlColor", "yellow")).getString("MlFruitKind"));

        // Training takes the labelled record added since into the stored ones.
        insert(FRUITS, new Document("MlWeight", 125).append("MlColor", "yellow").append("MlFruitKind", "banana"));
        final BatchJobDetails trained = runJob("TrainModelLogicBlock", "Train model: " + MODEL);
        assertEquals("Success", trained.getStatus(), trained.getErrorMessage());
        try (NwContext ctx = TestData.adminContext()) {
            // Seven are the six seed fruits and the labelled banana; heavyRed has no MlFruitKind.
            assertEquals(7, new MLEngine(ctx, MODEL).getModel(MODEL).getInstances().size());
        }
    }

    @Test
    void definitionsAndModelsThatCannotRun() throws Exception {
        assertEquals(List.of(), TestServer.call(200, "POST", "logicblock/MLModelDefs/ModelDefValidationLogicBlock",
                new Document("MLModelName", MODEL).toJson()).getList("ErrorMessages", Document.class));
        // A definition attribute that no data source field backs.
        assertEquals("MLE-1305: MlNowhere", error("MLModelDefs/ModelDefValidationLogicBlock", new Document("MLModelName", UNLABELLED)));

        // A model not built yet does not run; its build, with no labelled record, fails and marks it ERROR.
        final String record = TestData.sql("SELECT nwId FROM tenant.mlfruits LIMIT 1");
        assertEquals("MLE-1100: NEW", error("MLModels/RunModelLogicBlock", new Document("MLModelDefName", UNLABELLED).append("MLRecordId", record)));
        final BatchJobDetails empty = runJob("BuildModelLogicBlock", "Build model: " + UNLABELLED);
        assertEquals(List.of("Failed", "MLE-1006: " + UNLABELLED, "ERROR"), List.of(empty.getStatus(), empty.getErrorMessage(),
                status(UNLABELLED)));
    }

    /**
     * Logic block errors arrive in a 200 answer; only the first message is kept.
     */
    private static String error(String block, Document input) throws Exception {
        return TestServer.call(200, "POST", "logicblock/" + block, input.toJson())
                .getList("ErrorMessages", Document.class).get(0).getString("ErrorMessage");
    }
}
