package net.sysaza.authorization;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.utilities.InternPool;
import net.sysaza.utilities.NwStringUtils;

/**Immutable, non-database Object which represents a field, or column, which is restricted.
 * 
 */
public final class RestrictedField implements Serializable
{
	/**
	 * Shared pool so that equal restrictions resolve to one instance across all permissions.
	 */
	private static final InternPool<RestrictedField> INTERN_POOL = new InternPool<>();
	
	private final String	filterDataItemName;
	private final String	replacementOptions;
	private final String	replaceText;
	private final boolean	hideField;
	private final boolean	disableField;
	
	/**
	 * All strings are interned on construction; equality is by value, not identity, so interning
	 * only reduces memory.
	 */
	public RestrictedField(final String inFilterDataItemName, final boolean inHideField, final boolean inDisableField, final String inReplacementOptions,
		final String inReplaceText)
	{
		this.filterDataItemName = NwStringUtils.safeIntern(inFilterDataItemName);
		this.replacementOptions = NwStringUtils.safeIntern(inReplacementOptions);
		this.replaceText = NwStringUtils.safeIntern(inReplaceText);
		this.hideField = inHideField;
		this.disableField = inDisableField;
	}
	
	/**
	 * Gets the filter data item name.
	 *
	 * @return the filter data item name
	 */
	public String getFilterDataItemName()
	{
		return filterDataItemName;
	}
	
	/**
	 * Gets the replacement options.
	 *
	 * @return the replacement options
	 */
	public String getReplacementOptions()
	{
		return replacementOptions;
	}
	
	/**
	 * Gets the replace text.
	 *
	 * @return the replace text
	 */
	public String getReplaceText()
	{
		return replaceText;
	}
	
	/**
	 * Gets the hide field.
	 *
	 * @return the hide field
	 */
	public boolean getHideField()
	{
		return hideField;
	}
	
	/**
	 * Gets the disable field.
	 *
	 * @return the disable field
	 */
	public boolean getDisableField()
	{
		return disableField;
	}
	
	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof final RestrictedField that))
		{
			return false;
		}
		// Includes every field, so two restrictions on the same data item with different hide or
		// replace settings are distinct pool entries.
		return hideField == that.hideField && disableField == that.disableField && Objects.equals(filterDataItemName, that.filterDataItemName) && Objects.equals(replacementOptions,
			that.replacementOptions) && Objects.equals(replaceText, that.replaceText);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(filterDataItemName, replacementOptions, replaceText, hideField, disableField);
	}
	
	/**
	 * Returns the pooled instance equal to this one, which may be a different object; callers must
	 * use the return value.
	 */
	public RestrictedField intern()
	{
		return INTERN_POOL.intern(this);
	}
}
