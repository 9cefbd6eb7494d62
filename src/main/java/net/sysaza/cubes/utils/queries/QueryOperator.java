/*
 * Query operator tokens recognised in filter keys. A static token-to-constant map is built once at
 * class load for exact, case-sensitive lookup.
 */
package net.sysaza.cubes.utils.queries;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

enum QueryOperator {
    AND("$and"),
    OR("$or"),
    EQUAL("$eq"),
    NOT_EQUAL("$ne"),
    GREATER_THAN("$gt"),
    GREATER_THAN_OR_EQUAL_ALT("$ge"),
    GREATER_THAN_OR_EQUAL("$gte"),
    LESS_THAN("$lt"),
    LESS_THAN_OR_EQUAL("$lte"),
    LESS_THAN_OR_EQUAL_ALT("$le"),
    LIKE("$like"),
    IN("$in"),
    NOT_IN("$nin"),
    EMPTY("$empty"),
    NOT_EMPTY("$notempty"),
    NO_CASE("$nocase"),
    MULTI("$multi"),
    MULTI_NOT_IN("$multini"),
    MULTI_AND("$multiand");

    private final String value;
    private static final Map<String, QueryOperator> ENUM_MAP;

    static {
        // toUnmodifiableMap throws on duplicate keys, so every token must stay unique; "$ge" and
        // "$gte" are separate constants.
        ENUM_MAP = Stream.of(QueryOperator.values())
                         .collect(Collectors.toUnmodifiableMap(QueryOperator::getValue, e -> e));
    }

    QueryOperator(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for a null or unknown token rather than throwing, which is how the key parsers
     * tell operators from field names.
     */
    public static QueryOperator getEnum(String name) {
        if (name != null && ENUM_MAP.containsKey(name)) {
            return ENUM_MAP.get(name);
        }

        return null;
    }

}
