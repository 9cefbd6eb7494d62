/*
 * Builds the query that selects the translation rows belonging to one AppSettings record. It
 * matches rows whose ObjectSource is the setting's name and whose type is the
 * translatable-constant type. The identifier must also be one of the ids pulled from the record's
 * DataMapperObject entries.
 */
package net.sysaza.migration.translations;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.globalization.GlobalizationUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AppSettingsDependencyProcessor extends TranslationDependencyProcessor
{
	@Override
	@NonNull
	String getTable()
	{
		return "AppSettings";
	}

	@Override
	@NonNull
	Document getFilterCriteria(@NonNull NwContext nwFromCtx, @NonNull Document sourceRecord, @NonNull Document manifestEntry)
	{
		// A record without AppSettingName fails at once with a NullPointerException carrying this
		// message, before any filter is built.
		final String appSettingName = Objects.requireNonNull(sourceRecord.getString("AppSettingName"), "sourceRecord does not have a AppSettingName");
		// A missing or empty DataMapperObject list yields an empty list here, which is passed
		// through unchanged as an empty $in.
		final List<String> translationIds = buildListOfTranslationIds(sourceRecord);
		return new Document("ObjectSource", appSettingName)
			.append("TranslationItemTypeChameleon", GlobalizationUtils.TranslationType.TRANSLATABLE_CONSTANT.getValue())
			.append("TranslationIdentifier", new Document("$in", translationIds));
	}

	/**
	 * Each DataMapperObject entry contributes at most one id. Entries for which
	 * getTranslationIdsFromDataMapper returns null are dropped, and the returned list is
	 * unmodifiable.
	 */
	private static @NonNull List<String> buildListOfTranslationIds(@NonNull Document appSettingRecord)
	{
		return DataUtils
			.getDocList(appSettingRecord, "DataMapperObject", Collections.emptyList())
			.stream()
			.map(TranslationDependencyProcessor::getTranslationIdsFromDataMapper)
			.filter(Objects::nonNull)
			.collect(Collectors.toUnmodifiableList());
	}
}
