/*
 * Wraps two full-text function operands and renders them as one parenthesised Postgres condition.
 * The condition is the query function's SQL, then the fuzzy-match comparison operator, then the
 * vector function's SQL.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Objects;

import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbFuzzyOperation implements NwDbOperation {
    private final NwDbFunction tsquery;
    private final NwDbFunction tsvector;

    public NwDbFuzzyOperation(@NonNull NwDbFunction tsquery, @NonNull NwDbFunction tsvector) {
        // Both operands are checked here, so rendering never meets a null function.
        Objects.requireNonNull(tsquery, "Tsquery function is null in the NwDbFuzzyOperation constructor!");
        Objects.requireNonNull(tsvector, "Tsvector function is null in the NwDbFuzzyOperation constructor!");
        this.tsquery = tsquery;
        this.tsvector = tsvector;
    }

    @Override
    public StringBuilder toPostgresStringBuilder(List<Object> values) throws NwException {
        // The outer parentheses keep the match as one unit when this fragment is joined with other
        // conditions.
        StringBuilder string = new StringBuilder("(");
        string.append(tsquery.toPostgresStringBuilder());
        string.append(NwDbConstants.ComparisonOperator.FUZZY_MATCH);
        string.append(tsvector.toPostgresStringBuilder());
        string.append(")");
        return string;
    }

}
