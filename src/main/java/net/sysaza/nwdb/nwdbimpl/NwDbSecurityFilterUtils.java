package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Turns the security filter documents built by the authorization layer into a security filter of
 * a statement.
 */
public final class NwDbSecurityFilterUtils {

    private NwDbSecurityFilterUtils() {
    }

    /**
     * The standard, system, workflow and org filters must all hold; a null filter places no
     * restriction. When at least one is given, rows matching the pending-insert filter or the
     * empty-nwId filter (the missing side of a join) pass as well. The field types come from the
     * tables' schemas.
     */
    public static void addToSecurityFilterList(@NonNull NwContext nwCtx, @Nullable Document standardFilter,
            @Nullable Document systemFilter, @Nullable Document workflowFilter, @Nullable Document orgFilter,
            @Nullable Document nwIdEqualNullFilter, @Nullable Document nateIdNotEqualLiveIdFilter,
            @NonNull NwDbFilteredStatement statement) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in addToSecurityFilterList!");
        Objects.requireNonNull(statement, "Error : statement is null in addToSecurityFilterList!");
        List<Document> required = new ArrayList<>();
        // A null filter and an empty filter both count as no restriction.
        for (Document filter : List.of(optional(standardFilter), optional(systemFilter), optional(workflowFilter),
            optional(orgFilter))) {
            if (!filter.isEmpty()) {
                required.add(filter);
            }
        }
        // With no required filter nothing is added. Adding the two pass-through filters alone
        // would restrict rows to just those.
        if (required.isEmpty()) {
            return;
        }
        List<Document> alternatives = new ArrayList<>();
        // A single filter is used as it is. For example, standard plus org becomes {"$and":
        // [standard, org]}.
        alternatives.add(required.size() == 1 ? required.get(0) : new Document("$and", required));
        if (nateIdNotEqualLiveIdFilter != null && !nateIdNotEqualLiveIdFilter.isEmpty()) {
            alternatives.add(nateIdNotEqualLiveIdFilter);
        }
        if (nwIdEqualNullFilter != null && !nwIdEqualNullFilter.isEmpty()) {
            alternatives.add(nwIdEqualNullFilter);
        }
        // With all alternatives present: {"$or": [required, nateIdNotEqualLiveId, nwIdEqualNull]},
        // so any one of them lets a row pass.
        Document securityDoc = alternatives.size() == 1 ? alternatives.get(0) : new Document("$or", alternatives);
        // The context is given and no type map, so field types are read from the tables' schemas.
        NwDbOperation operation = StatementParserUtils.parseFilter(securityDoc, new NwDbFieldBuilder(nwCtx, null),
            statement);
        // When parsing yields no operation, the statement gets no security filter.
        if (operation != null) {
            statement.addToSecurityFilterList(new NwDbSecurityFilter(operation));
        }
    }

    private static Document optional(Document filter) {
        return filter == null ? new Document() : filter;
    }
}
