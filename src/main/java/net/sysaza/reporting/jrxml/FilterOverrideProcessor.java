package net.sysaza.reporting.jrxml;

import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Class to process filter sort override values
 */
final class FilterOverrideProcessor implements Consumer<ReportBuilderGenerator<?>> {

    private final Document filterOverride;
    private final List<Document> sortOverride;

    /**
     * Constructor
     *
     * @param filterOverride The filter override
     * @param sortOverride The sort override
     */
    public FilterOverrideProcessor(final @Nullable Document filterOverride,
            final @Nullable List<Document> sortOverride) {
        this.filterOverride = filterOverride;
        this.sortOverride = sortOverride;
    }

    @Override
    public void accept(ReportBuilderGenerator<?> reportBuilderGenerator) {

        // Modes other than AND and REPLACE leave the generator's filter untouched.
        switch (reportBuilderGenerator.getFilterOverrideMode()) {

            case AND:
                // AND needs a non-empty override that is not marked useDefault; an empty override
                // would add nothing.
                if (filterOverride != null && !filterOverride.isEmpty() && isUseDefault(filterOverride)) {//using a variable as AND with no filter set doesn't add any values
                    reportBuilderGenerator.appendFilter(filterOverride);
                }
                break;
            case REPLACE:
                // REPLACE also applies a null override when it is not marked useDefault, since
                // null is treated as not using the default. This then passes null to setFilter.
                if (isUseDefault(filterOverride)) {
                    reportBuilderGenerator.setFilter(filterOverride);
                }
                break;
            default:
                //do nothing
                break;
        }

        switch (reportBuilderGenerator.getSortOverrideMode()) {

            case AND:
                // Sorting follows the same rules as the filter, but the useDefault flag is read
                // from the list's first document only.
                if (sortOverride != null && !sortOverride.isEmpty() && isUseDefault(sortOverride)) {
                    reportBuilderGenerator.appendSort(sortOverride);
                }
                break;
            case REPLACE:
                if (isUseDefault(sortOverride)) {
                    reportBuilderGenerator.setSort(sortOverride);
                }
                break;
            default:
                //do nothing
                break;
        }

    }

    private static boolean isUseDefault(List<Document> override) {
        if (override != null && !override.isEmpty()) {
            // Only element 0 is consulted, and later documents' flags are ignored.
            return isUseDefault(override.get(0));
        }
        //if empty lists are passed in then we can just use the defaults
        return true;
    }

    private static boolean isUseDefault(Document override) {

        // A true return means the override should be applied, that is, useDefault is absent or
        // false. A missing key counts as false.
        if (override != null) {
            //useDefault is the key from the ViewVariable document which is the return of the webservice getVariables method
            //it is not named in any ReportParameters constants
            //return true if we want to use the default! so if not it must be false
            return !override.getBoolean( "useDefault", false);
        }

        //when there is no override it is null
        return true;

    }
}
