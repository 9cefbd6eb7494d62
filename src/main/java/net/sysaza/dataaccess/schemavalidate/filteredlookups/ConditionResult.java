/*
 * Immutable outcome of one filter condition check: whether it passed, the filter value that was
 * expected, and the record value or error text actually found. toString formats these for
 * messages.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

public class ConditionResult {

    private final boolean passed;
    private final Object expectedValue;
    private final Object actualValue;

    public ConditionResult(boolean passed, Object expectedValue, Object actualValue) {
        this.passed = passed;
        this.expectedValue = expectedValue; // should be filter value
        this.actualValue = actualValue; // exception or record value
    }

    public boolean passed() {
        return passed;
    }

    public Object getExpectedValue() {
        return expectedValue;
    }

    public Object getActualValue() {
        return actualValue;
    }

    @Override
    public String toString() {

        // A null expected value switches to the exception form; for example, actual "boom" prints
        // "Exception: boom".
        if (expectedValue == null) {
            return "Exception: " + actualValue;
        }
        return "Expected Value : " + expectedValue + " Actual Value : " + actualValue;
    }

}
