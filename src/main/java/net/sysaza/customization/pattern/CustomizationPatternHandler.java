/*
 * Resolves the customization pattern that applies to a document on a table. Parsed pattern data is
 * built once per combination of table, core cache key and maximum custom version, and kept in a
 * process-wide cache. getPattern fetches that data, returns early when the table is fully locked,
 * loads the document by id when none is passed, and picks the pattern named in the document's
 * CustomPattern field. clearCaches drops every entry, so the next call rebuilds from storage.
 */
package net.sysaza.customization.pattern;

import java.util.Map;

import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class CustomizationPatternHandler {

	private CustomizationPatternHandler() {
	}

	private static final Map<String, NwDataFieldType> tableFieldTypes = Map.of("nwId", NwDataFieldType.ID, "Lifecycle", NwDataFieldType.TEXT);

	public static void clearCaches() {
		custom.clear();
	}

	/**
	 * Entries never expire and nulls are rejected. Capacity comes from the CustomizationCache
	 * property, with 100 as the default. Values are held by reference, so all callers share one
	 * instance.
	 */
	@SuppressWarnings("serial")
	private static final Cache<String, CustomizationPatternData> custom = new Cache2kBuilder<String, CustomizationPatternData>() {
	}.name("CustomizationCache").entryCapacity(ConfigProperties.getProperty(Integer.class, "CustomizationCache", 100)).storeByReference(true).eternal(true).permitNullValues(false).build();

	private static CustomizationPatternData getFromCache(@NonNull final NwContext nwCtx, @NonNull final String table, @NonNull final BdmProcessor bdm) throws NwException {

		// Table Orders, core key K and maximum version 3 give the key OrdersK3, so raising the
		// maximum version makes the next call build fresh data.
		final String tableVersionKey = table + nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey() + nwCtx.getZoneData().getMaxCustomVersion();

		CustomizationPatternData patternData = custom.get(tableVersionKey);

		if (patternData == null) {
			patternData = new CustomizationPatternDataBuilder(table, nwCtx, bdm).build();
			custom.put(tableVersionKey, patternData);
		}

		return patternData;
	}

	/**
	 * Uses the passed document directly, so no lookup by id takes place. Its nwId is forwarded,
	 * but the document is what gets read.
	 */
	public static CustomizationPatternInfo getPattern(@NonNull final NwContext nwCtx, @NonNull final String table, @NonNull final Document doc) throws NwException {
		final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
		final String id = doc.getString("nwId");
		return getPattern(nwCtx, table, id, doc, bdm);
	}

	public static CustomizationPatternInfo getPattern(@NonNull final NwContext nwCtx, @NonNull final String table, final String nwId, Document doc, final BdmProcessor bdmIn) throws NwException {

		final BdmProcessor bdm;
		final CustomizationPatternData patternData;
		try {
			bdm = bdmIn != null ? bdmIn : BdmProcessor.createBdmProcessor(nwCtx, table);
			patternData = getFromCache(nwCtx, table, bdm);
		} catch (final NwException ex) {
			NwServerLogger.debug(() -> String.format("Error getting customization handler for table: %s", table), ex);
			throw new NwSysCustomizationException(ex, true, NwSysCustomizationException.ErrorCode.CUSTOMIZATION_HANDLER_ERROR);
		}

		// A fully locked table gets a bare full-lock info before any document is loaded.
		if (patternData.isFullLock()) {
			return new CustomizationPatternInfo.Builder().setFullLock(true).build();
		}

		if (doc == null) {

			try (MetadataQuery nwquery = new MetadataQuery()) {
				nwquery.loadSingleDataById(nwCtx, table, nwId, bdm.getBdmType(), tableFieldTypes);

				if (nwquery.hasNext()) {
					doc = nwquery.getNextDocument();
				} else {
					NwServerLogger.debug(() -> String.format("Cannot find the Base version for an Object on table: %s", table));
					throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.NO_BASE_VERSION, table, "[No name available]");
				}
			}
		}

		return patternData.getPattern(doc.getString("CustomPattern"));

	}

}
