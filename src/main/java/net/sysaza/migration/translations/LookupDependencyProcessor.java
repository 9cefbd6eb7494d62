/*
 * Builds the query for one lookup's translations. It matches rows of the LookupDescription type
 * whose ObjectSource is the lookup name. The identifier must equal the LookupValue of one of the
 * record's LookupKeys entries.
 */
package net.sysaza.migration.translations;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class LookupDependencyProcessor extends TranslationDependencyProcessor
{
	public static final String LOOKUP_NAME_KEY = "LookupName";
	public static final String LOOKUP_KEYS_KEY = "LookupKeys";
	public static final String LOOKUP_VALUE_KEY = "LookupValue";
	/**
	 * This is a translation type value used in the filter, not a field name like the three keys
	 * above.
	 */
	public static final String LOOKUP_TRANSLATION_TYPE = "LookupDescription";

	@Override
	@NonNull
	String getTable()
	{
		return "Lookups";
	}

	@Override
	@NonNull
	Document getFilterCriteria(@NonNull NwContext nwFromCtx, @NonNull Document sourceRecord, @NonNull Document manifestEntry)
	{
		final String lookupName = Objects.requireNonNull(sourceRecord.getString(LOOKUP_NAME_KEY), "sourceRecord does not have a LookupName");

		// A missing LookupKeys list yields an empty list, and keys without a LookupValue are
		// skipped. For example, keys with values "A", none and "B" give ["A", "B"].
		final List<String> translationIdentifiers = DataUtils.getDocList(sourceRecord, LOOKUP_KEYS_KEY, Collections.emptyList()).stream()
			.map((key) -> key.getString(LOOKUP_VALUE_KEY))
			.filter(Objects::nonNull)
			.collect(Collectors.toUnmodifiableList());

		return new Document("TranslationItemTypeChameleon", LOOKUP_TRANSLATION_TYPE)
			.append("ObjectSource", lookupName)
			.append("TranslationIdentifier", new Document("$in", translationIdentifiers));
	}
}
