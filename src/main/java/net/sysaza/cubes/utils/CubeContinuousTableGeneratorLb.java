/*
 * Turns the logic block's input record into a Cube, rewrites that Cube's continuous table schema
 * in a separate transaction, and returns the input record unchanged.
 */
package net.sysaza.cubes.utils;

import net.sysaza.cubes.CubeRuntimeException;
import net.sysaza.cubes.CubeRuntimeException.ErrorCode;
import net.sysaza.cubes.model.Cube;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This version of Continuous Table generation is meant to be called using a logic block.
 */
public class CubeContinuousTableGeneratorLb extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput input) throws NwException {

        Cube cube;

        try {
            // A record that cannot be mapped to a Cube fails here as a CubeRuntimeException,
            // before any transaction is opened.
            cube = NwDataUtils.documentToObject(Cube.class, input.getInputRecordData());
        } catch (NwSysDataUtilsException ex) {
            throw new CubeRuntimeException(ErrorCode.INVALID_CUBE_TO_GENERATE_TABLE_FOR, ex.getLocalizedMessage());
        }

        // table generation will be done in a new transaction as an atomic operation
        try (NwContext nwCtx = getNwContext().cloneForNewTxn()) {

            // If the schema fetch or update throws, the exception skips the commit and the cloned
            // context is still closed by try-with-resources.
            CubeContinuousTableGenerator.modifyCubeContinuousTable(nwCtx, cube);

            nwCtx.commit();
        }

        // The schema change lives in the table schema record, so the input record is reported as
        // not altered.
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordAltered(false)
                .setOutputRecordData(input.getInputRecordData())
                .build();
    }

}
