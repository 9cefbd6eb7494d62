/*
 * Adds failure counting; each failure also increments the total.
 */
package net.sysaza.dataaccess.archiving;

public class GroupArchiveResults extends ArchiveResults {

    protected void addToFailure() {
        failure = failure + 1;
        super.addToTotal();
    } 

}
