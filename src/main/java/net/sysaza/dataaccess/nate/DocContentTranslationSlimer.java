/*
 * Runs the globalization translatable-text transform for the DocContent table, with
 * DocAuthoredContent and DocTopic as its related tables. execute reads the input record, passes it
 * and the block's context to the static transform, and wraps the returned document as the output
 * record.
 */
package net.sysaza.dataaccess.nate;

import java.util.Set;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Nate DocContent Translation Slimer is used in Nate with localized data to ensure DocTopic
 * and DocAuthoredContent are maintained.
 */
public class DocContentTranslationSlimer extends LogicBlockBase {
    @Override
    public @NonNull LogicBlockOutput execute( final LogicBlockInput logicBlockInput ) throws NwException {
        final Document driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
            .setOutputRecordData( transformTranslatableText( getNwContext(), driverDoc ) )
            .build();
    }

    public static Document transformTranslatableText(final NwContext nwCtx, final Document inDoc) throws NwException  {

        // The utility gets only the context, the table name and the related-table set, never
        // inDoc. Set.of throws on a duplicate name, so each related table is listed once.
        GlobalizationDataItemTransformUtils.transformTranslatableText(
            nwCtx, "DocContent",
            Set.of("DocAuthoredContent", "DocTopic")
        );

        // The same document object that was passed in is returned.
        return inDoc;
    }
}
