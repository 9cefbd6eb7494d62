package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Handles strings with source values and translations.
 * 
 * Validates the value as an object id, then validates the nested
 * TranslationValue field as a string.
 */
public class TranslatableTextTypeHandler extends StringTypeHandler implements BaseTypeHandler, Serializable {

	private final ObjectIdTypeHandler objectIdValidation = ObjectIdTypeHandler.getInstance();

	TranslatableTextTypeHandler(NwContext nwCtx, Document doc) {
		super(nwCtx, doc);
	}

	@Override
	public Object validate(NwContext nwCtx, DataDictBuilder ddBuilder, Object value, Document parentDoc)
			throws NwException {
		// The primary value is checked only as an object id; the text rules apply to the
		// translation through validateSecondary.
		return objectIdValidation.validate(nwCtx, ddBuilder, value, parentDoc);
	}

	@Override
	public Object validateSecondary(DataDictBuilder ddBuilder, Object value, Document parentDoc) throws NwException {
		return validateTranslation(ddBuilder, value);
	}

	/**
	 * Expects a Document; any other type fails the cast.
	 */
	Object validateTranslation(DataDictBuilder ddBuilder, Object translationDoc) throws NwException {
		// A missing or empty TranslationValue skips the string rules, so required or length checks
		// are never applied to it.
		if (StringUtils.isEmpty(((Document) translationDoc).getString("TranslationValue", ""))) {
			return translationDoc; // if value is empty then no more validation
		}
		validateDetails(ddBuilder, ((Document) translationDoc).getString("TranslationValue", ""));
		return translationDoc;
	}

	@Override
	public Object checkDefault(Document doc) {
		// Translatable text never supplies a default.
		return null;
	}

}
