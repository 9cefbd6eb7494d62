/*
 * Holds a logic-block value that carries text in several languages, and reads or writes one
 * language at a time. Display reads and text writes take the language from the nested input's text
 * value. When no nested input is given, they ask the runtime helpers for the system user language,
 * and the plain overloads pass null to reach that default. Field and variable subclasses share the
 * stored value and the context kept here.
 */
package net.sysaza.logicblocks.components.translatabletext;

import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.nate.TranslatableTextUtils;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.logicblocks.components.nestedinput.CanUseNestedInput;
import net.sysaza.logicblocks.components.text.TextSystemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A {@link TranslatableText} keeps its value in all translations. The display
 * value is translated into the language given as nested input, or into the
 * user language when there is none.
 */
public abstract class TranslatableText extends Component implements CanUseNestedInput {
	/**
	 * Raw multi-language value in the form TranslatableTextUtils reads and returns; it becomes
	 * null when a null component is assigned.
	 */
	protected Object value;
	/**
	 * Needed by every language lookup and translation call below.
	 */
	protected final NwContext context;
	
	protected TranslatableText(NwContext context) {
		this.context = context;
	}
	
	@Override
	public String getDisplayValue() {
		return getDisplayValue(null);
	}
	
	@Override
	public Double getNumericValue() {
		// Translatable text has no numeric form, so this always returns null.
		return null;
	}
	
	@Override
	public Object getValue() {
		return this.value;
	}
	
	@Override
	public void setValue(Object value) throws NwSysLBRunTimeException {
		this.value = value;
	}
	
	@Override
	public void setValue(Component value) throws NwSysLBRunTimeException {
		// Passing null as the nested input makes the write use the user language.
		setValue(null, value);
	}
	
	@Override
	public String getDisplayValue(Component nestedInput) {
		try {
			final String language;
			// For example, a nested input whose text value names a language reads that
			// translation, and no nested input reads the user's language.
			if (nestedInput == null) {
				language = LogicBlockRunTimeHelpers.getTranslationLanguage(context,
						"system",
						TextSystemType.USER_LANGUAGE.getType(),
						null,
						null,
						Map.of());				
			} else {
				language = nestedInput.getTextValue();
			}
			return TranslatableTextUtils.translateFromTranslatableText(context, this.value, language);
		} catch (NwException ex) {
			// Any lookup or translation failure surfaces as a component exception with the
			// display-value error code.
			throw new NwLogicBlockComponentException(ex, LogicBlockExecutionErrorCode.UNABLE_TO_GET_TRANSLATABLE_TEXT_DISPLAY_VALUE);
		}
	}
	
	@Override
	public Double getNumericValue(Component nestedInput) throws NwSysLBRunTimeException {
		// The nested input is ignored by numeric reads, value reads and raw writes; only display
		// reads and component writes use it.
		return getNumericValue();
	}
	
	@Override
	public Object getValue(Component nestedInput) throws NwSysLBRunTimeException {
		return getValue();
	}
	
	@Override
	public void setValue(Component nestedInput, @Nullable Object value) throws NwSysLBRunTimeException {
		setValue(value);
	}
	
	@Override
	public void setValue(Component nestedInput, @Nullable Component value) throws NwSysLBRunTimeException {
		try {
			if (value == null) {
				this.value = null;
			} else if (value instanceof TranslatableText) {
				this.value = TranslatableTextUtils.translateBothTranslatableText(value.getValue(), this.value);				
			} else {
				// without a nested input the value is stored in the user language
				final String language = nestedInput == null
						? LogicBlockRunTimeHelpers.getTranslationLanguage(context, "system",
								TextSystemType.USER_LANGUAGE.getType(), null, null, Map.of())
						: nestedInput.getTextValue();
				// The source's text value is written for the chosen language, and the current
				// value is passed along with it.
				this.value = TranslatableTextUtils.translateIntoTranslatableText(context, value.getTextValue(), this.value, language);
			}
		} catch (NwException e) {
			// The failure report names this component and the assigned component's string form.
			throw new NwSysLBRunTimeException(
					e,
					NwSysLBRunTimeException.ErrorCode.FAILED_TO_ASSIGN_TRANSLATABLE_TEXT,
					this.getName(),
					Objects.toString(value));
		}
	}
}
