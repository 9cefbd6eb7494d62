package net.sysaza.generationrules.buildercontracts.actioncontracts;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.generationrules.buildercontracts.interfaces.WritesFieldsToDSNs;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LogicInsertInputs;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that inserts a record into its table, held under its doc source name:
 * copied from a source doc source when one is named, then given its insert inputs. Its table may be
 * a temporary table of the block (its name), which gets the record as a row.
 */
@NwDataEnabled
public class Insert extends LBActionContractBase implements WritesFieldsToDSNs {

    @NwDataField(key = "sourceDocSourceName")
    private String sourceDocSourceName;

    /**
     * @return the table inserted into
     */
    public String getTableSchema() {
        // The base's logic schema. For a temporary table it holds that table's name, not a stored
        // table.
        return getLogicSchema();
    }

    public @Nullable String getSourceDocSourceName() {
        return sourceDocSourceName;
    }

    public @NonNull List<LogicInsertInputs> getInsertInputs() {
        // The same list as the base's insert inputs; empty when unset.
        return getLogicInsertInputs();
    }

    @Override
    public @NonNull Map<String, Set<String>> getFieldsWritten() {
        // Keyed by doc source name, each with the fields the insert inputs write there.
        return WritesFieldsToDSNs.getInsertInputFields(this);
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
