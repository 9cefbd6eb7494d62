package net.sysaza.logicblocks.lbcaller;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataImplementationClassSupplier;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public interface LogicBlockInput {

    /**
     * Obtains the top level input record.
     * The top level record should NEVER be null.
     *
     * @return Document containing the instance data being processed.
     */
    @LogicBlocks
    @NonNull Document getInputRecordData();

    /**
     * Obtains the schema name of the input record.
     *
     * @return String containing the schema name of the records being processed.
     */
    @Nullable String getInputRecordSchemaName();

    /**
     * Obtains the version of the input record, to be used to determine whether the input record can be transformed.
     *
     * @return String containing the version of the records being processed.
     */
    @Nullable String getInputRecordVersion();

    /**
     * Obtains the username that invoked this logic block execution.
     * Note that this may change from the user that initiated the list of records being processed.
     * @return String containing the username
     */
    String getUsername();

    /**
     * If this LB was called as a query, returns the filter details;
     * For add/delete call these are null values.
     */
    @LogicBlocks
    @Nullable Document getReceivedFilter();

    /**
     * If this LB was called as a query, returns sorting used by receivedFilter
     * otherwise null.
     */
    @LogicBlocks
    @Nullable String getReceivedSort();

    /**
     * If this LB was called as a query, returns the name of the table to which
     * the receivedFilter query applies; otherwise null.
     */
    @LogicBlocks
    @Nullable String getReceivedFilterTable();

    /**
     * Unless an implementation overrides it, the structure type defaults to "NATE".
     */
    @LogicBlocks
    default @NonNull String getHDStructureType() { return "NATE"; }

    /**
     * Unless overridden, there is no unique id for the structure.
     */
    @LogicBlocks
    default @Nullable String getHDStructureUniqueId() { return null; }

    /**
     * Every document maps to LogicBlockInputDefault; the document's content is not inspected when
     * choosing the class.
     */
    @NwDataImplementationClassSupplier
    static Class<? extends LogicBlockInput> supplyImplementationClass(Document doc) {
        return LogicBlockInputDefault.class;
    }
}
