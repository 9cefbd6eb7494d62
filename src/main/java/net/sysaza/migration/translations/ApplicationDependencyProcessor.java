/*
 * Builds the query that selects the translations belonging to one application, all restricted to
 * ObjectSource equal to the application name. A row matches if it has any application translation
 * type other than translatable constant. It also matches if it is a translatable constant whose
 * identifier appears in the data mappers of the application's AppLinks, SearchActions,
 * CompositeAppLinks or AppVisualizations. The identifier list is gathered by
 * determineTranslatableConstantIds, which merges the per-subtable lists from
 * buildListOfTranslationIds.
 */
package net.sysaza.migration.translations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.globalization.GlobalizationUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ApplicationDependencyProcessor extends TranslationDependencyProcessor
{
	@Override
	@NonNull
	String getTable()
	{
		return "Applications";
	}

	@Override
	@NonNull
	Document getFilterCriteria(@NonNull NwContext nwFromCtx, @NonNull Document sourceRecord, @NonNull Document manifestEntry)
	{
		// A record without ApplicationName fails at once with a NullPointerException carrying this
		// message.
		final String applicationName = Objects.requireNonNull(sourceRecord.getString("ApplicationName"), "sourceRecord does not have a ApplicationName");
		final List<String> translationIds = determineTranslatableConstantIds(sourceRecord);
		// The types are copied into a new ArrayList so that the removal below does not touch the
		// collection returned by getAppTypes.
		final List<String> appTranslationTypes = new ArrayList<>(GlobalizationUtils.TranslationType.getAppTypes());
		// Translatable constants are taken out of the broad branch, so they match only through the
		// identifier-restricted branch below.
		appTranslationTypes.remove(GlobalizationUtils.TranslationType.TRANSLATABLE_CONSTANT.getValue());

		final Document appFilter = new Document("TranslationItemTypeChameleon", new Document("$in", appTranslationTypes));

		final Document translatableConstantFilter = new Document("$and", Arrays.asList(
			new Document("TranslationIdentifier", new Document("$in", translationIds)),
			new Document("TranslationItemTypeChameleon", GlobalizationUtils.TranslationType.TRANSLATABLE_CONSTANT.getValue())
		));

		// The ObjectSource condition sits beside the $or, so it applies to both branches.
		return new Document("ObjectSource", applicationName)
			.append("$or", Arrays.asList(
				appFilter,
				translatableConstantFilter
			));
	}

	/**
	 * Iterate through the various Application sub entities and batch all translatable constant translation ids together.
	 *
	 * @param appRecord the application as a BSON doc
	 * @return a list of the translation keys in that application.
	 */
	private static List<String> determineTranslatableConstantIds(@NonNull Document appRecord)
	{
		// The first list must be mutable for the addAll calls that follow; it is, because
		// buildListOfTranslationIds collects into an ArrayList.
		final List<String> translationIds = buildListOfTranslationIds(appRecord, "AppLinks", "DataMapperObject");
		translationIds.addAll(buildListOfTranslationIds(appRecord, "SearchActions", "DataMapperObject"));
		translationIds.addAll(buildListOfTranslationIds(appRecord, "CompositeAppLinks", "DataMapperObject"));
		// Visualizations keep their mappers under VisualizationDataMapperObject rather than
		// DataMapperObject.
		translationIds.addAll(buildListOfTranslationIds(appRecord, "AppVisualizations", "VisualizationDataMapperObject"));
		return translationIds;
	}

	/**
	 * For each row of the subtable, ids are taken from its mapper list, with nulls dropped, and
	 * all inner lists are merged into one mutable ArrayList. Duplicates are kept. For example, two
	 * AppLinks whose mappers yield ["a", null] and ["b"] give ["a", "b"].
	 */
	private static @NonNull List<String> buildListOfTranslationIds(@NonNull Document appRecord, @NonNull String subtableName,
																   @NonNull String dataMapperField)
	{
		return DataUtils
			.getDocList(appRecord, subtableName, Collections.emptyList())
			.stream()
			.map(visualization -> DataUtils
				.getDocList(visualization, dataMapperField, Collections.emptyList())
				.stream()
				.map(TranslationDependencyProcessor::getTranslationIdsFromDataMapper)
				.filter(Objects::nonNull)
				.collect(Collectors.toUnmodifiableList()))
			.collect(ArrayList::new, List::addAll, List::addAll);
	}

}
