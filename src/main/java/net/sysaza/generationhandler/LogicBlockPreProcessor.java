/*
 * Reads the data items named in the input's DataItems list and returns their records trimmed for
 * logic block use. Each item with a FieldFormat gets that format's details attached under
 * FieldFormatDetails, and a fixed set of storage and presentation keys is removed. Items are
 * returned in the order of the map's values.
 */
package net.sysaza.generationhandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.generationhandler.exception.NwLBPreProcessorErrorCode;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class LogicBlockPreProcessor {

	private LogicBlockPreProcessor() {
		// Utility class
	}
	
	public static List<Document> getDataItemFormats(Document dataItems, NwContext nwUserCtx, String lifecycle) throws NwException {
		List<Document> tempList = new ArrayList<>();
		List<String> dataItemList = null;

		// When DataItems is missing or not a list, an empty list is returned without reading
		// anything.
		if (dataItems.containsKey("DataItems")
        && dataItems.get("DataItems") instanceof List<?>) {
			dataItemList = NwDocumentUtils.safeTypeList(dataItems.getList("DataItems"), String.class);
			Map<String, Document> dataItemMap = DataItemUtilities.readMultipleDataItems(nwUserCtx, dataItemList, lifecycle);
			for (Document item : dataItemMap.values()) {
				if (!StringUtils.isEmpty(
						item.getString("FieldFormat"))) {
					// add field format details
					try {
						item.put("FieldFormatDetails",
								GenerationUtilities.readRelated(nwUserCtx, "FieldFormat",
										"FieldFormat",
										item.getString("FieldFormat"), 
										item.getString("DataItem")));
					} catch (NwException ex) {
						// A failed format read stops the whole call, passed through checkException
						// with DATA_ITEM_FIELD_FORMAT and the data item's name.
						throw NwException.checkException(ex, NwLBPreProcessorErrorCode.DATA_ITEM_FIELD_FORMAT,
								new String[] { item.getString("DataItem") });
					}
				}

				// Removal happens after the format details are attached; keys that are absent are
				// simply skipped.
				item.remove("nwId");
				item.remove("Encrypt");
				item.remove("Secured");
				item.remove("Synonyms");
				item.remove("Lifecycle");
				item.remove("ObjectStamp");
				item.remove("SystemGroup");
				item.remove("MergeSynonyms");
				item.remove("PictureAspectRatio");
				item.remove("DataItemStaticText");
				item.remove("DetailedDescription");
				item.remove("PictureBackground");
				item.remove("PicturePlaceholder");
				item.remove("RelatedSchemaField");
				item.remove("znwLocked");
				item.remove("ObjectSchema");
				item.remove("PictureBorder");
				item.remove("DefaultTextEditor");
				item.remove("DetailedDescription");

				tempList.add(item);
			}

			return tempList;
		}

		return tempList;
	}

}
