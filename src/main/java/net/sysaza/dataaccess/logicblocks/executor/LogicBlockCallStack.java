/*
 * Tracks the chain of nested logic block invocations for one execution, with the most recently
 * started block at the head. Each StackEntry holds a block's name, start time, instance,
 * new-transaction flag, id and a nested stack of action numbers. Callers push an entry when a
 * block starts and pop it when it ends. Between those calls, beginActionUpdateCallStack and
 * endActionUpdateCallStack move the head entry's current action number in and out, but only when
 * the given name (and, on end, the action number) match the head. A separate counter tracks
 * top-level transactions opened above the root.
 */
package net.sysaza.dataaccess.logicblocks.executor;

import java.util.LinkedList;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.logicblocks.LogicBlockCallStackEntry;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LogicBlockCallStack {

    /**
     * LinkedList is used as a stack: push, pop and getFirst all work at the head, so the first
     * element is always the innermost running block.
     */
    private final LinkedList<StackEntry> stack = new LinkedList<>();
    //This is the number of new top level transactions that have been pulled onto the call stack above the root transaction.
    private int numNewTxn = 0;
    
    public synchronized void push(@NonNull StackEntry stackEntry){
        Objects.requireNonNull(stackEntry, "Call stack entries must be nonnull.");
        stack.push(stackEntry);
    }
    
    public synchronized StackEntry pop(){
        // LinkedList.pop throws NoSuchElementException when the stack is empty, so every pop must
        // pair with an earlier push.
        return stack.pop();
    }
    
    public synchronized int size() {
        return stack.size();
    }
    
    public synchronized void clear() {
        stack.clear();
    }
    
    public synchronized boolean isEmpty() {
        return stack.isEmpty();
    }
    
    /**
     * Copies keep the entry's current action number and share the same LogicBlockBase reference,
     * but start with an empty list of saved outer actions. Changing the returned list therefore
     * never alters the live stack.
     */
    @LogicBlocks
    public synchronized @NonNull LinkedList<StackEntry> getStack() {
        // Returns a copy of the stack made of copied entries
        return stack
                .stream()
                .map(StackEntry::new)
                .collect(Collectors.toCollection(LinkedList::new));
    }
    
    /**
     * Bumps the number of open top-level transactions not associated with the "root" logic block
     */
    public void incrementNewTxnCount() {
        // Unlike the stack methods, the counter methods take no lock.
        this.numNewTxn++;
    }
    
    /**
     * Diminishes the number of open top-level transactions not associated with the "root" logic block
     */
    public void decrementNewTxnCount() {
        this.numNewTxn--;
    }
    
    /**
     * Returns the current number of open top-level transactions not asociated with the "root" logic block
     * 
     * @return current number of open top-level transactions
     */
    public int getNumNewTxn() {
        return this.numNewTxn;
    }
    
    public void setNumNewTxn(int numNewTxn) {
        this.numNewTxn = numNewTxn;
    }
    
    public synchronized String getStackTraceForLogging() {
        StringBuilder sb = new StringBuilder();
        String newline = System.lineSeparator();
        // Iterates from the head, so the innermost block is printed first, one "name action" line
        // per entry. The action prints as "null" when none is set.
        for (StackEntry se: stack){
            sb.append(se.name).append(" ").append(se.getActionNumber()).append(newline);
        }
        return sb.toString();
    }

    synchronized void beginActionUpdateCallStack(@NonNull String logicBlockName, int actionNumber) {
        // getFirst throws NoSuchElementException on an empty stack, so this needs an entry already
        // pushed. On a name mismatch the entry is only logged and left unchanged.
        StackEntry currentStackEntry = stack.getFirst();
        if (!StringUtils.equals(currentStackEntry.getName(), logicBlockName)) {
            NwServerLogger.info(() -> "Current call stack entry does not match the current LB. "
                    + "Call stack LB: " + currentStackEntry.getName()
                    + " Current LB: " + logicBlockName);
        } else {
            currentStackEntry.pushActionNumber(actionNumber);
        }
    }

    synchronized void endActionUpdateCallStack(@NonNull String logicBlockName, int actionNumber) {
        StackEntry currentStackEntry = stack.getFirst();
        if (!StringUtils.equals(currentStackEntry.getName(), logicBlockName)) {
            NwServerLogger.info(() -> "Current call stack entry does not match the current LB. "
                    + "Call stack LB: " + currentStackEntry.getName()
                    + " Current LB: " + logicBlockName);
        } else if (!Integer.valueOf(actionNumber).equals(currentStackEntry.getActionNumber())) {
            NwServerLogger.info(() -> "Current call stack entry does not match the current action number. "
                    + "Call stack action: " + currentStackEntry.getActionNumber()
                    + " Current action: " + actionNumber
                    + " Logic block: " + logicBlockName);
        } else {
            currentStackEntry.popActionNumber();
        }
    }

    public static class StackEntry extends LogicBlockCallStackEntry {
        
        private final long startTime;
        private final LogicBlockBase lbBase;
        private final boolean isNewTxn;
        private final String nateId;
        /**
         * Saves the outer action numbers while an inner action runs. For example, with current
         * action 3, pushActionNumber(7) saves 3 and makes 7 current; popActionNumber then restores
         * 3.
         */
        private final LinkedList<Integer> containingActionNumber = new LinkedList<>();
        
        public StackEntry(String name, long startTime, LogicBlockBase base, boolean isNewTxn, String nateId) {
            super(name);
            this.startTime = startTime;
            this.lbBase = base;
            this.isNewTxn = isNewTxn;
            this.nateId = nateId;
        }
        
        /**
         * Used only by getStack to hand out detached copies.
         */
        private StackEntry(StackEntry original) {
            super(original.name);
            this.startTime = original.startTime;
            this.lbBase = original.lbBase;
            this.isNewTxn = original.isNewTxn;
            this.nateId = original.nateId;
            this.actionNumber = original.actionNumber;
        }
        
        public String getName() {
            return name;
        }
        
        public LogicBlockBase getLbBase() {
            return lbBase;
        }
        
        public long getStartTime() {
            return startTime;
        }
        
        public boolean isNewTxn() {
            return isNewTxn;
        }

        public String getNateId() {
            return nateId;
        }

        public void pushActionNumber(int containedActionNumber) {
            containingActionNumber.push(this.actionNumber);
            this.actionNumber = containedActionNumber;
        }

        public @Nullable Integer getActionNumber() {
            return actionNumber;
        }

        public void popActionNumber() {
            // An empty saved list yields null rather than throwing, so an extra pop leaves no
            // current action.
            this.actionNumber = containingActionNumber.isEmpty() ? null : containingActionNumber.pop();
        }
    }
}
