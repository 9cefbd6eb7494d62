/*
 * Logic block that converts the input record into a solution or localization detail and moves it
 * to the PURGED state. The input record is returned unchanged as output.
 */
package net.sysaza.specializations;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class is used as a Logic Block to execute functionality required for
 * Specialization Data Purging.
 */
public class SpecializationDataPurgeLB extends LogicBlockBase
{
    @Override
    public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException
    {
        SpecializationDetail specialization = SpecializationDetail.documentToObject(logicBlockInput.getInputRecordData());
        purgeData(getNwContext(), specialization);
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(logicBlockInput.getInputRecordData()).build();
    }

    /**
     * Hands the PURGED transition to the detail. The interface notes that objects are saved
     * separately from a state change.
     */
    private static void purgeData(NwContext ctx, SpecializationDetail specialization) throws NwException
    {
        specialization.transitionToState(ctx, SpecializationState.PURGED);
    }
}
