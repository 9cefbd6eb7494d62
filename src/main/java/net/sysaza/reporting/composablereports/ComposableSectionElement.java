package net.sysaza.reporting.composablereports;

import java.util.Map;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataImplementationClassSupplier;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Abstract base for section elements; the concrete subclass is chosen per document by
 * implementationClassSupplier from the elementType key.
 */
@NwDataEnabled
public abstract class ComposableSectionElement {

	/**
	 * Also read directly from the raw document by implementationClassSupplier, so this key must
	 * stay "elementType" in both places.
	 */
	@NwDataField(key = "elementType")
	private String elementType;

	/**
	 * Map for SectioElement implementation classes
	 */
	private static final Map<String, Class<? extends ComposableSectionElement>> composableSectionElementMap = Map.of(
			"report", ComposableSectionElementReport.class, "attachment",
			ComposableSectionElementAttachment.class);

	/**
	 * Suply an implementation class for this abstract entity (One of the subclass
	 * types)
	 * 
	 * @param doc the data representing the entity about to be instantiated
	 * @return the subclass of ComposableSectionElement to use
	 */
	@NwDataImplementationClassSupplier
	public static Class<? extends ComposableSectionElement> implementationClassSupplier(@NonNull Document doc) {

		// A missing key gives null here; Map.of maps reject null lookups, so such a document fails
		// in containsKey rather than reaching the fallback.
		String elementType = doc.getString("elementType");
		if (composableSectionElementMap.containsKey(elementType)) {
			return composableSectionElementMap.get(elementType);
		}
		// Fallback for unrecognized types returns the abstract class itself, which cannot be
		// instantiated.
		return ComposableSectionElement.class;
	}

	public String getElementType() {
		return elementType;
	}

}
