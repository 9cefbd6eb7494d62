/*
 * Immutable menu entry of family, module and category, each tied by its annotation to a named text
 * field with interned strings. The public constants repeat those same field keys. intern() passes
 * the record to one static InternPool shared by every AllowedMenus and returns what the pool gives
 * back.
 */
package net.sysaza.authorization;

import net.sysaza.utilities.InternPool;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public record AllowedMenus(
		@NwDataField(key = "MenuFamily", type = NwDataFieldType.TEXT, intern = true)
		String family,
		@NwDataField(key = "MenuModule", type = NwDataFieldType.TEXT, intern = true)
		String module,
		@NwDataField(key = "MenuCategory2", type = NwDataFieldType.TEXT, intern = true)
		String category) {

	/**
	 * Each constant must match the key in the matching field annotation above, so a key change has
	 * to be made in both places.
	 */
	public static final String MENU_FAMILY = "MenuFamily";
	public static final String MENU_MODULE = "MenuModule";
	public static final String MENU_CATEGORY = "MenuCategory2";

	private static final InternPool<AllowedMenus> INTERN_POOL = new InternPool<>();

	public String getFamily() {
		return family;
	}

	public String getModule() {
		return module;
	}

	public String getCategory() {
		return category;
	}

	public AllowedMenus intern() {
		return INTERN_POOL.intern(this);
	}

}
