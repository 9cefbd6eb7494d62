/*
 * Counts archived records as success, failure and total. Every success increment also raises the
 * total. toString(table) formats a one-line summary that gives success and failure but not total.
 */
package net.sysaza.dataaccess.archiving;

public abstract class ArchiveResults {

    protected long success = 0;
    protected long failure = 0;
    protected long total = 0;
    
    protected ArchiveResults() {
        // empty
    }
    
    public long getSuccess() {
        return success;
    }
    
    public long getFailure() {
        return failure;
    }

    public long getTotal() {
        return total;
    }     
    
    /**
     * Success and total move together, so total stays at or above success.
     */
    protected void addToSuccess() {
        success = success + 1;
        addToTotal();
    }
    
    protected void addToTotal() {        
        total = total + 1;
    }   

    protected String toString(String table) {
        return "Table : " + table + " Success : " + success + " Failure : " + failure;
    }

}
