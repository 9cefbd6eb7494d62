package net.sysaza.customization.deltaengine.objectdefinitions;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.customization.mergers.MergingPreProcessor;
import net.sysaza.customization.utils.CustomizationDBUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public interface ObjectDefinitionDefault {


	/**
	 * Whether the given field should be ignored.
	 */
	default boolean ignoreField(String field) {
		// By default every field takes part in delta calculation.
		return false;
	}

	/**
	 * Retrieves the base record for the given customization document.
	 */
	default Document fetchBase(NwContext nwCtx, String table, Document customDoc) throws NwException {
		return CustomizationDBUtils.fetchBase(nwCtx, table, customDoc);
	}

	/*
	 * Provides the preprocessors used before merging.
	 */


	default List<MergingPreProcessor> getPreProcessors() {
		// A new mutable list is returned each call, so callers may add to it.
		return new ArrayList<MergingPreProcessor>();
	}
}
