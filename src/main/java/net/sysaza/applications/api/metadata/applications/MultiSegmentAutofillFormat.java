/*
 * Links each segment field of an application definition to the multi-segment field it belongs to,
 * making that parent its autofill source. When any FieldSelection entry is flagged MultiSegment,
 * the document is mapped to an ApplicationDefinition. Each qualifying detail-view field's segment
 * names are then gathered from its Bdm dictionary, plus prefixed names from Schema Lookup targets.
 * That name map drives the same linking for list-view fields or, for card style, card-layout
 * fields, and the result is merged back into the same document.
 */
package net.sysaza.applications.api.metadata.applications;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.applications.ApplicationsSchemaLoader;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.metadata.listlookups.ApplicationStyle;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.StreamUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class MultiSegmentAutofillFormat extends LogicBlockBase {

	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
		Document driverDoc = logicBlockInput.getInputRecordData();
		// The driver document is modified in place and is also returned as the output record.
		return new LogicBlockOutputDefault.Builder().setOutputRecordData(this.autofillMultiSegmentProperties(getNwContext(), driverDoc))
																	.build();
	}

	public Document autofillMultiSegmentProperties(NwContext nwCtx, Document driverDoc) throws NwSysDataUtilsException {
		if (containsMultiSeg(driverDoc)) {
			ApplicationDefinition app = NwDataUtils.documentToObject(ApplicationDefinition.class,
																	driverDoc);
			List<DetailViewField> detailViewFields = app.getDetailViewFields();
			Map<String, DetailViewField> detailFieldMap = new HashMap<>();
			detailViewFields.forEach(field -> detailFieldMap.put(field.getField(), field));
			Map<String, Map<String, DataDictBuilder>> multiSegMap = processDetailView(nwCtx, detailFieldMap);
			if (!StringUtils.equals(app.getStyle(), ApplicationStyle.CARD.getValue())) {
				List<ListViewField> listViewFields = app.getListViewFields();
				Map<String, ListViewField> listFieldMap = new HashMap<>();
				StreamUtils.safeStream(listViewFields).forEach(field -> listFieldMap.put(field.getField(), field));
				this.processListView(listFieldMap, multiSegMap);
				driverDoc.putAll(NwDataUtils.objectToDocument(app));
				driverDoc.remove("CardLayoutCardsPerRow");
			} else {
				List<CardLayoutFieldSelection> cardFields = app.getCardLayoutFieldSelections();
				Map<String, CardLayoutFieldSelection> cardFieldMap = new HashMap<>();
				StreamUtils.safeStream(cardFields).forEach(field -> cardFieldMap.put(field.getField(), field));
				processCardLayoutFieldSelection(cardFieldMap, multiSegMap);
				driverDoc.putAll(NwDataUtils.objectToDocument(app));
				// Rebuilt from the card selections just written back, replacing any
				// ListFieldSelection the document already had.
				List<Document> listFieldSelection = ApplicationsSchemaLoader.buildListViewFromCardView(driverDoc.getDocumentList("CardLayoutFieldSelection"));
				driverDoc.put("ListFieldSelection", listFieldSelection);
				if (driverDoc.getInteger("CardLayoutCardsPerRow") == 0) {
					driverDoc.remove("CardLayoutCardsPerRow");
				}
			}
		}

		return driverDoc;
	}

	private static boolean containsMultiSeg(Document appDoc) {
		// A missing MultiSegment flag counts as false, so only explicitly flagged entries trigger
		// the autofill.
		List<Document> detailViewFields = appDoc.getDocumentList("FieldSelection");
		return StreamUtils.safeStream(detailViewFields).anyMatch(detailView -> detailView.getBoolean("MultiSegment",
																									false));
	}

	Map<String, Map<String, DataDictBuilder>> processDetailView(NwContext nwCtx, Map<String, DetailViewField> detailViewFieldMap) {
		Map<String, Map<String, DataDictBuilder>> multiSegMap = new HashMap<>();

		for (DetailViewField field : detailViewFieldMap.values()) {
			if (shouldAutofillField(field.getMultiSeg(), field.getField())) {
				// Keys are parent names, which are unique in the detail map, so each merge adds
				// one entry per parent.
				multiSegMap.putAll(buildMultiSegMap(nwCtx, field.getField()));
				Map<String, DataDictBuilder> segmentFields = multiSegMap.get(field.getField());
				// No segment fields when the Bdm could not be created
				if (segmentFields == null) {
					continue;
				}
				// Each segment name that matches another detail field links that field to this
				// parent; names with no matching field are ignored.
				for (String multiSegField : segmentFields.keySet()) {
					DetailViewField detailField = detailViewFieldMap.get(multiSegField);
					if (detailField != null) {
						detailField.setMultiSegAutoFields(field);
					}
				}
			}
		}
		return multiSegMap;
	}

	/**
	 * Example: a flagged field named Address qualifies, while Owner_Name does not, so prefixed
	 * names like those built in buildMultiSegMap are never treated as parents.
	 */
	boolean shouldAutofillField(boolean isMultiSegment, String fieldName) {
		return isMultiSegment && !StringUtils.contains(fieldName, "_");
	}

	/**
	 * Returns a one-entry map from the field name to its Bdm dictionary, widened with the entries
	 * of each Schema Lookup's target Bdm under keys of the form lookupKey_relatedKey.
	 */
	private static Map<String, Map<String, DataDictBuilder>> buildMultiSegMap(NwContext nwCtx, String multiSegField) {
		Map<String, Map<String, DataDictBuilder>> multiSegMap = new HashMap<>();
		BdmProcessor bdm;
		try {
			bdm = BdmProcessor.createBdmProcessor(nwCtx, multiSegField);
			multiSegMap.put(multiSegField, bdm.getDictItems());
			// getDictItems may give null, in which case the entry stays null and processDetailView
			// skips it.
			if (multiSegMap.get(multiSegField) != null) {
				for (Map.Entry<String, DataDictBuilder> field : multiSegMap.get(multiSegField).entrySet()) {
					if (StringUtils.equals(field.getValue().getType(), "Schema Lookup")) {
						BdmProcessor bdmRelatedFields = BdmProcessor.createBdmProcessor(nwCtx, field.getValue().getBdmReference());
						Map<String, DataDictBuilder> temp = new HashMap<>();
						for (Map.Entry<String, DataDictBuilder> relatedField : bdmRelatedFields.getDictItems().entrySet()) {
							String related = field.getKey() + "_" + relatedField.getKey();
							temp.put(related, relatedField.getValue());
							temp.remove(relatedField.getKey());
						}
						// Example: a dictionary {Street, Owner}, where Owner is a Schema Lookup to
						// a Bdm with {Name, Phone}, becomes {Owner_Name, Owner_Phone, Street,
						// Owner}; on a name clash the existing entry wins because it is added
						// last.
						temp.putAll(multiSegMap.get(multiSegField));
						multiSegMap.put(multiSegField, temp);
					}
				}
			}
		} catch (NwException ex) {
			// A failure leaves whatever was put before it: an empty map if the field's own Bdm
			// failed, or its dictionary with the lookups merged so far if a related Bdm failed.
			NwServerLogger.warning(() -> "Failed to create Bdm." + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
		}
		return multiSegMap;
	}

	void processListView(Map<String, ListViewField> listViewFieldMap, Map<String, Map<String, DataDictBuilder>> multiSegMap) {

		for (ListViewField field : listViewFieldMap.values()) {
			// Only parents that qualified in the detail view are keys here, so a list field acts
			// as a parent only if the detail view also had it qualify.
			if (multiSegMap.containsKey(field.getField())) {
				for (String child : multiSegMap.get(field.getField()).keySet()) {
					ListViewField listField = listViewFieldMap.get(child);
					if (listField != null) {
						listField.setMultiSegAutoFields(field);
					}
				}
			}
		}
	}

	static void processCardLayoutFieldSelection(Map<String, CardLayoutFieldSelection> cardLayoutFieldSelectionMap,
												Map<String, Map<String, DataDictBuilder>> multiSegMap) {
		for (CardLayoutFieldSelection field : cardLayoutFieldSelectionMap.values()) {
			if (multiSegMap.containsKey(field.getField())) {
				// Same linking as the list view, applied to the card layout selections.
				for (String multiSegField : multiSegMap.get(field.getField()).keySet()) {
					CardLayoutFieldSelection cardField = cardLayoutFieldSelectionMap.get(multiSegField);
					if (cardField != null) {
						cardField.setMultiSegAutoFields(field);
					}
				}
			}
		}
	}

}
