package net.sysaza.logicblocks.batch;

import java.util.concurrent.CountDownLatch;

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
 * fails, any other writes a warning to the data transform it runs in.
 */
public class J13Block extends LogicBlockBase {

    static final CountDownLatch INTERRUPTED = new CountDownLatch(1);

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput input) throws NwException {
        if (getName().endsWith("Wait")) {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException ex) {
                INTERRUPTED.countDown();
            }
        } else if (getName().endsWith("Fail")) {
            throw new IllegalStateException("J13Failed");
        } else {
            new DataTransformExecutionDetailMessage.Builder().setSeverity("Warn").setDescription("J13 transformed")
                    .build().insertToActiveTransform(getNwContext());
        }
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(new Document()).build();
    }
}
