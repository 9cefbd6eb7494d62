package net.sysaza.datagenerator.model.listlookups;

/**
 * The type of filter to apply to the results from a Table List Filter.
 * Only applies when the result set returns more than 1 row.
 */
@SuppressWarnings("nullness")
public enum FieldValueGeneratorTLFilterType {
    /**
     * Order is the only distinction between these constants, so any use of ordinal() depends on
     * this declaration order.
     */
    FIRST_FROM_RESULTS,
    RANDOM_FROM_RESULTS,
}
