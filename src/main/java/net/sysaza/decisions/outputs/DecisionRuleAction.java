/*
 * Actions a decision rule can name; every output object stores one through ADecisionOutput.
 */
package net.sysaza.decisions.outputs;

public enum DecisionRuleAction {
    AddApprovalGroup,
    AutomaticallyApprove,
    AddSupervisor,
    ChooseWorkflowTransition,
    Msg_UseMessageTemplate,
    Msg_DoNotSend,
    QueueLogicBlock,
    TestAction1,
    TestAction2,
    TestAction3,
    ;
}
