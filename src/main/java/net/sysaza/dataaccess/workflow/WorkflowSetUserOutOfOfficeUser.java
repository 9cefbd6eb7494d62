/*
 * Sets the current context user as the workflow user on the incoming out-of-office record, unless
 * one is already set. The input document becomes a UserOutOfOfficeState, the change is written
 * back by an update filtered on the record's nw id and committed, and a global refresh-display
 * hint is returned.
 */
package net.sysaza.dataaccess.workflow;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Sets the currentnwUser as the workflow user for the current UserOutOfOfficeState record.
 * The currentnwUser is the one delegating his out of office to someone else.
 * 
 *
 */
public class WorkflowSetUserOutOfOfficeUser extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

        UserOutOfOfficeState userOutOfOfficeState = NwDataUtils.documentToObject(UserOutOfOfficeState.class, logicBlockInput.getInputRecordData());
        // An already populated workflow user is kept; the input record is passed back unchanged
        // and nothing is written.
        if (StringUtils.isNotEmpty(userOutOfOfficeState.getWorkflowUser())) {
            return new LogicBlockOutputDefault.Builder()
                    .setOutputRecordData(logicBlockInput.getInputRecordData())
                    .build();
        }

        NwContext nwCtx = getNwContext();
        userOutOfOfficeState.setWorkflowUser(nwCtx.getUser());

        try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT)) {
            // The nw id filter limits the update to this one record, and setSkipTenancy(false)
            // keeps tenant filtering on.
            NwDbUpdateStatementLowLevelBuilder statementBuilder = new NwDbUpdateStatementLowLevelBuilder(nwCtx, UserOutOfOfficeState.TABLE_ENTRY, NwDataUtils.objectToDocument(userOutOfOfficeState))
                    .setNwIdFilterCriteria(userOutOfOfficeState.getNwId())
                    .setSkipTenancy(false);
            statementBuilder.build().execute(nwDbConn);
            nwDbConn.commit();

            getUiHintsList().add(new InterfaceHints.Builder()
                    .setSchema("Global")
                    .addHintType("RefreshDisplay")
                    .build());
        }

        // Unlike the early return, no output record data is set here; the caller gets only the UI
        // hints.
        return new LogicBlockOutputDefault.Builder()
                .setUIHints(getUiHintsList())
                .build();
    }
}
