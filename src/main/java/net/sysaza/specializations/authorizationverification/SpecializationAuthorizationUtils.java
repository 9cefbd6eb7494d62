package net.sysaza.specializations.authorizationverification;

/**
 * Contains constants for authorization of specializations.
 */
public class SpecializationAuthorizationUtils {

	/**
	 * Contains enum constants for status field on either solution or localization authorization
	 */
	public enum SpecializationAuthorizationStatus {

		/**
		 * These values are the exact strings stored in the status field; the detail records
		 * compare them case-sensitively.
		 */
		ACTIVE("Active"),
		INACTIVE ("Inactive");

		// The string value of the field in the database
		private String value;

		public String getValue() {
			return value;
		}

		SpecializationAuthorizationStatus(String valIn){
			this.value = valIn;
		}
	}

}
