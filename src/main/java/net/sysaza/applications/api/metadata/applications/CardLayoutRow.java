package net.sysaza.applications.api.metadata.applications;

import net.sysaza.generationhandler.GenCardRow;
import net.sysaza.utilities.data.NwDataEnabled;

/**
 * A row of a card-style application's card layout ("CardLayoutRows"): the same record as the
 * generation's card row.
 */
@NwDataEnabled
public class CardLayoutRow extends GenCardRow {

    /**
     * Needed because GenCardRow is serializable. This class adds no fields.
     */
    private static final long serialVersionUID = 1L;
}
