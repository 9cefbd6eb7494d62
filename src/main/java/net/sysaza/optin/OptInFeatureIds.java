package net.sysaza.optin;

/**
 * Container of the static List of IDs that can be checked in Cloud Auth.
 */
public class OptInFeatureIds {
	
	private OptInFeatureIds() {
		//Do Nothing
	}

	/*
	 *Please define any opt in feature that will be used in code as public final static String below.
	 */

	public final static String ENFORCE_FL = "EFL";
	/**
	 * These values are the lookup text stored in the feature records. Changing one breaks the
	 * match with the existing records.
	 */
	public final static String PENDING_BASE_VERSION = "PBV";
	public final static String COUNT_THREAD = "CTH";
	public final static String EXECUTABLE_ASSIGN_VALUES_OPT_OUT = "SVO";
	public final static String TABLE_LOOKUP_PAYLOAD = "NTL";
	public final static String CREATE_LAYOUTS = "CLA";
}
