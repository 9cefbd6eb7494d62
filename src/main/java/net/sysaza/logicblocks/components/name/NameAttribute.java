/*
 * Presents one part of a Name, such as its key names or a title, as a text component. Each
 * instance keeps its parent Name and a NameSubType; reads and writes go through the parent's
 * subtype methods, and data-source loading and updating are delegated to the parent, so all parts
 * of one name share the parent's single value. The Factory builds an attribute only for name data
 * whose subtype string is recognised and whose builder parent is a Name.
 */
package net.sysaza.logicblocks.components.name;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NameAttribute extends Text {

	/**
	 * Resolved case-insensitively from the subtype string; the Factory constructs attributes only
	 * when that string resolves.
	 */
	final NameSubType subTypeName;
	private final Name parent;

	private NameAttribute(Name parent, String subType) {
		super(null, null);
		this.parent = parent;
		this.subTypeName = NameSubType.getNameSubType(subType);
	}

	public static enum NameSubType {
		NameName("namename"), FormatKeyValue("formatkeyvalue"), NameTitleBeforeName("nametitlebeforename"),
		NameNamesBeforeKeyNames("namenamesbeforekeynames"), NamePrefixKeyNames("nameprefixkeynames"),
		NameKeyNames("namekeynames"), NameNamesAfterKeyNames("namenamesafterkeynames"),
		NameSuffixAfterKeyNames("namesuffixafterkeynames"),
		NameQualificationsHonorsAfterKeyNames("namequalificationshonorsafterkeynames"),
		NameTitlesAfterNames("nametitlesafternames"), NameNameInverted("namenameinverted"),
		FormatUsed("formatused");

		private final String subType;
		/**
		 * Maps each lower-case subtype string to its constant; filled once when the enum is
		 * initialised.
		 */
		private static final Map<String, NameSubType> ENTRY_MAP;

		static {
			ENTRY_MAP = new HashMap<>();
			for (NameSubType e : values()) {
				ENTRY_MAP.put(e.subType, e);
			}

		}

		NameSubType(String addressSubType) {
			subType = addressSubType;
		}

		public String getSubType() {
			return subType;
		}

		/**
		 * Lower-cases the input before lookup, so "NameKeyNames" and "namekeynames" both give
		 * NameKeyNames; null or an unknown string gives null.
		 */
		public static NameSubType getNameSubType(String type) {
			if (type != null) {
				return ENTRY_MAP.get(type.toLowerCase());
			}

			return null;
		}

	}

	@Override
	public String getName() {
		if (subTypeName != null) {
			// Qualified name, e.g. a parent named "owner" with NameKeyNames gives
			// "owner.namekeynames".
			return parent.getName() + "." + subTypeName.getSubType();
		} else {
			return parent.getName();
		}
	}

	@Override
	public String getLabel(NwContext nwCtx) {
		// All parts share the parent's label.
		return parent.getLabel(nwCtx);
	}

	@Override
	public String getDisplayValue() {
		return parent.getSubTypeDisplayValue(subTypeName);
	}

	@Override
	public Double getNumericValue() {
		return parent.getSubTypeNumericValue(subTypeName);
	}

	@Override
	public String getValue() {
		return parent.getSubTypeDisplayValue(subTypeName);
	}

	@Override
	public void setValue(Object value) {
		parent.setSubTypeValue(value, subTypeName);
	}

	@Override
	public void setValueFromDSN(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
		// Loading from the source refreshes the whole parent name, not just this part.
		parent.setValueFromDSN(dsnProvider);
	}

	@Override
	public void updateDataSource(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
		parent.updateDataSource(dsnProvider);
	}

	public static class Factory extends BuilderChain {

		public Factory() {
			super();
		}

		@Override
		public Component createComponent(@NonNull NwContext nwCtx, Component.ImmutableBuilder builder,
				@NonNull LogicBlockDSNProvider dsnProvider,
				LogicBlockComponentProvider componentProvider) {

			// Non-name data types are handed to passDownChain.
			if (!StringUtils.equalsIgnoreCase(Component.LBDataType.NAME.getDataType(), builder.getDataType())) {
				return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
			}

			// A recognised subtype means the request is for one part, and the builder's parent
			// must already be a Name, otherwise NAME_ATTRIBUTE_CREATION is thrown. Without one the
			// request passes on; NameField.Factory and NameVariable.Factory accept only names
			// without a recognised subtype.
			if (NameSubType.getNameSubType(builder.getValueSubType()) != null) {
				if (builder.getParent() instanceof Name) {
					return new NameAttribute((Name) builder.getParent(), builder.getValueSubType());
				} else {
					throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.NAME_ATTRIBUTE_CREATION);
				}
			} else {
				return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
			}
		}

	}

}
