/*
 * Key names for the fields of menu records. The string values, not the constant names, are what
 * appear in the documents: MENU_PAGE reads the "MenuFamily" field.
 */
package net.sysaza.dataaccess.menus;

public class MenuConstants {

	public static final String ENTRY_POINT = "EntryPoint";
	public static final String STATUS = "Status";
	public static final String MENU_PAGE = "MenuFamily";
	public static final String MENU_SECTION = "MenuModule";
	public static final String MENU_CATEGORY = "MenuCategory2";
	public static final String MENU_TITLE = "MenuTitle2";
	public static final String DESCRIPTION = "MenuDescription";
	public static final String UNIQUE_KEY_FIELD = "MenuUniqueKey";
	public static final String INSERT_ACCESS = "InsertAccess";
	public static final String RESTRICTED_FIELDS = "RestrictedFields";

	/**
	 * Throwing here, not just hiding the constructor, also blocks creation through reflection, so
	 * the class stays a holder of constants only.
	 */
	private MenuConstants() {
		throw new IllegalStateException("Cannot instantiate instance of utils class.");
	}
}
