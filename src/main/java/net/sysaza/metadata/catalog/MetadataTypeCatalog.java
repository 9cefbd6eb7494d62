/*
 * Answers which tables of a context hold metadata types, using the "MetadataType" list lookup,
 * whose keys are table names. Type info for a table joins that lookup entry with the table's BDM
 * processor: the description gives the display name, the first primary-index field gives the
 * unique key, and the BDM type decides studio support.
 */
package net.sysaza.metadata.catalog;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The metadata types of a context: the tables listed in its "MetadataType" list lookup, each entry's
 * description naming the type.
 */
public final class MetadataTypeCatalog {

    private static final String METADATA_TYPE_LOOKUP = "MetadataType";
    /**
     * One shared instance serves every context; the class keeps no state of its own.
     */
    private static final MetadataTypeCatalog CATALOG = new MetadataTypeCatalog();

    private MetadataTypeCatalog() {
    }

    public static @NonNull MetadataTypeCatalog getCatalog() {
        return CATALOG;
    }

    public @NonNull List<MetadataTypeInfo> getAllMetadataTypes(@NonNull NwContext ctx) throws NwException {
        List<MetadataTypeInfo> types = new ArrayList<>();
        for (String table : LookupProcessor.getLookupKeys(ctx, METADATA_TYPE_LOOKUP)) {
            // Each key goes through getMetadataTypeByTable, which reads the entry again and gives
            // null if the lookup has no entry for it.
            types.add(getMetadataTypeByTable(ctx, table));
        }
        return types;
    }

    public boolean isMetadata(@NonNull NwContext ctx, @Nullable String table) throws NwException {
        // A null table is never metadata, and the lookup is not queried for it.
        return table != null && LookupProcessor.getLookup(ctx, METADATA_TYPE_LOOKUP, table) != null;
    }

    /**
     * @return the type held by the table, or null if the table holds no metadata type.
     */
    public @Nullable MetadataTypeInfo getMetadataTypeByTable(@NonNull NwContext ctx, @Nullable String table) throws NwException {
        Document entry = table == null ? null : LookupProcessor.getLookup(ctx, METADATA_TYPE_LOOKUP, table);
        if (entry == null) {
            return null;
        }
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, table);
        List<String> primaryIndex = bdm.getPrimaryIndexList();
        // A missing or empty LookupDescription falls back to the table name, e.g. table "Forms"
        // gets type name "Forms"; an empty primary index gives a null unique key.
        return new MetadataTypeInfo(table, StringUtils.defaultIfEmpty(entry.getString("LookupDescription"), table),
            primaryIndex.isEmpty() ? null : primaryIndex.get(0), bdm.getBdmType() == BdmType.TENANTCORE);
    }
}
