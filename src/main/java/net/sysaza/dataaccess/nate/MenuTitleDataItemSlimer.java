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
 * Logic block that transforms the translatable text of the MenuTitle2 data item
 * and passes the input record data through as output.
 */
public class MenuTitleDataItemSlimer extends LogicBlockBase
{
    /**
     * The input record is passed through unchanged as the output.
     */
    @Override
    public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException
    {
        final Document driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(transformTranslatableText(getNwContext(), driverDoc)).build();
    }

    /**
     *
     * @param nwCtx       nwctx
     * @param driverDoc   the input data Document
     * @return the input document
     */
    public static Document transformTranslatableText(final NwContext nwCtx, final Document driverDoc) throws NwException
    {
        final var dataItemName  = "MenuTitle2";
        final var historyTables = Set.of("Menus", "AppsByRoleDetail");
        // Works on the MenuTitle2 data item across the Menus and AppsByRoleDetail tables, not on
        // driverDoc.
        GlobalizationDataItemTransformUtils.transformTranslatableText(nwCtx, dataItemName, historyTables);

        return driverDoc;
    }
}
