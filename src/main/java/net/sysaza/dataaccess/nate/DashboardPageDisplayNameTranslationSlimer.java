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
 * Logic block which runs the translatable text transform for the <code>DashboardPageDisplayName</code> field of the
 * <code>DashboardPages</code> table and returns the input record data as its output.
 */

public class DashboardPageDisplayNameTranslationSlimer extends LogicBlockBase {
    @Override
    public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException {
        final var driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(transformTranslatableText(getNwContext(), driverDoc)).build();
    }

    /**
     * The document is returned unchanged; the transform is driven only by the context, field name
     * and table set.
     */
    public static Document transformTranslatableText(final NwContext nwCtx, final Document inDoc) throws NwException {
        // Transforms the DashboardPageDisplayName field for the DashboardPages table only.
        GlobalizationDataItemTransformUtils.transformTranslatableText(nwCtx, "DashboardPageDisplayName", Set.of("DashboardPages"));

        return inDoc;
    }

}
