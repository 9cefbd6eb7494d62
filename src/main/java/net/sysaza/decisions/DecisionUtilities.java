/*
 * Static helpers that map a data item type to the decision engine's type name and say whether a
 * type can be a decision input. Both switches cover the same six types, so a type added to one
 * must be added to the other, or validation will pass a type that mapping then rejects.
 */
package net.sysaza.decisions;

import net.sysaza.decisions.exceptions.NwDecisionException;
import net.sysaza.metadata.listlookups.DataItemType;

public class DecisionUtilities {
	/**********************************************
	 * Constructors
	 */
	private DecisionUtilities()
			throws NwDecisionException {
		// Throwing here blocks instantiation even through reflection.
		throw new NwDecisionException(NwDecisionException.ErrorCode.DECISION_UTILS_INSTANTIATION);
	}
	
	/**********************************************
	 * Methods
	 */
	static String getCamundaDataTypeOfDataItemType(DataItemType dataItemType)
			throws NwDecisionException {
		switch (dataItemType) {
			case Text:
			case Email:
			case Id:
				return "string";
			case TrueFalse:
				return boolean.class.getSimpleName();
			case Number:
				return double.class.getSimpleName();
			case Currency:
				return long.class.getSimpleName();
			default:
				throw new NwDecisionException(NwDecisionException.ErrorCode.UNSUPPORTED_DATA_ITEM_TYPE,
						dataItemType.toString());
		}
	}
	
	static boolean isSupportedDataItemType(DataItemType dataItemType) {
		switch (dataItemType) {
			case Text:
			case Email:
			case Id:
			case TrueFalse:
			case Number:
			case Currency:
				return true;
			default:
				return false;
		}
	}
}
