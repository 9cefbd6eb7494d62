package net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2;

import java.util.List;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.generationrules.main.LogicBlockUtilities.LogicBlockMode;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the call logic block actions (call, dynamic call, test): another logic block runs on
 * the record of the doc source, and its output record comes back there. The called block's
 * archetype picks the single record or the header detail contract; this base holds the fields of
 * both so that the whole stored definition is kept.
 */
@NwDataEnabled
public abstract class CallLogicBlock extends LBActionContractBase {

    @NwDataField(key = "logicBlockName")
    private String logicBlockName;

    /** The operand giving the name of the block to call, for a dynamic call. */
    @NwDataField(key = "logicBlockToCall")
    private LogicBlockActionVariableContract logicBlockToCall;

    /**
     * The default is CURRENT, and the getter also maps a stored null to CURRENT.
     */
    @NwDataField(key = "LogicBlockMode")
    private LogicBlockMode logicBlockMode = LogicBlockMode.CURRENT;

    /** Doc sources whose fields are mapped into the called block's record. */
    @NwDataField(key = "cdaMappings")
    private List<String> cdaMappings;

    /** Whether the called block's messages become this block's, failing it on errors. */
    @NwDataField(key = "adoptAllMessages")
    private boolean adoptAllMessages;

    /** The message list that takes the called block's messages when they are not adopted. */
    @NwDataField(key = "errorList")
    private String errorList;

    @NwDataField(key = "LogicBlockArchetype")
    private String logicBlockArchetype;

    /**
     * These fields are package-private so the archetype subclasses can expose them. Every instance
     * keeps the fields of both archetypes.
     */
    @NwDataField(key = "sourceDocSourceName")
    String sourceDocSourceName;

    @NwDataField(key = "requireNewTxn")
    boolean requireNewTxn;

    @NwDataField(key = "currentRow")
    String currentRow;

    @NwDataField(key = "hdStructureName")
    String hdStructureName;

    /**
     * The stored keys name table schemas, while the field and getter say table.
     */
    @NwDataField(key = "HDHeaderTableSchema")
    String headerTable;

    @NwDataField(key = "HDDetailTableSchema")
    String detailTable;

    @NwDataField(key = "headerSourceDocSourceName")
    String headerSourceDocSourceName;

    @NwDataField(key = "detailSourceDocSourceName")
    String detailSourceDocSourceName;

    public @Nullable String getLogicBlockName() {
        return logicBlockName;
    }

    /**
     * The getter is named after the dynamic call, but it returns the operand stored under
     * logicBlockToCall.
     */
    public @Nullable LogicBlockActionVariableContract getLogicBlockNameDynamic() {
        return logicBlockToCall;
    }

    /**
     * @return the table of the called logic block
     */
    public @Nullable String getLogicBlockTable() {
        // The table comes from the inherited logic schema; no separate table is stored.
        return getLogicSchema();
    }

    public @NonNull LogicBlockMode getLogicBlockMode() {
        return logicBlockMode == null ? LogicBlockMode.CURRENT : logicBlockMode;
    }

    public @Nullable List<String> getCdaMappings() {
        return cdaMappings;
    }

    /**
     * This is a primitive, so it is false when the stored definition omits it.
     */
    public boolean getAdoptAllMessages() {
        return adoptAllMessages;
    }

    public @Nullable String getErrorList() {
        return errorList;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
