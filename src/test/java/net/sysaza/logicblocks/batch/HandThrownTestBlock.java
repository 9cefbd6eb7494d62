package net.sysaza.logicblocks.batch;

import java.util.concurrent.CountDownLatch;

import net.sysaza.dataaccess.logicblocks.LogicBlockBasicQueryExecutionWrapper;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The hand-thrown block of the tests, by its name: "...Wait" runs until it is interrupted, "...Fail"
 * fails, "...Bulk" bulk-updates the AsyncAudited records of state "old" to "new" (as a transform's
 * bulk update action does), any other writes a warning to the data transform it runs in.
 */
public class HandThrownTestBlock extends LogicBlockBase {

    /**
     * A latch of one opens on the first interrupted "...Wait" run and stays open, so a test can
     * await the interruption however many runs follow.
     */
    static final CountDownLatch INTERRUPTED = new CountDownLatch(1);

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput input) throws NwException {
        if (getName().endsWith("Wait")) {
            try {
                // The minute outlasts any test, so only an interrupt ends the run early. An
                // uninterrupted run returns normally without counting down.
                Thread.sleep(60_000);
            } catch (InterruptedException ex) {
                INTERRUPTED.countDown();
            }
        } else if (getName().endsWith("Bulk")) {
            final LogicBlockBasicQueryExecutionWrapper table = new LogicBlockBasicQueryExecutionWrapper(getNwContext(), "AsyncAudited", -1, true, false);
            table.setQueryFilter(new Document("AsyncState", "old"));
            table.bulkUpdateTransform(new LogicBlockDSNDocument("AsyncAudited", "AsyncAudited", new Document("AsyncState", "new")));
        } else if (getName().endsWith("Fail")) {
            throw new IllegalStateException("AsyncFailed");
        } else {
            new DataTransformExecutionDetailMessage.Builder().setSeverity("Warn").setDescription("Async transformed")
                    .build().insertToActiveTransform(getNwContext());
        }
        // Every branch but "...Fail" ends here with an empty record, including an interrupted
        // "...Wait".
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(new Document()).build();
    }
}
