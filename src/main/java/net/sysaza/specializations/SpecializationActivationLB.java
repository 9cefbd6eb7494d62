/*
 * Logic block that moves a specialization detail record to the ACTIVE state. The input record
 * becomes a solution or localization detail, depending on which definitions lookup key it carries,
 * and the unchanged input record is returned as output.
 */
package net.sysaza.specializations;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class is used as a Logic Block to execute functionality required for
 * Specialization Activation.
 */
public class SpecializationActivationLB extends LogicBlockBase
{
    @Override
    public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException
    {
        activate(getNwContext(), logicBlockInput.getInputRecordData());
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(logicBlockInput.getInputRecordData()).build();
    }

    /**
     * Package-private, so code in this package can activate a detail document without going
     * through execute. A document with neither definitions lookup key, or one that fails to
     * convert, raises an NwSpecializationException.
     */
    static void activate(final NwContext ctx, Document specializationDoc) throws NwException
    {
        SpecializationDetail specialization = SpecializationDetail.documentToObject(specializationDoc);
        specialization.transitionToState(ctx, SpecializationState.ACTIVE);
    }
}
