package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;

/**
 * A field of a card-style application's card layout ("CardLayoutFieldSelection").
 */
@NwDataEnabled
public class CardLayoutFieldSelection extends ApplicationFieldRow {

    /**
     * Takes only a card layout row, so a segment links to a field of the same subtable.
     */
    public void setMultiSegAutoFields(CardLayoutFieldSelection multiSegment) {
        linkToMultiSegment(multiSegment);
    }
}
