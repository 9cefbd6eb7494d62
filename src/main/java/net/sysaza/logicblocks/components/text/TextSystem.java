/*
 * Read-only text component that reports a value from the current context, chosen by a system value
 * name mapped to TextSystemType. The factory builds one only for a system value type, a text data
 * type and a name that maps to a known type; otherwise it passes down the chain. Each read
 * computes the value again from the context, and both setters do nothing, so the stored value
 * field is not used.
 */
package net.sysaza.logicblocks.components.text;

import net.sysaza.dataaccess.exceptions.NwSysContextException;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is a class for dealing with Text-System-type components.
 */
public class TextSystem extends Text {

	private final TextSystemType type;

	public TextSystem(final NwContext nwContext, final String systemValueName) {
		super(nwContext, null);
		this.type = TextSystemType.getTypeName(systemValueName);

	}

	public static class Factory extends BuilderChain {

		@Override
		public Component createComponent(@NonNull final NwContext nwContext, final ImmutableBuilder builder, @NonNull final LogicBlockDSNProvider dsnProvider, final LogicBlockComponentProvider componentProvider) {
			if (StringUtils.equalsIgnoreCase(ValueType.SYSTEM.enumValueFrom(), builder.getValueType())) {
				if (StringUtils.equalsIgnoreCase(LBDataType.TEXT.getDataType(), builder.getDataType())) {
					// An unknown name gives null here, so the builder is passed on rather than
					// rejected.
					if (TextSystemType.getTypeName(builder.getName()) != null) {
						return new TextSystem(nwContext, builder.getName());
					}
				}
			}
			return passDownChain(nwContext, builder, dsnProvider, componentProvider);
		}

	}

	@Override
	public String getName() {
		// The name comes from the mapped type rather than from the string passed to the
		// constructor.
		return this.type.getType();
	}

	@Override
	public String getDisplayValue() {
		switch (this.type) {
			case USER_LANGUAGE:
				// If the user's language tag cannot be read from the context, the tenant's default
				// language tag is used instead.
				try {
					return this.nwContext.getLanguageTag();
				}
				catch (final NwSysContextException e) {
					return this.nwContext.getTenantData().getDefaultLanguageTag();
				}
			case TENANT_LANGUAGE:
				return this.nwContext.getTenantData().getDefaultLanguageTag();
			case USER_NAME:
				// The "username" context property is returned when present; otherwise the context
				// user is returned.
				return (this.nwContext.getProperty(String.class, "username") == null) ? this.nwContext.getUser() : this.nwContext.getProperty(String.class, "username");
			case USER_DIRECTORY_ID:
				return this.nwContext.getDirNwId();
			case DEFAULT_USER_COMPANY_ID:
				return this.nwContext.getPrimaryCompany();
			// Both the old and the default org unit entries give the primary org unit.
			case OLD_USER_ORG_UNIT_ID:
			case DEFAULT_USER_ORG_UNIT_ID:
				return this.nwContext.getPrimaryOrgUnit();
			case OVERRIDE_USER_COMPANY_ID:
				return this.nwContext.getOverrideCompany();
			case OVERRIDE_USER_ORG_UNIT_ID:
				return this.nwContext.getOverrideOrgUnit();
			case TRANSACTIONAL_USER_COMPANY_ID:
				return this.nwContext.getTransactionCompany();
			case TRANSACTIONAL_USER_ORG_UNIT_ID:
				return this.nwContext.getTransactionOrgUnit();
			case NAMESPACE:
				return this.nwContext.getNameSpace();
			case TENANT_TIME_ZONE:
				return LogicBlockRunTimeHelpers.getTenantTimeZone(this.nwContext);
			default:
				// Types not listed above cause an error naming the type.
				throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.TEXT_SYSTEM_INVALID, this.type.getType());
		}
	}

	@Override
	public String getValue() throws NwSysLBRunTimeException {
		// The value is the display value, so reading either gives the same context-derived text.
		return getDisplayValue();
	}

	@Override
	public void setValue(final Object value) {
		// Note: No setValue is allowed.
	}

	@Override
	public void setValue(final Component value) throws NwSysLBRunTimeException {
		// Note: No setValue is allowed.
	}

}
