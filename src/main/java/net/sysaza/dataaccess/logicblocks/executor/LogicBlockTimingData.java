package net.sysaza.dataaccess.logicblocks.executor;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Class used to record timing data for logic blocks executed during processing of a request.
 */
class LogicBlockTimingData {
    /**
     * Points at the action stack and summaries of the block on top of lbStack; null when no block
     * is active.
     */
    private ArrayDeque<ActionData> actionStack;
    private Map<Integer, ActionSummary> actionSummaries;

    private final ArrayDeque<LbCallData> lbStack = new ArrayDeque<>(16);
    /**
     * Keyed by block name, so repeated or recursive calls to the same block share one summary.
     */
    private final Map<String, LbData> lbData = new HashMap<>();

    /**
     * Called by a logic block just before entering the section of code to be timed.
     */
    void beginAction(int actionNum) {
        // Actions may nest; each begin must be matched by an end with the same number in the same
        // block.
        ActionData actionData = new ActionData();
        actionData.actionNum = actionNum;
        actionStack.push(actionData);
        actionData.startTime = System.nanoTime(); // Must be last line of function for accurate timing.
    }

    /**
     * Called by a logic block just after leaving the section of code to be timed.
     */
    void endAction(int actionNum) {
        long endTime = System.nanoTime(); // must be first line of function for accurate timing.
        final ActionData actionData = actionStack.pop();
        // An end that does not match the most recent begin means the calls are unbalanced; the
        // popped entry is already discarded.
        if (actionData.actionNum != actionNum) {
            throw new NwSysLBExecutorException(NwSysLBExecutorException.ErrorCode.UNBALANCED_CALLS);
        }
        ActionSummary summary = actionSummaries.computeIfAbsent(actionNum, k -> {
            ActionSummary as = new ActionSummary();
            as.actionNum = actionNum;
            return as;
        });
        ++summary.exeCount;
        // Times are from nanoTime, so accumulatedTime and the summary totals are in nanoseconds.
        summary.accumulatedTime += endTime - actionData.startTime;
    }

    /**
     * Called each time a logic block executes.
     */
    void pushLogicBlock(@NonNull LogicBlockBase logicBlock) {
        Objects.requireNonNull(logicBlock, "logic block must not be null");

        LbData currentLbData = lbData.computeIfAbsent(logicBlock.getName(), LbData::new);
        LbCallData lbCallData = new LbCallData(currentLbData);
        lbStack.push(lbCallData);
        // Switches the current action context to the new call; each call gets a fresh action stack
        // but shares per-name summaries.
        actionStack = lbCallData.actionStack;
        actionSummaries = lbCallData.lbData.actionSummaries;
        ++currentLbData.exeCount;
    }

    /**
     * Called each time a logic block exits.
     */
    void popLogicBlock() {
        // Restores the caller's action context, or clears it when the outermost block exits.
        lbStack.pop();
        if (!lbStack.isEmpty()) {
            LbCallData lbCallData = lbStack.peek();
            actionStack = lbCallData.actionStack;
            actionSummaries = lbCallData.lbData.actionSummaries;
        } else {
            actionStack = null;
            actionSummaries = null;
        }
    }

    /**
     * @return A JSON String encoded object detailing how long the timed sections of each logic blocks executed.
     */
    public String getJsonSummary() {
        // Builds JSON by hand; the trailing comma after the last element of each array is removed and
        // names are not escaped.
        long totalTime = 0L;
        StringBuilder builder = new StringBuilder();
        builder.append("{\"logicBlocks\":[");
        for (final LbData data : lbData.values()) {
            builder.append("{\"logicBlock\":\"").append(data.lbName).append("\",");
            builder.append("\"executeCount\":").append(data.exeCount).append(",");
            builder.append("\"actionData\":[");
            long lbTotalTime = 0L;
            for (ActionSummary summary : data.actionSummaries.values()) {
                builder.append("{");
                builder.append("\"action\":").append(summary.actionNum);
                builder.append(",\"executeCount\":").append(summary.exeCount);
                builder.append(",\"totalTime\":").append(summary.accumulatedTime).append("},");
                lbTotalTime += summary.accumulatedTime;
            }
            if (builder.charAt(builder.length() - 1) == ',') builder.setLength(builder.length() - 1);
            builder.append("],\"lbTotalTime\":").append(lbTotalTime).append("},");
            totalTime += lbTotalTime;
        }
        if (builder.charAt(builder.length() - 1) == ',') builder.setLength(builder.length() - 1);
        builder.append("],\"totalTime\":").append(totalTime).append("}");
        return builder.toString();
    }

    private static class ActionData {
        private int actionNum;
        private long startTime;
    }

    private static class ActionSummary {
        private int actionNum;
        private int exeCount = 0;
        private long accumulatedTime = 0L;
    }

    private static class LbData {
        private final String lbName;
        private int exeCount = 0;
        private final Map<Integer, ActionSummary> actionSummaries = new HashMap<>();

        private LbData(String lbName) {
            this.lbName = lbName;
        }
    }

    private static class LbCallData {
        private final LbData lbData;
        private final ArrayDeque<ActionData> actionStack = new ArrayDeque<>(16);

        private LbCallData(LbData data) {
            this.lbData = data;
        }
    }
}
