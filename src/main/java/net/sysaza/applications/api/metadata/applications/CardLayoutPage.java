package net.sysaza.applications.api.metadata.applications;

import net.sysaza.generationhandler.GenCardPage;
import net.sysaza.utilities.data.NwDataEnabled;

/**
 * A page of a card-style application's card layout ("CardLayoutPages"): the same record as the
 * generation's card page.
 */
@NwDataEnabled
public class CardLayoutPage extends GenCardPage {

    /**
     * Needed because GenCardPage is serializable. This class adds no fields.
     */
    private static final long serialVersionUID = 1L;
}
