package net.sysaza.dataaccess.logicblocks.executor;

import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Outcome of a finished logic block run, seen through the runner.
 */
public interface LogicBlockResult {
    /**
     * 
     * @return The current LogicBlockOutput OR an existing LogicBlockOutput OR an ignorable LogicBlockOutput
     */
    public @NonNull LogicBlockOutput getOutput();
    
    /**
     * 
     * @return true if canceled; false otherwise.
     */
    public boolean wasCanceled();
    
    /**
     * Returns true if an exception has occurred.
     *
     * @return true if there is an exception; false otherwise.
     */
    public boolean isException();
    
    /**
     * If {@linkplain #isException() isException()} is true, returns exception information
     *             as an {@linkplain NwException}.
     *
     * @return {@linkplain NwException} or null if {@linkplain #isException() isException()} is false.
     */
    public NwException getException();
    
    /**
     * @return the elapsed time of the execution
     */
    public long getElapsedTime();
}
