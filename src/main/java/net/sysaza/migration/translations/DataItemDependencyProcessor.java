/*
 * Builds the query for one data item's translations: ObjectSource equals the data item name and
 * the type is one of the data-item types. No identifier condition is applied, so every such row
 * from that source matches.
 */
package net.sysaza.migration.translations;

import java.util.Objects;

import net.sysaza.globalization.GlobalizationUtils;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DataItemDependencyProcessor extends TranslationDependencyProcessor
{
	@Override
	@NonNull
	String getTable()
	{
		return "DataItems";
	}

	@Override
	@NonNull
	Document getFilterCriteria(@NonNull NwContext nwFromCtx, @NonNull Document sourceRecord, @NonNull Document manifestEntry)
	{
		// A record without DataItem fails at once with a NullPointerException carrying this
		// message.
		final String dataItemName = Objects.requireNonNull(sourceRecord.getString("DataItem"), "sourceRecord does not have a DataItem");
		return new Document("ObjectSource", dataItemName)
			.append("TranslationItemTypeChameleon", new Document("$in", GlobalizationUtils.TranslationType.getDataItemTypes()));
	}
}
