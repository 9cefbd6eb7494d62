package net.sysaza.generationrules.buildercontracts.utilitycontracts.logicquerycontracts;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractEnum;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataImplementationClassSupplier;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * One element of the sort of a query or dynamic sort; its query type picks the kind of element.
 *
 * @param <T> the kind of element
 */
@NwDataEnabled
public abstract class LogicQuery<T extends LogicQuery<T>> {

    /**
     * Kinds of query elements, stored by their lower case text.
     */
    public enum QueryType implements LBContractEnum {
        /** Ascending sort on a field. */
        SORT("sort"),
        /** Descending sort on a field. */
        SORTD("sortd"),
        /** The elements of a dynamic sort built earlier. */
        DYNAMIC_SORT("dynamicsort"),
        /** The sort the logic block received from its caller. */
        RECEIVED_SORT("receivedsort");

        /**
         * Stored lower case, but lookup ignores case, so "DynamicSort" also reads as DYNAMIC_SORT.
         */
        private final String value;

        QueryType(String value) {
            this.value = value;
        }

        @Override
        @NwDataEnumValueFrom
        public String enumValueFrom() {
            return value;
        }

        @NwDataEnumValueOf
        public static QueryType enumValueOf(String value) {
            return LBContractEnum.fromValue(QueryType.class, value);
        }
    }

    @NwDataField(key = "QueryType", required = true)
    private QueryType queryType;

    public QueryType getQueryType() {
        return queryType;
    }

    /**
     * Picks the element class from the stored query type; an unknown type gives this abstract
     * class, which cannot be built.
     */
    @NwDataImplementationClassSupplier
    public static Class<? extends LogicQuery> implementationClassSupplier(@NonNull Document doc) {
        // getString gives null for a missing key, and null matches no constant. A missing type and
        // an unknown type therefore both fall back to the abstract class.
        final QueryType type = QueryType.enumValueOf(doc.getString("QueryType"));
        if (type == null) {
            return LogicQuery.class;
        }
        // A switch expression must cover every constant, so adding a QueryType without a case here
        // fails to compile.
        return switch (type) {
            // Both directions share one class. The direction lives only in the query type, SORT
            // ascending and SORTD descending.
            case SORT, SORTD -> RegularSort.class;
            case DYNAMIC_SORT -> DynamicSort.class;
            case RECEIVED_SORT -> ReceivedSort.class;
        };
    }
}
