package net.sysaza.textinterpolation;

/**
 * This enum represents the different kinds of templates that you can have when using user interpolation. The types
 * mostly relate to the underlying type of the field in Mongo, which allows us to determine what we should be dealing
 * with when getting the value.
 */
public enum MergeTextTemplateType {
    /**
     * Selects which of the three template fields MergeText reads. The stored value must match a
     * constant name.
     */
    TEXT,
    TEXT_AREA,
    TEXT_EDITOR;
}
