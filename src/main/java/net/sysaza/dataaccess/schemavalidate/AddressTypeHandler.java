/*
 * Validates an address value supplied as a BSON Document. A null value passes through unchanged,
 * and any other non-Document value is rejected. The address format named by the document's
 * "FormatUsed" field, resolved as an "ADDR" definition, lists the fields that must be non-empty.
 * After the resolved format key is written back, the document is converted to an AddressObject,
 * its formatted address is built from that format, and it is converted back into the returned
 * Document. One shared instance is reached through getInstance.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.dataaccess.FormatDefinitions;
import net.sysaza.metadata.dataitemtypes.AddressObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.utilities.DbUtilities;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AddressTypeHandler implements BaseTypeHandler {

	private static final AddressTypeHandler INSTANCE = new AddressTypeHandler();

	private AddressTypeHandler() {}

	@Override
	@Nullable
	public Object validate(@NonNull final NwContext nwCtx, @NonNull final DataDictBuilder ddDict, @Nullable final Object value, final @Nullable Document parentDoc) throws NwException {
		if (value == null) {
			return null;
		}
		if (!(value instanceof Document)) {
			throw new NwSysCompositeHandlerException(NwSysCompositeHandlerException.ErrorCode.INVALID_DATA_TYPE_COMPOSITE, ddDict.getName());
		}
		Document addressDoc = (Document) value;
		// A missing "FormatUsed" is passed as an empty string, so getDefinition alone decides
		// which format applies in that case.
		final FormatDefinitions formatDefinition = FormatDefinitions.getDefinition(nwCtx, addressDoc.getString("FormatUsed", ""), "ADDR");

		// Check if any required field is missing
		for (String requiredField: formatDefinition.getRequiredFields()) {
			if (DbUtilities.isObjectEmpty(addressDoc.get(requiredField))) {
				throw new NwSysCompositeHandlerException(NwSysCompositeHandlerException.ErrorCode.REQUIRED_FIELD_IN_COMPOSITE_MISSING, "address", ddDict.getName(), requiredField);
			}
		}

		// Store the resolved format key in the doc before converting it to an object
		addressDoc.put("FormatUsed", formatDefinition.getKey());

		AddressObject addressObject = NwDataUtils.documentToObject(AddressObject.class, addressDoc);
		FormatDefinitions.buildAddressFormat(nwCtx, addressObject, formatDefinition);
		// The caller's document has already been changed by the "FormatUsed" put, but the value
		// returned is the new document rebuilt from the object.
		addressDoc = NwDataUtils.objectToDocument(addressObject);
		return addressDoc;
	}

	@Override
	@Nullable
	public Object checkDefault(final Document doc) {
		// not allowed for composite
		return null;
	}

	public static AddressTypeHandler getInstance() {
		return INSTANCE;
	}

}
