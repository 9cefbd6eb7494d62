package net.sysaza.textinterpolation;

/**
 * This enum represents the different kinds of user interpolation type hints that we could possibly have.
 */
public enum MergeTextTemplateInputType {
    /**
     * The order and names are the stored text values of a type hint, so renaming a constant breaks
     * the records that already use it.
     */
    DATE,
    DATE_TIME,
    TIME,
    NUMBER,
    CURRENCY,
    TABLE_LOOKUP,
    TEXT,
    TEXT_AREA,
    TEXT_EDITOR,
    TRUE_FALSE,
    ADDRESS,
    NAME,
    WORKFLOW,
    TRANSLATABLE_TEXT,
    TRANSLATABLE_TEXT_AREA,
    TRANSLATABLE_TEXT_EDITOR
}
