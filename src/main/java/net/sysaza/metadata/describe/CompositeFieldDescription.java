/*
 * The concrete CompositeField. The public constructor leaves every field null, while the second
 * sets all but precision.
 */
package net.sysaza.metadata.describe;

import net.sysaza.metadata.listlookups.DataItemType;

class CompositeFieldDescription extends CompositeField {

    public CompositeFieldDescription() {
    }

    /**
     * Precision is not a parameter here and stays null.
     */
    CompositeFieldDescription(String fieldName, DataItemType fieldType, Boolean required, String shortLabel, String label) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.required = required;
        this.shortLabel = shortLabel;
        this.label = label;
    }

}
