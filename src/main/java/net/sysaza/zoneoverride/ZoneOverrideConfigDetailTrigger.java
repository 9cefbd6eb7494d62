/*
 * Runs as a logic block on a ZoneOverrideConfigDetail record. It rejects the record by throwing
 * when the table is not one of the three supported tables, or when the record overrides a field
 * that the table does not allow. execute returns an empty default output; a rejection is reported
 * only as a ZoneOverridesException.
 */
package net.sysaza.zoneoverride;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sysaza.callouts.ExtEndptConstants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Validates a {@link ZoneOverrideConfigDetail} record: its table must be supported and its overridden fields must
 * be allowed for that table.
 */
public final class ZoneOverrideConfigDetailTrigger extends LogicBlockBase {

    static final String DATA_SOURCE_CONFIG = "DataSourceConfig";
    /**
     * Lists the allowed override fields per table; the EndpointConfig set comes from
     * ExtEndptConstants.
     */
    private static final Map<String, Set<String>> VALID_FIELDS_BY_TABLE = Map.of(
            "EndpointConfig", ExtEndptConstants.OVERRIDABLE_FIELDS,
            "DataExportDefinition", Set.of(DATA_SOURCE_CONFIG),
            "DataImportTemplates", Set.of(DATA_SOURCE_CONFIG));

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) {
        LogicBlockOutputDefault.Builder builder = new LogicBlockOutputDefault.Builder();
        Document record = logicBlockInput.getInputRecordData();
        validate(record);
        return builder.build();
    }

    static void validate(Document record) {
        // Deserializing runs the post-deserialization hook, so getOverriddenFields reflects the
        // record's ZoneFieldOverridesSub entries; a record that cannot be converted fails here.
        ZoneOverrideConfigDetail detail = ZoneOverrideConfigDetail.fromDocument(record);
        String tableName = detail.getTableName();
        if (!VALID_FIELDS_BY_TABLE.containsKey(tableName)) {
            throw new ZoneOverridesException(ZoneOverrideErrorCodes.UNSUPPORTED_TABLE, tableName);
        } else {
            // Copies into a HashSet because the returned set is unmodifiable. Removing the allowed
            // names leaves only the disallowed ones. For example, {DataSourceConfig, Foo} on
            // DataImportTemplates leaves {Foo}.
            Set<String> fields = new HashSet<>(detail.getOverriddenFields());
            fields.removeAll(VALID_FIELDS_BY_TABLE.get(tableName));
            if (!fields.isEmpty()) {
                // HashSet order is unspecified, so several disallowed names may appear in any
                // order in the message.
                String fieldsString = String.join(",", fields);
                throw new ZoneOverridesException(ZoneOverrideErrorCodes.UNSUPPORTED_FIELD, fieldsString, tableName);
            }
        }
    }
}
