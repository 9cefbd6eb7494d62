/*
 * Shared logic for rules that compare one record field against a configured value. An inclusive
 * rule grants access on a match; an exclusive rule denies it. hasAccess checks a record in memory,
 * while buildFilter emits the matching query document; both branch on exclusivity and on whether
 * the value is a list, the multi-select case. checkFilterValue replaces placeholder strings with
 * values from the request context before a comparison or query. Equality and hashing cover field,
 * value and exclusivity, and require the exact same subclass.
 */
package net.sysaza.authorization.datasecurity;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwStringUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

abstract class AccessRuleImpl implements AccessRule {

	private final String filterField;
	private final Object filterValue;
	private final boolean exclusive;

	protected AccessRuleImpl(String filterField, boolean exclusive, Object filterValue) {
		this.filterField = NwStringUtils.safeIntern(filterField);
		this.exclusive = exclusive;
		this.filterValue = filterValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// Exact class matching means rules of different subclasses are never equal, even with the
		// same three fields.
		if (getClass() != o.getClass()) {
			return false;
		}
		AccessRuleImpl that = (AccessRuleImpl) o;
		return exclusive == that.exclusive
			&& Objects.equals(filterField, that.filterField)
			&& Objects.equals(filterValue, that.filterValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(filterField, filterValue, exclusive);
	}

	@Override
	public String getFilterField() {
		return filterField;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public Object getFilterValue() {
		return filterValue;
	}

	@Override
	public boolean hasAccess(NwContext nwCtx, Document record, BdmProcessor bdm) throws NwException {
		// A null record is denied. Example: an inclusive rule with value ["A","B"] and a record
		// field ["B","C"] takes the multi-select path and grants access, because "B" is shared.
		if (record != null) {
			Object recordValue = record.get(filterField);
			if (!exclusive) {
				if (filterValue instanceof List) {
					return checkMultiSelectInclusiveSchemaRuleOnInsert(recordValue, filterValue);
				} else {
					return checkStandardInclusiveSchemaRuleOnInsert(nwCtx, recordValue, filterValue);
				}
			} else if (filterValue instanceof List) {
				return checkMultiSelectExclusiveSchemaRuleOnInsert(recordValue, filterValue);
			} else {
				return checkStandardExclusiveSchemaRuleOnInsert(nwCtx, recordValue, filterValue);
			}
		}
		return false;
	}

	protected Document buildFilter(NwContext nwCtx, BdmProcessor bdm, String table, String tableLookupField) throws NwSysAuthorizationException {
		String usedFilterField = SecurityUtilities.createFilterField(bdm, table, filterField, tableLookupField);
		if (filterValue != null) {
			// "_empty" becomes an emptiness test, $empty for inclusive rules and $notempty for
			// exclusive ones, and the value itself is not put in the query.
			if (filterValue.equals("_empty")) {
				if (!exclusive) {
					return new Document(usedFilterField, new Document("$empty", ""));
				} else {
					return new Document(usedFilterField, new Document("$notempty", ""));
				}
			} else if (filterValue instanceof List) {
				if (!exclusive) {
					return new Document(usedFilterField, new Document("$multi", filterValue));
				} else {
					return new Document(usedFilterField, new Document("$multini", filterValue));
				}
			}
		}

		// Scalars, documents and null reach this point. A null value becomes an empty string
		// through checkFilterValue, so an exclusive rule yields a $ne test against it.
		Object usedFilterValue = checkFilterValue(nwCtx, filterValue);
		if (exclusive) {
			return new Document(usedFilterField, new Document("$ne", usedFilterValue));
		} else {
			return new Document(usedFilterField, usedFilterValue);
		}
	}

	private static boolean checkMultiSelectInclusiveSchemaRuleOnInsert(Object recordValue, Object filterValue) throws NwSysAuthorizationException {
		if (recordValue == null) {
			return false;
		}

		// A non-list value on a multi-select field raises INVALID_VAL instead of simply denying.
		if (!(recordValue instanceof List)) {
			throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_VAL, "a Multi Select field");
		}

		// A missing or empty selection is denied; one element shared with the configured list is
		// enough to grant.
		if (((List<?>) recordValue).isEmpty()) {
			return false;
		}

		for (Object val : (List<?>) filterValue) {
			if (((List<?>) recordValue).contains(val)) {
				return true;
			}
		}

		return false;
	}

	private static boolean checkMultiSelectExclusiveSchemaRuleOnInsert(Object recordValue, Object filterValue) throws NwSysAuthorizationException {
		if (recordValue == null) {
			return false;
		}

		if (!(recordValue instanceof List)) {
			throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_VAL, "a Multi Select field");
		}

		// The exclusive variant also denies a missing or empty selection, then denies on any
		// shared element. Example: filter ["X"] with record ["Y"] grants, but record ["X","Y"]
		// denies.
		if (((List<?>) recordValue).isEmpty()) {
			return false;
		}

		for (Object val : (List<?>) filterValue) {
			if (((List<?>) recordValue).contains(val)) {
				return false;
			}
		}

		return true;
	}

	private static boolean checkStandardInclusiveSchemaRuleOnInsert(NwContext nwCtx, Object recordValue, Object filterValue) throws NwException {
		// Missing values and empty lists compare as empty strings, so they match an inclusive
		// "_empty" rule once the placeholder is resolved.
		if (recordValue == null) {
			recordValue = "";
		}

		if (recordValue instanceof List && ((List<?>) recordValue).isEmpty()) {
			recordValue = "";
		}

		if (filterValue == null) {
			throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NULL_FILTER_VAL, "checkStandardInclusiveSchemaRuleOnInsert");
		}

		// Numbers compare by double value, so 5 and 5.0 match; a numeric record never matches a
		// non-numeric filter value.
		if (recordValue instanceof Number) {
			return inclusiveCompareNumbers((Number) recordValue, filterValue);
		} else {
			return StringUtils.equals(recordValue.toString(), checkFilterValue(nwCtx, filterValue).toString());
		}
	}

	private static boolean inclusiveCompareNumbers(Number recordValue, Object filterValue) {
		if (!(filterValue instanceof Number)) {
			return false;
		}
		return Double.compare(recordValue.doubleValue(), ((Number) filterValue).doubleValue()) == 0;
	}

	private static boolean checkStandardExclusiveSchemaRuleOnInsert(NwContext nwCtx, Object recordValue, Object filterValue) throws NwException {
		if (recordValue == null) {
			recordValue = "";
		}

		if (recordValue instanceof List && ((List<?>) recordValue).isEmpty()) {
			recordValue = "";
		}

		if (filterValue == null) {
			throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NULL_FILTER_VAL, "checkStandardExclusiveSchemaRuleOnInsert");
		}

		// For a numeric record, a non-numeric "_empty" filter grants, and any other non-numeric
		// filter value denies.
		if (recordValue instanceof Number) {
			return exclusiveCompareNumbers((Number) recordValue, filterValue);
		} else {
			// Non-numeric values are granted only when their text differs from the text of the
			// resolved filter value.
			return !StringUtils.equals(recordValue.toString(), checkFilterValue(nwCtx, filterValue).toString());
		}
	}

	private static boolean exclusiveCompareNumbers(Number recordValue, Object filterValue) {
		if (!(filterValue instanceof Number)) {
			if (StringUtils.equals(filterValue.toString(), "_empty")) {
				return recordValue != null;
			}
			return false;
		}
		return Double.compare(recordValue.doubleValue(), ((Number) filterValue).doubleValue()) != 0;
	}

	private static Object checkFilterValue(NwContext nwCtx, Object filterValue) {
		// Null yields an empty string, so the callers' toString calls never see null.
		if (filterValue == null) {
			return "";
		} else if (filterValue.getClass() == Document.class) {
			// work on a copy so the rule's own filter value keeps its placeholders
			Document doc = new Document((Document) filterValue);
			// Only the first entry of the document is examined and possibly replaced; any further
			// entries are copied unchanged.
			Map.Entry<String, Object> entry = doc.entrySet().iterator().next();
			if (entry == null) {
				return "";
			}
			if (entry.getValue() instanceof String) {
				String stringValue = (String) entry.getValue();
				// The recognised placeholders are "_Lifecycle", "_User", "_DirectoryUser" and
				// "_empty"; any other string is kept as written, in both the document and the
				// plain string branch.
				if (StringUtils.equals(stringValue, "_Lifecycle")) {
					entry.setValue(nwCtx.getLifecycle());
				} else if (StringUtils.equals(stringValue, "_User")) {
					entry.setValue(nwCtx.getUser());
				} else if (StringUtils.equals(stringValue, "_DirectoryUser")) {
					entry.setValue(nwCtx.getDirNwId());
				} else if (StringUtils.equals(stringValue, "_empty")) {
					entry.setValue("");
				}
			}
			return doc;
		} else if (filterValue.getClass() == String.class) {
			String stringValue = (String) filterValue;
			if (StringUtils.equals(stringValue, "_Lifecycle")) {
				stringValue = nwCtx.getLifecycle();
			} else if (StringUtils.equals(stringValue, "_User")) {
				stringValue = nwCtx.getUser();
			} else if (StringUtils.equals(stringValue, "_DirectoryUser")) {
				stringValue = nwCtx.getDirNwId();
			} else if (StringUtils.equals(stringValue, "_empty")) {
				stringValue = "";
			}
			return stringValue;
		} else {
			// Numbers, lists, booleans and subclasses of Document are returned as they are,
			// because the branches above match exact classes.
			return filterValue;
		}
	}

}
