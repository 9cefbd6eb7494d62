package net.sysaza.nwdb.utilities;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import net.sysaza.nwdb.nwdbimpl.NwDbField;
import net.sysaza.nwdb.nwdbimpl.NwDbFilterField;
import net.sysaza.nwdb.nwdbimpl.NwDbFunction;
import net.sysaza.nwdb.nwdbimpl.NwSysQueryException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the fuzzy search query to be used.
 */
public class FuzzyQueryBuilder {
    private FuzzyQueryBuilder() {}

    /** JSON value types included in the fuzzy search vector. */
    public static final String ALLOWED_FUZZY_SEARCH_VALUES = "'[\"string\", \"boolean\", \"numeric\"]'";

    /** Rank function used. */
    public static final String TS_RANK_FUNCTION = "ts_rank_cd";


    /**
     * Builds the to_tsquery query given a language and a query string.
     *
     * @param language  Language to use
     * @param query     Query to build
     * @return The built query
     * @throws NwException If Invalid Special Characters are found
     */
    public static NwDbFunction buildTsQuery(final String language, String query) throws NwSysQueryException {
        // The language is wrapped in single quotes but not escaped, so it must not contain a
        // quote.
        final String formattedLanguage = "'" + language + "'";

        // Stripping runs first so the user cannot supply their own operators. The code then
        // inserts "&" itself, and formatQueryBasic escapes the quotes.
        query = removeInvalidSpecialCharacters(query);
        if (StringUtils.isBlank(query)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.FUZZY_QUERY_NOT_FOUND);
        }
        final String formattedQuery = "'" + formatQueryBasic(addOperatorBetweenQueryTerms(query, "&")) + "'"; //NOSONAR

        return new NwDbFunction("to_tsquery", Arrays.asList(formattedLanguage, formattedQuery));
    }

    /**
     * Builds the to_tsvector query given a language and a list of fields.
     *
     * @param language  Language to use
     * @param fields    List of fields to build the tsvector statement on.
     * @return The built query
     * @throws NwException if invalid fields are passed
     */
    public static NwDbFunction buildTsVector(final String language, final Iterable<NwDbFilterField> fields) throws NwException {
        final String formattedLanguage = "'" + language + "'";

        final var formattedFields = new StringBuilder("(");
        var first = true;

        for (final NwDbField field : fields) {
            //We concat the CDTVs together like a vector.
            if (!first) {
                // The "||" operator concatenates the jsonb values so that a single tsvector covers
                // every field.
                formattedFields.append("  ||  ");
            } else {
                first = false;
            }

            // Coalesce ensures that nulls in the cdtv become '{}', which is ignored by to_tsvector.
            // [field]'s column type should be JSONB, or it will be slow.
            formattedFields.append("(coalesce(").append(field.getTable().getAlias()).append(".").append(field.buildDbColumnName()).append(", '{}'))");
        }
        formattedFields.append(")");

        // An empty fields iterable produces "()", which is not a valid expression.
        return new NwDbFunction("jsonb_to_tsvector", Arrays.asList(formattedLanguage, formattedFields.toString(), ALLOWED_FUZZY_SEARCH_VALUES));
    }

    //TODO: Update this to only add the wildcard if that's the last character relative to:
    // 1: pairs of single quotes and
    // 2: parenthesis pairs
    /**
     * Converts trailing wildcards of the query terms into prefix matches.
     * Also builds the user's string with the correct operators (e.g. adds spaces between '|').
     * @param query Query to build
     * @return The built query
     */
    public static String formatQueryBasic(final String query) {
        // The split uses zero-width lookaheads, so each operator stays at the start of the term
        // that follows it. For example, "a&b*" becomes "a" and "&b*".
        var terms = Arrays.asList(query.replaceAll(" ", "") //For a query like "&hamburg&steak*", with this, the value returned is "&hamburg", "&steak*"
                .split("((?=&)|(?=\\|)|(?=<->)|(?=<[0-9]+>))"));

        // Single quotes are doubled so they remain literal inside the quoted SQL string.
        terms = terms.stream().map(term -> term.replace("'", "''")).collect(Collectors.toList());
        terms = terms.stream().map(term -> {
            //General terms, typical case : "hamburg*", "\"cheese terrine*\"'"
            if (term.lastIndexOf('*') == term.trim().length() - 1) {
                // For example, "&steak*" becomes "&steak:*", which is a prefix match in tsquery.
                return term.replaceAll("\\*$", ":*");
            } else if (term.trim().lastIndexOf(")") == term.trim().length() - 1 && term.lastIndexOf('*') == term.trim().length() - 2) {
                //Submatches, which aren't covered by the clause above. e.g. "steak* of fish*)", "(steak* & fish*)", "(Pre-)*"
                return term.substring(0, term.length() - 1).replaceAll("\\*$", ":*") + ")"; //NOSONAR
            } else {
                return term;
            }
        }).collect(Collectors.toList());

        // An empty query leaves a single "" term, and substring(0, 1) on it throws
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < terms.size(); i++) {
            //Add spaces between separators and the preceding/proceeding terms.
            if (StringUtils.equalsAny(terms.get(i).substring(0, 1), "&", "|")) {
                terms.set(i, terms.get(i).charAt(0) + " " + terms.get(i).substring(1));
            } else if (terms.get(i).length() > 2 && StringUtils.equals(terms.get(i).substring(0, 3), "<->")) {
                terms.set(i, terms.get(i).substring(0, 3) + " " + terms.get(i).substring(3));
            }
        }

        return String.join(" ", terms);
    }

    /**
     * Adds the desired operator between the terms of a string.
     * Also attaches a trailing wildcard directly to the last term.
     * @param query Query to build
     * @param operator Desired operator to place between terms.
     * @return The built query
     */
    public static String addOperatorBetweenQueryTerms(String query, final String operator) {
        query = query.trim();
        // An empty or all-blank query throws here because charAt(-1) is out of range.
        if (query.charAt(query.length() - 1) == '*') {
            // Removing the space before the trailing "*" keeps it attached to the last term.
            // Otherwise it would become a separate "& *" term.
            query = query.substring(0, query.length() - 1).trim() + "*";
        }
        // Each run of whitespace is replaced as one, so "a  b" becomes "a & b".
        return query.replaceAll("\\s+", " " + operator + " ");
    }

    /**
     * Removes special characters from queries to prevent invalid parsing.
     * @param query Query to build
     * @return Query with invalid special characters removed
     * @throws NwException Invalid Special Characters are found
     */
    public static String removeInvalidSpecialCharacters(final String query) throws NwSysQueryException {
        // The characters "<" and "!" are removed as well as the operators. After this, "<" is
        // never on the stack, so any ">" will throw.
        final String strippedQuery = query.replaceAll("[!&<\\\\:|]", "");

        //Error out if the user somehow managed to keep a parenthesis mismatch through the replace line above
        final Deque<Character> parenthesisStack = new ArrayDeque<>();
        for (int i = 0; i < strippedQuery.length(); i++) {
            final char c = strippedQuery.charAt(i);
            if (c == '(' || c == '<') {
                parenthesisStack.push(c);
            } else if (c == ')') {
                if (parenthesisStack.isEmpty()) {
                    throw new NwSysQueryException(NwSysQueryException.ErrorCode.FUZZY_QUERY_PARENTHESIS_INVALID, ")");
                } else {
                    final char popped = parenthesisStack.pop();
                    if (popped != '(') {
                        throw new NwSysQueryException(NwSysQueryException.ErrorCode.FUZZY_QUERY_PARENTHESIS_INVALID, ")");
                    }
                }
            } else if (c == '>') {
                if (parenthesisStack.isEmpty()) {
                    throw new NwSysQueryException(NwSysQueryException.ErrorCode.FUZZY_QUERY_PARENTHESIS_INVALID, ">");
                } else {
                    final char popped = parenthesisStack.pop();
                    if (popped != '<') {
                        throw new NwSysQueryException(NwSysQueryException.ErrorCode.FUZZY_QUERY_PARENTHESIS_INVALID, ">");
                    }
                }
            }
        }

        if (!parenthesisStack.isEmpty()) { //Unbalanced parens throwing is done
            // The error argument is the innermost unmatched opener.
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.FUZZY_QUERY_PARENTHESIS_INVALID, parenthesisStack.pop().toString());
        }

        return strippedQuery;
    }
}
