/*
 * Maps a schema field type name to the handler that validates its values. Many types share one
 * singleton handler. Text-like, translatable, Time, Currency and Number types get a new handler
 * built from the field's schema document, so that handler can hold per-field settings.
 * "BinaryPhoto" and unlisted names yield null, and a null type name makes the string switch throw
 * NullPointerException.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class TypeHandlerFactory {

	public BaseTypeHandler build(NwContext nwCtx, String type, Document doc) {

		switch (type) {
		case "Text":
		case "Label":
		case "TextArea":
		case "TextEditor":
		case "Email":
		case "Link":
		case "Color":
		case "Phone":
		case "Calendar":
			// All of these types share the plain string handling; only the type name differs.
			return new StringTypeHandler(nwCtx, doc);

		case "TranslatableText":
		case "TranslatableTextArea":
		case "TranslatableTextEditor":
			return new TranslatableTextTypeHandler(nwCtx, doc);

		case "Number":
			return numberTypeFactory(doc);

		case "TrueFalse":
			return BoolTypeHandler.getInstance();

		case "Date":
			return DateTypeHandler.getInstance();

		case "Time":
			return new TimeTypeHandler(doc);

		case "DateTime":
			return DateTimeTypeHandler.getInstance();

		case "Currency":
			return new CurrencyTypeHandler(doc);

		case "BinaryPhoto":
			return null;
		case "Id":
			return ObjectIdTypeHandler.getInstance();

		case "Schema Lookup":
			return SchemaLookupHandler.getInstance();
		case "Object":
		case "Expression":
			return ObjectHandler.getInstance();
		case "Binary":
			return BinaryHandler.getInstance();
		case "Name":
			return NameTypeHandler.getInstance();
		case "Address":
			return AddressTypeHandler.getInstance();
		default:
			break;
		}
		return null;
	}

	/**
	 * Returns null for a null document. A missing, non-Integer or non-positive DataPrecision gives
	 * a whole-number handler unless NumberPercent is set, which forces a decimal handler with two
	 * extra digits: DataPrecision 1 with percent becomes 3, and no DataPrecision with percent
	 * becomes 2. LookupType "Multiple" lets the handler accept a list of values.
	 */
	@SuppressWarnings("null")
	private static BaseTypeHandler numberTypeFactory(Document doc) {
		if (doc == null) {
			return null;
		}
		Object dataPrecisionObj = null;
		int dataPrecision = 0;
		boolean isPercent = false;
		boolean isMeantAsWholeNum = false;
		boolean isMulti = false;
		// Precision

		dataPrecisionObj = doc.get("DataPrecision");
		if ((dataPrecisionObj == null) || !(dataPrecisionObj instanceof Integer)) {
			isMeantAsWholeNum = true;
		} else {
			// getInteger cannot fail on type here, because the instanceof check above proved the
			// stored value is an Integer.
			dataPrecision = doc.getInteger("DataPrecision");
			if (dataPrecision <= 0) {
				isMeantAsWholeNum = true;
			}
		}
		// Check Percent
		isPercent = doc.getBoolean("NumberPercent", false);

		if (isPercent) {
			isMeantAsWholeNum = false;
			dataPrecision += 2;
		}
		if (StringUtils.equals(doc.getString("LookupType"), "Multiple")) {
			isMulti = true;
		}
		if (isMeantAsWholeNum) {
			return new WholeNumberTypeHandler(doc, isMulti);
		}
		return new DoubleNumberTypeHandler(doc, dataPrecision, isMulti);
	}

}
